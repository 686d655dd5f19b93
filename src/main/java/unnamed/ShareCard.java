/*
 * Describes one card, either built from a JSON object or left empty. It holds display fields, a
 * download url that is read only for the download type, and optional share fields that are read
 * only when sharing is on.
 */
package unnamed;

import java.io.Serializable;

import org.json.JSONObject;

public class ShareCard implements Serializable {
	public static final int TYPE_HIDDEN = -1;
	public static final int TYPE_LINK = 1;
	/**
	 * only this type reads the download url
	 */
	public static final int TYPE_DOWNLOAD = 2;

	/**
	 * One shared instance from the no-arg constructor, with type TYPE_DOWNLOAD and every String
	 * null. The setters are public, so a change made to EMPTY is seen wherever it is used.
	 */
	public static final ShareCard EMPTY = new ShareCard();

	private int type;
	private String name;
	private String description;
	private String title;
	private String category;
	private String iconUrl;
	private String targetUrl;
	private String imageUrl;
	private String downloadUrl;

	private boolean shared;
	private String shareTitle;
	private String shareContent;
	private String shareIcon;
	private String shareTargetUrl;

	/**
	 * Sets TYPE_DOWNLOAD, while the JSON constructor falls back to 0, a value that matches none of
	 * the type constants.
	 */
	public ShareCard() {
		this.type = TYPE_DOWNLOAD;
	}

	/**
	 * json must not be null, since the first optInt call would throw. Missing keys give "" for the
	 * String fields.
	 */
	public ShareCard(JSONObject json) {
		this.type = json.optInt("type", 0);
		this.name = json.optString("name", "");
		this.description = json.optString("description", "");
		this.title = json.optString("title", "");
		this.category = json.optString("category", "");
		this.iconUrl = json.optString("icon_url", "");
		this.targetUrl = json.optString("target_url", "");
		this.imageUrl = json.optString("image_url", "");

		// For any other type, downloadUrl stays null rather than "", so getDownloadUrl can return
		// null.
		if (this.type == TYPE_DOWNLOAD) {
			this.downloadUrl = json.optString("download_url", "");
		}

		// Only an is_share of exactly 1 turns sharing on; 0, 2 or a missing key leave it off, and
		// the four share fields then stay null.
		this.shared = json.optInt("is_share", 0) == 1;
		if (this.shared) {
			this.shareTitle = json.optString("share_title", "");
			this.shareContent = json.optString("share_content", "");
			this.shareIcon = json.optString("share_icon", "");
			this.shareTargetUrl = json.optString("share_target_url", "");
		}
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public String getTargetUrl() {
		return targetUrl;
	}

	public void setTargetUrl(String targetUrl) {
		this.targetUrl = targetUrl;
	}

	public String getDownloadUrl() {
		return downloadUrl;
	}

	public void setDownloadUrl(String downloadUrl) {
		this.downloadUrl = downloadUrl;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getIconUrl() {
		return iconUrl;
	}

	public void setIconUrl(String iconUrl) {
		this.iconUrl = iconUrl;
	}

	public String getImageUrl() {
		return imageUrl;
	}

	public void setImageUrl(String imageUrl) {
		this.imageUrl = imageUrl;
	}

	public String getCategory() {
		return category;
	}

	public void setCategory(String category) {
		this.category = category;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public boolean isShared() {
		return shared;
	}

	public void setShared(boolean shared) {
		this.shared = shared;
	}

	public String getShareTitle() {
		return shareTitle;
	}

	public void setShareTitle(String shareTitle) {
		this.shareTitle = shareTitle;
	}

	public String getShareContent() {
		return shareContent;
	}

	public void setShareContent(String shareContent) {
		this.shareContent = shareContent;
	}

	public String getShareIcon() {
		return shareIcon;
	}

	public void setShareIcon(String shareIcon) {
		this.shareIcon = shareIcon;
	}

	public String getShareTargetUrl() {
		return shareTargetUrl;
	}

	public void setShareTargetUrl(String shareTargetUrl) {
		this.shareTargetUrl = shareTargetUrl;
	}

}
