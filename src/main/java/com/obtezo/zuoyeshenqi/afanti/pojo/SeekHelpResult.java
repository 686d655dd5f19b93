/*
 * Holds an int money amount with a title and content text. SeekTeacherResult keeps two of these,
 * as pay and consume.
 */
package com.obtezo.zuoyeshenqi.afanti.pojo;

import java.io.Serializable;

public class SeekHelpResult implements Serializable {
	private static final long serialVersionUID = 1L;
	public int money;
	public String title;
	public String content;
}
