/*
 * Serializable aggregate of one MyTeacherPojo, red packet info, a list of TeacherInfoPojo entries
 * and a list of Banner items; every field is public, so unset references stay null.
 */
package com.obtezo.zuoyeshenqi.afanti.pojo;

import com.obtezo.zuoyeshenqi.afanti.basicclass.Banner;

import java.io.Serializable;
import java.util.List;

public class GetAssignInfoPojo implements Serializable {
    private static final long serialVersionUID = 1L;
    public MyTeacherPojo my_teacher;
    public RedPackageInfoPojo red_packet_info;
    public List<TeacherInfoPojo> teacher_info;
    public List<Banner> banner_list;
}
