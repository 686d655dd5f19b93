/*
 * Holds the names for the post tables. POST_TABLE is the fixed user-0 name, and getTableName
 * builds the current user's table with POST_TABLE_SUFFIX. Unlike the static constants, the column
 * names further down are instance fields and must be read through an instance.
 */
package unnamed;

import com.obtezo.zuoyeshenqi.afanti.utils.UserInfo;

public final class UserPostColumns extends BaseTableColumns {

    public static final String POST_TABLE = "v2_user0_post";
    public static final String POST_TABLE_SUFFIX = "_post";

    public static final String GRADE_COLUMN = "grade";

    public static final String SUBJECT_COLUMN = "subject";

    private static final String FILTERED_TAG = "filtered_tag";

    public static final String POST_TARGET = "post_target";

    /**
     * This and the following names are per-instance and not final, unlike the constants above.
     */
    public String questionThumbUrlColumn = "questionThumbUrl";

    public String postIdColumn = "post_id";

    public String photoUrlColumn = "photoUrl";

    public String questionSquareTimeColumn = "questionSquareTime";

    public String submitTimeColumn = "submit_time";

    public String questionInformationColumn = "question_information";

    public String coinsCountColumn = "coins_count";

    public String replaysCountColumn = "replays_count";

    public String mentionStatusColumn = "mention_status";

    public String resolveStatusColumn = "resolve_status";

    public String rewardsColumn = "rewards";

    public String atFriendsNameColumn = "atFriendsName";

    public static String getTableName() {
        // Example: for user id 7 this gives "v2_user7_post". With id 0 the result equals
        // POST_TABLE.
        return "v2_user" + UserInfo.getInstance().getUserIdOrZero() + POST_TABLE_SUFFIX;
    }
}
