/*
 * Per-user qa table named v2_user<id>_qa, with columns taken from QuestionRecord.
 */
package unnamed;

@TableAnnotation(tableName = "find_account", tableType = "qa")
public class QuestionTable extends QuestionRecord {
}
