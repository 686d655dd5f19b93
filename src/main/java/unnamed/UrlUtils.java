/*
 * Extracts the last path segment and the query parameters from a URL string using plain string
 * splitting. There is no URL decoding and no URI parsing.
 */
package unnamed;

import java.util.HashMap;
import java.util.Map;

public class UrlUtils {

    public static String getFileName(String url) {
        if (!url.endsWith("/")) {//若以“/”结尾，则无法从url中获取文件名
            // A string with no "/" is returned whole, because lastIndexOf gives -1 and the
            // substring starts at 0.
            return url.substring(url.lastIndexOf('/') + 1);
        }
        return null;
    }

    private static String getQueryString(String url) {
        // Only the text between the first and second "?" is taken. "a?x=1" gives "x=1", and "a?"
        // gives null because split drops the trailing empty part.
        String trimmedUrl = url.trim();
        String[] parts = trimmedUrl.split("[?]");
        if (trimmedUrl.length() > 1 && (parts.length > 1 && parts[1] != null)) {
            return parts[1];
        }
        return null;
    }

    public static Map<String, String> parseQueryParams(String url) {
        Map<String, String> result = new HashMap<>();
        String queryString = getQueryString(url);
        if (queryString != null) {
            // For "a?x=1&y&z=" the result is x=1, y="" and z="", since splitting "z=" leaves only
            // "z". A value containing "=" is cut at that sign, and a repeated key keeps its last
            // value.
            String[] args = queryString.split("[&]");
            for (String arg : args) {
                String[] param = arg.split("[=]");
                if (param.length > 1) {
                    result.put(param[0], param[1]);
                } else {
                    if (!"".equals(param[0])) {
                        result.put(param[0], "");
                    }
                }
            }
        }
        return result;
    }
}
