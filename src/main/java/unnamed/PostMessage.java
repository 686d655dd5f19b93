/*
 * A mutable holder filled through one setter per field. Each setter stores its value as given,
 * with no checks or conversion, so publishTime stays text and postId stays a long.
 */
package unnamed;

/**
 * A post notice from a push message: the post, its title, thumbnail and state.
 */
public class PostMessage {
    private int commentNum;
    private String photoUrl;
    private long postId;
    private String postTitle;
    private String publishTime;
    private int reward;
    private int status;
    private String thumbnailUrl;

    public void setCommentNum(int commentNum) {
        this.commentNum = commentNum;
    }

    public void setPhotoUrl(String photoUrl) {
        this.photoUrl = photoUrl;
    }

    public void setPostId(long postId) {
        this.postId = postId;
    }

    public void setPostTitle(String postTitle) {
        this.postTitle = postTitle;
    }

    public void setPublishTime(String publishTime) {
        this.publishTime = publishTime;
    }

    public void setReward(int reward) {
        this.reward = reward;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public void setThumbnailUrl(String thumbnailUrl) {
        this.thumbnailUrl = thumbnailUrl;
    }
}
