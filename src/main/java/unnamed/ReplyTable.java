/*
 * Per-user reply table named v2_user<id>_reply, with columns taken from ReplyRecord.
 */
package unnamed;

@TableAnnotation(tableName = "find_account", tableType = "reply")
public class ReplyTable extends ReplyRecord {
}
