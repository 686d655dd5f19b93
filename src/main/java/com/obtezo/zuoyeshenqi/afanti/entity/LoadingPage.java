/*
 * Startup page advertisement record whose fields are filled from the JSON keys named by JsonField
 * and which can be stored through Java serialization. Besides plain getters and setters, it turns
 * three int switches into booleans. isCompleted checks that both local image files exist on disk,
 * and isExpiration compares the expiry against a time the caller supplies.
 */
package com.obtezo.zuoyeshenqi.afanti.entity;

import android.text.TextUtils;

import java.io.File;
import java.io.Serializable;

import unnamed.AppLog;
import unnamed.JsonField;

/**
 * 引导页对象
 */
public class LoadingPage implements Serializable {

    /**
     * Pinned so that stored serialized copies keep matching after fields are added; changing a
     * field's type still breaks reading older copies.
     */
    private static final long serialVersionUID = -4994303051834160080L;

    /**
     * id标识
     */
    @JsonField(name = "page_id")
    private long id;

    /**
     * 广告背景图url
     */
    @JsonField(name = "image_bg_url")
    private String adBackground;

    /**
     * 广告内容url
     */
    @JsonField(name = "image_ad_url")
    private String adContent;

    /**
     * 背景图片的md5
     */
    @JsonField(name = "bg_md5")
    private String bgMd5;

    /**
     * 广告内容图片的md5
     */
    @JsonField(name = "ad_md5")
    private String adMd5;

    /**
     * 优先级
     */
    @JsonField(name = "priority")
    private int priority;

    /**
     * 过期时间
     */
    @JsonField(name = "expire_time")
    private long expiry;

    /**
     * 显示时间
     */
    @JsonField(name = "show_time")
    private int showTime;

    /**
     * 是否显示倒计时
     */
    @JsonField(name = "show_countdown")
    private int isShowCountdown;

    /**
     * 是否显示跳过
     */
    @JsonField(name = "show_skip")
    private int isShowSkip;

    /**
     * 活动跳转地址
     */
    @JsonField(name = "web_url")
    private String webUrl;

    /**
     * 图片本地保存路径
     */
    @JsonField(name = "ad_local_path")
    private String ADLocalPath;

    /**
     * 背景图本地保存路径
     */
    @JsonField(name = "background_local_path")
    private String backgroundLocalPath;

    /**
     * 是否是活动
     */
    @JsonField(name = "show_activity")
    private int activity;

    @JsonField(name = "activity_id")
    private long activityId;

    @JsonField(name = "first_show_time")
    private int firstShowTime;

    @JsonField(name = "next_show_time")
    private int nextShowTime;

    /**
     * 显示次数
     */
    @JsonField(name = "show_times")
    private int showTimes;

    /**
     * 分享相关
     */

    private int share;

    @JsonField(name = "post_id")
    private long postid;

    @JsonField(name = "content_type")
    private int contentType;

    @JsonField(name = "share_title")
    private String shareTitle;

    private String title;

    @JsonField(name = "share_url")
    private String shareUrl;

    @JsonField(name = "share_image")
    private String shareImage;

    @JsonField(name = "share_content")
    private String shareContent;

    /**
     * Returns the raw int, while isShowCountdown reduces the same field to a boolean; both setter
     * pairs write this one field.
     */
    public int getIsShowCountdown() {
        return isShowCountdown;
    }

    public void setIsShowCountdown(int isShowCountdown) {
        this.isShowCountdown = isShowCountdown;
    }

    /**
     * Same raw-versus-boolean split as the countdown flag: setIsShowSkip and setShowSkip write the
     * same field, and isShowSkip tests it.
     */
    public int getIsShowSkip() {
        return isShowSkip;
    }

    public void setIsShowSkip(int isShowSkip) {
        this.isShowSkip = isShowSkip;
    }

    public int getShowTimes() {
        return showTimes;
    }

    public void setShowTimes(int showTimes) {
        this.showTimes = showTimes;
    }

    public String getShareContent() {
        return shareContent;
    }

    public void setShareContent(String shareContent) {
        this.shareContent = shareContent;
    }

    public long getActivityId() {
        return activityId;
    }

    public void setActivityId(long activityId) {
        this.activityId = activityId;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public int getContentType() {
        return contentType;
    }

    public void setContentType(int contentType) {
        this.contentType = contentType;
    }

    /**
     * share has no JsonField annotation, unlike the fields around it, so no JSON key name is given
     * for it here.
     */
    public int getShare() {
        return share;
    }

    public void setShare(int share) {
        this.share = share;
    }

    public String getWebUrl() {
        return webUrl;
    }

    public void setWebUrl(String webUrl) {
        this.webUrl = webUrl;
    }

    public long getPostid() {
        return postid;
    }

    public void setPostid(long postid) {
        this.postid = postid;
    }

    public String getShareTitle() {
        return shareTitle;
    }

    public void setShareTitle(String shareTitle) {
        this.shareTitle = shareTitle;
    }

    public String getShareUrl() {
        return shareUrl;
    }

    public void setShareUrl(String shareUrl) {
        this.shareUrl = shareUrl;
    }

    public String getShareImage() {
        return shareImage;
    }

    public void setShareImage(String shareImage) {
        this.shareImage = shareImage;
    }

    /**
     * True only when the stored value is exactly 1; 0, 2 or -1 all read as false.
     */
    public boolean isActivity() {
        return activity == 1;
    }

    public void setActivity(int activity) {
        this.activity = activity;
    }

    public String getAdMd5() {
        return adMd5;
    }

    public void setAdMd5(String adMd5) {
        this.adMd5 = adMd5;
    }

    public int getFirstShowTime() {
        return firstShowTime;
    }

    public void setFirstShowTime(int firstShowTime) {
        this.firstShowTime = firstShowTime;
    }

    public int getNextShowTime() {
        return nextShowTime;
    }

    public void setNextShowTime(int nextShowTime) {
        this.nextShowTime = nextShowTime;
    }

    public String getBgMd5() {
        return bgMd5;
    }

    public void setBgMd5(String bgMd5) {
        this.bgMd5 = bgMd5;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getAdBackground() {
        return adBackground;
    }

    public void setAdBackground(String adBackground) {
        this.adBackground = adBackground;
    }

    public String getAdContent() {
        return adContent;
    }

    public void setAdContent(String adContent) {
        this.adContent = adContent;
    }

    /**
     * Returned unchanged; nothing in this class orders pages by it.
     */
    public int getPriority() {
        return priority;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    /**
     * Raw value, compared directly in isExpiration with no unit conversion.
     */
    public long getExpiry() {
        return expiry;
    }

    public void setExpiry(long expiry) {
        this.expiry = expiry;
    }

    /**
     * showTime and showTimes are separate fields, read from the keys show_time and show_times.
     */
    public int getShowTime() {
        return showTime;
    }

    public void setShowTime(int showTime) {
        this.showTime = showTime;
    }

    /**
     * As with isActivity, only a stored 1 gives true.
     */
    public boolean isShowCountdown() {
        return isShowCountdown == 1;
    }

    public void setShowCountdown(int isShowCountdown) {
        this.isShowCountdown = isShowCountdown;
    }

    /**
     * Only a stored 1 means true; setShowSkip stores the number unchanged.
     */
    public boolean isShowSkip() {
        return isShowSkip == 1;
    }

    public void setShowSkip(int isShowSkip) {
        this.isShowSkip = isShowSkip;
    }

    /**
     * ADLocalPath and backgroundLocalPath are the two paths that isCompleted tests.
     */
    public String getADLocalPath() {
        return ADLocalPath;
    }

    public void setADLocalPath(String ADLocalPath) {
        this.ADLocalPath = ADLocalPath;
    }

    public String getBackgroundLocalPath() {
        return backgroundLocalPath;
    }

    public void setBackgroundLocalPath(String backgroundLocalPath) {
        this.backgroundLocalPath = backgroundLocalPath;
    }

    /**
     * Returns false without touching the disk when either path is null or empty; otherwise both
     * files must exist. Example: a background path whose file is present but an empty ADLocalPath
     * gives false, and two paths to existing files give true. Only existence is checked, not the
     * MD5 fields.
     */
    public boolean isCompleted() {

        if (TextUtils.isEmpty(backgroundLocalPath) || TextUtils.isEmpty(ADLocalPath)) {
            return false;
        }
        File bgFile = new File(backgroundLocalPath);
        File adFile = new File(ADLocalPath);
        // The paths are logged only once both are non-empty, just before the existence check.
        AppLog.logDebug("LoadingPage", "BG " + backgroundLocalPath + " AD " + ADLocalPath);
        return bgFile.exists() && adFile.exists();
    }

    /**
     * Equality counts as expired: with expiry 1000, a now of 1000 gives true and a now of 999
     * gives false. The caller must pass now in the same unit as the expire_time value.
     */
    public boolean isExpiration(long now) {
        return expiry <= now;
    }
}
