/*
 * Serializable pair of a date string and a list of TeacherSchedules. curDate is public and also
 * has accessors, and JsonField ties it to the current_date key; items is private and is reached
 * only through getItems and setItems.
 */
package com.obtezo.zuoyeshenqi.afanti.pojo;

import java.io.Serializable;
import java.util.List;

import unnamed.JsonField;

public class GetSchedules implements Serializable {
    private static final long serialVersionUID = 1L;
    @JsonField(name = "current_date")
    public String curDate;
    private List<TeacherSchedules> items;

    public String getCurDate() {
        return curDate;
    }

    public void setCurDate(String curDate) {
        this.curDate = curDate;
    }

    public List<TeacherSchedules> getItems() {
        return items;
    }

    public void setItems(List<TeacherSchedules> items) {
        this.items = items;
    }

}
