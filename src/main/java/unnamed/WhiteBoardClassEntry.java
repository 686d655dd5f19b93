/*
 * Handles entry into a whiteboard class session for a student or parent role. checkAndRequest
 * first requires login, and then checks the network type. Any type other than 2 removes the class
 * from OrderRegistry.pendingKeys and shows a dialog that calls back into onResult; type 2 calls
 * onResult directly. onResult shows a spinner and sends the request for the role. Each response
 * hides the spinner, clears the pending key and decodes a status, then either opens the session
 * activity or shows a dialog or toast.
 */
package unnamed;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import com.android.volley.VolleyError;
import com.obtezo.toptutor.R;
import com.obtezo.zuoyeshenqi.afanti.activity.WhiteBoardAuditActivity;
import com.obtezo.zuoyeshenqi.afanti.activity.WhiteBoardBookingCourseActivity;
import com.obtezo.zuoyeshenqi.afanti.utils.ObtezoUtils;
import com.obtezo.zuoyeshenqi.afanti.whiteboard.WhiteBoardConnectInfo;

/**
 * This object is its own ResultCallback, so the dialog resumes the same request path through
 * onResult.
 */
public class WhiteBoardClassEntry implements WhiteBoardDialogs.ResultCallback {
    private Context context;
    private String role;
    private String classId;
    private ProgressDialog progressDialog;
    /**
     * Set by the progress dialog's dismiss listener and reset in showProgress.
     */
    private boolean dismissed = false;

    public WhiteBoardClassEntry(Context context, String classIdentity, String role) {
        this.context = context;
        this.classId = classIdentity;
        this.role = role;
        // One spinner is built per entry object and reused across requests, and a touch outside it
        // does not dismiss it.
        progressDialog = new ProgressDialog(context);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setMessage(context.getString(R.string.prepare_loading));
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                dismissed = true;
            }
        });
    }

    public void checkAndRequest(AnalyticsNameProvider host) {
        if (!ObtezoUtils.checkLoginOrRegister(context)) {
            return;
        }
        int networkType = CurrentNetworkState.getNetworkType(context);
        // Only type 2 goes straight to the request, and every other value, including an unknown
        // one, goes through the dialog.
        if (networkType != 2) {
            OrderRegistry.pendingKeys.remove(classId);
            WhiteBoardDialogs.WifiToastDialog.show(context, this, 1);
            return;
        }
        // onResult does not read its arguments, so any values start the request.
        onResult(1, 1);
    }

    @Override
    public void onResult(int requestType, int resultCode) {
        // Role matching ignores case, so "student" and "Student" both take the student path.
        showProgress();
        if ("STUDENT".equalsIgnoreCase(role)) {
            // 学生
            requestForStudent();
        } else if ("PARENTS".equalsIgnoreCase(role)) {
            // 家长
            requestForParent();
        } else {
            ToastUtils2.showShort("错误的角色请求");
        }
    }

    private void showProgress() {
        // show is skipped when the spinner is already visible, so repeated requests do not stack
        // dialogs.
        dismissed = false;
        if (!progressDialog.isShowing()) {
            progressDialog.show();
        }
    }

    private void hideProgress() {
        // Does nothing when the spinner is not showing.
        if (progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    private void requestForStudent() {
        // Statistics events mark the start, success and error of the student request, and the
        // parent path logs none of them.
        StatisticsReporter.log("wb_request_class_prepare");
        WBNetWorkManager.getInstance().getConnectInfo(classId, new GenericVolleyListener<String>() {
            @Override
            public void onSuccess(String jsonResultString) {
                StatisticsReporter.log("wb_request_class_prepare_success");
                // The spinner is hidden and the pending key cleared before parsing, so every
                // outcome below, including an unreadable response, ends with both done.
                hideProgress();
                OrderRegistry.pendingKeys.remove(classId);
                // A null meta means the response could not be decoded, and it is reported to the
                // user as a network problem.
                ApiResult apiResult = ResponseDecoder.parseMeta(jsonResultString);
                if (apiResult == null) {
                    ToastUtils2.showLong("请检查网络!");
                    return;
                }
                switch (apiResult.getStatus()) {
                    // Status 0 parses the data part into WhiteBoardConnectInfo and sets this
                    // entry's role on it. The info is passed as the "connectInfo" parcelable to
                    // the booking course activity, which is started from the stored context.
                    case 0: {
                        WhiteBoardConnectInfo connectInfo = new WhiteBoardConnectInfo();
                        connectInfo.parseInfo(ResponseDecoder.getData(jsonResultString));
                        connectInfo.ownInfo.role = role;
                        Bundle bundle = new Bundle();
                        bundle.putParcelable("connectInfo", connectInfo);
                        Intent intent = new Intent();
                        intent.setClass(context, WhiteBoardBookingCourseActivity.class);
                        intent.putExtras(bundle);
                        context.startActivity(intent);
                        break;
                    }
                    // Statuses 201, 204 and 211 each get their own dialog.
                    case 201: {
                        WhiteBoardDialogs.SelfBusyDialog.show(context);
                        break;
                    }
                    case 204: {
                        // Builds a one-button dialog whose OK button only dismisses it.
                        SimpleDialog simpleDialog = new SimpleDialog(context);
                        simpleDialog.setTitle("发起辅导失败");
                        simpleDialog.setMessage("老师别闹，不能自己跟自己辅导");
                        simpleDialog.setPositiveButton("确定", new SimpleDialog.DialogButtonListener() {
                            @Override
                            public void onClick(Dialog dialog) {
                                dialog.dismiss();
                            }
                        });
                        simpleDialog.createDialog(false).show();
                        break;
                    }
                    case 211: {
                        WhiteBoardDialogs.SelfBusySameDeviceDialog.show(context);
                        break;
                    }
                    // Any other status shows the server's message as a short toast.
                    default: {
                        ToastUtils2.showShort(apiResult.getMessage());
                    }
                }
            }

            @Override
            public void onError(VolleyError volleyError) {
                // A failed request hides the spinner and clears the pending key just as success
                // does, then shows a long toast.
                StatisticsReporter.log("wb_request_class_prepare_error");
                hideProgress();
                OrderRegistry.pendingKeys.remove(classId);
                ToastUtils2.showLong("请检查网络");
            }
        });
    }

    /**
     * Follows the student flow but calls getObserveInfo and opens WhiteBoardAuditActivity. Only
     * status 0 is handled specially, and every other status shows the server's message.
     */
    private void requestForParent() {
        WBNetWorkManager.getInstance().getObserveInfo(classId, new GenericVolleyListener<String>() {
            @Override
            public void onSuccess(String jsonResultString) {
                hideProgress();
                OrderRegistry.pendingKeys.remove(classId);
                ApiResult apiResult = ResponseDecoder.parseMeta(jsonResultString);
                if (apiResult == null) {
                    ToastUtils2.showLong("请检查网络!");
                    return;
                }
                switch (apiResult.getStatus()) {
                    case 0: {
                        WhiteBoardConnectInfo connectInfo = new WhiteBoardConnectInfo();
                        connectInfo.parseInfo(ResponseDecoder.getData(jsonResultString));
                        connectInfo.ownInfo.role = role;
                        Bundle bundle = new Bundle();
                        bundle.putParcelable("connectInfo", connectInfo);
                        Intent intent = new Intent();
                        intent.setClass(context, WhiteBoardAuditActivity.class);
                        intent.putExtras(bundle);
                        context.startActivity(intent);
                        break;
                    }
                    default: {
                        ToastUtils2.showShort(apiResult.getMessage());
                    }
                }
            }

            @Override
            public void onError(VolleyError volleyError) {
                hideProgress();
                OrderRegistry.pendingKeys.remove(classId);
                ToastUtils2.showLong("请检查网络");
            }
        });
    }
}
