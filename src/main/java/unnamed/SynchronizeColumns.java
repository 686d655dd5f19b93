/*
 * Holds the table and column names for the synchronize table, which TableLoaderHelper maps to
 * SynchronizeRecord.
 */
package unnamed;

public class SynchronizeColumns extends BaseTableColumns{

    private static final String TAG = "ExerciseTableColumn";
    public static final String SYNCHRONIZE_TABLE = "v2_synchronize";
    public static final String SYNCHRONIZE_NAME = "synchronize_name";
    public static final String UPDATE_TIME = "update_time";
}
