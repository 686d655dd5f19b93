/*
 * Reads and writes private SharedPreferences files by file name. Methods without a Context open
 * the file through the global application context, and the overloads that take a Context use that
 * one instead. putString and putLong return an uncommitted Editor, so the caller must call apply()
 * or commit() on it for the value to be stored. clear applies at once.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;

import com.obtezo.zuoyeshenqi.afanti.application.LeshangxueApplication;

public class PrefsUtils {

    public static String getString(String preferenceName, String key) {
        // A missing key reads as the empty string, not null.
        return getString(preferenceName, key, "");
    }

    public static String getString(String preferenceName, String key, String defValue) {
        SharedPreferences prefs = LeshangxueApplication.getGlobalContext().getSharedPreferences(preferenceName, Context.MODE_PRIVATE);
        return prefs.getString(key, defValue);
    }

    public static String getString(Context context, String preferenceName, String key, String defValue) {
        SharedPreferences prefs = context.getSharedPreferences(preferenceName, Context.MODE_PRIVATE);
        return prefs.getString(key, defValue);
    }

    public static long getLong(String preferenceName, String key, long defValue) {
        SharedPreferences prefs = LeshangxueApplication.getGlobalContext().getSharedPreferences(preferenceName, Context.MODE_PRIVATE);
        return prefs.getLong(key, defValue);
    }

    public static long getLong(Context context, String preferenceName, String key, long defValue) {
        SharedPreferences prefs = context.getSharedPreferences(preferenceName, Context.MODE_PRIVATE);
        return prefs.getLong(key, defValue);
    }

    public static SharedPreferences.Editor putString(String preferenceName, String key, String value) {
        SharedPreferences prefs = LeshangxueApplication.getGlobalContext().getSharedPreferences(preferenceName, Context.MODE_PRIVATE);
        // Each call opens a new editor, so values put through separate calls need separate
        // commits. Further puts can be chained on the returned editor before a single apply.
        return prefs.edit().putString(key, value);
    }

    public static SharedPreferences.Editor putLong(String preferenceName, String key, long value) {
        SharedPreferences prefs = LeshangxueApplication.getGlobalContext().getSharedPreferences(preferenceName, Context.MODE_PRIVATE);
        return prefs.edit().putLong(key, value);
    }

    public static void clear(String preferenceName) {
        SharedPreferences prefs = LeshangxueApplication.getGlobalContext().getSharedPreferences(preferenceName, Context.MODE_PRIVATE);
        // apply updates the in-memory preferences at once and writes to disk in the background.
        prefs.edit().clear().apply();
    }
}
