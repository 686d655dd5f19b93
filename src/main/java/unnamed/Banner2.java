/*
 * Plain mutable holder for one banner's display data: a numeric type, title, subtitle and
 * description texts, image and link URLs, button text, a tag and a start and end time. Each getter
 * and setter returns or stores its value exactly as given, with no validation and no check that
 * the start comes before the end. Fields begin at Java defaults, so unset strings are null and
 * unset numbers are zero.
 */
package unnamed;

public class Banner2 {
    /**
     * Integer kind code; no constants for its values are defined in this class.
     */
    private int type;
    private String title;
    private String subtitle;
    /**
     * Kept as a raw long; nothing here fixes its unit or compares it with endTime.
     */
    private long startTime;
    private String imageUrl;
    private String linkUrl;
    private String buttonText;
    private long endTime;
    private String description;
    private String tag;

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }

    public long getStartTime() {
        return startTime;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public String getLinkUrl() {
        return linkUrl;
    }

    public void setLinkUrl(String linkUrl) {
        this.linkUrl = linkUrl;
    }

    public String getButtonText() {
        return buttonText;
    }

    public void setButtonText(String buttonText) {
        this.buttonText = buttonText;
    }

    public long getEndTime() {
        return endTime;
    }

    public void setEndTime(long endTime) {
        this.endTime = endTime;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getTag() {
        return tag;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }
}
