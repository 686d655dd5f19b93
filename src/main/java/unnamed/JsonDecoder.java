/*
 * Reads an int from a JSONObject and never throws. It returns -1 through getInt, or the caller's
 * default, when the object is null or the key is missing or not numeric.
 */
package unnamed;

import org.json.JSONObject;

public class JsonDecoder {
    private static final String TAG = "JSONDecoder";

    public static int getInt(JSONObject json, String key){
        return getIntOrDefault(json, key, -1);
    }

    public static int getIntOrDefault(JSONObject json, String key, int defaultValue){
        int value = defaultValue;
        try {
            value = json.getInt(key);
        } catch (Exception e){
            AppLog.logVerbose(TAG, e.toString());
        }
        return value;
    }
}
