/*
 * Serializable data holder for a banner: its image, the post or url it opens, share text and
 * images, a login flag and related ids. teacherId maps from the JSON key teacher_id, while the
 * other fields use snake_case names as they stand.
 */
package com.obtezo.zuoyeshenqi.afanti.basicclass;

import java.io.Serializable;

import unnamed.JsonField;

public class Banner implements Serializable{
    public String image_url;

    public int post_id;

    public String target_url;

    public int share;

    public String share_title; //share标题

    public String share_content;//share正文

    public String share_image;//share图标,浓缩版

    public String share_origin_image;//share原始图标

    public String share_target_url; //share的目标URL

    public int need_login;

    public int target_activity_id;

    @JsonField(name = "teacher_id")
    public int teacherId;

    private static final long serialVersionUID = 1L;
}
