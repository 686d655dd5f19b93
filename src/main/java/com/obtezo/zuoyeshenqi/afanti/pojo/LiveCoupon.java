/*
 * Read-only holder filled through its JsonField names; every value stays as the server sends it,
 * including showAccount and deadline as strings.
 */
package com.obtezo.zuoyeshenqi.afanti.pojo;

import java.util.ArrayList;

import unnamed.JsonField;

/**
 * A live-course coupon as the coupon claim returns it. type: 1 cash (showAccount in cents),
 * 2 discount (showAccount in tenths of a percent, "88" = 8.8折), 3 shown as sent, 4 cash like 1.
 */
public class LiveCoupon {
    @JsonField(name = "type")
    private int type;
    @JsonField(name = "show_account")
    private String showAccount;
    @JsonField(name = "instruction")
    private String instruction;
    @JsonField(name = "deadline")
    private String deadline;
    /**
     * Each element is parsed with Course's own JsonField keys; the getter returns the parsed list
     * itself.
     */
    @JsonField(name = "recommend_courses")
    private ArrayList<Course> recommendCourses;

    public int getType() {
        return type;
    }

    public String getShowAccount() {
        return showAccount;
    }

    public String getInstruction() {
        return instruction;
    }

    public String getDeadline() {
        return deadline;
    }

    public ArrayList<Course> getRecommendCourses() {
        return recommendCourses;
    }
}
