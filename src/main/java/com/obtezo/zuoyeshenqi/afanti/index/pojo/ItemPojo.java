package com.obtezo.zuoyeshenqi.afanti.index.pojo;

import java.io.Serializable;

/**
 * Content item of index page in each Section.
 */
public class ItemPojo implements Serializable {
    /**
     * target_is_video is a separate flag beside target_url; both may be unset.
     */
    public String image_url;
    public String introduction;
    public boolean target_is_video;
    public String target_url;
    public String title;
}
