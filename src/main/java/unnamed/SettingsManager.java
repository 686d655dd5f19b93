/*
 * Holds no state of its own; every call forwards to AppPreferences.getInstance().
 */
package unnamed;

/**
 * Another name for the app's preferences: getInstance() gives the AppPreferences instance.
 */
public class SettingsManager {
    public static AppPreferences getInstance() {
        return AppPreferences.getInstance();
    }
}
