/*
 * Top-level feed record that Gson fills from JSON, grouping a category, series, tag, the basic
 * feed data and the feed's image list; FeedInflater reads getFeedBasicEntity from each record to
 * choose a row layout.
 */
package com.obtezo.zuoyeshenqi.afanti.feeds.entity;

import java.util.List;

import com.google.gson.annotations.SerializedName;

public class FeedInfoEntity {
    @SerializedName("category")
    FeedCategoryEntity feedCategoryEntity;
    /**
     * series and tag bind to JSON keys of the same name, and any of these objects is null when its
     * key is absent.
     */
    FeedSeriesEntity series;
    FeedInfoTag tag;
    @SerializedName("feed_basic")
    FeedBasicEntity feedBasicEntity;
    @SerializedName("image_info_list")
    private List<FeedImageInfoEntity> imageInfoList;

    public FeedCategoryEntity getFeedCategoryEntity() {
        return feedCategoryEntity;
    }

    public FeedSeriesEntity getSeries() {
        return series;
    }

    public FeedInfoTag getTag() {
        return tag;
    }

    public List<FeedImageInfoEntity> getImageInfoList() {
        return imageInfoList;
    }

    public FeedBasicEntity getFeedBasicEntity() {
        return feedBasicEntity;
    }
}
