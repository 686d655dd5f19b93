package unnamed;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.http.cookie.Cookie;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The user's stored cookies (name, value, domain, path, expiry), kept in a preference file so
 * they outlive the process.
 */
public class UserDataCache {
    private static final String TAG = "UserDataCache";
    private static final String PREFS = "USER_DATA_CACHE";
    private static final String KEY_COOKIES = "COOKIES";

    private final SharedPreferences prefs;

    public UserDataCache(Context context) {
        prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public List<Cookie> getCookies() {
        List<Cookie> cookies = new ArrayList<Cookie>();
        try {
            JSONArray array = new JSONArray(prefs.getString(KEY_COOKIES, "[]"));
            for (int i = 0; i < array.length(); i++) {
                JSONObject o = array.getJSONObject(i);
                CustomCookie cookie = new CustomCookie(o.isNull("name") ? null : o.getString("name"),
                        o.isNull("value") ? null : o.getString("value"));
                cookie.setDomain(o.isNull("domain") ? null : o.getString("domain"));
                cookie.setPath(o.isNull("path") ? null : o.getString("path"));
                if (o.has("expiry")) {
                    cookie.setExpiryDate(new Date(o.getLong("expiry")));
                }
                cookies.add(cookie);
            }
        } catch (JSONException e) {
            AppLog.logVerbose(TAG, "read cookies " + e);
        }
        return cookies;
    }

    /**
     * A stored cookie with the same name is replaced.
     */
    public void addCookie(Cookie cookie) {
        JSONArray kept = new JSONArray();
        try {
            for (Cookie c : getCookies()) {
                if (c.getName() == null ? cookie.getName() != null : !c.getName().equals(cookie.getName())) {
                    kept.put(toJson(c));
                }
            }
            kept.put(toJson(cookie));
        } catch (JSONException e) {
            AppLog.logVerbose(TAG, "write cookies " + e);
        }
        prefs.edit().putString(KEY_COOKIES, kept.toString()).apply();
    }

    public void clear() {
        prefs.edit().remove(KEY_COOKIES).apply();
    }

    private static JSONObject toJson(Cookie c) throws JSONException {
        JSONObject o = new JSONObject();
        o.put("name", c.getName());
        o.put("value", c.getValue());
        o.put("domain", c.getDomain());
        o.put("path", c.getPath());
        if (c.getExpiryDate() != null) {
            o.put("expiry", c.getExpiryDate().getTime());
        }
        return o;
    }
}
