/*
 * Holds the names for the reply tables. REPLY_TABLE is the fixed user-0 name, and getTableName
 * builds the current user's table with REPLY_TABLE_SUFFIX.
 */
package unnamed;

import com.obtezo.zuoyeshenqi.afanti.utils.UserInfo;

public final class UserReplyColumns extends BaseTableColumns {

    public static final String REPLY_TABLE = "v2_user0_reply";
    public static final String REPLY_TABLE_SUFFIX = "_reply";

    public static final String REPLY_ID = "reply_id";

    public static final String POST_ID_COLUMN = "post_id";

    public static final String USER_ID_COLUMN = "user_id";

    public static final String STATUS_ICON_VISIBILITY = "status_icon_visibility";

    public static final String POST_CONTENT = "post_content";

    public static final String REPLY_CONTENT = "reply_content";

    public static String getTableName() {
        // Example: for user id 7 this gives "v2_user7_reply". With id 0 the result equals
        // REPLY_TABLE.
        return  "v2_user"  + UserInfo.getInstance().getUserIdOrZero() + REPLY_TABLE_SUFFIX;
    }
}
