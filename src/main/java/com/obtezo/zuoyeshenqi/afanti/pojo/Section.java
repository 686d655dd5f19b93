package com.obtezo.zuoyeshenqi.afanti.pojo;

import java.io.Serializable;

public class Section implements Serializable {
	private static final long serialVersionUID = 1L;
	public int id;                  //区域id
	/**
	 * need_login is boolean, while share and title_display are int flags.
	 */
	public boolean need_login;      //登录态进入
	public String title;          //区域标题
	public int title_display;       //是否显示标题
	public String image_url;       //图片链接
	public String web_url;          // 区域链接跳转
	public int content_type;       //内容类型
	public int post_id;            //文章或者问答的post id
	public AnimationData animation;           //区域动画
	public int share;   //能否分享
	public String share_url;   //分享的URL
	public String share_title;//分享的标题
	public String share_content;  //分享的内容
	public String share_image;  //分享的图片
}
