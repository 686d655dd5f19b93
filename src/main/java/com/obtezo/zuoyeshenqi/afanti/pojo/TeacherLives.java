/*
 * Wraps the courses list, whose field name is the JSON key; each entry is parsed as a Course.
 */
package com.obtezo.zuoyeshenqi.afanti.pojo;

import java.io.Serializable;
import java.util.List;

/**
 * A teacher's live courses: the data of GET /api/live/v1/teachers/{id}/courses.
 */
public class TeacherLives implements Serializable {
    private static final long serialVersionUID = 1L;

    private List<Course> courses;

    public List<Course> getCourses() {
        return courses;
    }
}
