/*
 * Serializable holder for a titled list of Bonus items, along with a remaining balance and an int
 * flag that decides whether to show it. The JsonField annotations map subTitle, remainBalance and
 * showBalance to snake_case JSON keys, while title and items carry none.
 */
package com.obtezo.zuoyeshenqi.afanti.basicclass;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import unnamed.JsonField;

public class Present implements Serializable {
    private static final long serialVersionUID = 1L;
    private String title;
    @JsonField(value = "sub_title")
    private String subTitle;
    @JsonField(value = "remain_balance")
    private int remainBalance;
    private List<Bonus> items;
    /**
     * Int flag read from show_remain_balance that travels with remainBalance.
     */
    @JsonField(value = "show_remain_balance")
    private int showBalance;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getSubTitle() {
        return subTitle;
    }

    public void setSubTitle(String subTitle) {
        this.subTitle = subTitle;
    }

    public int getRemainBalance() {
        return remainBalance;
    }

    public void setRemainBalance(int remainBalance) {
        this.remainBalance = remainBalance;
    }

    public List<Bonus> getItems() {
        return items;
    }

    /**
     * Takes an ArrayList but stores and returns it as a List; the list is kept as given, not
     * copied.
     */
    public void setItems(ArrayList<Bonus> items) {
        this.items = items;
    }

    public int getShowBalance() {
        return showBalance;
    }

    public void setShowBalance(int showBalance) {
        this.showBalance = showBalance;
    }
}
