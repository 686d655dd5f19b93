/*
 * Display data for one teacher: the portrait, level, level color code and price are kept as public
 * fields. The isSelected flag starts false and is not bound to any JSON key name.
 */
package com.obtezo.zuoyeshenqi.afanti.pojo;

import java.io.Serializable;

public class TeacherInfoPojo implements Serializable{
	private static final long serialVersionUID = 1L;
	public String portrait;//老师的头像
	public String level;//老师的级别
	public int level_type; //老师的级别颜色
	public String price;//老师的价格
	public boolean isSelected;
	
}
