/*
 * A tap, or a direct call to onReportClicked, opens a confirm dialog; only its positive button
 * sends the report, and the outcome shows as a short toast. Both constructors fill the same
 * fields, so sendReport builds one parameter map for every kind of report.
 */
package unnamed;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;

import com.android.volley.VolleyError;
import com.obtezo.zuoyeshenqi.afanti.basicclass.User;

import java.util.HashMap;
import java.util.Map;

/**
 * Asks for confirmation, then reports a post, one of its comments or an answering user through
 * /image_search/comment_report/. commentId is -1 when the post itself (or a user) is reported;
 * reportType says what is reported (1 post, 2 comment, 3 user, 4 comment or post of a teacher
 * question). Usable as a click listener.
 */
public class ReportPlayerDialog implements View.OnClickListener {
    private static final int TYPE_USER = 3;

    private final Activity activity;
    private final long postId;
    private final long commentId;
    private final int reportType;
    /**
     * -1 means no user is named; only the user constructor sets a real id.
     */
    private final int reportedUserId;

    public ReportPlayerDialog(Activity activity, long postId, long commentId, int reportType) {
        this.activity = activity;
        this.postId = postId;
        this.commentId = commentId;
        this.reportType = reportType;
        this.reportedUserId = -1;
    }

    /**
     * user must not be null, because its id is read here.
     */
    public ReportPlayerDialog(Activity activity, long postId, User user) {
        this.activity = activity;
        this.postId = postId;
        this.commentId = -1;
        this.reportType = TYPE_USER;
        this.reportedUserId = user.getUserId();
    }

    @Override
    public void onClick(View v) {
        onReportClicked();
    }

    public void onReportClicked() {
        // The cancel button has no listener, so it only closes the dialog and nothing is sent.
        new AlertDialog.Builder(activity)
                .setMessage("确定要举报吗？")
                .setPositiveButton("举报", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        sendReport();
                    }
                })
                .setNegativeButton("取消", null)
                .show();
    }

    private void sendReport() {
        Map<String, String> params = new HashMap<>();
        // Reporting comment 55 of post 12 sends post_id=12, comment_id=55 and report_type=2;
        // reporting the post itself sends comment_id=-1.
        params.put("post_id", String.valueOf(postId));
        params.put("comment_id", String.valueOf(commentId));
        params.put("report_type", String.valueOf(reportType));
        // reported_user_id is left out entirely rather than sent as -1.
        if (reportedUserId != -1) {
            params.put("reported_user_id", String.valueOf(reportedUserId));
        }
        NetworkManager2.getInstance().reportComment(params, new GenericVolleyListener<String>() {
            @Override
            public void onResponse(String response) {
                // Success means the first status in the answer is 0; any other status shows the
                // failure toast, the same as a network error.
                ToastUtils2.showShort(ResponseDecoder.getFirstStatus(response) == 0 ? "举报成功" : "举报失败");
            }

            @Override
            public void onErrorResponse(VolleyError error) {
                ToastUtils2.showShort("举报失败");
            }
        });
    }
}
