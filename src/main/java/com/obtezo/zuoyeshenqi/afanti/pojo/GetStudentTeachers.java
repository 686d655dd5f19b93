/*
 * Serializable wrapper around a private list of StudentTeacher entries; getItems returns the
 * stored list itself, so changes made through it affect this object.
 */
package com.obtezo.zuoyeshenqi.afanti.pojo;

import java.io.Serializable;
import java.util.List;

public class GetStudentTeachers implements Serializable{
	private static final long serialVersionUID = 1L;
	private List<StudentTeacher> items;

	public List<StudentTeacher> getItems() {
		return items;
	}

	public void setItems(List<StudentTeacher> items) {
		this.items = items;
	}
	
}
