/*
 * One bookable time slot. The timestamp serves as its identity, and the other fields hold display
 * text, selection flags and a page number. Only timeRange is bound to a renamed JSON key,
 * time_range. Because equals compares timestamps alone, two slots with different text or flags but
 * the same timestamp count as equal, for example when a list is searched with contains or indexOf.
 */
package com.obtezo.zuoyeshenqi.afanti.pojo;

import java.io.Serializable;

import unnamed.JsonField;

public class SchedulesPojo implements Serializable {
	private static final long serialVersionUID = 1L;
	private long timestamp;           // 作为id号保留
	private String state;             // 状态
	private String bePartOfDay;       // 作为标题显示的时段
	@JsonField(name = "time_range")
	private String timeRange;         // 时间段
	private boolean isChecked;        // 是否被用户选择过
	private boolean isNotActive;      // 是否不可被用户选择
	private int page;                 // 所在的页码

	public long getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}

	public String getState() {
		return state;
	}

	public void setState(String state) {
		this.state = state;
	}

	public String getTimeRange() {
		return timeRange;
	}

	public void setTimeRange(String timeRange) {
		this.timeRange = timeRange;
	}

	public boolean isChecked() {
		return isChecked;
	}

	public void setChecked(boolean checked) {
		isChecked = checked;
	}

	public String getBePartOfDay() {
		return bePartOfDay;
	}

	public void setBePartOfDay(String bePartOfDay) {
		this.bePartOfDay = bePartOfDay;
	}

	public int getPage() {
		return page;
	}

	public void setPage(int page) {
		this.page = page;
	}

	public boolean isNotActive() {
		return isNotActive;
	}

	public void setNotActive(boolean notActive) {
		isNotActive = notActive;
	}

	/**
	 * Returns false for null and for any object of another type: instanceof fails, and
	 * Object.equals then compares identity.
	 */
	@Override
	public boolean equals(Object o) {
		if (o instanceof SchedulesPojo) {
			SchedulesPojo schedulesPojo = (SchedulesPojo) o;

			// Only the timestamp is compared. Timestamps 1000 and 1000 are equal even if state,
			// page or isChecked differ, while 1000 and 1001 are not.
			if (this.getTimestamp() == schedulesPojo.getTimestamp()) {
				return true;
			} else {
				return false;
			}
		} else {
			return super.equals(o);
		}

	}
}
