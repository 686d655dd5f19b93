/*
 * Carries a red packet status number and a reminder string as public fields, with no methods.
 */
package com.obtezo.zuoyeshenqi.afanti.pojo;

import java.io.Serializable;

public class RedPackageInfoPojo implements Serializable{
    private static final long serialVersionUID = 1L;
    public int red_packet_status;
    public String red_packet_remind;
}
