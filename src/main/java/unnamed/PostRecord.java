/*
 * Row of the v2_user0_post table, read and written by TableHelper through reflection on these
 * field names. Ints start at -1 and Strings at null so that unset fields are left out of inserts
 * and where clauses. No field carries ColumnOptions, so the created table has no primary key.
 */
package unnamed;

@TableAnnotation(tableName = "v2_user0_post")
public class PostRecord extends BaseEntity {
    private int user_id = -1;
    private int search_result_question_id = -1;
    private int post_id = -1;
    private String question_information;
    private String client_image_name;
    private String questionSquareTime;
    private int question_status = -1;
    private int submit_time = -1;
    private int coins_count = -1;
    private String atFriendsName;
    private String subject;
    private String grade;
    private String shared_url;
    private int replays_count = -1;
    private int rewards = -1;
    private String questionThumbUrl;
    private String photoUrl;
    private int resolve_status = -1;
    private String filtered_tag;
    private int status_icon_visibility = -1;
    private int post_target = -1;
    private int delete_status = -1;
}
