/*
 * Same shape as PeriodsRemainInfo but a separate type; the field names num and description are the
 * JSON keys themselves.
 */
package com.obtezo.zuoyeshenqi.afanti.pojo;

import java.io.Serializable;

/**
 * A count of tutoring periods with its description, as the periods block of the profile carries
 * it: {"num": .., "description": ..}.
 */
public class PeriodsTutoredInfo implements Serializable {
    private int num;
    private String description;

    public int getNum() {
        return num;
    }

    public String getDescription() {
        return description;
    }
}
