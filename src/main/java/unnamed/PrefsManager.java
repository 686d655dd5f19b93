package unnamed;

/**
 * Another name for the app's preferences: getInstance() gives the AppPreferences instance.
 */
public class PrefsManager {
    public static AppPreferences getInstance() {
        return AppPreferences.getInstance();
    }
}
