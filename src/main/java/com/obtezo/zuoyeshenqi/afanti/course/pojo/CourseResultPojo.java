/*
 * Serializable top-level result holding server_time, role and the date-grouped records.
 */
package com.obtezo.zuoyeshenqi.afanti.course.pojo;

import java.io.Serializable;
import java.util.List;

public class CourseResultPojo implements Serializable {
    public int server_time;
    public String role;
    public List<CourseRecordPojo> records;
}
