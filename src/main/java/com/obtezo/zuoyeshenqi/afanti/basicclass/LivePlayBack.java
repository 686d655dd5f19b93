/*
 * Holds the data for a recorded live session as a bean on top of LiveBase, with each field tied to
 * a JSON key by an @JsonField annotation. The records list holds LivePlayBackRecord entries, each
 * pairing a record id with a token and a key. Neither class has logic beyond getters and setters,
 * so no value is checked or changed on the way in or out.
 */
package com.obtezo.zuoyeshenqi.afanti.basicclass;

import java.io.Serializable;
import java.util.ArrayList;

import unnamed.JsonField;

public class LivePlayBack extends LiveBase {
    /**
     * The annotation string, not the field name, is the JSON key bound to the field, e.g.
     * relation_type for relationType, so renaming a field keeps its binding but editing the string
     * changes it.
     */
    @JsonField(value = "relation_type")
    private int relationType;
    @JsonField(value = "teacher_id")
    private int teacherId;
    /**
     * The classroom fields and teacherId use the same JSON keys as the matching fields in
     * LiveTraining.
     */
    @JsonField(value = "classroom_domain")
    private String classroomDomain;
    @JsonField(value = "classroom_number")
    private String classroomNumber;
    @JsonField(value = "student_nickname")
    private String studentNickname;
    @JsonField(value = "records")
    private ArrayList<LivePlayBackRecord> records;

    public int getRelationType() {
        return relationType;
    }

    public void setRelationType(int relationType) {
        this.relationType = relationType;
    }

    public int getTeacherId() {
        return teacherId;
    }

    public void setTeacherId(int teacherId) {
        this.teacherId = teacherId;
    }

    public String getClassroomNumber() {
        return classroomNumber;
    }

    public void setClassroomNumber(String classroomNumber) {
        this.classroomNumber = classroomNumber;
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

    public ArrayList<LivePlayBackRecord> getRecords() {
        return records;
    }

    public void setRecords(ArrayList<LivePlayBackRecord> records) {
        this.records = records;
    }

    /**
     * Static nested class, so a record holds no reference to an enclosing LivePlayBack and can be
     * built on its own.
     */
    public static class LivePlayBackRecord implements Serializable {
        /**
         * recordId and token are public and also have accessors, so both direct field access and
         * the getters reach the same value.
         */
        @JsonField(value = "record_id")
        public String recordId;
        @JsonField(value = "token")
        public String token;
        /**
         * Bound to the JSON key k_key, the same key LiveTraining uses for its own key field.
         */
        @JsonField(value = "k_key")
        private String key;

        public String getRecordId() {
            return recordId;
        }

        public void setRecordId(String recordId) {
            this.recordId = recordId;
        }

        public String getToken() {
            return token;
        }

        public void setToken(String token) {
            this.token = token;
        }

        public String getKey() {
            return key;
        }

        public void setKey(String key) {
            this.key = key;
        }
    }
}
