/*
 * Row of the v2_user0_qa table, and the column layout that QuestionTable reuses for each user's qa
 * table. TableHelper reads and writes these public fields by name, with -1 or null meaning unset.
 */
package unnamed;

@TableAnnotation(tableName = "v2_user0_qa")
public class QuestionRecord extends BaseEntity {
    /**
     * There is no autoIncrement here, so the caller supplies image_search_id; left at -1, it is
     * dropped from the ContentValues.
     */
    @ColumnOptions(primaryKey = true)
    public int image_search_id = -1;
    public int user_id = -1;
    public int third_part_push_id = -1;
    public long upload_time = -1;
    public int image_size = -1;
    public long search_result_question_id = -1;
    public int question_status = -1;
    public int search_spend_time = -1;
    public String question_grade;
    public String question_subject;
    public int is_help = -1;
    public int status_icon_visibility = -1;
    public String client_image_name;
    public String install_id;
    public String question_orig_image_url;
    public String shared_url;
    public String question_knowledge_point;
    public int recognized_tag = -1;
    public int enabled_to_square = -1;
    public int delete_status = -1;
    public String question_abstract;
    public String image_store_path;
    public int feedback_type = -1;
    public String feedback_answer_info;
    public int cph_v = -1;

    /**
     * The feedback accessors write the same public fields that TableHelper reads by reflection.
     */
    public void setFeedbackType(int feedbackType) {
        this.feedback_type = feedbackType;
    }

    public String getFeedbackAnswerInfo() {
        return feedback_answer_info;
    }

    public void setFeedbackAnswerInfo(String feedbackAnswerInfo) {
        this.feedback_answer_info = feedbackAnswerInfo;
    }

    /**
     * Shows only the result question id and the two feedback fields.
     */
    @Override
    public String toString() {
        return "search_result_question_id = " + search_result_question_id + " feedback_type = " + feedback_type + " feedback_answer_info = " + feedback_answer_info;
    }
}
