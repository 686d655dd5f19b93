/*
 * Per-user post table named v2_user<id>_post, with columns taken from PostRecord's fields.
 */
package unnamed;

@TableAnnotation(tableName = "find_account", tableType = "post")
public class PostTable extends PostRecord {
}
