package com.obtezo.zuoyeshenqi.afanti.index.pojo;

import java.io.Serializable;
import java.util.List;

/**
 * Section info of index page.
 */
public class SectionInfoPojo implements Serializable {
    /**
     * items may be null or empty; nothing checks it on assignment.
     */
    public List<ItemPojo> items;
    public String title;
}
