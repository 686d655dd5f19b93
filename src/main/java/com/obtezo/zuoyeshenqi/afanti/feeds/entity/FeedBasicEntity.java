/*
 * Holds the basic data of one feed item. It is filled from JSON through the JsonField key names
 * and passed between components as a Parcelable. writeToParcel and the CREATOR must write and read
 * the same fields in the same order, and feedId goes right after feedType rather than in
 * declaration order. Only canComment can be changed after creation; every other field is set by
 * parsing or unparceling.
 */
package com.obtezo.zuoyeshenqi.afanti.feeds.entity;

import android.os.Parcel;
import android.os.Parcelable;

import unnamed.JsonField;

public class FeedBasicEntity implements Parcelable {
    @JsonField(name = "target_url")
    private String targetUrl;
    private String subtitle;
    @JsonField(name = "share_target_url")
    private String shareTargetUrl;
    @JsonField(name = "layout_style")
    private int layoutType;
    @JsonField(name = "feed_type")
    private int feedType;
    @JsonField(name = "show_order")
    private String showOrder;
    /**
     * The on_off flag is kept as an int, and getIsOn returns it unchanged.
     */
    @JsonField(name = "on_off")
    private int isOn;
    @JsonField(name = "attached_label")
    private String attachedLabel;
    private String title;
    private int platform;
    @JsonField(name = "share_image_url")
    private String shareImageUrl;
    @JsonField(name = "feed_id")
    private long feedId;
    /**
     * Crosses the parcel as one byte, 1 for true and 0 for false.
     */
    @JsonField(name = "can_comment")
    private boolean canComment;

    public String getTargetUrl() {
        return targetUrl;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public String getShareTargetUrl() {
        return shareTargetUrl;
    }

    public int getLayoutType() {
        return layoutType;
    }

    public int getFeedType() {
        return feedType;
    }

    public String getShowOrder() {
        return showOrder;
    }

    public int getIsOn() {
        return isOn;
    }

    public String getAttachedLabel() {
        return attachedLabel;
    }

    public String getTitle() {
        return title;
    }

    public int getPlatform() {
        return platform;
    }

    public long getFeedId() {
        return feedId;
    }

    public String getShareImageUrl() {
        return shareImageUrl;
    }

    public boolean isCanComment() {
        return canComment;
    }

    public void setCanComment(boolean canComment) {
        this.canComment = canComment;
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so no content flags are reported.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(targetUrl);
        dest.writeString(subtitle);
        dest.writeString(shareTargetUrl);
        dest.writeInt(layoutType);
        dest.writeInt(feedType);
        // Position matters here: createFromParcel reads feedId at this same point, between
        // feedType and showOrder. Moving it on only one side shifts every later value.
        dest.writeLong(feedId);
        dest.writeString(showOrder);
        dest.writeInt(isOn);
        dest.writeString(attachedLabel);
        dest.writeString(title);
        dest.writeInt(platform);
        dest.writeString(shareImageUrl);
        dest.writeByte((byte) (canComment ? 1 : 0));
    }

    /**
     * The static creator Android looks up by this exact name when unparceling.
     */
    public static final Parcelable.Creator<FeedBasicEntity> CREATOR = new Parcelable.Creator<FeedBasicEntity>() {
        @Override
        public FeedBasicEntity createFromParcel(Parcel in) {
            // Rebuilt through the no-argument constructor, with fields assigned directly in the
            // write order.
            FeedBasicEntity feedBasicEntity = new FeedBasicEntity();
            feedBasicEntity.targetUrl = in.readString();
            feedBasicEntity.subtitle = in.readString();
            feedBasicEntity.shareTargetUrl = in.readString();
            feedBasicEntity.layoutType = in.readInt();
            feedBasicEntity.feedType = in.readInt();
            feedBasicEntity.feedId = in.readLong();
            feedBasicEntity.showOrder = in.readString();
            feedBasicEntity.isOn = in.readInt();
            feedBasicEntity.attachedLabel = in.readString();
            feedBasicEntity.title = in.readString();
            feedBasicEntity.platform = in.readInt();
            feedBasicEntity.shareImageUrl = in.readString();
            // Any nonzero byte reads back as true.
            feedBasicEntity.canComment = in.readByte() != 0;
            return feedBasicEntity;
        }

        @Override
        public FeedBasicEntity[] newArray(int size) {
            // Returns an array of nulls for the parcel framework to fill.
            return new FeedBasicEntity[size];
        }
    };
}
