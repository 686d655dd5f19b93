/*
 * Row model for the message table named by UserMsgColumns.MSG_TABLE, keyed by message_id, with int
 * fields defaulting to -1.
 */
package unnamed;

@TableAnnotation(tableName = UserMsgColumns.MSG_TABLE)
public class MsgEntity extends BaseEntity {

    @ColumnOptions(primaryKey = true)
    private int message_id = -1;
    private int message_type = -1;
    private int message_userid = -1;
    private int message_readed = -1;
    private String message_content;
    private int message_sent_time = -1;
    private int from_user_id = -1;
    private int push_type = -1;
    /**
     * post_id is the only column in this class given a declared default, NULL.
     */
    @ColumnOptions(defaultValue = "NULL")
    private int post_id = -1;
    private int delete_status = -1;
    /**
     * 1 when the message was shown as a notification (UserMsgColumns.DISPLAY_TYPE).
     */
    private int display_type = -1;

}
