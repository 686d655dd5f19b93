/*
 * Detail record of a single feed, parsed from JSON. It covers the titles, target and share links,
 * tag, series and category ids, share and comment permissions, and the collected state. Fields are
 * package-private and only shareOriginImage has a setter, so the rest change only through parsing
 * or code in this package.
 */
package com.obtezo.zuoyeshenqi.afanti.feeds.entity;

import unnamed.JsonField;

public class FeedDetailEntity {
    String title;
    String subtitle;
    @JsonField(name = "target_url")
    String targetUrl;
    @JsonField(name = "share_target_url")
    String shareTargetUrl;
    String detail;
    @JsonField(name = "tag_id")
    long tagId;
    @JsonField(name = "series_id")
    long seriesId;
    @JsonField(name = "category_id")
    long categoryId;
    @JsonField(name = "feed_type")
    int feedType;
    /**
     * Permissions are booleans, while is_share and collected are kept as ints and returned
     * unchanged.
     */
    @JsonField(name = "can_share")
    boolean canShare;
    @JsonField(name = "can_comment")
    boolean canComment;

    /**
     * Category held as text alongside the numeric categoryId.
     */
    String category;

    int collected;
    @JsonField(name = "share_image_url")
    String shareImageUrl;
    @JsonField(name = "share_title")
    String shareTitle;
    @JsonField(name = "is_share")
    int isShare;
    @JsonField(name = "share_origin_image")
    String shareOriginImage;//分享的原始的图片

    public String getCategory() {
        return category;
    }

    public int getIsShare() {
        return isShare;
    }

    public boolean isCanComment() {
        return canComment;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public String getShareTargetUrl() {
        return shareTargetUrl;
    }

    public String getTitle() {
        return title;
    }

    public String getTargetUrl() {
        return targetUrl;
    }

    public String getDetail() {
        return detail;
    }

    public long getTagId() {
        return tagId;
    }

    public long getSeriesId() {
        return seriesId;
    }

    public int getFeedType() {
        return feedType;
    }

    public boolean isCanShare() {
        return canShare;
    }

    public String getShareImageUrl() {
        return shareImageUrl;
    }

    public int getCollected() {
        return collected;
    }

    public long getCategoryId() {
        return categoryId;
    }

    public String getShareTitle() {
        return shareTitle;
    }

    public String getShareOriginImage() {
        return shareOriginImage;
    }

    public void setShareOriginImage(String shareOriginImage) {
        this.shareOriginImage = shareOriginImage;
    }
}
