/*
 * Read-only advertisement record holding a title, an id, image and target URLs, share switches and
 * share text, with each field paired to a JSON key by its JsonField name. Callers read it through
 * getters; shareOriginImage is the one field that can also be replaced after creation. ADEntity
 * carries a list of these records.
 */
package com.obtezo.zuoyeshenqi.afanti.entity;

import unnamed.JsonField;

/**
 * 广告实体
 */
public class ADDataEntity {

    private String title;
    @JsonField(name = "ad_id")
    private long adId;

    /**
     * 图片路径
     */
    @JsonField(name = "image_url")
    private String imageUrl;

    /**
     * 活动跳转地址
     */
    @JsonField(name = "web_url")
    private String webUrl;

    /**
     * 是否可以分享
     */
    @JsonField(name = "can_share")
    private boolean canShare;

    /**
     * 是否显示分享活动的标题
     */
    @JsonField(name = "can_display_title")
    private boolean displayTitle;

    /**
     * 分享标题
     */
    @JsonField(name = "share_title")
    private String shareTitle;

    /**
     * 分享url地址
     */
    @JsonField(name = "share_url")
    private String shareUrl;

    /**
     * 分享页显示的图片url地址
     */
    @JsonField(name = "share_image")
    private String shareImage;

    /**
     * Kept apart from shareImage and, unlike it, has a setter, so a caller can put a different
     * image URL in place after the record is built.
     */
    @JsonField(name = "share_origin_image")
    private String shareOriginImage;

    /**
     * 内容类型
     */
    @JsonField(name = "content_type")
    private int contentType;

    @JsonField(name = "share_content")
    private String shareContent;

    public String getWebUrl() {
        return webUrl;
    }

    public long getAdId() {
        return adId;
    }

    public String getTitle() {
        return title;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public boolean isCanShare() {
        return canShare;
    }

    public String getShareUrl() {
        return shareUrl;
    }

    public boolean isDisplayTitle() {
        return displayTitle;
    }

    public String getShareTitle() {
        return shareTitle;
    }

    /**
     * Returned as the raw int from content_type; no value is interpreted inside this class.
     */
    public int getContentType() {
        return contentType;
    }

    public String getShareImage() {
        return shareImage;
    }

    public String getShareContent() {
        return shareContent;
    }

    public String getShareOriginImage() {
        return shareOriginImage;
    }

    public void setShareOriginImage(String shareOriginImage) {
        this.shareOriginImage = shareOriginImage;
    }
}
