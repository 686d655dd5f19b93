package com.obtezo.zuoyeshenqi.afanti.pojo;

import java.io.Serializable;

@SuppressWarnings("ALL")
public class TeacherBasePojo implements Serializable {
	private static final long serialVersionUID = 1L;
	public String user_name;    //返回的是用户的名称
	public String user_photo_url;    //用户的头像
	public int star;      //总体的好评率
	public String level;    //老师的职称
	public int tutor_num;  //老师辅导的学生人数
	public int level_type; //客户端显示不同颜色的职称标志
	public String brief;    //老师的辅导的个性标签
	/**
	 * Prices arrive as strings with separate unit strings, so compare or sort them only after
	 * parsing.
	 */
	public String price;    //老师的优惠价格
	public int wb_status;   //老师的电子版服务状态
	public int user_id;     //老师的id
	public String price_unit; //老师的优惠价格单位
	public String original_price;   //老师的原价
	public String original_price_unit; //老师的原价单位

}
