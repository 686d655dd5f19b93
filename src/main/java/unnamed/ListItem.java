package unnamed;

public class ListItem {
	/**
	 * Fields are public, so the setters are optional, and nothing is validated.
	 */
	public int id;
	public String title;
	public String subtitle;
	public String iconUrl;
	public String linkUrl;

	public long timestamp;

	/**
	 * Leaves every text field null and id and timestamp at 0.
	 */
	public ListItem() {

	}

	/**
	 * Set custom information of this ListItem
	 * 
	 * @param id
	 *            : ListItem id
	 * @param title
	 *            : the title of this ListItem
	 * @param subtitle
	 *            : the subtitle of this ListItem
	 * @param iconUrl
	 *            : the icon url of this ListItem
	 * @param linkUrl
	 *            : the link url of this ListItem
	 * @param timestamp
	 *            : the timestamp of this ListItem
	 */
	public ListItem(int id, String title, String subtitle, String iconUrl,
			String linkUrl, int timestamp) {
		this.id = id;
		this.title = title;
		this.subtitle = subtitle;
		this.iconUrl = iconUrl;
		this.linkUrl = linkUrl;
		// The constructor takes an int timestamp and widens it to long. A value outside the int
		// range can only be stored through setTimestamp.
		this.timestamp = timestamp;
	}

	public void setId(int id) {
		this.id = id;
	}

	public int getId() {
		return id;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getTitle() {
		return title;
	}

	public void setSubtitle(String subtitle) {
		this.subtitle = subtitle;
	}

	public String getSubtitle() {
		return subtitle;
	}

	public void setIconUrl(String iconUrl) {
		this.iconUrl = iconUrl;
	}

	public String getIconUrl() {
		return iconUrl;
	}

	public void setLinkUrl(String linkUrl) {
		this.linkUrl = linkUrl;
	}

	public String getLinkUrl() {
		return linkUrl;
	}

	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}

	public long getTimestamp() {
		return timestamp;
	}
}
