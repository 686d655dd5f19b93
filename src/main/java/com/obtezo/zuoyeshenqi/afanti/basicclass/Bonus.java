/*
 * Serializable record of one bonus entry with its id, type, expiry, display strings and scope. The
 * full constructor sets every field except source, which stays 0. The empty constructor leaves all
 * fields at their defaults, for code that fills them in afterwards.
 */
package com.obtezo.zuoyeshenqi.afanti.basicclass;

import java.io.Serializable;

public class Bonus implements Serializable {
    public String id;
    public int type;
    public int expire_time;
    public String show_account;
    public int source;
    public String remain_day;
    public String deadline;
    public String category;
    public String instruction;
    public String scope;

    private static final long serialVersionUID = 1L;

    public Bonus() {

    }

    public Bonus(String id, int type, int expire_time, String show_account, String remain_day, String deadline, String category, String instruction, String scope) {
        this.id = id;
        this.type = type;
        this.expire_time = expire_time;
        this.show_account = show_account;
        this.remain_day = remain_day;
        this.deadline = deadline;
        this.category = category;
        this.instruction = instruction;
        this.scope = scope;
    }
}
