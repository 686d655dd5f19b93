/*
 * One comment on a feed as parsed from JSON, with its author, the comment and user it replies to,
 * its upvote state and a deleted flag. Only the upvote count has a setter, so it can be updated
 * locally while the upvoted flag and everything else stay as parsed.
 */
package com.obtezo.zuoyeshenqi.afanti.feeds.entity;

import unnamed.JsonField;

/**
 * 评论数据结构
 */
public class FeedCommentEntity {
    /*评论 id*/
    @JsonField(name = "comment_id")
    private long commentId;
    /**
     * Id of the comment this one answers. reply_user_id and reply_user_name describe that
     * comment's author.
     */
    @JsonField(name = "reply_comment_id")
    private long replyCommentId;
    @JsonField(name = "comment_content")
    private String commentContent;
    @JsonField(name = "comment_time")
    private long commentTime;
    @JsonField(name = "is_deleted")
    private boolean deleted;
    @JsonField(name = "upvote_num")
    private int upvoteNum;
    /*是否点赞*/
    @JsonField(name = "is_upvoted")
    private boolean upVoted;
    /*被回复用户id*/
    @JsonField(name = "reply_user_id")
    private int replyUserId;
    /*被回复用户名称*/
    @JsonField(name = "reply_user_name")
    private String replyUserName;
    /*feedId*/
    @JsonField(name = "feed_id")
    private String feedId;
    /*用户id*/
    @JsonField(name = "user_id")
    private int userId;
    /*用户名*/
    @JsonField(name = "user_name")
    private String userName;
    /*用户照片*/
    @JsonField(name = "user_photo_url")
    private String userPhotoUrl;

    /**
     * Kept as a String here, whereas FeedBasicEntity holds feed_id as a long.
     */
    public String getFeedId() {
        return feedId;
    }

    public int getUpvoteNum() {
        return upvoteNum;
    }

    public void setUpvoteNum(int upvoteNum) {
        this.upvoteNum = upvoteNum;
    }

    public String getReplyUserName() {
        return replyUserName;
    }

    public int getUserId() {
        return userId;
    }

    public long getCommentTime() {
        return commentTime;
    }

    public int getReplyUserId() {
        return replyUserId;
    }

    public String getUserPhotoUrl() {
        return userPhotoUrl;
    }

    public String getCommentContent() {
        return commentContent;
    }

    public long getCommentId() {
        return commentId;
    }

    public String getUserName() {
        return userName;
    }

    public long getReplyCommentId() {
        return replyCommentId;
    }

    /**
     * Returns the is_upvoted flag.
     */
    public boolean isUpVote() {
        return upVoted;
    }

    public boolean isDeleted() {
        return deleted;
    }
}
