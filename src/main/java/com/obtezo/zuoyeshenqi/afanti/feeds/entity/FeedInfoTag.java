/*
 * Describes a feed tag (images, name, id, description) that Gson fills and that Android components
 * pass around as a Parcelable. writeToParcel and CREATOR.createFromParcel must handle the five
 * fields in the same order, because a Parcel is read back by position.
 */
package com.obtezo.zuoyeshenqi.afanti.feeds.entity;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

public class FeedInfoTag implements Parcelable {
    @SerializedName("background_image_url")
    private String backgroundImageUrl;
    @SerializedName("thumbnail_image_url")
    private String thumbnailImageUrl;
    @SerializedName("name")
    private String name;
    @SerializedName("tag_id")
    private long tagId;
    @SerializedName("description")
    private String description;

    public FeedInfoTag() {
    }

    public String getBackgroundImageUrl() {
        return backgroundImageUrl;
    }

    public String getThumbnailImageUrl() {
        return thumbnailImageUrl;
    }

    public String getName() {
        return name;
    }

    /**
     * Boxes the primitive tagId into a Long on each call, so the result is never null; it is 0
     * when the JSON had no tag_id.
     */
    public Long getTagId() {
        return tagId;
    }

    public String getDescription() {
        return description;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(backgroundImageUrl);
        dest.writeString(thumbnailImageUrl);
        dest.writeString(name);
        dest.writeLong(tagId);
        dest.writeString(description);
    }

    /**
     * Rebuilds a tag through the empty constructor and reads the strings and the long in exactly
     * the order writeToParcel wrote them, so adding a field means changing both places together.
     */
    public final static Creator<FeedInfoTag> CREATOR = new Creator<FeedInfoTag>() {
        @Override
        public FeedInfoTag createFromParcel(Parcel source) {
            FeedInfoTag entity = new FeedInfoTag();
            entity.backgroundImageUrl = source.readString();
            entity.thumbnailImageUrl = source.readString();
            entity.name = source.readString();
            entity.tagId = source.readLong();
            entity.description = source.readString();
            return entity;
        }

        @Override
        public FeedInfoTag[] newArray(int size) {
            return new FeedInfoTag[size];
        }
    };
}
