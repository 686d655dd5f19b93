/*
 * Holds the table and column names for the notification table, which TableLoaderHelper maps to
 * Notification2. It does not extend BaseTableColumns, so every name is declared here.
 */
package unnamed;

public class NotificationColumns {

    public static final String NOTIFICATION_TABLE = "notification";

    public static final String NOTIFICATION_ID = "notification_id";

    public static final String POST_ID = "post_id";

    public static final String USER_ID = "user_id";

    public static final String USER_NAME = "user_name";

    public static final String IMG_URL = "img_url";

    public static final String TITLE = "title";

    public static final String MESSAGE = "message";

    public static final String NOTIFICATION_NUM = "notification_num";

    public static final String TARGET_ACTIVITY = "target_activity";

}
