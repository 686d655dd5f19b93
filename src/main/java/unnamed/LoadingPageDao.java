/*
 * Adds only casting factories on top of AppDatabaseHelper.
 */
package unnamed;

import android.content.Context;

/**
 * Another name for AppDatabaseHelper, kept for its callers: the helper instances are of this class,
 * so either name reaches the same database.
 */
public class LoadingPageDao extends AppDatabaseHelper {

    LoadingPageDao(Context context, String name, int userId) {
        super(context, name, userId);
    }

    /**
     * The casts hold only while AppDatabaseHelper's factories create LoadingPageDao objects; any
     * other instance would throw ClassCastException.
     */
    public static LoadingPageDao getInstance(Context context, String name, int userId) {
        return (LoadingPageDao) AppDatabaseHelper.getInstance(context, name, userId);
    }

    public static LoadingPageDao getDefaultInstance() {
        return (LoadingPageDao) AppDatabaseHelper.getDefaultInstance();
    }
}
