/*
 * Serializable holder of an activity's id, target URL, share texts and images, ad reference and
 * login flag. Every field is public and also has a getter and setter that only read or write it
 * without checks, so direct field access and accessor calls are interchangeable. Unset strings
 * stay null and unset ints stay 0.
 */
package com.obtezo.zuoyeshenqi.afanti.pojo;

import java.io.Serializable;

public class ActivityPojo implements Serializable {
    /**
     * Keeping this id fixed lets Java serialization read earlier serialized forms as long as field
     * changes stay compatible.
     */
    private static final long serialVersionUID = 1L;

    public int activityId;

    public String targetUrl;

    public String shareTitle;

    public String shareContent;

    public String shareTargetUrl;

    public String shareImg;

    public int shareFrom;

    public int share;

    //from for ad
    public int ad_ref;

    //登陆后才显示活动
    public boolean needLogin;

    //分享图片原图
    public String shareOriginImage;


    public String getTargetUrl() {
        return targetUrl;
    }

    public void setTargetUrl(String targetUrl) {
        this.targetUrl = targetUrl;
    }

    public String getShareTitle() {
        return shareTitle;
    }

    public void setShareTitle(String shareTitle) {
        this.shareTitle = shareTitle;
    }

    public String getShareContent() {
        return shareContent;
    }

    public void setShareContent(String shareContent) {
        this.shareContent = shareContent;
    }

    public String getShareImg() {
        return shareImg;
    }

    public void setShareImg(String shareImg) {
        this.shareImg = shareImg;
    }

    public int getShare() {
        return share;
    }

    public void setShare(int share) {
        this.share = share;
    }

    public String getShareTargetUrl() {
        return shareTargetUrl;
    }

    public void setShareTargetUrl(String shareTargetUrl) {
        this.shareTargetUrl = shareTargetUrl;
    }

    public int getActivityId() {
        return activityId;
    }

    public void setActivityId(int activityId) {
        this.activityId = activityId;
    }

    public int getShareFrom() {
        return shareFrom;
    }

    public void setShareFrom(int shareFrom) {
        this.shareFrom = shareFrom;
    }

    /**
     * The accessor names keep the underscore from the field name ad_ref.
     */
    public int getAd_ref() {
        return ad_ref;
    }

    public void setAd_ref(int ad_ref) {
        this.ad_ref = ad_ref;
    }

    /**
     * The boolean getter uses the "is" prefix, so bean-style tools see the property as needLogin.
     */
    public boolean isNeedLogin() {
        return needLogin;
    }

    public void setNeedLogin(boolean needLogin) {
        this.needLogin = needLogin;
    }

    public String getShareOriginImage() {
        return shareOriginImage;
    }

    public void setShareOriginImage(String shareOriginImage) {
        this.shareOriginImage = shareOriginImage;
    }

    /**
     * Lists every field, though not in declaration order, and prints shareOriginImage under the
     * key share_origin_image without quotes; the other strings are single-quoted, and any null
     * field prints as null.
     */
    @Override
    public String toString() {
        return "ActivityPojo{" +
                "targetUrl='" + targetUrl + '\'' +
                ", shareTitle='" + shareTitle + '\'' +
                ", shareContent='" + shareContent + '\'' +
                ", shareTargetUrl='" + shareTargetUrl + '\'' +
                ", shareImg='" + shareImg + '\'' +
                ", share=" + share +
                ", activityId=" + activityId +
                ", shareFrom=" + shareFrom +
                ", ad_ref=" + ad_ref +
                ", needLogin=" + needLogin +
                ", share_origin_image=" + shareOriginImage +
                '}';
    }
}
