/*
 * Serializable model of the tablet home screen: course records, banners, a payment flag, tutoring
 * counts, a role string and two URLs.
 */
package com.obtezo.zuoyeshenqi.afanti.pad.pojo;

import com.obtezo.zuoyeshenqi.afanti.basicclass.Banner;
import com.obtezo.zuoyeshenqi.afanti.course.pojo.CourseRecordPojo;

import java.io.Serializable;
import java.util.List;

public class PadHomePojo implements Serializable {
    public List<CourseRecordPojo> course;
    public List<Banner> banner;
    public boolean payment_status;
    public TallyPojo periods;
    public String about_us_url;
    public String role;
    public String demo_course_url;
}
