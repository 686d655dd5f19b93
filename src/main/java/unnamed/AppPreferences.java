/*
 * Wraps the default preferences and a private cookie file behind one instance, which is rebuilt
 * whenever the global application context changes. Getters read the stored files directly, so
 * values that have been put but not yet applied or committed are not visible to them. Each put
 * lazily opens an editor that is reused until applyChanges() or commit() writes it and clears the
 * field. delete() goes around that pending editor and writes at once.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.obtezo.zuoyeshenqi.afanti.application.LeshangxueApplication;

/**
 * The app's main preferences (the default shared preferences), plus a separate store for the
 * login cookie values. Writes collect in one shared editor until applyChanges() or commit(); a
 * write from another thread lands before or after an apply, never in an editor already applied.
 */
public class AppPreferences {
    /**
     * File name of the cookie store; values saved under another name would not be found here.
     */
    private static final String COOKIE_PREFERENCES = "cookie_preferences";

    private static AppPreferences instance;

    private final Context context;
    private final SharedPreferences preferences;
    private final SharedPreferences cookiePreferences;
    private SharedPreferences.Editor editor;
    private SharedPreferences.Editor cookieEditor;

    private AppPreferences(Context context) {
        this.context = context;
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
        cookiePreferences = context.getSharedPreferences(COOKIE_PREFERENCES, Context.MODE_PRIVATE);
    }

    public static synchronized AppPreferences getInstance() {
        Context context = LeshangxueApplication.getGlobalContext();
        // A new application (only a test host starts one in the same process) gets its own store.
        if (instance == null || instance.context != context) {
            instance = new AppPreferences(context);
        }
        return instance;
    }

    /**
     * Synchronized so two threads never open two editors; the editor that lost the race would hold
     * writes that no apply ever reaches.
     */
    private synchronized SharedPreferences.Editor editor() {
        if (editor == null) {
            editor = preferences.edit();
        }
        return editor;
    }

    private synchronized SharedPreferences.Editor cookieEditor() {
        if (cookieEditor == null) {
            cookieEditor = cookiePreferences.edit();
        }
        return cookieEditor;
    }

    public String getString(String key, String defValue) {
        return preferences.getString(key, defValue);
    }

    public boolean getBoolean(String key, boolean defValue) {
        return preferences.getBoolean(key, defValue);
    }

    public int getInt(String key, int defValue) {
        return preferences.getInt(key, defValue);
    }

    public long getLong(String key, long defValue) {
        return preferences.getLong(key, defValue);
    }

    /**
     * The stored value whatever its type, or defValue when the key is absent.
     */
    @SuppressWarnings("unchecked")
    public <T> T get(String key, T defValue) {
        // The cast is unchecked, so a stored value of a type other than T fails with
        // ClassCastException where the caller uses the result, not here.
        Object value = preferences.getAll().get(key);
        return value == null ? defValue : (T) value;
    }

    public boolean hasKey(String key) {
        return preferences.contains(key);
    }

    public boolean contains(String key) {
        return hasKey(key);
    }

    public synchronized AppPreferences putString(String key, String value) {
        editor().putString(key, value);
        return this;
    }

    public synchronized AppPreferences putBoolean(String key, boolean value) {
        editor().putBoolean(key, value);
        return this;
    }

    public synchronized AppPreferences putInt(String key, int value) {
        editor().putInt(key, value);
        return this;
    }

    public synchronized AppPreferences putLong(String key, long value) {
        editor().putLong(key, value);
        return this;
    }

    /**
     * Stores value under its own type (Integer, Long, Boolean, Float, else its text; null removes).
     */
    public synchronized AppPreferences put(String key, Object value) {
        // Null removes the key, so put("k", null) followed by commit() leaves contains("k") false.
        if (value == null) {
            editor().remove(key);
        } else if (value instanceof Integer) {
            editor().putInt(key, (Integer) value);
        } else if (value instanceof Long) {
            editor().putLong(key, (Long) value);
        } else if (value instanceof Boolean) {
            editor().putBoolean(key, (Boolean) value);
        } else if (value instanceof Float) {
            editor().putFloat(key, (Float) value);
        } else {
            // Double and all other types land here, so 1.5d is stored as the text "1.5" and reads
            // back only through getString.
            editor().putString(key, value.toString());
        }
        return this;
    }

    public synchronized AppPreferences remove(String key) {
        editor().remove(key);
        return this;
    }

    public AppPreferences removeKey(String key) {
        return remove(key);
    }

    public String getCookieString(String key, String defValue) {
        return cookiePreferences.getString(key, defValue);
    }

    public boolean getCookieBoolean(String key, boolean defValue) {
        return cookiePreferences.getBoolean(key, defValue);
    }

    public synchronized AppPreferences putCookieString(String key, String value) {
        cookieEditor().putString(key, value);
        return this;
    }

    public synchronized AppPreferences putCookieBoolean(String key, boolean value) {
        cookieEditor().putBoolean(key, value);
        return this;
    }

    /**
     * Removes a cookie value at once.
     */
    public void delete(String key) {
        // Uses a fresh editor, not cookieEditor; a pending putCookieString for the same key is
        // still written by the next applyChanges() or commit() and stores the value again.
        cookiePreferences.edit().remove(key).apply();
    }

    /**
     * Writes the pending changes in the background.
     */
    public synchronized void applyChanges() {
        if (editor != null) {
            editor.apply();
            // Clearing the field makes the next put open a new editor, so no write is added to an
            // editor that has already been applied.
            editor = null;
        }
        if (cookieEditor != null) {
            cookieEditor.apply();
            cookieEditor = null;
        }
    }

    public void apply() {
        applyChanges();
    }

    public void save() {
        applyChanges();
    }

    /**
     * Writes the pending changes now; false when a write failed.
     */
    public synchronized boolean commit() {
        // Starts true, so commit() with nothing pending returns true.
        boolean ok = true;
        if (editor != null) {
            ok = editor.commit();
            editor = null;
        }
        if (cookieEditor != null) {
            // The cookie commit runs even if the main commit failed; with &=, true and false give
            // false, so the result is false if either write failed.
            ok &= cookieEditor.commit();
            cookieEditor = null;
        }
        return ok;
    }
}
