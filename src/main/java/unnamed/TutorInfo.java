/*
 * Builds a tutoring summary from a JSON object with three nested parts: student info, teacher info
 * and the tutoring record. fromJson returns null unless all three are present, and otherwise
 * copies their fields into a new TutorInfo and a new Teacher. The result offers only getters, so
 * fromJson is the only way its fields get filled.
 */
package unnamed;

import com.obtezo.zuoyeshenqi.afanti.basicclass.Teacher;

import org.json.JSONObject;

public class TutorInfo {
    private String studentName;
    private Teacher teacher;

    private int tutorRecordId;
    private int duration;
    private String imageUrl;
    private String content;

    public static TutorInfo fromJson(JSONObject json) {
        TutorInfo tutorInfo = null;
        JSONObject studentInfo = json.optJSONObject("student_info");
        JSONObject teacherInfo = json.optJSONObject("teacher_info");
        JSONObject tutorInfoObj = json.optJSONObject("tutor_info");
        // Each part must be a JSON object; if one is absent or holds another type, such as a
        // string, the method returns null.
        if (studentInfo != null && teacherInfo != null && tutorInfoObj != null) {
            tutorInfo = new TutorInfo();

            // optString and optInt never throw here: a missing text becomes empty and a missing
            // number becomes 0.
            tutorInfo.studentName = studentInfo.optString("user_name");

            tutorInfo.teacher = new Teacher();
            tutorInfo.teacher.setUserId(teacherInfo.optInt("user_id"));
            tutorInfo.teacher.setUserName(teacherInfo.optString("user_name"));
            tutorInfo.teacher.setIconUrl(teacherInfo.optString("photo_url"));
            tutorInfo.teacher.setGrade(teacherInfo.optString("grade"));
            tutorInfo.teacher.setSubject(teacherInfo.optString("subject"));
            // Teacher setters are fed from keys with other names: price_unit goes to address,
            // wb_status to the current wb status, level to the level name, and level_type to the
            // level rank.
            tutorInfo.teacher.setPriceText(teacherInfo.optString("price"));
            tutorInfo.teacher.setAddress(teacherInfo.optString("price_unit"));
            tutorInfo.teacher.setCurrentWbStatus(teacherInfo.optInt("wb_status"));
            tutorInfo.teacher.setLevelName(teacherInfo.optString("level"));
            tutorInfo.teacher.setLevelRank(teacherInfo.optInt("level_type"));

            // The record id and duration are read from tutor_info as ints, so each becomes 0 when
            // absent.
            tutorInfo.tutorRecordId = tutorInfoObj.optInt("tutor_record_id");
            tutorInfo.duration = tutorInfoObj.optInt("duration");
            tutorInfo.imageUrl = tutorInfoObj.optString("image_url");
            tutorInfo.content = tutorInfoObj.optString("content");
        }
        return tutorInfo;
    }

    public int getDuration() {
        return duration;
    }

    public int getTutorRecordId() {
        return tutorRecordId;
    }


    public String getImageUrl() {
        return imageUrl;
    }

    public String getStudentName() {
        return studentName;
    }

    public String getContent() {
        return content;
    }

    public Teacher getTeacher() {
        return teacher;
    }
}
