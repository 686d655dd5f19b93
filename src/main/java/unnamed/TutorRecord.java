/*
 * Plain data holder for one tutoring session record; it does no parsing or formatting itself, and
 * TutorRecordList.parseTutorRecord fills it field by field from a JSON object.
 */
package unnamed;

public class TutorRecord {
    /**
     * 0 until set; parseTutorRecord copies tutor_record_id into it.
     */
    private int tutorRecordId;
    /**
     * Already formatted display text, for example as "yyyy.MM.dd  HH:mm" by TutorRecordList, not a
     * timestamp.
     */
    private String startTime;
    /**
     * Display text of minutes and seconds, not a number of seconds.
     */
    private String duration;
    /**
     * Integer flag copied from has_student_comment; this class gives no meaning to its values.
     */
    private int hasStudentComment;
    private String imageUrl;
    private String grade;
    private String subject;
    private String teacherComment;
    /**
     * userId, userName and photoUrl come from the record's user_id, user_name and photo_url keys.
     */
    private int userId;
    private String userName;
    private String photoUrl;
    /**
     * Integer flag copied from show_playback; 0 when the key was absent.
     */
    private int showPlayback;

    public int getShowPlayback() {
        return showPlayback;
    }

    public void setShowPlayback(int showPlayback) {
        this.showPlayback = showPlayback;
    }

    public int getTutorRecordId() {
        return tutorRecordId;
    }

    public void setTutorRecordId(int tutorRecordId) {
        this.tutorRecordId = tutorRecordId;
    }

    public String getStartTime() {
        return startTime;
    }

    public void setStartTime(String startTime) {
        this.startTime = startTime;
    }

    public String getDuration() {
        return duration;
    }

    public void setDuration(String duration) {
        this.duration = duration;
    }

    public int getHasStudentComment() {
        return hasStudentComment;
    }

    public void setHasStudentComment(int hasStudentComment) {
        this.hasStudentComment = hasStudentComment;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public String getGrade() {
        return grade;
    }

    public void setGrade(String grade) {
        this.grade = grade;
    }

    public String getSubject() {
        return subject;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public String getTeacherComment() {
        return teacherComment;
    }

    public void setTeacherComment(String teacherComment) {
        this.teacherComment = teacherComment;
    }

    public int getUserId() {
        return userId;
    }

    public void setUserId(int userId) {
        this.userId = userId;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getPhotoUrl() {
        return photoUrl;
    }

    public void setPhotoUrl(String photoUrl) {
        this.photoUrl = photoUrl;
    }
}
