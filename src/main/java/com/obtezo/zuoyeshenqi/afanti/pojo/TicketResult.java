/*
 * Coupon data: an int money amount, a content text and the coupon id.
 */
package com.obtezo.zuoyeshenqi.afanti.pojo;

import java.io.Serializable;

public class TicketResult implements Serializable {
	private static final long serialVersionUID = 1L;
	public int money;
	public String content;
	public int coupon_id;//优惠券的Id
}
