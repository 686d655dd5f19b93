/*
 * Serializable navigation entry holding an id, a display name, a resource id and a selected flag,
 * all set by its constructor.
 */
package com.obtezo.zuoyeshenqi.afanti.pad.main.pojo;

import java.io.Serializable;

public class NavigationItemPojo implements Serializable {
    public String name;
    public int resourceId;
    public boolean isSelected;
    public String id;

    public NavigationItemPojo(String id, String name, int resourceId, boolean isSelected) {
        this.id = id;
        this.name = name;
        this.resourceId = resourceId;
        this.isSelected = isSelected;
    }
}
