/*
 * Serializable package status with two public int values and two display strings, none with an
 * explicit default.
 */
package com.obtezo.zuoyeshenqi.afanti.pojo;

import java.io.Serializable;

public class PackagePojo implements Serializable {

    private static final long serialVersionUID = 1L;
    public int need_active;

    public int remain_num;

    public String package_content;

    public String remain_content;

}
