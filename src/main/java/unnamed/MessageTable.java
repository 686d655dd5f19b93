/*
 * Per-user message table: TableHelper names it v2_user<id>_msg and takes its columns from
 * MsgEntity's fields.
 */
package unnamed;

@TableAnnotation(tableName = "find_account", tableType = "msg")
public class MessageTable extends MsgEntity {
}
