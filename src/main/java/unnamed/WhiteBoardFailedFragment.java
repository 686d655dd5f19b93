/*
 * Shows why a whiteboard session failed and offers a next step. When the activity is created, it
 * chooses an image, title, message and buttons from selectedType and failType (and reason for type
 * 100). The buttons either finish the activity, request a teacher again, or reconnect through
 * WBBaseActivity. A new request shows a spinner, then handleRecommendResult either passes complete
 * connect info to the host, redraws the screen through handleErrorStatus, or shows a toast and
 * re-enables the right button. setFailType, setReason and setSelectedType must be called before
 * onActivityCreated, because the screen is built only there.
 */
package unnamed;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.obtezo.toptutor.R;
import com.obtezo.zuoyeshenqi.afanti.activity.RechargeCardsActivity;
import com.obtezo.zuoyeshenqi.afanti.activity.WBBaseActivity;
import com.obtezo.zuoyeshenqi.afanti.application.LeshangxueApplication;
import com.obtezo.zuoyeshenqi.afanti.whiteboard.WhiteBoardConnectInfo;
import com.obtezo.zuoyeshenqi.afanti.whiteboard.WhiteBoardSocketModel;

import org.json.JSONArray;

public class WhiteBoardFailedFragment extends WhiteBoardBaseFragment {

    private ImageView imageView;
    private TextView titleView;
    private TextView messageView;

    private Button leftButton;
    private Button rightButton;

    /**
     * Read only by the switch in onActivityCreated; any value that no case matches, including 0,
     * falls to the generic error screen.
     */
    private int failType;
    // 0: smart recommend, 1: reconnect
    private int actionMode;
    /**
     * Created once in onActivityCreated and reused; showProgress and hideProgress assume it
     * already exists.
     */
    private ProgressDialog progressDialog;
    /**
     * Used only when failType is 100; a null or empty value falls back to a fixed message.
     */
    private String reason;

    public void setFailType(int type) {
        failType = type;
    }

    public void setReason(String reason) {
        this.reason = reason;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_wb_failed, container,
                false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // Views are looked up on the activity rather than on the fragment's view; this works
        // because the fragment view is attached by this point. The back button does the same thing
        // as performBack.
        super.onActivityCreated(savedInstanceState);
        ((ImageButton) super.getActivity()
                .findViewById(R.id.wb_back_imagebtn))
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        goBack();
                    }
                });

        imageView = (ImageView) super.getActivity().findViewById(R.id.wb_failed_image);
        titleView = (TextView) super.getActivity().findViewById(R.id.wb_failed_title);
        messageView = (TextView) super.getActivity().findViewById(R.id.wb_failed_message);
        leftButton = (Button) super.getActivity().findViewById(R.id.wb_failed_btn_left);
        rightButton = (Button) super.getActivity().findViewById(R.id.wb_failed_btn_right);

        progressDialog = new ProgressDialog(getActivity());
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setMessage(getActivity().getString(R.string.recomending_teacher));
        progressDialog.setCanceledOnTouchOutside(false);

        // Only one-to-one sessions look at failType; every other type gets the same reconnect
        // screen.
        if (selectedType == WhiteBoardSocketModel.WhiteBoardType.OneToOne) {
            switch (failType) {
                case 1:
                    imageView.setImageResource(R.drawable.wb_fail_connect_error);
                    titleView.setText("连接错误");
                    messageView.setText("换个老师试试吧");
                    showRecommendButtons();
                    break;
                case 2:
                    imageView.setImageResource(R.drawable.wb_fail_network_error);
                    titleView.setText("网络异常");
                    messageView.setText("请检查后重试");
                    showReconnect();
                    break;
                case 3:
                    imageView.setImageResource(R.drawable.wb_fail_timeout);
                    titleView.setText("请求超时");
                    messageView.setText("重新试试");
                    showSelectOtherTeacher();
                    break;
                case 4:
                    imageView.setImageResource(R.drawable.wb_fail_wait_too_long);
                    titleView.setText("连接超时");
                    messageView.setText("等得花儿都谢了，换个老师试试吧");
                    showSelectOtherTeacher();
                    break;
                case 13:
                    imageView.setImageResource(R.drawable.wb_fail_wait_too_long);
                    titleView.setText("推荐失败");
                    messageView.setText("当前没有合适的老师,等会儿再试吧");
                    showSelectOtherTeacher();
                    break;
                // Codes 5 and 12 share the busy screen, just as 6 and 11 share the offline one
                // below.
                case 5:
                case 12:
                    imageView.setImageResource(R.drawable.wb_fail_busy);
                    titleView.setText("老师被其他同学抢走了");
                    messageView.setText("选老师要眼疾手快~");
                    showRecommendButtons();
                    break;
                case 14:
                    imageView.setImageResource(R.drawable.wb_fail_connect_error);
                    titleView.setText("连接错误");
                    messageView.setText("版本太旧了，请下载最新版客户端");
                    showConfirmOnly();
                    break;
                case 6:
                case 11:
                    imageView.setImageResource(R.drawable.wb_fail_offline);
                    titleView.setText("老师掉线了");
                    messageView.setText("Oh My God! 换个老师试试吧");
                    showRecommendButtons();
                    break;
                case 7:
                    imageView.setImageResource(R.drawable.wb_fail_too_hard);
                    titleView.setText("这道题有点难度");
                    messageView.setText("换个老师试试");
                    showSelectOtherTeacher();
                    break;
                case 8:
                    imageView.setImageResource(R.drawable.wb_fail_wrong_question);
                    titleView.setText("老师只辅导题目哦");
                    messageView.setText("同学不要闹啦~");
                    showSelectOtherTeacher();
                    break;
                case 9:
                    imageView.setImageResource(R.drawable.wb_fail_wrong_subject);
                    titleView.setText("学科选错了");
                    messageView.setText("选老师只看颜值是不行的哟~");
                    showSelectOtherTeacher();
                    break;
                case 10:
                    imageView.setImageResource(R.drawable.wb_fail_wrong_grade);
                    titleView.setText("年级选错了");
                    messageView.setText("选老师只看颜值是不行的哟~");
                    showSelectOtherTeacher();
                    break;
                // With reason null or empty, this shows the same text as case 14; in both cases
                // the only button finishes the activity.
                case 100:
                    String error = this.reason;
                    if (TextUtils.isEmpty(error)) {
                        error = "版本太旧了，请下载最新版客户端";
                    }
                    imageView.setImageResource(R.drawable.wb_fail_connect_error);
                    titleView.setText("连接错误");
                    messageView.setText(error);
                    showConfirmOnly();
                    break;

                default:
                    imageView.setImageResource(R.drawable.wb_fail_network_error);
                    titleView.setText("出错啦");
                    messageView.setText("换个老师试试吧");
                    showSelectOtherTeacher();

            }
        } else {
            imageView.setImageResource(R.drawable.wb_fail_network_error);
            titleView.setText("连接失败");
            messageView.setText("重新试试");
            showReconnect();
        }
    }

    /**
     * Flag 0 shows the recommending text and any other value shows the reconnecting text. If the
     * dialog is already visible, nothing changes, so a repeat call does not reset the message.
     */
    private void showProgress(int flag) {
        if (!progressDialog.isShowing()) {

            String message = flag == 0 ? getActivity().getString(R.string.recomending_teacher) : getActivity().getString(R.string.reconnecting_teacher);
            progressDialog.setMessage(message);
            progressDialog.show();
        }
    }

    private void hideProgress() {
        if (progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    /**
     * showConfirmOnly and showSelectOtherTeacher both hide the left button and finish the
     * activity; they differ only in the label.
     */
    private void showConfirmOnly() {
        leftButton.setVisibility(View.GONE);
        rightButton.setText("确定");
        rightButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().finish();
            }
        });
    }

    private void showSelectOtherTeacher() {
        leftButton.setVisibility(View.GONE);
        rightButton.setText("选择其他老师");
        rightButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().finish();
            }
        });
    }

    private void showReconnect() {
        leftButton.setVisibility(View.GONE);
        rightButton.setText("重新连接");
        rightButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // In one-to-one mode, reconnect is a request with flag 1. Otherwise it logs a
                // statistic and gives the activity's current connect info back to onConnectInfo
                // without a network call.
                if (selectedType == WhiteBoardSocketModel.WhiteBoardType.OneToOne) {
                    actionMode = 1;
                    requestRecommend(rightButton, actionMode);
                } else {
                    StatisticsReporter.log("wb_click_re_connect");
                    if (getActivity() != null && getActivity() instanceof WBBaseActivity) {
                        WBBaseActivity baseActivity = (WBBaseActivity) getActivity();
                        WhiteBoardConnectInfo connectInfo = baseActivity.getConnectInfo();
                        baseActivity.onConnectInfo(connectInfo);
                    }
                }
            }
        });
    }

    /**
     * Does not set leftButton's visibility, so it stays as the layout or an earlier show call left
     * it.
     */
    private void showRecommendButtons() {
        leftButton.setText("选择其他老师");
        leftButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().finish();
            }
        });
        rightButton.setText("帮我推荐老师");
        rightButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // actionMode is set before the request so that onRecommendError later picks the
                // matching toast.
                actionMode = 0;
                requestRecommend(rightButton, actionMode);
            }
        });
    }

    /**
     * The button stays disabled until a failed answer enables it again. After a successful
     * hand-off with complete info it stays disabled. msg is used only for logging.
     */
    private void requestRecommend(final Button view, final int flag) {

        // The label only appears in the debug log written by handleRecommendResult.
        final String msg = flag == 0 ? "智能推荐" : "重新连接";
        view.setEnabled(false);
        showProgress(flag);
        // The empty strings and -1 are passed as they stand; only flag differs between a recommend
        // request and a reconnect request.
        WBNetWorkManager.getInstance().smartCommendTeacher("", "", -1, flag, new GenericVolleyListener<String>() {
            @Override
            public void onSuccess(String response) {
                handleRecommendResult(response,msg);

            }

            @Override
            public void onError(VolleyError error) {
                hideProgress();
                // An empty string is passed, so the error log shows no body for network failures.
                onRecommendError("");
            }
        });
    }

    /**
     * Status 0 with complete connect info passes the info to the host activity. A status that
     * handleErrorStatus knows is handled there and the right button is enabled again. Every other
     * path, including parse errors, ends in onRecommendError.
     */
    private void handleRecommendResult(String response,String msg) {
        // The spinner is hidden first, so every path below, including returns and exceptions,
        // clears it.
        hideProgress();
        if (response != null) {
            try {
                // Only the first array element is decoded for status and message, while
                // parseInfoList receives the whole response.
                JSONArray jsonArray = new JSONArray(response);
                String result = jsonArray.getString(0);
                int status = ResponseDecoder.getStatus(result);
                String resultMsg = ResponseDecoder.getMsg(result);
                AppLog.logDebug(WhiteBoardFailedFragment.class.getSimpleName(), "TrainingSmartRecommendTeacher resout status:" + status + ", " + msg);
                if (status == 0) {
                    WhiteBoardConnectInfo connectInfo = new WhiteBoardConnectInfo();
                    connectInfo.parseInfoList(response);
                    // Incomplete info falls through to the format-error log and then to
                    // onRecommendError, which re-enables the button.
                    if (connectInfo.isComplete()) {
                        if (getActivity() != null && getActivity() instanceof WBBaseActivity) {
                            WBBaseActivity baseActivity = (WBBaseActivity)getActivity();
                            baseActivity.onConnectInfo(connectInfo);
                        }
                        return;
                    }
                    AppLog.logVerbose(WhiteBoardFailedFragment.class.getSimpleName(), "返回数据格式出错");
                } else if (handleErrorStatus(status)) {
                    rightButton.setEnabled(true);
                    return;
                } else if (status >= 300 && status <= 306) {
                    ToastUtils2.showLong("当前没有适合你的老师,\n等会儿再试吧");
                } else {
                    ToastUtils2.showLong(resultMsg);
                }
            } catch (Exception e) {
                AppLog.logVerbose(WhiteBoardFailedFragment.class.getSimpleName(),
                                   "error, " + e);

            }
        }
        // Also reached when response is null.
        onRecommendError(response);
    }

    private void onRecommendError(String response) {
        Context context = LeshangxueApplication.getGlobalContext();
        // The toast is chosen by actionMode, and the application context is used instead of the
        // fragment's activity.
        ToastUtils2.showLong(actionMode == 0 ? context.getString(R.string.smart_recommend_teacher_error_toast) : context.getString(R.string.reconnect_teacher_error_toast));
        AppLog.logVerbose(WhiteBoardFailedFragment.class.getSimpleName(), "smart recommend error, " + response);
        rightButton.setEnabled(true);
    }

    /**
     * Returns true for response statuses 100 and 201 to 207 after showing a toast or redrawing the
     * screen; for any other status it returns false, leaving the caller to handle it. Status 100
     * here is a server status, not failType 100.
     */
    private boolean handleErrorStatus(int status) {
        boolean handled = true;
        switch (status) {
            case 201:
                ToastUtils2.showLong(getResources().getString(R.string.whiteboard_logined_try));
                break;
            case 202:
                ToastUtils2.showLong(getResources().getString(R.string.whiteboard_no_money));
                break;
            case 203:
                imageView.setImageResource(R.drawable.wb_fail_offline);
                titleView.setText("老师掉线了");
                messageView.setText("Oh My God! 换个老师试试吧");
                showRecommendButtons();
                break;
            case 204:
                imageView.setImageResource(R.drawable.wb_fail_busy);
                titleView.setText("老师被其他同学抢走了");
                messageView.setText("选老师要眼疾手快~");
                showRecommendButtons();
                break;
            case 205:
                ToastUtils2.showLong(getResources().getString(R.string.whiteboard_notpaid_order));
                break;
            case 206:
                ToastUtils2.showLong(getResources().getString(R.string.whiteboard_no_recommend_teacher));
                break;
            case 207:
                ToastUtils2.showLong(getResources().getString(R.string.whileboard_get_order_detail_fail));
                break;
            case 100:
                ToastUtils2.showLong(getResources().getString(R.string.whiteboard_net_busy_try));
                break;
            default:
                handled = false;
        }
        return handled;
    }

    @Override
    public void performBack() {
        goBack();
    }

    private void goBack() {
        // The cast assumes the host is a WBBaseActivity and throws ClassCastException for any
        // other host.
        WBBaseActivity activity = (WBBaseActivity) getActivity();
        activity.handlePackageRemind(1, null);
    }

    /**
     * Does nothing for a null or empty msg. Statuses 300, 301, 304 and 306 get a button that opens
     * RechargeCardsActivity plus a retry; other statuses get retry and cancel. Retry reuses the
     * current actionMode.
     */
    private void showErrorDialog(int status, String msg) {
        if (TextUtils.isEmpty(msg)) {
            return;
        }
        SimpleDialog builder = new SimpleDialog(getActivity());
        builder.setTitle(msg);
        if (status == 300 || status == 301 || status == 304 || status == 306) {
            builder.setPositiveButton(getActivity().getResources().getString(R.string.apply_training_dialog_activation), new SimpleDialog.DialogButtonListener() {
                @Override
                public void onClick(Dialog dialog) {
                    dialog.dismiss();
                    Intent intent = new Intent(getActivity(), RechargeCardsActivity.class);
                    getActivity().startActivity(intent);
                }
            });
            builder.setNegativeButton(getActivity().getResources().getString(R.string.apply_training_dialog_submit), new SimpleDialog.DialogButtonListener() {
                @Override
                public void onClick(Dialog dialog) {
                    dialog.dismiss();
                    requestRecommend(rightButton,actionMode);
                }
            });
        } else {
            builder.setPositiveButton(getActivity().getResources().getString(R.string.apply_training_dialog_submit), new SimpleDialog.DialogButtonListener() {
                @Override
                public void onClick(Dialog dialog) {
                    dialog.dismiss();
                    requestRecommend(rightButton,actionMode);
                }
            });
            builder.setNegativeButton(getActivity().getResources().getString(R.string.apply_training_dialog_cancel), new SimpleDialog.DialogButtonListener() {
                @Override
                public void onClick(Dialog dialog) {
                    dialog.dismiss();
                }
            });
        }
        Dialog dialog = builder.createDialog();
        dialog.show();
    }

}
