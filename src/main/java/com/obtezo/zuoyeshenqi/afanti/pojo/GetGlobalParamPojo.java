/*
 * Serializable set of global settings, mostly int flags plus texts and two URLs. The two URL
 * fields use JsonField to pair the recharge_url and appointment_url keys with camelCase names.
 */
package com.obtezo.zuoyeshenqi.afanti.pojo;

import java.io.Serializable;

import unnamed.JsonField;

public class GetGlobalParamPojo implements Serializable {

    private static final long serialVersionUID = 1L;
    public int assign_mode;

    public int need_confirm;

    public String button_text;

    public int show_whiteboard;

    public int has_quality_course;

    public int has_whiteboard_package;

    public String package_grades;

    //充值url
    @JsonField(name = "recharge_url")
    public String rechargeUrl;

    //立即预约url
    @JsonField(name = "appointment_url")
    public String appointmentUrl;
    
    public int show_online_remind;    
    
    public int show_crop_picture;
    
    // 是否显示首页的辅导答疑入口
    public int is_show_question_entry = 1;
}
