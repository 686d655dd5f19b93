/*
 * Holds four values mapped from JSON by their @JsonField key names and exposes them read-only.
 * There are no setters, so the values come only from that mapping or from Java deserialization.
 */
package com.obtezo.zuoyeshenqi.afanti.basicclass;

import java.io.Serializable;

import unnamed.JsonField;

/**
 * Fields a live class's join info and its replay info share: the class, its name, teacher and
 * status (the same keys and status codes as ClassInfo). Serializable so either can travel as an
 * intent extra.
 */
public class LiveBase implements Serializable {
    @JsonField(name = "class_id")
    private String classId;
    @JsonField(name = "class_name")
    private String className;
    @JsonField(name = "teacher_name")
    private String teacherName;
    @JsonField(name = "class_status")
    private int classStatus;

    public String getClassId() {
        return classId;
    }

    public String getClassName() {
        return className;
    }

    public String getTeacherName() {
        return teacherName;
    }

    public int getClassStatus() {
        return classStatus;
    }
}
