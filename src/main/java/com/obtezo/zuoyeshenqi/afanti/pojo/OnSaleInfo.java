/*
 * Serializable sale data made of a price kept as text and two long time values. Each private field
 * is tied to a snake_case key through JsonField and is reached through plain accessors.
 */
package com.obtezo.zuoyeshenqi.afanti.pojo;

import java.io.Serializable;

import unnamed.JsonField;

public class OnSaleInfo implements Serializable{

    @JsonField(name = "onsale_price")
    private String onsalePrice;
    @JsonField(name = "onsale_end_time")
    private long onsaleEndTime;
    @JsonField(name = "onsale_time_left")
    private long onsaleTimeLeft;

    public String getOnsalePrice() {
        return onsalePrice;
    }

    public void setOnsalePrice(String onsalePrice) {
        this.onsalePrice = onsalePrice;
    }

    public long getOnsaleEndTime() {
        return onsaleEndTime;
    }

    public void setOnsaleEndTime(long onsaleEndTime) {
        this.onsaleEndTime = onsaleEndTime;
    }

    public long getOnsaleTimeLeft() {
        return onsaleTimeLeft;
    }

    public void setOnsaleTimeLeft(long onsaleTimeLeft) {
        this.onsaleTimeLeft = onsaleTimeLeft;
    }
}
