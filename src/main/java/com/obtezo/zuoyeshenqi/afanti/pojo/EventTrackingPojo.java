/*
 * Serializable holder of a single int count, which starts at zero.
 */
package com.obtezo.zuoyeshenqi.afanti.pojo;

import java.io.Serializable;

public class EventTrackingPojo implements Serializable {
    private static final long serialVersionUID = 1L;
    
    public int count;
}
