/*
 * Holds what one share needs: a link, title, summary, optional image, a thumbnail source, and the
 * ids and flags that ShareManager sends in its reports. Instances come from ShareInfoBuilder,
 * whose build copies the builder's current values into a new ShareInfo, so one builder can produce
 * several instances. Some fields can still be changed through setters after construction.
 * WeixinShare copies link, title, summary and image URL in its constructor, and ShareManager
 * copies its report fields once, except scene, which it reads at every report. A setter therefore
 * reaches those readers only when it runs before they are created, while QqShareHelper reads the
 * ShareInfo on every call.
 */
package unnamed;

import android.text.TextUtils;

import com.obtezo.toptutor.R;

public class ShareInfo {

    /**
     * Default for iconRes; WeixinShare builds its thumbnail from iconRes whenever the thumbnail
     * URL is empty or equals DEFAULT_ICON_URL.
     */
    public static final int DEFAULT_ICON_RES = R.drawable.ic_launcher;
    /**
     * Fallback for getThumbnailUrl, and also the value WeixinShare compares against, after
     * trimming, to use the local icon instead of downloading.
     */
    public static final String DEFAULT_ICON_URL = "https://static.share.example/favicon.png";

    private String url;
    private String title;
    private String summary;
    private int iconRes;
    private String imageUrl;
    private String thumbnailUrl;
    private String extraUrl;
    private long messageId;
    private int activityId;
    private int shareFrom;
    private long tutorRecordId;
    private long postId;
    private boolean autoShare;
    /**
     * Only setThumbData sets this; the builder has no such field, so every new instance starts
     * with null.
     */
    private byte[] thumbData;
    private long imageSearchId;
    private long feedId;
    private long homeworkBookId;
    private String externalInfo;
    private int shareType;
    private int shareState;
    /**
     * ShareManager passes this to doShare at each report; the constructor always replaces the 1
     * with the builder's scene, which also defaults to 1.
     */
    private int scene = 1;


    /**
     * Copies each builder field one to one and keeps no reference to the builder, so later builder
     * changes do not reach this instance.
     */
    public ShareInfo(ShareInfoBuilder builder) {
        this.url = builder.url;
        this.title = builder.title;
        this.summary = builder.summary;
        this.imageUrl = builder.imageUrl;
        this.iconRes = builder.iconRes;
        this.thumbnailUrl = builder.thumbnailUrl;
        this.extraUrl = builder.extraUrl;
        this.messageId = builder.messageId;
        this.activityId = builder.activityId;
        this.shareFrom = builder.shareFrom;
        this.tutorRecordId = builder.tutorRecordId;
        this.postId = builder.postId;
        this.autoShare = builder.autoShare;
        this.imageSearchId = builder.imageSearchId;
        this.feedId = builder.feedId;
        this.homeworkBookId = builder.homeworkBookId;
        this.externalInfo = builder.externalInfo;
        this.shareType = builder.shareType;
        this.shareState = builder.shareState;
        this.scene = builder.scene;
    }

    public String getUrl() {
        return url;
    }

    public String getTitle() {
        return title;
    }

    public String getSummary() {
        return summary;
    }

    public int getIconRes() {
        return iconRes;
    }

    /**
     * A null or empty value, including one set explicitly through setThumbnailUrl, yields
     * DEFAULT_ICON_URL, so callers never receive an empty string.
     */
    public String getThumbnailUrl() {
        return TextUtils.isEmpty(thumbnailUrl) ? DEFAULT_ICON_URL : thumbnailUrl;
    }

    public long getMessageId() {
        return this.messageId;
    }

    public int getActivityId() {
        return this.activityId;
    }

    public int getShareFrom() {
        return shareFrom;
    }

    public long getTutorRecordId() {
        return tutorRecordId;
    }

    public long getPostId() {
        return postId;
    }

    public boolean isAutoShare() {
        return autoShare;
    }

    public byte[] getThumbData() {
        return thumbData;
    }

    public void setThumbData(byte[] thumbData) {
        this.thumbData = thumbData;
    }

    public String getExtraUrl() {
        return extraUrl;
    }

    public void setExtraUrl(String extraUrl) {
        this.extraUrl = extraUrl;
    }

    public long getImageSearchId() {
        return imageSearchId;
    }

    public void setImageSearchId(long imageSearchId) {
        this.imageSearchId = imageSearchId;
    }

    public long getFeedId() {
        return feedId;
    }

    public void setFeedId(long feedId) {
        this.feedId = feedId;
    }

    public long getHomeworkBookId() {
        return homeworkBookId;
    }

    /**
     * Takes an int and widens it into the long field; ids beyond the int range can only be set
     * through the builder's long setter.
     */
    public void setHomeworkBookId(int homeworkBookId) {
        this.homeworkBookId = homeworkBookId;
    }

    public String getExternalInfo() {
        return externalInfo;
    }

    public void setExternalInfo(String externalInfo) {
        this.externalInfo = externalInfo;
    }

    public int getShareType() {
        return shareType;
    }

    public void setShareType(int shareType) {
        this.shareType = shareType;
    }

    public int getShareState() {
        return shareState;
    }

    public void setShareState(int shareState) {
        this.shareState = shareState;
    }

    public int getScene() {
        return scene;
    }

    public void setScene(int scene) {
        this.scene = scene;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    /**
     * QqShareHelper reads this on each share, but WeixinShare copied it when it was built, so once
     * a ShareManager exists a change here reaches only the QQ path.
     */
    public void setImageUrl(final String imageUrl) {
        this.imageUrl = imageUrl;
    }

    /**
     * Collects values through chained setters. Unset ids stay 0 and strings stay null, while
     * iconRes and thumbnailUrl start at the defaults and scene at 1.
     */
    public static class ShareInfoBuilder {

        private String url;
        private String title;
        private String summary;
        private String imageUrl;
        private int iconRes = DEFAULT_ICON_RES;
        private String thumbnailUrl = DEFAULT_ICON_URL;
        private String extraUrl;
        private long tutorRecordId;
        private long postId;
        private long messageId;
        private int activityId;
        private int shareFrom;
        private boolean autoShare;
        private long imageSearchId;
        private long feedId;
        private long homeworkBookId;
        private String externalInfo;
        private int shareType;
        private int shareState;
        private int scene = 1;

        public ShareInfoBuilder() {

        }

        /**
         * Leaves imageUrl null, so QqShareHelper and WeixinShare take their link-share path.
         */
        public ShareInfoBuilder(final String url, final String title, final String summary) {
            this.url = url;
            this.title = title;
            this.summary = summary;
        }

        /**
         * A non-empty imageUrl makes both QqShareHelper and WeixinShare download and send that
         * image instead of a link share.
         */
        public ShareInfoBuilder(final String url, final String title, final String summary, final String imageUrl) {
            this.url = url;
            this.title = title;
            this.summary = summary;
            this.imageUrl = imageUrl;
        }

        public ShareInfoBuilder setUrl(final String url) {
            this.url = url;
            return this;
        }

        public ShareInfoBuilder setTitle(final String title) {
            this.title = title;
            return this;
        }

        public ShareInfoBuilder setSummary(final String summary) {
            this.summary = summary;
            return this;
        }

        public ShareInfoBuilder setImageUrl(final String imageUrl) {
            this.imageUrl = imageUrl;
            return this;
        }

        public ShareInfoBuilder setIconRes(final int iconRes) {
            this.iconRes = iconRes;
            return this;
        }

        public ShareInfoBuilder setThumbnailUrl(final String thumbnailUrl) {
            this.thumbnailUrl = thumbnailUrl;
            return this;
        }

        public ShareInfoBuilder setMessageId(final long messageId) {
            this.messageId = messageId;
            return this;
        }

        public ShareInfoBuilder setActivityId(final int activityId) {
            this.activityId = activityId;
            return this;
        }

        public ShareInfoBuilder setShareFrom(final int shareFrom) {
            this.shareFrom = shareFrom;
            return this;
        }

        public ShareInfoBuilder setAutoShare(final boolean autoShare) {
            this.autoShare = autoShare;
            return this;
        }

        public ShareInfoBuilder setTutorRecordId(final long tutorRecordId) {
            this.tutorRecordId = tutorRecordId;
            return this;
        }

        public ShareInfoBuilder setExtraUrl(final String extraUrl) {
            this.extraUrl = extraUrl;
            return this;
        }

        public ShareInfoBuilder setPostId(final long postId) {
            this.postId = postId;
            return this;
        }

        public ShareInfoBuilder setImageSearchId(long imageSearchId) {
            this.imageSearchId = imageSearchId;
            return this;
        }

        public ShareInfoBuilder setFeedId(long feedId) {
            this.feedId = feedId;
            return this;
        }

        public ShareInfoBuilder setHomeworkBookId(long homeworkBookId) {
            this.homeworkBookId = homeworkBookId;
            return this;
        }

        public ShareInfoBuilder setExternalInfo(String externalInfo) {
            this.externalInfo = externalInfo;
            return this;
        }

        public ShareInfoBuilder setShareType(int shareType) {
            this.shareType = shareType;
            return this;
        }

        public ShareInfoBuilder setShareState(int shareState) {
            this.shareState = shareState;
            return this;
        }

        public ShareInfoBuilder setScene(int scene) {
            this.scene = scene;
            return this;
        }

        /**
         * Each call builds a new ShareInfo from the current values, so instances built before a
         * later setter keep the earlier values.
         */
        public ShareInfo build() {
            return new ShareInfo(this);
        }

    }

}
