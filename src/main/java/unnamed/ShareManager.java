/*
 * Shows a share panel for one ShareInfo and routes the chosen target to QQ, QZone, Weixin chat or
 * the Weixin timeline, reporting each step to the server and to a ShareListener. show builds the
 * dialog and binds its four buttons. A click dismisses the dialog, stores the target code in
 * shareTo, reports the start and hands off to QqShareHelper or WeixinShare. QQ results come back
 * later through QqListener once the host activity forwards onActivityResult, and Weixin results
 * through onEvent. Every report reuses one params map built at construction, rewriting only
 * share_to and share_state, and uses the shareTo of the latest share.
 */
package unnamed;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.obtezo.toptutor.R;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

import java.util.HashMap;
import java.util.Map;

public class ShareManager {

    private static String TAG = "ShareManager";
    private Dialog dialog;
    private IUiListener uiListener;
    private QqShareHelper qqShare;
    private WeixinShare weixinShare;
    private Context context;
    private ShareListener listener;
    private int shareFlags;
    private String title;
    private String content;
    private String bottomText;
    private View qqButton;
    private View qzoneButton;
    /**
     * Target code of the latest share: 1 Weixin chat, 2 Weixin timeline, 3 QQ, 4 QZone, and 0
     * until a share starts; the asynchronous result handlers report whatever value it holds when
     * they run.
     */
    private int shareTo;
    private View weixinCircleButton;
    private View weixinButton;
    private ShareInfo shareInfo;
    Map<String, String> params;

    /**
     * The context must be an Activity, because the cast below throws ClassCastException otherwise;
     * both share helpers receive the same ShareInfo.
     */
    public ShareManager(final Context context, final ShareInfo shareInfo, final ShareListener listener) {
        this.context = context;
        this.listener = listener;
        uiListener = new QqListener();
        this.shareInfo = shareInfo;
        weixinShare = new WeixinShare(shareInfo);
        qqShare = new QqShareHelper(shareInfo, (Activity) context, uiListener);
        params = new HashMap<>();
        initParams();
    }

    /**
     * Takes effect at the next show, because only buildDialog reads the flags; 0 shows all four
     * targets and 1 + 2 + 4 + 8 = 15 hides them all.
     */
    public void setShareFlags(final int shareFlags) {
        this.shareFlags = shareFlags;
    }

    /**
     * Order matters: bindClicks uses the button views that buildDialog looks up. Each call creates
     * a new Dialog.
     */
    public void show() {
        buildDialog();
        bindClicks();
    }

    /**
     * Must be called from the host activity's onActivityResult, or the Tencent SDK never delivers
     * QQ and QZone results to QqListener.
     */
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        Tencent.onActivityResultData(requestCode, resultCode, data, uiListener);
    }

    /**
     * The caller must deliver each Weixin WxResultEvent here. Response types 2 and 3 both count as
     * success and other types are ignored; error codes other than OK, user cancel and sent-failed
     * are only logged.
     */
    public void onEvent(final WxResultEvent event) {
        BaseResp response = event.getResponse();
        if (response != null) {
            Log.d(TAG, "resp type " + response.getType() + " err code " + response.errCode);
            if (response.errCode == BaseResp.ErrCode.ERR_OK) {
                switch (response.getType()) {
                    case 2:
                        reportShared(shareTo);
                        if (listener != null) {
                            listener.onShareSucceeded(shareTo);
                        }
                        break;
                    case 3:
                        reportShared(shareTo);
                        if (listener != null) {
                            listener.onShareSucceeded(shareTo);
                        }
                        break;
                }
            } else if (response.errCode == BaseResp.ErrCode.ERR_USER_CANCEL) {
                // A Weixin cancel reports state 2 and shows a toast but does not call
                // listener.onShareCancelled, unlike the QQ path.
                ToastUtil.showShort("分享已取消");
                reportCancelled(shareTo);
            } else if (response.errCode == BaseResp.ErrCode.ERR_SENT_FAILED) {
                reportFailed(shareTo);
                if (listener != null) {
                    listener.onShareFailed();
                }
            }
        }

    }

    public void setTitle(final String title) {
        this.title = title;
    }

    public void setContent(final String content) {
        this.content = content;
    }

    public void setBottomText(final String bottomText) {
        this.bottomText = bottomText;
    }

    private void buildDialog() {
        dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Color 0 is fully transparent, so only the layout's own drawing shows around the panel.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
        dialog.setContentView(R.layout.dialog_main_share);
        // each set bit of shareFlags hides one target: 1 QQ, 2 QZone, 8 Weixin, 4 Weixin circle
        qqButton = dialog.findViewById(R.id.llSharePannelQQ);
        qqButton.setVisibility((shareFlags & 1) == 0 ? View.VISIBLE : View.GONE);
        qzoneButton = dialog.findViewById(R.id.llSharePannelQZone);
        qzoneButton.setVisibility((shareFlags & 2) == 0 ? View.VISIBLE : View.GONE);
        weixinButton = dialog.findViewById(R.id.llSharePannelWeixin);
        weixinButton.setVisibility((shareFlags & 8) == 0 ? View.VISIBLE : View.GONE);
        weixinCircleButton = dialog.findViewById(R.id.llSharePannelWeixinCircle);
        weixinCircleButton.setVisibility((shareFlags & 4) == 0 ? View.VISIBLE : View.GONE);
        // Runs after setContentView so the text views exist.
        fillTexts();
        if (dialog != null && !dialog.isShowing()) {
            dialog.show();
        }
    }

    /**
     * A null or empty title, content or bottom text leaves the layout's own text; the setters must
     * run before show for their text to appear.
     */
    private void fillTexts() {
        if (!TextUtils.isEmpty(title)) {
            ((TextView) dialog.findViewById(R.id.tvSharePannelTitle)).setText(title);
        }
        if (!TextUtils.isEmpty(content)) {
            ((TextView) dialog.findViewById(R.id.tvSharePannelContent)).setText(content);
        }
        if (!TextUtils.isEmpty(bottomText)) {
            ((TextView) dialog.findViewById(R.id.tvSharePannelBottom)).setText(bottomText);
        }
    }

    /**
     * Public, so a caller can share to QQ without the panel; dismissDialog then does nothing
     * because no dialog is showing.
     */
    public void shareQq() {
        dismissDialog();
        shareTo = 3;
        // The state 0 report is sent only when a listener is set, while a success reported from
        // onEvent is sent either way.
        if (listener != null) {
            reportSharing(shareTo);
            listener.onShareStarted(shareTo);
        }
        qqShare.shareToQq();
    }

    public void shareQzone() {
        dismissDialog();
        shareTo = 4;
        if (listener != null) {
            reportSharing(shareTo);
            listener.onShareStarted(shareTo);
        }
        qqShare.shareToQzone();
    }

    public void shareWeixin() {
        dismissDialog();
        shareTo = 1;
        if (listener != null) {
            reportSharing(shareTo);
            listener.onShareStarted(shareTo);
        }
        // WXSceneSession sends to a Weixin chat, and the result returns through onEvent.
        weixinShare.share(SendMessageToWX.Req.WXSceneSession);
    }

    public void shareWeixinCircle() {
        dismissDialog();
        shareTo = 2;
        if (listener != null) {
            reportSharing(shareTo);
            listener.onShareStarted(shareTo);
        }
        // WXSceneTimeline posts to the Weixin timeline, and the result returns through onEvent.
        weixinShare.share(SendMessageToWX.Req.WXSceneTimeline);
    }

    public WeixinShare getWeixinShare() {
        return weixinShare;
    }

    public QqShareHelper getQqShare() {
        return qqShare;
    }

    private void bindClicks() {
        qqButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                shareQq();
            }
        });
        qzoneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                shareQzone();
            }
        });
        weixinButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                shareWeixin();
            }
        });
        weixinCircleButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(final View v) {
                shareWeixinCircle();
            }
        });
    }

    private void dismissDialog() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    /**
     * Fixed report fields, read once from shareInfo. A missing external_info or share_target_url
     * is sent empty: Volley refuses a request whose parameters hold a null value.
     */
    private void initParams() {
        params = new HashMap<>();
        // Ids go in as decimal strings, so an unset id is sent as "0".
        params.put("post_id", String.valueOf(shareInfo.getPostId()));
        params.put("message_id", String.valueOf(shareInfo.getMessageId()));
        params.put("activity_id", String.valueOf(shareInfo.getActivityId()));
        params.put("image_search_id", String.valueOf(shareInfo.getImageSearchId()));
        params.put("feed_id", String.valueOf(shareInfo.getFeedId()));
        params.put("homework_book_id", String.valueOf(shareInfo.getHomeworkBookId()));
        params.put("external_info", shareInfo.getExternalInfo() == null ? "" : shareInfo.getExternalInfo());
        params.put("share_from", String.valueOf(shareInfo.getShareFrom()));
        params.put("tutor_record_id", String.valueOf(shareInfo.getTutorRecordId()));
        params.put("share_target_url", shareInfo.getUrl() == null ? "" : shareInfo.getUrl());
    }

    /**
     * The four report methods differ only in share_state: 0 on start, 1 on success, 2 on cancel, 3
     * on failure. Each overwrites share_to and share_state in the shared map before sending and
     * reads the scene from shareInfo at that moment.
     */
    private void reportShared(final int shareTo) {
        params.put("share_to", String.valueOf(shareTo));
        params.put("share_state", "1");
        NetworkManager2.getInstance().doShare(shareInfo.getScene(), params);
    }

    private void reportSharing(final int shareTo) {
        params.put("share_to", String.valueOf(shareTo));
        params.put("share_state", "0");
        NetworkManager2.getInstance().doShare(shareInfo.getScene(), params);
    }

    private void reportCancelled(final int shareTo) {
        params.put("share_to", String.valueOf(shareTo));
        params.put("share_state", "2");
        NetworkManager2.getInstance().doShare(shareInfo.getScene(), params);
    }

    private void reportFailed(final int shareTo) {
        params.put("share_to", String.valueOf(shareTo));
        params.put("share_state", "3");
        NetworkManager2.getInstance().doShare(shareInfo.getScene(), params);
    }

    /**
     * Outcome callbacks for a share; onShareCancelled is called only for QQ and QZone cancels.
     */
    public interface ShareListener {
        public void onShareFailed();

        public void onShareStarted(int shareTo);

        public void onShareCancelled();

        public void onShareSucceeded(int shareTo);
    }

    /**
     * Receives QQ and QZone results from the Tencent SDK; each handler reports and notifies only
     * when a listener is set, using the shareTo of the latest share.
     */
    class QqListener implements IUiListener {

        private QqListener() {
        }

        @Override
        public void onComplete(Object response) {
            if (listener != null) {
                reportShared(shareTo);
                listener.onShareSucceeded(shareTo);
            }
        }

        @Override
        public void onError(UiError e) {
            if (listener != null) {
                reportFailed(shareTo);
                listener.onShareFailed();
            }
        }

        @Override
        public void onCancel() {
            if (listener != null) {
                reportCancelled(shareTo);
                listener.onShareCancelled();
            }
        }

    }

}
