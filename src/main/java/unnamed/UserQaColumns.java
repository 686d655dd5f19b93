/*
 * Holds the names for the question tables. QA_TABLE is the fixed user-0 name, and getTableName
 * builds the current user's table with QA_TABLE_SUFFIX. The column constants add the question,
 * image, feedback and install fields to the shared names inherited from BaseTableColumns.
 */
package unnamed;

import com.obtezo.zuoyeshenqi.afanti.utils.UserInfo;

public final class UserQaColumns extends BaseTableColumns {

    public static final String QA_TABLE = "v2_user0_qa";
    public static final String QA_TABLE_SUFFIX = "_qa";

    public static final String IMAGE_SEARCH_ID = "image_search_id";

    private static final String IMAGE_SIZE = "image_size";

    public static final String SEARCH_SPEND_TIME = "search_spend_time";

    public static final String UPLOAD_TIME = "upload_time";

    private static final String STATUS_ICON_VISIBILITY = "status_icon_visibility";

    /**
     * This is the same column name as CollectionColumns.SEARCH_RESULT_QUESTION_ID.
     */
    public static final String SEARCH_RESULT_QUESTION_ID = "search_result_question_id";

    public static final String QUESTION_STATUS = "question_status";

    public static final String QUESTION_ORIG_IMAGE_URL = "question_orig_image_url";

    public static final String RECOGNIZED_TAG = "recognized_tag";

    public static final String QUESTION_GRADE = "question_grade";

    public static final String QUESTION_SUBJECT = "question_subject";

    public static final String QUESTION_KNOWLEDGE_POINT = "question_knowledge_point";

    public static final String QUESTION_ABSTRACT = "question_abstract";

    /**
     * Spelled shared_url, unlike the share_url columns of the collection, homework and loading
     * page tables.
     */
    public static final String SHARED_URL = "shared_url";

    private static final String IS_HELP = "is_help";

    public static final String IMAGE_STORE_PATH = "image_store_path";

    public static final String INSTALL_ID = "install_id";

    private static final String THIRD_PART_PUSH_ID = "third_part_push_id";

    public static final String ENABLED_TO_SQUARE = "enabled_to_square";

    /**
     * This has the same value as the inherited USER_ID.
     */
    public static final String USER_ID_COLUMN = "user_id";

    public static final String FEEDBACK_TYPE = "feedback_type";

    public static final String FEEDBACK_ANSWER_INFO = "feedback_answer_info";

    public static final String CPH_V = "cph_v";

    public static final String CLIENT_IMAGE_NAME = "client_image_name";

    public static String getTableName() {
        // Example: for user id 7 this gives "v2_user7_qa". With id 0 the result equals QA_TABLE,
        // which is why tableClassFor checks QA_TABLE first.
        return  "v2_user"  + UserInfo.getInstance().getUserIdOrZero() + QA_TABLE_SUFFIX;
    }

}
