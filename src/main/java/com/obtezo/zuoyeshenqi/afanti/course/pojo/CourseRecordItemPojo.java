/*
 * Serializable flat record for one course session, held in public fields: identity, timing,
 * status, teacher details, and int flags such as has_feedback and show_playback.
 */
package com.obtezo.zuoyeshenqi.afanti.course.pojo;

import java.io.Serializable;

public class CourseRecordItemPojo implements Serializable {
    public String id;
    public String name;
    public String category;
    public long start_time;
    public long end_time;
    public long enter_time;
    public int status;
    public String dateDay;


    public int teacher_user_id;
    public String teacher_name;
    public String teacher_comment;
    public int tutor_record_id;
    public String photo_url;
    public String teacher_level;
    public int student_commented;
    public String prepare_type;
    public int has_feedback;

    public int show_playback;

}
