/*
 * Groups the comments of one feed as parsed from JSON: hot comments, latest comments and the
 * current comment list, plus a total count.
 */
package com.obtezo.zuoyeshenqi.afanti.feeds.entity;

import java.util.List;

import unnamed.JsonField;

public class FeedCommentsEntity {
   /* 最热评论*/
    @JsonField(name = "hot_comment_list")
    private List<FeedCommentEntity> hotCommentsList;
   /* 最新评论*/
    @JsonField(name = "comment_list")
    private List<FeedCommentEntity> commentsList;

    /* 当前评论*/
    @JsonField(name = "current_comment_list")
    private List<FeedCommentEntity> mComment;

    /**
     * Taken as parsed; it is not derived from the list sizes here.
     */
    private int total;

    public List<FeedCommentEntity> getHotCommentsList() {
        return hotCommentsList;
    }

    public List<FeedCommentEntity> getCommentsList() {
        return commentsList;
    }

    /**
     * Returns the current_comment_list entries.
     */
    public List<FeedCommentEntity> getmComment() {
        return mComment;
    }

    public int getTotal() {
        return total;
    }
}
