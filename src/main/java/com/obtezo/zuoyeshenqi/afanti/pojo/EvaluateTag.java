/*
 * Serializable tag with text, a numeric id and a mutable selection flag that starts false.
 */
package com.obtezo.zuoyeshenqi.afanti.pojo;

import java.io.Serializable;

public class EvaluateTag implements Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * tag_conent标签含义 tag_id标签ID
	 */

	public String tag_conent;
	public int tag_id;
	public boolean isSelected;

}
