/*
 * One day of a teacher's bookable slots: a date string, a period count bound to the key
 * period_num, the list of SchedulesPojo slots, and a selectedNum counter. The count and the
 * counter are stored exactly as given and are never worked out from the list or from the slots'
 * isChecked flags.
 */
package com.obtezo.zuoyeshenqi.afanti.pojo;

import java.io.Serializable;
import java.util.List;

import unnamed.JsonField;

public class TeacherSchedules implements Serializable {
	private static final long serialVersionUID = 1L;
	private String date;  //日期
	@JsonField(name = "period_num")
	private int periodNum;  //可预约的时段数
	private List<SchedulesPojo> schedules;   //一天的课程的集合

	/**
	 * Starts at 0 and changes only through setSelectedNum, so callers must keep it in step with
	 * the slots they mark.
	 */
	private int selectedNum;      //已选择的课程数

	public String getDate() {
		return date;
	}

	public void setDate(String date) {
		this.date = date;
	}

	public int getPeriodNum() {
		return periodNum;
	}

	public void setPeriodNum(int periodNum) {
		this.periodNum = periodNum;
	}

	public List<SchedulesPojo> getSchedules() {
		return schedules;
	}

	public void setSchedules(List<SchedulesPojo> schedules) {
		this.schedules = schedules;
	}

	public int getSelectedNum() {
		return selectedNum;
	}

	public void setSelectedNum(int selectedNum) {
		this.selectedNum = selectedNum;
	}
}
