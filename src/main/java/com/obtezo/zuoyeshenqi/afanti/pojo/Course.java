/*
 * A Serializable record of one live course, filled through the JsonField names. Getters expose the
 * fields; getTags never returns null, and getStatusResource maps the status to a drawable for list
 * rows. setIsOnsale is the only setter, so callers can change the sale flag after parsing, and
 * toString gives the course name.
 */
package com.obtezo.zuoyeshenqi.afanti.pojo;

import com.obtezo.toptutor.R;

import java.io.Serializable;

import unnamed.JsonField;

/**
 * One live course as the live course lists return it (keys as in CourseDesc). Status 1 is live
 * now and 3 completed; isOnsale 1 means onsaleInfo holds the sale price and the seconds left.
 */
public class Course implements Serializable {
    public static final int STATUS_LIVE = 1;
    public static final int STATUS_COMPLETED = 3;

    /**
     * The course id is kept as a string, while teacherId is an int.
     */
    @JsonField(name = "course_id")
    private String courseId;
    @JsonField(name = "course_name")
    private String courseName;
    @JsonField(name = "course_brief")
    private String brief;
    @JsonField(name = "course_status")
    private int status;
    @JsonField(name = "course_type")
    private int type;
    @JsonField(name = "course_class_num")
    private int classNum;
    @JsonField(name = "course_detail_front_image_url")
    private String coverUrl;
    @JsonField(name = "subject")
    private String subject;
    @JsonField(name = "tags")
    private String[] tags;
    /**
     * The price stays the string the server sends; nothing here converts it to a number.
     */
    @JsonField(name = "price")
    private String price;
    @JsonField(name = "current_enroll_num")
    private int buyNum;
    @JsonField(name = "teacher_id")
    private int teacherId;
    @JsonField(name = "teacher_name")
    private String teacherName;
    @JsonField(name = "teacher_image_url")
    private String teacherImageUrl;
    @JsonField(name = "is_onsale")
    private int isOnsale;
    @JsonField(name = "is_package_course")
    private int isPackageCourse;
    @JsonField(name = "onsale_info")
    private OnSaleInfo onsaleInfo;

    public Course() {
    }

    public String getCourseId() { return courseId; }
    public String getCourseName() { return courseName; }
    public String getBrief() { return brief; }
    public int getStatus() { return status; }
    public int getType() { return type; }
    public int getClassNum() { return classNum; }
    public String getCoverUrl() { return coverUrl; }
    public String getSubject() { return subject; }
    /**
     * A missing or null tags value gives a new empty array, so callers can loop without a null
     * check; when tags are present the field's own array is returned.
     */
    public String[] getTags() { return tags == null ? new String[0] : tags; }
    public String getPrice() { return price; }
    public int getBuyNum() { return buyNum; }
    public int getTeacherId() { return teacherId; }
    public String getTeacherName() { return teacherName; }
    public String getTeacherImageUrl() { return teacherImageUrl; }
    public int getIsOnsale() { return isOnsale; }
    public void setIsOnsale(int isOnsale) { this.isOnsale = isOnsale; }
    public int getIsPackageCourse() { return isPackageCourse; }
    public OnSaleInfo getOnsaleInfo() { return onsaleInfo; }

    /** Live maps to wb_live_tip, completed to wb_live_tip2, anything else to ic_time_dark. */
    public int getStatusResource() {
        // For example status 2 or 0 falls to the default and gives ic_time_dark.
        switch (status) {
            case STATUS_LIVE:
                return R.drawable.wb_live_tip;
            case STATUS_COMPLETED:
                return R.drawable.wb_live_tip2;
            default:
                return R.drawable.ic_time_dark;
        }
    }

    @Override
    public String toString() {
        // Returns courseName, so a list that shows toString shows the name; null when the name was
        // not set.
        return courseName;
    }
}
