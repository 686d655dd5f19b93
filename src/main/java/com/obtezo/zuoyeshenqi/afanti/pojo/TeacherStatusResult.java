/*
 * Wraps a list of TeacherStatus entries, reading the key user_status into the field named lists.
 */
package com.obtezo.zuoyeshenqi.afanti.pojo;

import java.io.Serializable;
import java.util.List;

import unnamed.JsonField;

public class TeacherStatusResult implements Serializable {
	private static final long serialVersionUID = 1L;
	@JsonField(name = "user_status")
	private List<TeacherStatus> lists;

	/**
	 * Returns the stored list itself, with no copy; it is null until set.
	 */
	public List<TeacherStatus> getLists() {
		return lists;
	}

	public void setLists(List<TeacherStatus> lists) {
		this.lists = lists;
	}
}
