/*
 * Reports one share action to the server. The three constructors each fill a different set of ids.
 * submit sends all six ids as string parameters along with the request type, so any id not given
 * is sent as "0".
 */
package unnamed;

import java.util.HashMap;
import java.util.Map;

/**
 * 记录分享次数, 调用接口
 */
public class ShareReport {

    private long postId, messageId, tutorRecordId;

    private int activityId, shareFrom, shareTo, requestType;

    public ShareReport(int requestType, int shareTo) {
        this.requestType = requestType;
        this.shareTo = shareTo;
    }

    public ShareReport(int requestType, int shareTo, long tutorRecordId) {
        // Chains to the two-argument constructor and leaves post, message, activity and share-from
        // at 0.
        this(requestType, shareTo);
        this.tutorRecordId = tutorRecordId;
    }

    public ShareReport(int requestType, long postId, long messageId, int activityId, int shareFrom, int shareTo) {
        this.requestType = requestType;

        this.postId = postId;
        this.messageId = messageId;
        this.activityId = activityId;
        this.shareFrom = shareFrom;
        this.shareTo = shareTo;
    }

    public void submit() {
        sendShare();
    }


    public void sendShare() {
        Map<String, String> params = new HashMap<>();
        params.put("post_id", String.valueOf(postId));
        params.put("share_from", String.valueOf(shareFrom));
        params.put("share_to", String.valueOf(shareTo));
        params.put("message_id", String.valueOf(messageId));
        params.put("activity_id", String.valueOf(activityId));
        params.put("tutor_record_id", String.valueOf(tutorRecordId));
        // requestType is passed alongside the map, not inside it.
        NetworkManager2.getInstance().doShare(requestType, params);
    }

}
