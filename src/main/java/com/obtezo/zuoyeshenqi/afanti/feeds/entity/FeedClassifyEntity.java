/*
 * Wraps the feed_data_detail object of a classified feed response. The nested detail holds the
 * list of feed items together with the series and category they belong to. No field has a setter,
 * so everything stays as parsed.
 */
package com.obtezo.zuoyeshenqi.afanti.feeds.entity;

import java.util.List;

import unnamed.JsonField;

public class FeedClassifyEntity {
    @JsonField(name = "feed_data_detail")
    private FeedClassifyDetail classifyDetail;

    public FeedClassifyDetail getClassifyDetail() {
        return classifyDetail;
    }

    /**
     * feed_data_detail 详细信息
     */
    public static class FeedClassifyDetail {
        @JsonField(name = "feed_data_detail_list")
        private List<FeedInfoEntity> feedInfoEntityList;
        @JsonField(name = "series_data")
        private FeedSeriesEntity feedSeriesEntity;
        @JsonField(name = "category_data")
        private FeedCategoryEntity feedCategoryEntity;

        public List<FeedInfoEntity> getFeedInfoEntityList() {
            return feedInfoEntityList;
        }

        public FeedCategoryEntity getFeedCategoryEntity() {
            return feedCategoryEntity;
        }

        public FeedSeriesEntity getFeedSeriesEntity() {
            return feedSeriesEntity;
        }
    }
}
