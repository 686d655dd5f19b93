/*
 * Serializable pair of an instruction string and a list of Bonus items.
 */
package com.obtezo.zuoyeshenqi.afanti.pojo;

import com.obtezo.zuoyeshenqi.afanti.basicclass.Bonus;

import java.io.Serializable;
import java.util.List;

public class GetRedPackets implements Serializable {
    private static final long serialVersionUID = 1L;
    public String instruction;
    public List<Bonus> items;
}
