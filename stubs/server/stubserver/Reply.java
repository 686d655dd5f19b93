package stubserver;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * An answer of the server stand-in, with builders for the shapes the app parses:
 * legacy array [{"status":..,"msg":..}, {data}...] (ResponseDecoder.getFirstStatus/parseResult),
 * {"meta":{"status":..,"msg":..},"data":..} (ResponseDecoder.parseMeta/getData),
 * {"status":..,"msg":..,"data":..}, and the image-search body prefixed by one digit.
 */
public final class Reply {
    public int code = 200;
    public String contentType = "application/json; charset=utf-8";
    public byte[] body;
    public final Map<String, String> headers = new LinkedHashMap<String, String>();

    public static Reply text(String text) {
        Reply r = new Reply();
        r.body = text.getBytes(StandardCharsets.UTF_8);
        return r;
    }

    public static Reply json(Object value) {
        return text(Json.write(value));
    }

    public static Reply bytes(byte[] data, String contentType) {
        Reply r = new Reply();
        r.body = data;
        r.contentType = contentType;
        return r;
    }

    public static Reply status(int httpCode, String text) {
        Reply r = text(text);
        r.code = httpCode;
        return r;
    }

    /** Legacy: [{"status":s,"msg":m}, block1, block2, ...]. */
    public static Reply legacy(int status, String msg, Object... blocks) {
        List<Object> arr = new ArrayList<Object>();
        arr.add(Json.obj("status", status, "msg", msg == null ? "" : msg));
        for (Object b : blocks) {
            arr.add(b);
        }
        return json(arr);
    }

    /** Legacy success: [{"status":0,"msg":"ok"}, block1, ...]. */
    public static Reply ok(Object... blocks) {
        return legacy(0, "ok", blocks);
    }

    /** Newer: {"meta":{"status":s,"msg":m},"data":data} (data may be null, then omitted). */
    public static Reply meta(int status, String msg, Object data) {
        Map<String, Object> m = Json.obj("meta", Json.obj("status", status, "msg", msg == null ? "" : msg));
        if (data != null) {
            m.put("data", data);
        }
        return json(m);
    }

    /** Flat: {"status":s,"msg":m,"data":data} (data omitted when null). */
    public static Reply flat(int status, String msg, Object data) {
        Map<String, Object> m = Json.obj("status", status, "msg", msg == null ? "" : msg);
        if (data != null) {
            m.put("data", data);
        }
        return json(m);
    }

    /** Image search: one digit (0/1/2) followed by the body text. */
    public static Reply digitPrefixed(int digit, String rest) {
        Reply r = text(digit + rest);
        r.contentType = "text/plain; charset=utf-8";
        return r;
    }

    public Reply header(String name, String value) {
        headers.put(name, value);
        return this;
    }

    /** WWW-Authenticate: {"status":1,"token":..}: TokenManager.handleHeaders saves the token. */
    public Reply withToken(String token) {
        return header("WWW-Authenticate", Json.write(Json.obj("status", 1, "token", token)));
    }

    /** WWW-Authenticate: {"status":-2}: TokenManager re-logs in with the stored id and password. */
    public Reply authFailed() {
        return header("WWW-Authenticate", Json.write(Json.obj("status", -2)));
    }

    public Reply cookie(String name, String value) {
        return header("Set-Cookie", name + "=" + value + "; Path=/");
    }

    public String bodyText() {
        return new String(body, StandardCharsets.UTF_8);
    }
}
