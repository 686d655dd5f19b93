/*
 * JsonField maps user_id onto userId, while status needs no annotation because the field name
 * already matches its key; both are read-only ints.
 */
package com.obtezo.zuoyeshenqi.afanti.pojo;

import java.io.Serializable;

import unnamed.JsonField;

/**
 * One teacher's online status in a user_status list: {"user_id": .., "status": ..}.
 */
public class TeacherStatus implements Serializable {
    private static final long serialVersionUID = 1L;

    @JsonField(name = "user_id")
    private int userId;
    private int status;

    public int getUserId() {
        return userId;
    }

    public int getStatus() {
        return status;
    }
}
