package com.obtezo.zuoyeshenqi.afanti.pojo;

import java.io.Serializable;

public class RechargeCard implements Serializable {
	private static final long serialVersionUID = 1L;
	public int tutor_duration;//服务时间
	public int answer_times;//解答题目
	public String package_title;//套餐名称
	public String package_status;//状态
	public String end_time_str;//到期时间
	public String active_exp_time;//激活倒计时
	/**
	 * Int flag rather than boolean, 0 until set.
	 */
	public int active;//是否已经激活
	public int valid_days;  //有效天数
    public int record_id;  //套餐id
}
