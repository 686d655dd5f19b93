/*
 * Serializable group of course record items that share one date_day value.
 */
package com.obtezo.zuoyeshenqi.afanti.course.pojo;

import java.io.Serializable;
import java.util.List;

public class CourseRecordPojo implements Serializable{
    public String date_day;
   public List<CourseRecordItemPojo> items;
}
