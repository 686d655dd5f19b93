/*
 * Serializable course description whose private fields are reached only through getters and
 * setters that copy values in and out without checks. The id, name, price, duration, grade, region
 * and textbook version are strings, while status, type, class count, enrolment count and purchase
 * state are ints. Any arithmetic on the price therefore needs the string parsed first, and unset
 * strings stay null.
 */
package com.obtezo.zuoyeshenqi.afanti.pojo;

import java.io.Serializable;

public class CourseDesc implements Serializable {
	/**
	 * A fixed id keeps serialized forms readable as long as field changes stay compatible.
	 */
	private static final long serialVersionUID = 1L;
	
	//课程id
	private String course_id;
	//课程名称
	private String course_name;
	//课程封面图
	private String course_detail_front_image_url;
	//课程是否可以报名字段
	private int course_status;
	//当前课程简述
	private String course_brief;
	//当前课程是在哪个类课程下面
	private int course_type;
	//当前课程的总课时数
	private int course_class_num;
	//当前课程时间长度
	private String course_time_duration;
	//对于课程的详细介绍
	private String course_intro;
	//年级
	private String grade;
	//当前教材的版本
	private String textbook_version;
	//地区
	private String region;
	//当前的价格
	private String price;
	//报名课程的人数
	private int current_enroll_num;
	//是否已经购买
	private int is_buy;

	public String getCourse_id() {
		return course_id;
	}

	public void setCourse_id(String course_id) {
		this.course_id = course_id;
	}

	public String getCourse_detail_front_image_url() {
		return course_detail_front_image_url;
	}

	public void setCourse_detail_front_image_url(
			String course_detail_front_image_url) {
		this.course_detail_front_image_url = course_detail_front_image_url;
	}

	public String getCourse_name() {
		return course_name;
	}

	public void setCourse_name(String course_name) {
		this.course_name = course_name;
	}

	/**
	 * Returns the raw int; this class does not map its values to any meaning.
	 */
	public int getCourse_status() {
		return course_status;
	}

	public void setCourse_status(int course_status) {
		this.course_status = course_status;
	}

	public String getCourse_brief() {
		return course_brief;
	}

	public void setCourse_brief(String course_brief) {
		this.course_brief = course_brief;
	}

	public int getCourse_type() {
		return course_type;
	}

	public void setCourse_type(int course_type) {
		this.course_type = course_type;
	}

	public int getCourse_class_num() {
		return course_class_num;
	}

	public void setCourse_class_num(int course_class_num) {
		this.course_class_num = course_class_num;
	}

	public String getGrade() {
		return grade;
	}

	public void setGrade(String grade) {
		this.grade = grade;
	}

	public String getTextbook_version() {
		return textbook_version;
	}

	public void setTextbook_version(String textbook_version) {
		this.textbook_version = textbook_version;
	}

	public String getRegion() {
		return region;
	}

	public void setRegion(String region) {
		this.region = region;
	}

	public String getCourse_time_duration() {
		return course_time_duration;
	}

	public void setCourse_time_duration(String course_time_duration) {
		this.course_time_duration = course_time_duration;
	}

	public String getCourse_intro() {
		return course_intro;
	}

	public void setCourse_intro(String course_intro) {
		this.course_intro = course_intro;
	}

	/**
	 * Returns the price text exactly as stored; no numeric conversion happens here.
	 */
	public String getPrice() {
		return price;
	}

	public void setPrice(String price) {
		this.price = price;
	}

	public int getCurrent_enroll_num() {
		return current_enroll_num;
	}

	public void setCurrent_enroll_num(int current_enroll_num) {
		this.current_enroll_num = current_enroll_num;
	}

	/**
	 * This is an int rather than a boolean, so callers compare it against specific values.
	 */
	public int getIs_buy() {
		return is_buy;
	}

	public void setIs_buy(int is_buy) {
		this.is_buy = is_buy;
	}
}
