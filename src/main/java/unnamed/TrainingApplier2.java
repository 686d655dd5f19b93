/*
 * Guards a lesson start behind the login check and shows a spinner that touches outside cannot
 * dismiss. It then runs TrainingAvailableTask with itself as the callback. The task's onStatus or
 * onError closes the spinner and either opens the whiteboard screen or tells the user why not. One
 * instance serves one lesson record id.
 */
package unnamed;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.obtezo.zuoyeshenqi.afanti.activity.AFTWhiteBoardActivity;
import com.obtezo.zuoyeshenqi.afanti.utils.ObtezoUtils;
import com.obtezo.zuoyeshenqi.afanti.whiteboard.WhiteBoardConnectInfo;

/**
 * Starts the tutoring session of one quality-course lesson: asks /quality_course/pre_connection/
 * (TrainingAvailableTask) and, when the lesson can start, opens the whiteboard with the returned
 * connection info.
 */
public class TrainingApplier2 implements TrainingAvailableTask.TrainingCallback {

    private final Context context;
    private final String lessonRecordId;
    private ProgressDialog loadingDialog;

    public TrainingApplier2(Context context, String lessonRecordId) {
        this.context = context;
        this.lessonRecordId = lessonRecordId;
    }

    /** Nothing happens when the login check fails. */
    public void apply(AnalyticsNameProvider info) {
        if (ObtezoUtils.checkLoginOrRegister(context)) {
            // A new dialog is made per call, and hideLoading only dismisses the one stored last.
            loadingDialog = new ProgressDialog(context);
            loadingDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            loadingDialog.setCanceledOnTouchOutside(false);
            loadingDialog.show();
            new TrainingAvailableTask(context, lessonRecordId, this).execute();
        }
    }

    private void hideLoading() {
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
    }

    @Override
    public void onStatus(int status, String statusMsg, WhiteBoardConnectInfo connectInfo) {
        // The spinner is closed first on every outcome, so no branch leaves it on screen.
        hideLoading();
        switch (status) {
            case 0:
                // Status 0 means the lesson can start: the connection info travels as a Parcelable
                // under "connectInfo" to AFTWhiteBoardActivity.
                Bundle bundle = new Bundle();
                bundle.putParcelable("connectInfo", connectInfo);
                Intent intent = new Intent(context, AFTWhiteBoardActivity.class);
                intent.putExtras(bundle);
                context.startActivity(intent);
                break;
            // Statuses 201 and 211 each open their own WhiteBoardDialogs dialog instead of a
            // toast.
            case 201:
                WhiteBoardDialogs.SelfBusyDialog.show(context);
                break;
            case 211:
                WhiteBoardDialogs.SelfBusySameDeviceDialog.show(context);
                break;
            default:
                // Any other status shows the returned message, and shows nothing when that message
                // is null or empty.
                if (!TextUtils.isEmpty(statusMsg)) {
                    ToastUtils2.showLong(statusMsg);
                }
                break;
        }
    }

    @Override
    public void onError(String error) {
        hideLoading();
        // Unlike the default status branch, the error text is shown without an emptiness check.
        ToastUtils2.showLong(error);
    }
}
