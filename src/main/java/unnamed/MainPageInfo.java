/*
 * Holds the settings of a main-page activity parsed from a JSON string: its id, title and title
 * display flag, content type, a web URL or post id, sharing texts and images, and a login flag.
 * parseJson fills the fields and records success in parsed, which isParsed then reports. The
 * getters return whatever the last parse or setter left, even after a parse that failed partway.
 */
package unnamed;

import org.json.JSONObject;

public class MainPageInfo {

    private int activityId;
    private String title;
    private int titleDisplay;
    private int contentType;
    private String webUrl;
    private long postId;
    private int share;
    private String shareTitle;
    private String shareContent;
    private String shareUrl;
    private String shareImage;
    private String shareOriginImage;
    private int needLogin;

    /**
     * False until parseJson succeeds, and reset to false by any later failed parse.
     */
    private boolean parsed = false;

    /**
     * Returns true on success; on failure it returns false, but fields read before the failing key
     * keep their new values.
     */
    public boolean parseJson(String response) {
        try {
            JSONObject jsonObject = new JSONObject(response);
            // activity_id, title, title_display, content_type and share are required, and a
            // missing or mistyped one throws into the catch.
            activityId = jsonObject.getInt("activity_id");
            title = jsonObject.getString("title");
            titleDisplay = jsonObject.getInt("title_display");
            contentType = jsonObject.getInt("content_type");
            share = jsonObject.getInt("share");
            // The remaining keys are optional: strings fall back to empty, while post_id and
            // need_login fall back to 0.
            webUrl = jsonObject.optString("web_url", "");
            postId = jsonObject.optLong("post_id");
            shareTitle = jsonObject.optString("share_title", "");
            shareContent = jsonObject.optString("share_content", "");
            shareUrl = jsonObject.optString("share_url", "");
            shareImage = jsonObject.optString("share_image", "");
            shareOriginImage = jsonObject.optString("share_origin_image", "");
            needLogin = jsonObject.optInt("need_login");
        } catch (Exception e) {
            AppLog.logVerbose("getMainPageInfo", "error: " + e);
            parsed = false;
            return parsed;
        }
        parsed = true;
        return parsed;
    }

    /**
     * Returns whether this object is successfully parsed from a json object or not.
     */
    public boolean isParsed() {
        return parsed;
    }

    /**
     * Returns the activity id.
     */
    public int getActivityId() {
        return activityId;
    }

    /**
     * Returns the title.
     */
    public String getTitle() {
        return title;
    }

    /**
     * Returns whether the title should be displayed.
     */
    public int getTitleDisplay() {
        return titleDisplay;
    }

    /**
     * Returns the content type.
     */
    public int getContentType() {
        return contentType;
    }

    public int getShare() {
        return share;
    }

    public String getWebUrl() {
        return webUrl;
    }

    public long getPostId() {
        return postId;
    }

    public String getShareTitle() {
        return shareTitle;
    }

    public String getShareContent() {
        return shareContent;
    }

    public String getShareUrl() {
        return shareUrl;
    }

    public String getShareImage() {
        return shareImage;
    }

    public String getShareOriginImage() {
        return shareOriginImage;
    }

    public void setShareOriginImage(String shareOriginImage) {
        this.shareOriginImage = shareOriginImage;
    }

    public int getNeedLogin() {
        return needLogin;
    }

    public void setNeedLogin(int needLogin) {
        this.needLogin = needLogin;
    }
}
