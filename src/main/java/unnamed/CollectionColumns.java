/*
 * Defines the table and column names for the collection table. Every column named here or in
 * BaseTableColumns, apart from TABLE_NAME and the BaseColumns names, has a field of the same name
 * in CollectionEntity. The shared columns local_id, collection_id, grade, subject, user_id,
 * post_id and delete_status come from the parent class.
 */
package unnamed;

public final class CollectionColumns extends BaseTableColumns {

    private static final String TAG = "CollectionTableColumn";
    public static final String COLLECTION_TABLE = "v2_collection";
    public static final String COLLECTION_SOURCE= "collection_source";
    public static final String COLLECTION_QUESTION_IMAGE = "collection_question_image";
    public static final String COLLECTION_ANSWER_IMAGE = "collection_answer_image";
    public static final String COLLECTION_SUMMARY_IMAGE = "collection_summary_image";
    public static final String COLLECTION_QUESTION_DESCRIPTION = "collection_question_description";
    public static final String COLLECTION_ANSWER_DESCRIPTION = "collection_answer_description";
    public static final String COLLECTION_SUMMARY_DESCRIPTION = "collection_summary_description";
    /**
     * The constant name and its value differ: the column is collect_status, matching
     * CollectionEntity's field.
     */
    public static final String COLLECTION_STATUS = "collect_status";
    public static final String HANDLE_STATUS = "handle_status";
    /**
     * This is the same column name as UserQaColumns.SEARCH_RESULT_QUESTION_ID.
     */
    public static final String SEARCH_RESULT_QUESTION_ID = "search_result_question_id";
    public static final String LOCAL_CREATE_TIME = "local_create_time";
    public static final String LOCAL_EDIT_TIME = "local_edit_time";
    public static final String LOCAL_UPDATE_TIME = "local_update_time";
    public static final String SERVER_CREATE_TIME = "server_create_time";
    public static final String SERVER_UPDATE_TIME = "server_update_time";
    public static final String RECORD_VERSION = "record_version";
    public static final String LOCAL_VERSION = "local_version";
    public static final String SHARE_URL = "share_url";

}
