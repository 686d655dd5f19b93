/*
 * Serializable counts: a total plus tutored and not-tutored numbers.
 */
package com.obtezo.zuoyeshenqi.afanti.pad.pojo;

import java.io.Serializable;

public class TallyPojo implements Serializable {
    public int total;
    public int tutored;
    public int not_tutored;
}
