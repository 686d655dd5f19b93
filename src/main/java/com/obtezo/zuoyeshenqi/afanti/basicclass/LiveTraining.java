/*
 * Holds the settings of a live class session for a student as a bean on top of LiveBase. These
 * cover chat limits, silence and nickname flags, teacher and student ids, a list of quick
 * comments, a student count, and classroom address data. Each field is tied to a JSON key by an
 * @JsonField annotation and has a plain getter and setter. Nothing here checks a range or combines
 * fields, so a value set through a setter is returned unchanged.
 */
package com.obtezo.zuoyeshenqi.afanti.basicclass;

import java.util.List;

import unnamed.JsonField;

public class LiveTraining extends LiveBase {
    /**
     * The token is kept as a plain String and returned unchanged; it is null until it is set.
     */
    @JsonField(value = "student_token")
    private String studentToken;
    /**
     * chatInterval and chatWordsLimit are plain ints with no unit or bound enforced here, and both
     * read 0 until they are set.
     */
    @JsonField(value = "chat_interval")
    private int chatInterval;
    @JsonField(value = "chat_words_limit")
    private int chatWordsLimit;
    @JsonField(value = "teacher_id")
    private int teacherId;
    /**
     * isOriginNickname and isSilenced are ints rather than booleans, so their setters take any int
     * value, and the meaning of each value is left to the code that reads them.
     */
    @JsonField(value = "is_origin_nickname")
    private int isOriginNickname;
    @JsonField(value = "is_silenced")
    private int isSilenced;
    @JsonField(value = "relation_type")
    private int relationType;
    @JsonField(value = "student_id")
    private int studentId;
    /**
     * getFastComments returns the stored list itself, not a copy, and setFastComments keeps the
     * caller's list, so later edits through either reference affect this object.
     */
    @JsonField(value = "fast_comments")
    private List<String> fastComments;
    /**
     * Bound to k_key, the same JSON key used for the key field of LivePlayBackRecord.
     */
    @JsonField(value = "k_key")
    private String key;
    @JsonField(value = "classroom_number")
    private String classroomNumber;
    /**
     * Kept apart from any list of students, so nothing here keeps this count in step with other
     * data.
     */
    @JsonField(value = "student_count")
    private int studentCount;
    /**
     * classroomDomain and classroomNumber use the same JSON keys as the matching fields in
     * LivePlayBack.
     */
    @JsonField(value = "classroom_domain")
    private String classroomDomain;
    @JsonField(value = "student_nickname")
    private String studentNickname;

    // Getter and Setter

    public int getChatInterval() {
        return chatInterval;
    }

    public void setChatInterval(int chatInterval) {
        this.chatInterval = chatInterval;
    }

    public int getChatWordsLimit() {
        return chatWordsLimit;
    }

    public void setChatWordsLimit(int chatWordsLimit) {
        this.chatWordsLimit = chatWordsLimit;
    }

    public int getTeacherId() {
        return teacherId;
    }

    public void setTeacherId(int teacherId) {
        this.teacherId = teacherId;
    }

    public int getIsOriginNickname() {
        return isOriginNickname;
    }

    public void setIsOriginNickname(int isOriginNickname) {
        this.isOriginNickname = isOriginNickname;
    }

    public int getIsSilenced() {
        return isSilenced;
    }

    public void setIsSilenced(int isSilenced) {
        this.isSilenced = isSilenced;
    }

    public int getRelationType() {
        return relationType;
    }

    public void setRelationType(int relationType) {
        this.relationType = relationType;
    }

    public int getStudentId() {
        return studentId;
    }

    public void setStudentId(int studentId) {
        this.studentId = studentId;
    }

    public List<String> getFastComments() {
        return fastComments;
    }

    public void setFastComments(List<String> fastComments) {
        this.fastComments = fastComments;
    }

    public String getClassroomNumber() {
        return classroomNumber;
    }

    public void setClassroomNumber(String classroomNumber) {
        this.classroomNumber = classroomNumber;
    }

    public int getStudentCount() {
        return studentCount;
    }

    public void setStudentCount(int studentCount) {
        this.studentCount = studentCount;
    }

    public String getClassroomDomain() {
        return classroomDomain;
    }

    public void setClassroomDomain(String classroomDomain) {
        this.classroomDomain = classroomDomain;
    }

    public String getStudentNickname() {
        return studentNickname;
    }

    public void setStudentNickname(String studentNickname) {
        this.studentNickname = studentNickname;
    }

    public String getStudentToken() {
        return studentToken;
    }

    public void setStudentToken(String studentToken) {
        this.studentToken = studentToken;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }
}
