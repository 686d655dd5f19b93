/*
 * Holds tutored and remaining period info behind plain getters and setters. JsonField fills the
 * remain field from the not_tutored key, so the field name differs from the key.
 */
package com.obtezo.zuoyeshenqi.afanti.pojo;

import java.io.Serializable;

import unnamed.JsonField;

public class PeriodsInfo implements Serializable {
    private PeriodsTutoredInfo tutored;
    @JsonField(name = "not_tutored")
    private PeriodsRemainInfo remain;

    public PeriodsTutoredInfo getTutored() {
        return tutored;
    }

    public void setTutored(PeriodsTutoredInfo tutored) {
        this.tutored = tutored;
    }

    public PeriodsRemainInfo getRemain() {
        return remain;
    }

    public void setRemain(PeriodsRemainInfo remain) {
        this.remain = remain;
    }
}
