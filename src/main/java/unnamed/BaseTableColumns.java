/*
 * Holds column-name constants shared by the column classes that extend it, along with the _ID and
 * _COUNT names inherited from BaseColumns.
 */
package unnamed;

import android.provider.BaseColumns;

public abstract class BaseTableColumns implements BaseColumns {

    public static final String LOCAL_ID = "local_id";
    public static final String COLLECTION_ID = "collection_id";
    public static final String GRADE = "grade";
    public static final String SUBJECT = "subject";
    public static final String USER_ID = "user_id";
    public static final String POST_ID = "post_id";
    public static final String DELETE_STATUS = "delete_status";
    public static final String TABLE_NAME = "v2_user";
}
