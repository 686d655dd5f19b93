/*
 * Groups a coupon, two SeekHelpResult entries for pay and consume, and a PackagePojo for the
 * whiteboard package. Each is a public field and is null until assigned.
 */
package com.obtezo.zuoyeshenqi.afanti.pojo;

import java.io.Serializable;

public class SeekTeacherResult implements Serializable {
	private static final long serialVersionUID = 1L;
	public TicketResult coupon;
	public SeekHelpResult pay;
	public SeekHelpResult consume;
    public PackagePojo whiteboard_package; //电子版的服务套餐
}
