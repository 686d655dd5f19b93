/*
 * A list entry that is either a date title row or a lesson item, told apart by the type field. The
 * no-argument constructor leaves type at 0, and the String constructor marks the entry as a title.
 */
package com.obtezo.zuoyeshenqi.afanti.pojo;

import java.io.Serializable;

public class QualityCourse implements Serializable {
    private static final long serialVersionUID = 1L;
    /**
     * After the no-argument constructor this is 0, which matches neither IS_TITLE (1) nor IS_ITEM
     * (2) until it is assigned.
     */
    public int type;
    public static final int IS_TITLE = 1; //group
    public static final int IS_ITEM = 2;  //item
    public String lesson_name;
    public String subject;
    public String lesson_time_str;
    public int lesson_status;
    public String teacher_comment;
    public int has_playback;
    public int has_commented;
    public String teacher_name;
    public String lesson_day_time;
    public int teacher_user_id;
    public String id;
    public String teacher_photo_url;
    public String lesson_count_down;
    public int lesson_count_down_time;
    public int tutor_record_id;

    public QualityCourse() {
    }
    /**
     * Builds a title row in which only lesson_day_time is filled. For example, new
     * QualityCourse(day) gives type 1, and every other field stays null or 0.
     */
    public QualityCourse(String titleTime) {
        this.lesson_day_time = titleTime;
        type = IS_TITLE;
    }
}
