/*
 * Wraps the list of QualityCourse entries in the public field lesson_order_list, which is null
 * until assigned.
 */
package com.obtezo.zuoyeshenqi.afanti.pojo;

import java.io.Serializable;
import java.util.List;

public class QualityCourseListResult implements Serializable {
	private static final long serialVersionUID = 1L;
	public List<QualityCourse> lesson_order_list;

}
