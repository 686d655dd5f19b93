/*
 * Builds an application/x-www-form-urlencoded request body. The Builder URL-encodes each name and
 * value as UTF-8 and joins the pairs with '&'. build turns the text into UTF-8 bytes once; writeTo
 * copies those bytes to the stream, and getHeaders returns the single Content-Type header.
 */
package unnamed;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Collections;
import java.util.Map;

public final class FormEncodedBody implements RequestBody {
    /**
     * An immutable single-entry map shared by every instance.
     */
    private static final Map<String, String> CONTENT_TYPE_HEADERS;
    /**
     * Encoded once at construction, so repeated writeTo calls write the same bytes.
     */
    private final byte[] content;

    private FormEncodedBody(String content) {
        try {
            this.content = content.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalArgumentException("Unable to convert input to UTF-8: " + content, e);
        }
    }

    @Override
    public Map<String, String> getHeaders() {
        return CONTENT_TYPE_HEADERS;
    }

    @Override
    public void writeTo(OutputStream out) throws IOException {
        out.write(this.content);
    }

    static {
        CONTENT_TYPE_HEADERS = Collections.singletonMap("Content-Type", "application/x-www-form-urlencoded");
    }

    public static class Builder {
        private final StringBuilder builder = new StringBuilder();

        public FormEncodedBody.Builder add(String name, String value) {
            // The separator goes only before the second and later pairs: add("a","1").add("b","x
            // y") yields "a=1&b=x+y".
            if (this.builder.length() > 0) {
                this.builder.append('&');
            }

            try {
                this.builder.append(URLEncoder.encode(name, "UTF-8")).append('=').append(URLEncoder.encode(value, "UTF-8"));
                return this;
            } catch (UnsupportedEncodingException e) {
                // Every Java platform must support UTF-8, so this branch is not expected to run.
                throw new AssertionError(e);
            }
        }

        public FormEncodedBody build() {
            // Calling build without any add call throws.
            if (this.builder.length() == 0) {
                throw new IllegalStateException("Form encoded body must have at least one part.");
            } else {
                return new FormEncodedBody(this.builder.toString());
            }
        }
    }
}
