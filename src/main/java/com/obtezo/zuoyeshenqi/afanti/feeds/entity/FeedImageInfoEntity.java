/*
 * Holds one image entry of a feed as Gson maps it from JSON keys such as image_id and image_url;
 * width, height and title have no annotation, so they bind to keys of the same name, and values
 * arrive only through deserialization because the class has getters and no setters.
 */
package com.obtezo.zuoyeshenqi.afanti.feeds.entity;

import com.google.gson.annotations.SerializedName;

public class FeedImageInfoEntity {
    @SerializedName("image_id")
    private int imageId;
    @SerializedName("target_url")
    private String targetUrl;
    @SerializedName("image_url")
    private String imageUrl;
    @SerializedName("is_playable_source")
    private int isPlayableSource;
    @SerializedName("feed_basic")
    private FeedBasicEntity feedBasicEntity;
    private int width;
    private int height;
    private String title;

    public int getImageId() {
        return imageId;
    }

    public String getTargetUrl() {
        return targetUrl;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    /**
     * The JSON value is an int flag, and only exactly 1 counts as playable, so 0, 2 or a missing
     * key (which leaves the field at 0) all give false.
     */
    public boolean getIsPlayableSource() {
        return isPlayableSource == 1;
    }

    public FeedBasicEntity getFeedBasicEntity() {
        return feedBasicEntity;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public String getTitle() {
        return title;
    }
}
