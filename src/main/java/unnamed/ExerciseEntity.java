/*
 * Row model for the exercise table, with local_id as the primary key. The int fields default to
 * -1, and grade and subject, held as TextValue, default to null.
 */
package unnamed;

@TableAnnotation(tableName = ExerciseColumns.EXERCISE_TABLE)
public class ExerciseEntity extends BaseEntity {
    @ColumnOptions(primaryKey = true)
    private int local_id = -1;
    private int exercise_id = -1;
    private int record_id = -1;
    private int collection_id = -1;
    private TextValue grade;
    private TextValue subject;
    private int exercise_start_time = -1;
    private int exercise_end_time = -1;
    private int collection_start_time = -1;
    private int collection_end_time = -1;
    private int user_id = -1;
    private int start_time = -1;
    private int end_time = -1;
    private int exercise_result = -1;
    private int upload_status = -1;
}
