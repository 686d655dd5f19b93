package stubserver;

import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * One request to the server stand-in: method, path, the {name} segments of the matched route,
 * query, form-urlencoded and multipart parameters, headers and cookies.
 */
public final class Request {
    public final String method;
    public final String path;
    public final Map<String, String> query = new LinkedHashMap<String, String>();
    /** form-urlencoded fields, or the text parts of a multipart body */
    public final Map<String, String> form = new LinkedHashMap<String, String>();
    /** multipart file parts: name -> bytes */
    public final Map<String, byte[]> files = new LinkedHashMap<String, byte[]>();
    /** multipart file parts: name -> file name */
    public final Map<String, String> fileNames = new LinkedHashMap<String, String>();
    public final Map<String, String> pathVars = new LinkedHashMap<String, String>();
    public final Map<String, String> cookies = new LinkedHashMap<String, String>();
    public final byte[] body;
    private final Map<String, String> headers = new LinkedHashMap<String, String>();
    final StubServer server;

    Request(StubServer server, HttpExchange ex) throws IOException {
        this.server = server;
        this.method = ex.getRequestMethod().toUpperCase();
        this.path = ex.getRequestURI().getRawPath();
        for (Map.Entry<String, List<String>> e : ex.getRequestHeaders().entrySet()) {
            if (!e.getValue().isEmpty()) {
                headers.put(e.getKey().toLowerCase(), e.getValue().get(0));
            }
        }
        parseUrlEncoded(ex.getRequestURI().getRawQuery(), query);
        body = readAll(ex.getRequestBody());
        String type = header("Content-Type");
        if (type != null && type.toLowerCase().startsWith("multipart/")) {
            parseMultipart(type);
        } else if (body.length > 0 && type != null && type.toLowerCase().contains("json")) {
            // a JSON object body: its top-level members become the parameters
            try {
                for (Map.Entry<String, Object> e : Json.parseObject(new String(body, StandardCharsets.UTF_8)).entrySet()) {
                    if (e.getValue() != null) form.put(e.getKey(), String.valueOf(e.getValue()));
                }
            } catch (RuntimeException ignored) {
                // not an object: no parameters
            }
        } else if (body.length > 0 && (type == null || type.toLowerCase().contains("x-www-form-urlencoded"))) {
            parseUrlEncoded(new String(body, StandardCharsets.UTF_8), form);
        }
        String cookie = header("Cookie");
        if (cookie != null) {
            for (String part : cookie.split(";")) {
                int eq = part.indexOf('=');
                if (eq > 0) {
                    cookies.put(part.substring(0, eq).trim(), part.substring(eq + 1).trim());
                }
            }
        }
    }

    /** A parameter from the body (form or multipart text) or else the query; null if absent. */
    public String param(String name) {
        String v = form.get(name);
        return v != null ? v : query.get(name);
    }

    public String param(String name, String fallback) {
        String v = param(name);
        return v == null || v.isEmpty() ? fallback : v;
    }

    public int intParam(String name, int fallback) {
        String v = param(name);
        try {
            return v == null || v.isEmpty() ? fallback : Integer.parseInt(v.trim());
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    public boolean has(String name) {
        String v = param(name);
        return v != null && !v.isEmpty();
    }

    /** The value of a {name} segment of the route. */
    public String pathVar(String name) {
        return pathVars.get(name);
    }

    /** http://host:port as the app addressed this server (its Host header). */
    public String baseUrl() {
        String host = header("Host");
        return host == null || host.isEmpty() ? StubServer.BASE_URL : "http://" + host;
    }

    public String header(String name) {
        return headers.get(name.toLowerCase());
    }

    public String bodyText() {
        return new String(body, StandardCharsets.UTF_8);
    }

    /** The token the app sends in Authorization (TokenManager.getAuthHeaders / RequestPlus). */
    public String token() {
        String auth = header("Authorization");
        if (auth == null || auth.isEmpty() || "null".equals(auth)) {
            return null;
        }
        if (auth.startsWith("Token ") || auth.startsWith("Bearer ")) {
            auth = auth.substring(auth.indexOf(' ') + 1);
        }
        return auth.trim();
    }

    /** The signed-in user: by the Authorization token, else by the session cookie; null if none. */
    public User user() {
        User u = server.users().byToken(token());
        if (u == null) {
            u = server.users().byToken(cookies.get(Users.SESSION_COOKIE));
        }
        if (u != null && has("install_id")) {
            // the device this user was last signed in on (see deviceUser)
            synchronized (u) {
                u.extra.put("install_id", param("install_id"));
            }
        }
        return u;
    }

    /**
     * The signed-in user, else the user last signed in on the device of `install_id`: the paths
     * ConnectionManager calls carry no token and no session cookie it can send.
     */
    public User deviceUser() {
        User u = user();
        String device = param("install_id", "");
        if (u != null || device.isEmpty()) return u;
        for (User other : server.users().all()) {
            synchronized (other) {
                if (device.equals(other.extra.get("install_id"))) return other;
            }
        }
        return null;
    }

    static void parseUrlEncoded(String raw, Map<String, String> into) {
        if (raw == null || raw.isEmpty()) {
            return;
        }
        for (String pair : raw.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            into.put(decode(k), decode(v));
        }
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (UnsupportedEncodingException | IllegalArgumentException e) {
            return s;
        }
    }

    private void parseMultipart(String type) {
        int b = type.indexOf("boundary=");
        if (b < 0) {
            return;
        }
        String boundary = type.substring(b + 9);
        int semi = boundary.indexOf(';');
        if (semi >= 0) {
            boundary = boundary.substring(0, semi);
        }
        boundary = boundary.replace("\"", "").trim();
        byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, delim, 0);
        while (pos >= 0) {
            int start = pos + delim.length;
            if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') {
                break;
            }
            start += 2; // CRLF after the boundary
            int headEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            if (headEnd < 0) {
                break;
            }
            String head = new String(body, start, headEnd - start, StandardCharsets.UTF_8);
            int next = indexOf(body, delim, headEnd + 4);
            if (next < 0) {
                break;
            }
            int end = next - 2; // CRLF before the next boundary
            byte[] content = new byte[Math.max(0, end - (headEnd + 4))];
            System.arraycopy(body, headEnd + 4, content, 0, content.length);
            String name = attr(head, "name");
            String fileName = attr(head, "filename");
            if (name != null) {
                if (fileName != null) {
                    files.put(name, content);
                    fileNames.put(name, fileName);
                } else {
                    form.put(name, new String(content, StandardCharsets.UTF_8));
                }
            }
            pos = next;
        }
    }

    private static String attr(String head, String key) {
        String lower = head.toLowerCase();
        int k = -1;
        int from = 0;
        while (true) {
            k = lower.indexOf(key + "=\"", from);
            if (k < 0) {
                return null;
            }
            char before = k == 0 ? ' ' : lower.charAt(k - 1);
            if (before == ' ' || before == ';') {
                break;
            }
            from = k + 1;
        }
        int st = k + key.length() + 2;
        int en = head.indexOf('"', st);
        return en < 0 ? null : head.substring(st, en);
    }

    private static int indexOf(byte[] hay, byte[] needle, int from) {
        outer:
        for (int i = Math.max(0, from); i <= hay.length - needle.length; i++) {
            for (int j = 0; j < needle.length; j++) {
                if (hay[i + j] != needle[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }
}
