/*
 * Serializable pair of an int count and a list of image URL strings; the count is stored on its
 * own and is not derived from the list size.
 */
package com.obtezo.zuoyeshenqi.afanti.pojo;

import java.io.Serializable;
import java.util.List;

public class MaterialImages implements Serializable {

    private static final long serialVersionUID = 1L;
    public int count;
    public List<String> image_urls;
}
