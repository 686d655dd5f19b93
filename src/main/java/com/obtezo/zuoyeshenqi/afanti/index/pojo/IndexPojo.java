/*
 * Serializable model of the index page: banners, a payment flag, one activity entry and titled
 * sections of items.
 */
package com.obtezo.zuoyeshenqi.afanti.index.pojo;

import com.obtezo.zuoyeshenqi.afanti.basicclass.Banner;

import java.io.Serializable;
import java.util.List;

/**
 * Data structure of the Index Page.
 */
public class IndexPojo implements Serializable {
    public List<Banner> banners;
    public boolean payment_status;
    public ActivityPojo activity;
    public List<SectionInfoPojo> section_info;
}
