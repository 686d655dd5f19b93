/*
 * Describes a feed series (id, background and thumbnail image URLs, name, description) that Gson
 * fills and that Android components carry as a Parcelable; name and description bind to JSON keys
 * of the same name.
 */
package com.obtezo.zuoyeshenqi.afanti.feeds.entity;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

public class FeedSeriesEntity implements Parcelable {
    @SerializedName("series_id")
    private long seriesId;
    @SerializedName("background_image_url")
    private String backgroundImageUrl;
    @SerializedName("thumbnail_image_url")
    private String thumbnailImageUrl;
    private String name;
    private String description;

    public FeedSeriesEntity() {
    }

    public long getSeriesId() {
        return seriesId;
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

    public String getDescription() {
        return description;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The long id goes first here, whereas FeedInfoTag writes its id fourth; the CREATOR below
        // must mirror this exact order, or every later field is read from the wrong position.
        dest.writeLong(seriesId);
        dest.writeString(backgroundImageUrl);
        dest.writeString(thumbnailImageUrl);
        dest.writeString(name);
        dest.writeString(description);
    }

    /**
     * Assigns fields directly on an instance from the empty constructor, in write order; newArray
     * only allocates a null-filled array of the requested size.
     */
    public final static Creator<FeedSeriesEntity> CREATOR = new Creator<FeedSeriesEntity>() {
        @Override
        public FeedSeriesEntity createFromParcel(Parcel source) {
            FeedSeriesEntity entity = new FeedSeriesEntity();
            entity.seriesId = source.readLong();
            entity.backgroundImageUrl = source.readString();
            entity.thumbnailImageUrl = source.readString();
            entity.name = source.readString();
            entity.description = source.readString();
            return entity;
        }

        @Override
        public FeedSeriesEntity[] newArray(int size) {
            return new FeedSeriesEntity[size];
        }
    };
}
