/*
 * Serializable holder whose public snake_case fields carry the keys as received; getName and
 * getPhotoUrl rename user_name and user_photo_url for callers, and all four values are plain
 * strings.
 */
package com.obtezo.zuoyeshenqi.afanti.pojo;

import java.io.Serializable;

/**
 * One of the student's teachers (GetStudentTeachers.items), as TeacherListAdapter shows it.
 */
public class StudentTeacher implements Serializable {
	private static final long serialVersionUID = 1L;
	public String user_name;
	public String user_photo_url;
	public String level;
	public String subject;

	public String getName() {
		return user_name;
	}

	public String getPhotoUrl() {
		return user_photo_url;
	}

	public String getLevel() {
		return level;
	}

	public String getSubject() {
		return subject;
	}
}
