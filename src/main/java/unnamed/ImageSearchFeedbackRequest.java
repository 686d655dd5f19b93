/*
 * Feedback request for an image search, sent to the image-search feedback URL. It also carries the
 * install id, version and platform inherited from BaseRequest. The constructors fill different
 * subsets of fields. The three-argument form fixes the type to ERROR and the tag to an empty
 * string. The four-argument form leaves question_id null, and the no-argument form leaves every
 * field at its default. toString prints all five fields.
 */
package unnamed;

import com.obtezo.zuoyeshenqi.afanti.utils.ObtezoUtils;

public class ImageSearchFeedbackRequest extends BaseRequest {

    /**
     * Feedback type used by the three-argument constructor. For example, (42, "q1", "wrong")
     * yields feedback_type 2, opp_tag "" and opp_content "wrong".
     */
    public static final int ERROR = 2;

    private int feedback_type;

    private long image_search_id;

    private String question_id;

    private String opp_tag;

    private String opp_content;

    public ImageSearchFeedbackRequest() {
    }

    public ImageSearchFeedbackRequest(long image_search_id,
                                      String question_id, String opp_content) {
        this(image_search_id, question_id, ERROR, "", opp_content);
    }

    /**
     * Leaves question_id null, which toString prints as "question_id = null".
     */
    public ImageSearchFeedbackRequest(long image_search_id, int feedback_type, String opp_tag, String opp_content) {
        this.image_search_id = image_search_id;
        this.feedback_type = feedback_type;
        this.opp_tag = opp_tag;
        this.opp_content = opp_content;
    }

    public ImageSearchFeedbackRequest(long image_search_id, String question_id, int feedback_type, String opp_tag, String opp_content) {
        this.image_search_id = image_search_id;
        this.question_id = question_id;
        this.feedback_type = feedback_type;
        this.opp_tag = opp_tag;
        this.opp_content = opp_content;
    }

    @Override
    public String toString() {
        return "image_search_id = " + image_search_id + " question_id = " + question_id + " feedback_type = " + feedback_type + " opp_tag = " + opp_tag + " opp_content = " + opp_content;
    }

    public long getImageSearchId() {
        return image_search_id;
    }

    public void setImageSearchId(long image_search_id) {
        this.image_search_id = image_search_id;
    }

    public int getFeedbackType() {
        return feedback_type;
    }

    public void setFeedbackType(int feedback_type) {
        this.feedback_type = feedback_type;
    }

    public String getOppTag() {
        return opp_tag;
    }

    public void setOppTag(String opp_tag) {
        this.opp_tag = opp_tag;
    }

    public String getOppContent() {
        return opp_content;
    }

    public void setOppContent(String opp_content) {
        this.opp_content = opp_content;
    }

    public String getQuestionId() {
        return question_id;
    }

    public void setQuestionId(String question_id) {
        this.question_id = question_id;
    }

    @Override
    public String getUrl() {
        return ObtezoUtils.imageSearchFeedbackUrl;
    }
}
