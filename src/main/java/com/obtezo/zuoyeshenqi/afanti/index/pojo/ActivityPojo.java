package com.obtezo.zuoyeshenqi.afanti.index.pojo;

import java.io.Serializable;

/**
 * Content of activity in the Index Page.
 */
public class ActivityPojo implements Serializable {
    /**
     * Public mutable fields with no defaults; either URL may be null.
     */
    public String image_url;
    public String target_url;
}
