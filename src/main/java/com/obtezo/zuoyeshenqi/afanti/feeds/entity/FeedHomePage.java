/*
 * The first page of the feed, parsed from JSON into a list of categories and a list of feed items.
 * The item list has a setter so it can be replaced after parsing, while the category list stays as
 * parsed.
 */
package com.obtezo.zuoyeshenqi.afanti.feeds.entity;

import java.util.List;

import unnamed.JsonField;

/**
 * Description: Feed流首页
 */
public class FeedHomePage {
    @JsonField(name = "category_list")
    private List<FeedCategoryEntity> categoryList;
    @JsonField(name = "feed_data_info_list")
    private List<FeedInfoEntity> feedinfoList;

    public List<FeedCategoryEntity> getCategoryList() {
        return categoryList;
    }

    public List<FeedInfoEntity> getFeedinfoList() {
        return feedinfoList;
    }

    public void setFeedinfoList(List<FeedInfoEntity> feedinfoList) {
        this.feedinfoList = feedinfoList;
    }
}
