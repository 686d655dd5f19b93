/*
 * Wraps the Umeng social service so a screen can share one piece of content to WEIXIN,
 * WEIXIN_CIRCLE, QQ or QZONE and react to the result. The constructor gets the service, clears its
 * listeners and registers a handler for each medium. share or postShare then copies a ShareContent
 * into that medium's own content type and starts the share with a new ShareResultListener. On
 * status 200 that listener calls awardShare, which shows a toast, submits a ShareReport, notifies
 * the ShareCallback and logs an analytics event. awardShare reads shareType and the topic,
 * activity, rank, start-time and luck-money fields only at that point, so callers must set them
 * before the share completes.
 */
package com.obtezo.zuoyeshenqi.afanti.utils;

import android.app.Activity;
import android.content.Intent;

import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.bean.SocializeEntity;
import com.umeng.socialize.controller.UMServiceFactory;
import com.umeng.socialize.controller.UMSocialService;
import com.umeng.socialize.controller.listener.SocializeListeners;
import com.umeng.socialize.media.QQShareContent;
import com.umeng.socialize.media.QZoneShareContent;
import com.umeng.socialize.media.UMImage;
import com.umeng.socialize.sso.QZoneSsoHandler;
import com.umeng.socialize.sso.UMQQSsoHandler;
import com.umeng.socialize.sso.UMSsoHandler;
import com.umeng.socialize.utils.Log;
import com.umeng.socialize.weixin.controller.UMWXHandler;
import com.umeng.socialize.weixin.media.CircleShareContent;
import com.umeng.socialize.weixin.media.WeiXinShareContent;

import unnamed.NetworkManager;
import unnamed.ShareHelper;
import unnamed.ShareReport;
import unnamed.AppLog;
import unnamed.AppPreferences;
import unnamed.ToastUtil;
import unnamed.Analytics;

public class UmengUtil {

    /**
     * Optional receiver of the numeric medium code after each rewarded share; when null,
     * awardShare skips the callback.
     */
    ShareCallback listener;
    /**
     * Set by the constructor or setShareType and read by awardShare's switch; it may be set to
     * null, and the analytics step allows for that.
     */
    private SHARE_TYPE shareType = SHARE_TYPE.NONE;
    private String shareSource = "";
    private Activity activity;
    private UMSocialService socialService;
    private int activityId;
    /**
     * topicId, startTime, activityId and rank feed the TOPIC_SHARE and LATEST_ACTIVITY_SHARE
     * reports and are appended to every analytics event name; each stays 0 if never set.
     */
    private long topicId;
    private long startTime;
    private int rank;
    /**
     * Sent only in the LUCKMONEY_SHARE report.
     */
    private long luckMoney;

    public void setListener(ShareCallback listener) {
        this.listener = listener;
    }

    /**
     * Looks up the SSO handler registered under requestCode and hands it the activity result; an
     * unknown code only logs a warning.
     */
    public void handleSsoResult(int requestCode, int resultCode, Intent data) {
        UMSsoHandler ssoHandler = socialService.getConfig().getSsoHandler(
                requestCode);
        if (ssoHandler != null) {
            ssoHandler.authorizeCallBack(requestCode, resultCode, data);
        } else {
            AppLog.warn("UmengUtil", "ssoHander is NULL!");
        }
    }

    public UmengUtil(Activity activity, SHARE_TYPE type) {
        this.shareType = type;
        this.activity = activity;
        socialService = UMServiceFactory.getUMSocialService("com.umeng.share");
        // Listeners are cleared before the handlers are registered, so the service keeps none left
        // from an earlier instance.
        socialService.getConfig().cleanListeners();
        addSocialSdkHandlers(activity);
        Log.LOG = false;
        // Log.LOG and closeToast mute the SDK's own logging and toasts, so the only toasts shown
        // are the ones awardShare raises.
        socialService.getConfig().closeToast();

        //init weixin flag if absent
        if (!AppPreferences.getInstance().contains("WEIXIN_SHARED_FLAG")) {
            AppPreferences.getInstance().putBoolean("WEIXIN_SHARED_FLAG", true);
        }
    }

    private void addSocialSdkHandlers(Activity activity) {
        // Two WEIXIN handlers are registered with the same app id: this plain one, and a second
        // one that setToCircle(true) turns into the circle handler.
        new UMWXHandler(activity,
                "YOUR_WECHAT_APP_ID").addToSocialSDK();
        UMWXHandler wxHandler = new UMWXHandler(activity,
                "YOUR_WECHAT_APP_ID");
        wxHandler.setToCircle(true);
        wxHandler.addToSocialSDK();

        // QQ and QZONE SSO handlers share one app id and key.
        new UMQQSsoHandler(activity,
                "YOUR_QQ_APP_ID", "YOUR_QQ_APP_KEY")
                .addToSocialSDK();
        new QZoneSsoHandler(activity,
                "YOUR_QQ_APP_ID", "YOUR_QQ_APP_KEY")
                .addToSocialSDK();

    }

    public long getLuckMoney() {
        return luckMoney;
    }

    public void setLuckMoney(long luckMoney) {
        this.luckMoney = luckMoney;
    }

    /**
     * Fills in the medium-specific content and then shares it directly; any medium other than the
     * four supported ones is logged and nothing is shared.
     */
    public void share(SHARE_MEDIA shareMedia, ShareContent shareContent) {
        if (shareMedia == SHARE_MEDIA.WEIXIN || shareMedia == SHARE_MEDIA.WEIXIN_CIRCLE) {
            shareToWeixin(shareContent);
        } else if (shareMedia == SHARE_MEDIA.QQ) {
            shareToQq(shareContent);
        } else if (shareMedia == SHARE_MEDIA.QZONE) {
            shareToQzone(shareContent);
        } else {
            //not support other share media!
            AppLog.warn("UmengUtil", "has no share type: " + shareMedia);
            return;
        }
        // A RuntimeException from directShare stops here and never reaches the caller or the
        // result listener.
        try {
            socialService.directShare(activity, shareMedia,
                    new ShareResultListener());
        } catch (RuntimeException e) {
        }
    }

    /**
     * Registers both the WEIXIN and the circle content every time, so either medium finds its
     * content whichever one the caller chose.
     */
    private void shareToWeixin(ShareContent shareContent) {
        WeiXinShareContent weixinContent = new WeiXinShareContent();
        weixinContent.setTitle(shareContent.title);
        weixinContent.setShareContent(shareContent.content);
        weixinContent.setShareImage(shareContent.image);
        weixinContent.setTargetUrl(shareContent.targetUrl);
        socialService.setShareMedia(weixinContent);

        CircleShareContent circleContent = new CircleShareContent();
        circleContent.setShareContent(shareContent.content);
        circleContent.setTitle(shareContent.title);
        circleContent.setShareImage(shareContent.image);
        circleContent.setTargetUrl(shareContent.targetUrl);
        socialService.setShareMedia(circleContent);
    }

    private void shareToQq(ShareContent shareContent) {
        QQShareContent qzoneContent = new QQShareContent();
        qzoneContent.setShareContent(shareContent.content);
        qzoneContent.setTitle(shareContent.title);
        qzoneContent.setShareImage(shareContent.image);
        qzoneContent.setTargetUrl(shareContent.targetUrl);
        socialService.setShareMedia(qzoneContent);
    }

    private void shareToQzone(ShareContent shareContent) {
        QZoneShareContent qzoneContent = new QZoneShareContent();
        qzoneContent.setShareContent(shareContent.content);
        qzoneContent.setTargetUrl(shareContent.targetUrl);
        qzoneContent.setTitle(shareContent.title);
        qzoneContent.setShareImage(shareContent.image);
        socialService.setShareMedia(qzoneContent);
    }

    /**
     * Same dispatch as share, but it goes through postShare and does not catch exceptions.
     */
    public void postShare(SHARE_MEDIA shareMedia, ShareContent shareContent) {
        if (shareMedia == SHARE_MEDIA.WEIXIN || shareMedia == SHARE_MEDIA.WEIXIN_CIRCLE) {
            shareToWeixin(shareContent);
        } else if (shareMedia == SHARE_MEDIA.QQ) {
            shareToQq(shareContent);
        } else if (shareMedia == SHARE_MEDIA.QZONE) {
            shareToQzone(shareContent);
        } else {
            //not support other share media!
            AppLog.warn("UmengUtil", "has no share type: " + shareMedia);
            return;
        }
        socialService.postShare(activity, shareMedia, new ShareResultListener());
    }

    /**
     * Maps the medium to a code for the report and the callback: WEIXIN 1, WEIXIN_CIRCLE 2, QQ 3,
     * QZONE 4, and anything else 0. The local shareType hides the field of the same name.
     */
    private void awardShare(SHARE_MEDIA medium) {
        int shareType = 0;
        if (medium == SHARE_MEDIA.WEIXIN) {
            shareType = 1;
        } else if (medium == SHARE_MEDIA.WEIXIN_CIRCLE) {
            shareType = 2;
        } else if (medium == SHARE_MEDIA.QQ) {
            shareType = 3;
        } else if (medium == SHARE_MEDIA.QZONE) {
            shareType = 4;
        }
        // The switch reads the field this.shareType, not the local medium code.
        switch (this.shareType) {
            case SHARE:
                ToastUtil.show("分享成功");
                new ShareReport(1, shareType).submit();
                ShareHelper.markShared(true);
                break;
            case LUCKMONEY_SHARE:
                ToastUtil.show("分享成功");
                new ShareReport(5, shareType, luckMoney).submit();
                break;
            case INVITING_FRIEND:
                ToastUtil.show("邀请成功");
                new ShareReport(2, shareType).submit();
                break;
            case LOTTERY_ACTION:
                ToastUtil.show("分享成功，快去摇一摇试试手气吧！");
                new ShareReport(1, shareType).submit();
                // Runs SharedPrizeTask on a separate thread after the report is submitted.
                new Thread(new SharedPrizeTask()).start();
                break;
            case TOPIC_SHARE:
                ToastUtil.show("转发成功");
                new ShareReport(3, topicId, startTime, activityId, rank, shareType).submit();
                break;
            case LATEST_ACTIVITY_SHARE:
                ToastUtil.show("分享成功");
                new ShareReport(4, topicId, startTime, activityId, rank, shareType).submit();
                break;
            case NONE:
                AppLog.warn("UmengUtil", "先设置一下分享类型！！");
                break;
            default:
                break;
        }
        if (listener != null) {
            // The callback gets the local medium code, for example 2 after a WEIXIN_CIRCLE share.
            listener.onShareResult(shareType);
        }
        // Builds the event name from the names with underscores removed, e.g. TOPIC_SHARE on
        // WEIXIN_CIRCLE with topicId 7, startTime 0, activityId 3 and rank 2 gives
        // social_TOPICSHARE_WEIXINCIRCLE_7_0_3_2.
        Analytics.logEvent("social_" + (this.shareType == null ? null : this.shareType.toString().replaceAll("_", "")) + "_" + (medium == null ? null : medium.toString().replaceAll("_", "")) + "_" + topicId + "_" + startTime + "_" + activityId + "_" + rank, null);
    }

    /**
     * Removes the cached response for the shared_prize URL so the next request fetches it again,
     * then closes the calling activity if it is the failure screen.
     */
    public class SharedPrizeTask implements Runnable {
        @Override
        public void run() {
            String url = ObtezoUtils.BASE_URL + "/shared_prize/";
            NetworkManager.getInstance().removeCacheEntry(url);
            closeFailureActivity(activity);
        }
    }

    /**
     * 关闭前面的摇奖结果界面
     */
    private void closeFailureActivity(Activity activity) {
        Class<? extends Activity> currentActivityClass = activity.getClass();
        String simpleName = currentActivityClass.getSimpleName();
        AppLog.info("preActivity****************************:", simpleName);
        // Only an activity whose simple class name is LotteryFailureActivity is finished; any
        // other, including LotteryWinningActivity, stays open.
        if (!simpleName.equals("LotteryWinningActivity")) {
            if (simpleName.equals("LotteryFailureActivity")) {
                activity.finish();
            }
        }
    }

    /**
     * Stores the value and returns the same argument unchanged.
     */
    public String setShareSource(String shareSource) {
        this.shareSource = shareSource;
        return shareSource;
    }

    /**
     * Plain holder whose four public fields are copied into each medium's content object when a
     * share starts; QZONE, QQ and both WEIXIN types all use all four.
     */
    public static class ShareContent {
        public String title;
        public UMImage image;
        public String content;
        public String targetUrl;

        public ShareContent(String title, UMImage image, String content,
                            String targetUrl) {
            this.title = title;
            this.image = image;
            this.content = content;
            this.targetUrl = targetUrl;
        }
    }

    private void onShareFailed(SHARE_MEDIA medium) {

    }

    public UMSocialService getSocialService() {
        return socialService;
    }

    public void setShareType(SHARE_TYPE shareType) {
        this.shareType = shareType;
    }

    public int getActivityId() {
        return activityId;
    }

    public void setActivityId(int activityId) {
        this.activityId = activityId;
    }

    public long getTopicId() {
        return topicId;
    }

    public void setTopicId(long topicId) {
        this.topicId = topicId;
    }

    public long getStartTime() {
        return startTime;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public int getRank() {
        return rank;
    }

    public void setRank(int rank) {
        this.rank = rank;
    }

    /**
     * NONE only logs a warning in awardShare; every other value selects its own toast and report.
     */
    public enum SHARE_TYPE {
        NONE, SHARE, INVITING_FRIEND, LOTTERY_ACTION, TOPIC_SHARE, LATEST_ACTIVITY_SHARE, LUCKMONEY_SHARE
    }

    /**
     * onShareResult receives the 0 to 4 medium code from awardShare.
     */
    public interface ShareCallback {
        void onShareResult(int shareTarget);

        void onShareFinished();
    }

    /**
     * A new instance is created for each share, and the private constructor means only this class
     * creates them.
     */
    class ShareResultListener implements SocializeListeners.SnsPostListener {

        private ShareResultListener() {
        }

        @Override
        public void onStart() {
        }

        @Override
        public void onComplete(SHARE_MEDIA shareMedia, int status, SocializeEntity entity) {
            AppLog.debug("SHARE_RESULT", shareMedia + " status:" + status);
            // Only status 200 counts as success; any other status goes to onShareFailed.
            if (status == 200) {
                if (shareMedia == SHARE_MEDIA.WEIXIN || shareMedia == SHARE_MEDIA.WEIXIN_CIRCLE) {
                    // The flag alternates on WEIXIN-family successes: the first is rewarded and
                    // sets the flag false, the second only sets it back to true, the third is
                    // rewarded again, and so on.
                    if (AppPreferences.getInstance().getBoolean("WEIXIN_SHARED_FLAG", true)) {
                        awardShare(shareMedia);
                        AppPreferences.getInstance().putBoolean("WEIXIN_SHARED_FLAG", false).apply();
                    } else {
                        AppPreferences.getInstance().putBoolean("WEIXIN_SHARED_FLAG", true).apply();
                    }
                } else {
                    awardShare(shareMedia);
                }
            } else {
                onShareFailed(shareMedia);
            }
        }
    }


}
