/*
 * Serializable wrapper holding a single MaterialImages value under material_images.
 */
package com.obtezo.zuoyeshenqi.afanti.pojo;

import java.io.Serializable;

public class ClassMaterial implements Serializable {

    private static final long serialVersionUID = 1L;
    public MaterialImages material_images;
}
