/*
 * Serialises cookies as a JSON array string under one key in the "USER_DATA_CACHE" preferences.
 * getCookies rebuilds CustomCookie objects from that string. addCookie reads the whole list, drops
 * any entry with the same name and writes the list back with the new cookie last. Only name,
 * value, domain, path and expiry survive the round trip.
 */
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
            // A missing key reads as "[]", so an empty cache gives an empty list.
            JSONArray array = new JSONArray(prefs.getString(KEY_COOKIES, "[]"));
            for (int i = 0; i < array.length(); i++) {
                JSONObject json = array.getJSONObject(i);
                // The isNull checks turn JSON null and absent keys into Java null instead of
                // reading them with getString.
                CustomCookie cookie = new CustomCookie(json.isNull("name") ? null : json.getString("name"),
                        json.isNull("value") ? null : json.getString("value"));
                cookie.setDomain(json.isNull("domain") ? null : json.getString("domain"));
                cookie.setPath(json.isNull("path") ? null : json.getString("path"));
                // Expiry is stored only when set, so a cookie saved without one comes back with no
                // expiry date.
                if (json.has("expiry")) {
                    cookie.setExpiryDate(new Date(json.getLong("expiry")));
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
            for (Cookie stored : getCookies()) {
                // Names are compared with null-aware equality, so a null name matches only a
                // stored null name. Domain and path are not compared, so two cookies with the same
                // name but different domains are never both kept.
                if (stored.getName() == null ? cookie.getName() != null : !stored.getName().equals(cookie.getName())) {
                    kept.put(toJson(stored));
                }
            }
            kept.put(toJson(cookie));
        } catch (JSONException e) {
            AppLog.logVerbose(TAG, "write cookies " + e);
        }
        // apply writes to disk in the background, but the in-memory preferences already hold the
        // new list for an immediate getCookies.
        prefs.edit().putString(KEY_COOKIES, kept.toString()).apply();
    }

    public void clear() {
        prefs.edit().remove(KEY_COOKIES).apply();
    }

    private static JSONObject toJson(Cookie cookie) throws JSONException {
        JSONObject json = new JSONObject();
        // JSONObject.put with a null value stores no key, so null fields are simply absent;
        // getCookies reads them back as null.
        json.put("name", cookie.getName());
        json.put("value", cookie.getValue());
        json.put("domain", cookie.getDomain());
        json.put("path", cookie.getPath());
        if (cookie.getExpiryDate() != null) {
            json.put("expiry", cookie.getExpiryDate().getTime());
        }
        return json;
    }
}
