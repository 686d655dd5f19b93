/*
 * Describes one feed category (name, description, background and thumbnail images, id), parsed
 * from JSON and passed as a Parcelable. The parcel order is background image, id, name, thumbnail,
 * description, and createFromParcel must read in that same order. Fields are package-private, so
 * classes in this package can set them directly. categoryId has no setter and changes only through
 * parsing, package access or unparceling.
 */
package com.obtezo.zuoyeshenqi.afanti.feeds.entity;

import android.os.Parcel;
import android.os.Parcelable;

import unnamed.JsonField;

public class FeedCategoryEntity implements Parcelable {
    @JsonField(name = "background_image_url")
    String backgroundImageUrl;
    @JsonField(name = "category_id")
    long categoryId;
    String name;
    @JsonField(name = "thumbnail_image_url")
    String thumbnailImageUrl;
    String description;

    public String getBackgroundImageUrl() {
        return backgroundImageUrl;
    }

    public long getCategoryId() {
        return categoryId;
    }

    public String getName() {
        return name;
    }

    public String getThumbnailImageUrl() {
        return thumbnailImageUrl;
    }

    public String getDescription() {
        return description;
    }

    public void setBackgroundImageUrl(String backgroundImageUrl) {
        this.backgroundImageUrl = backgroundImageUrl;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setThumbnailImageUrl(String thumbnailImageUrl) {
        this.thumbnailImageUrl = thumbnailImageUrl;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(backgroundImageUrl);
        // A long, so it must be read back with readLong at the same position.
        dest.writeLong(categoryId);
        dest.writeString(name);
        dest.writeString(thumbnailImageUrl);
        dest.writeString(description);
    }

    public static final Creator<FeedCategoryEntity> CREATOR = new Creator<FeedCategoryEntity>() {
        @Override
        public FeedCategoryEntity createFromParcel(Parcel in) {
            // Rebuilt through the no-argument constructor by assigning fields directly in the
            // write order.
            FeedCategoryEntity feedCategoryEntity = new FeedCategoryEntity();
            feedCategoryEntity.backgroundImageUrl = in.readString();
            feedCategoryEntity.categoryId = in.readLong();
            feedCategoryEntity.name = in.readString();
            feedCategoryEntity.thumbnailImageUrl = in.readString();
            feedCategoryEntity.description = in.readString();
            return feedCategoryEntity;
        }

        @Override
        public FeedCategoryEntity[] newArray(int size) {
            return new FeedCategoryEntity[size];
        }
    };
}
