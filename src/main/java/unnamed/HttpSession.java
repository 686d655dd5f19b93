/*
 * Reads one HTTP request per execute call straight from the socket stream and hands the session to
 * NanoHTTPD.handle, which returns the Response written back. The request line, lower-cased headers
 * and body are kept here and in the shared cache. Both are reset at the start of each request, so
 * execute can be called again and again on one connection. End of stream closes both streams and
 * is reported as a SocketException.
 */
package unnamed;

import com.nanohttpd.protocols.http.NanoHTTPD;
import com.nanohttpd.protocols.http.response.Response;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.SocketException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * One keep-alive connection of the local NanoHTTPD server: each execute() reads one request (request
 * line, headers, body), lets the server answer it and writes the answer.
 */
public class HttpSession {

    private final NanoHTTPD server;
    private final InMemoryCache cache;
    private final InputStream input;
    private final OutputStream output;
    private final InetAddress remoteAddress;
    private String method;
    private String uri;
    /**
     * Names are stored lower-cased; a repeated header keeps only its last value.
     */
    private final Map<String, String> headers = new HashMap<String, String>();

    public HttpSession(NanoHTTPD server, InMemoryCache cache, InputStream input, OutputStream output,
                       InetAddress remoteAddress) {
        this.server = server;
        this.cache = cache;
        this.input = input;
        this.output = output;
        this.remoteAddress = remoteAddress;
    }

    public void execute() throws IOException {
        String requestLine = readLine();
        if (requestLine == null) {
            NanoHTTPD.safeClose(input);
            NanoHTTPD.safeClose(output);
            // A missing first line means the peer closed the connection, and the exception reports
            // this to the caller.
            throw new SocketException("NanoHttpd Shutdown");
        }
        // Split on single spaces: "GET /a?b=1 HTTP/1.1" gives method GET and uri /a?b=1, and a
        // line without a path gets "/".
        String[] parts = requestLine.split(" ");
        method = parts[0];
        uri = parts.length > 1 ? parts[1] : "/";
        headers.clear();
        // The previous request's body buffer is emptied before this body is read.
        cache.clear();
        String line;
        // An empty line ends the headers; lines with no colon, or starting with one, are skipped.
        while ((line = readLine()) != null && line.length() > 0) {
            int colon = line.indexOf(':');
            if (colon > 0) {
                headers.put(line.substring(0, colon).trim().toLowerCase(Locale.US), line.substring(colon + 1).trim());
            }
        }
        String length = headers.get("content-length");
        if (length != null) {
            // Without Content-Length no body is read; with it, at most that many bytes are copied
            // into the cache body in 1 KB steps.
            int remaining = Integer.parseInt(length);
            byte[] buffer = new byte[1024];
            while (remaining > 0) {
                int n = input.read(buffer, 0, Math.min(buffer.length, remaining));
                // Stream end stops the copy early, leaving the body shorter than announced.
                if (n < 0) {
                    break;
                }
                cache.getBody().write(buffer, 0, n);
                remaining -= n;
            }
        }
        // Handling starts only after headers and body are read, so the server sees the whole
        // request.
        Response response = server.handle(this);
        response.send(output);
    }

    /** Reads one CRLF-terminated line; null at the end of the stream. */
    private String readLine() throws IOException {
        StringBuilder line = new StringBuilder();
        int c;
        while ((c = input.read()) != -1) {
            if (c == '\n') {
                int end = line.length();
                // A trailing \r is dropped, so both CRLF and bare LF line endings work.
                if (end > 0 && line.charAt(end - 1) == '\r') {
                    line.setLength(end - 1);
                }
                return line.toString();
            }
            line.append((char) c);
        }
        // Text after the last newline is still returned at stream end; only an empty remainder
        // means end of stream.
        return line.length() == 0 ? null : line.toString();
    }
}
