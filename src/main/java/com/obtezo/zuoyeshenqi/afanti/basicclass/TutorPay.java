/*
 * Serializable payment result holding a share-red-packet flag, bound to the JSON key
 * is_share_red_packet, and a Present.
 */
package com.obtezo.zuoyeshenqi.afanti.basicclass;

import java.io.Serializable;

import unnamed.JsonField;

public class TutorPay implements Serializable {

	/**
	 * Fixed at 1 so serialized copies stay readable while the fields remain compatible.
	 */
	private static final long serialVersionUID = 1L;

	@JsonField(value = "is_share_red_packet")
	private int isShareRedPacket;

	private Present presents;

	public int getIsShareRedPacket() {
		return isShareRedPacket;
	}

	public void setIsShareRedPacket(int isShareRedPacket) {
		this.isShareRedPacket = isShareRedPacket;
	}

	public Present getPresents() {
		return presents;
	}

	public void setPresents(Present presents) {
		this.presents = presents;
	}
}
