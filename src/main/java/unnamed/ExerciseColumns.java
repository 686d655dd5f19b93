/*
 * Holds the table and column names for the exercise table. Each name here, plus the shared
 * local_id, collection_id, grade, subject and user_id, has a field of the same name in
 * ExerciseEntity.
 */
package unnamed;

public final class ExerciseColumns extends BaseTableColumns {

    private static final String TAG = "ExerciseTableColumn";
    public static final String EXERCISE_TABLE = "v2_exercise";
    /**
     * start_time and end_time are separate from the exercise_ and collection_ prefixed time pairs
     * below.
     */
    public static final String START_TIME = "start_time";
    public static final String END_TIME = "end_time";
    public static final String EXERCISE_RESULT = "exercise_result";
    public static final String UPLOAD_STATUS = "upload_status";
    public static final String EXERCISE_ID = "exercise_id";
    public static final String RECORD_ID = "record_id";
    public static final String EXERCISE_START_TIME = "exercise_start_time";
    public static final String EXERCISE_END_TIME = "exercise_end_time";
    public static final String COLLECTION_START_TIME = "collection_start_time";
    public static final String COLLECTION_END_TIME = "collection_end_time";

}
