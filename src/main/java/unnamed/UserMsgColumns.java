/*
 * Holds the column names for the message tables. MSG_TABLE is the fixed user-0 name, while
 * getTableName builds the current user's table from the same prefix and MSG_TABLE_SUFFIX.
 */
package unnamed;

import com.obtezo.zuoyeshenqi.afanti.utils.UserInfo;

public final class UserMsgColumns extends BaseTableColumns {

    public static final String MSG_TABLE = "v2_user0_msg";
    public static final String MSG_TABLE_SUFFIX = "_msg";

    public static final String MESSAGE_ID = "message_id";

    public static final String MESSAGE_TYPE = "message_type";

    public static final String MESSAGE_USER_ID = "message_userid";

    public static final String MESSAGE_SENT_TIME = "message_sent_time";

    public static final String MESSAGE_CONTENT = "message_content";

    public static final String MESSAGE_READED = "message_readed";
    
    public static final String FROM_USER_ID = "from_user_id";

    public static final String PUSH_TYPE = "push_type";
    
    public static final String POST_ID_COLUMN = "post_id";

    public static final String DISPLAY_TYPE = "display_type";

    public static String getTableName() {
        // Example: for user id 7 this gives "v2_user7_msg". When getUserIdOrZero returns 0, the
        // result equals MSG_TABLE.
        return  "v2_user"  + UserInfo.getInstance().getUserIdOrZero() + MSG_TABLE_SUFFIX;
    }
}
