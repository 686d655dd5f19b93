/*
 * Plain holder for an image's remote and local identity that can be passed between screens as a
 * Parcelable. writeToParcel and CREATOR must handle the same five fields in the same order: three
 * strings, then width, then height.
 */
package com.obtezo.zuoyeshenqi.afanti.basicclass;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One image of a note part: its server url and thumbnail url once uploaded, and the local file
 * name (client image name) and size it was taken with.
 */
public class UploadableImage implements Parcelable {
    private String url;
    private String thumbnailUrl;
    private String clientImageName;
    private int imageWidth;
    /**
     * Width and height have setters only; they travel through the parcel, but this class exposes
     * no getter for them.
     */
    private int imageHeight;

    /**
     * Needed by CREATOR, which constructs an empty instance and then fills its fields directly.
     */
    public UploadableImage() {
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getThumbnailUrl() {
        return thumbnailUrl;
    }

    public void setThumbnailUrl(String thumbnailUrl) {
        this.thumbnailUrl = thumbnailUrl;
    }

    public String getClientImageName() {
        return clientImageName;
    }

    public void setClientImageName(String clientImageName) {
        this.clientImageName = clientImageName;
    }

    public void setImageWidth(int imageWidth) {
        this.imageWidth = imageWidth;
    }

    public void setImageHeight(int imageHeight) {
        this.imageHeight = imageHeight;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // This order is the parcel format: CREATOR reads url, thumbnailUrl, clientImageName, width
        // and height back in exactly this order. Adding a field on one side only would shift every
        // later read.
        dest.writeString(url);
        dest.writeString(thumbnailUrl);
        dest.writeString(clientImageName);
        dest.writeInt(imageWidth);
        dest.writeInt(imageHeight);
    }

    public static final Creator<UploadableImage> CREATOR = new Creator<UploadableImage>() {
        @Override
        public UploadableImage createFromParcel(Parcel source) {
            UploadableImage image = new UploadableImage();
            image.url = source.readString();
            image.thumbnailUrl = source.readString();
            image.clientImageName = source.readString();
            image.imageWidth = source.readInt();
            image.imageHeight = source.readInt();
            return image;
        }

        @Override
        public UploadableImage[] newArray(int size) {
            return new UploadableImage[size];
        }
    };
}
