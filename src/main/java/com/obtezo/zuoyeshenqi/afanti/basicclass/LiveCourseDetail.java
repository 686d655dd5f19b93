/*
 * A Course with its list of live class sessions, filled from the JSON key course_details and
 * returned by getLiveClasses.
 */
package com.obtezo.zuoyeshenqi.afanti.basicclass;

import com.obtezo.zuoyeshenqi.afanti.pojo.Course;

import java.util.ArrayList;

import unnamed.ClassInfo;
import unnamed.JsonField;

public class LiveCourseDetail extends Course {

    @JsonField(name = "course_details")
    private ArrayList<ClassInfo> liveClasses;

    public LiveCourseDetail() {
        super();
    }

    public ArrayList<ClassInfo> getLiveClasses() {
        return liveClasses;
    }
}
