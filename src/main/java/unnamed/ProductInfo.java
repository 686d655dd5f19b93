/*
 * Mutable record of one product's title, count, author, publisher, summary, image url, score,
 * remark and tag, read and written only through getters and setters.
 */
package unnamed;

public class ProductInfo {
	private String title;
	/**
	 * count and score start at 0, and every String field starts null until its setter is called,
	 * since no constructor sets them.
	 */
	private int count;
	private String author;
	private String publisher;
	private String summary;
	private String imageUrl;
	private int score;

	/**
	 * As with the fields above, the setters store remark and tag as given, with no check.
	 */
	private String remark;
	private String tag;
	

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public int getCount() {
		return count;
	}

	public void setCount(int count) {
		this.count = count;
	}

	public String getAuthor() {
		return author;
	}

	public void setAuthor(String author) {
		this.author = author;
	}

	public String getPublisher() {
		return publisher;
	}

	public void setPublisher(String publisher) {
		this.publisher = publisher;
	}

	public String getSummary() {
		return summary;
	}

	public void setSummary(String summary) {
		this.summary = summary;
	}

	public String getImageUrl() {
		return imageUrl;
	}

	public void setImageUrl(String imageUrl) {
		this.imageUrl = imageUrl;
	}

	public int getScore() {
		return score;
	}

	public void setScore(int score) {
		this.score = score;
	}
	public String getRemark() {
		return remark;
	}

	public void setRemark(String remark) {
		this.remark = remark;
	}
	public String getTag() {
		return tag;
	}

	public void setTag(String tag) {
		this.tag = tag;
	}
}
