/*
 * Row of the v2_user0_reply table; reply_id is the primary key and both contents become TEXT
 * columns.
 */
package unnamed;

@TableAnnotation(tableName = "v2_user0_reply")
public class ReplyRecord extends BaseEntity {
    @ColumnOptions(primaryKey = true)
    private int reply_id = -1;
    private int user_id = -1;
    private TextValue post_content;
    private TextValue reply_content;
    private int status_icon_visibility = -1;
    private int post_id = -1;
}
