/*
 * Mutable holder for one message: type, count, content, url, title, priority, sort order, id,
 * index and a system-message label, each read and written through plain getters and setters.
 */
package unnamed;

public class MessageInfo {
	/**
	 * These fields have no access modifier, so code in the same package can read and write them
	 * directly without the accessors.
	 */
	int type;
	int count;
	String content;
	String url;
	String title;
	int priority;
	int sortOrder;
	/**
	 * id and index start at -1 rather than the default 0.
	 */
	long id = -1;
	int index = -1;
	
	

	/**
	 * Each instance starts with this fixed label, and setSystemMessage replaces it for that
	 * instance only.
	 */
	String systemMessage = "系统消息";

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public int getIndex() {
		return index;
	}

	public void setIndex(int index) {
		this.index = index;
	}

	public int getSortOrder() {
		return sortOrder;
	}

	public void setSortOrder(int sortOrder) {
		this.sortOrder = sortOrder;
	}

	public int getCount() {
		return count;
	}

	public void setCount(int count) {
		this.count = count;
	}

	public String getContent() {
		return content;
	}

	public String getSystemMessage() {
		return systemMessage;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public void setSystemMessage(String systemMessage) {
		this.systemMessage = systemMessage;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public int getPriority() {
		return priority;
	}

	public void setPriority(int priority) {
		this.priority = priority;
	}


	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}
	

}
