/*
 * Row of the notification table. Ints start at -1 to mean unset, so buildContentValues leaves
 * notification_id out and SQLite assigns it through AUTOINCREMENT.
 */
package unnamed;

/**
 * 通知数据记录
 */
@TableAnnotation(tableName = "notification")
public class Notification2 extends BaseEntity {
    @ColumnOptions(primaryKey = true, autoIncrement = true)
    private int notification_id = -1;
    private long post_id = -1;
    private int user_id = -1;
    private TextValue img_url;
    private TextValue title;
    private int notification_num = 0;
    private TextValue user_name;
    private TextValue message;
    private int target_activity = 0;
}
