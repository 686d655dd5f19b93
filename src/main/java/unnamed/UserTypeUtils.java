package unnamed;

public class UserTypeUtils {
    /**
     * Teacher only for stored USER_TYPE 16 or 26; a missing value reads as 10.
     */
    public static boolean isTeacher() {
        int type = AppPreferences.getInstance().getInt("USER_TYPE", 10);
        return type == 16 || type == 26;
    }
}
