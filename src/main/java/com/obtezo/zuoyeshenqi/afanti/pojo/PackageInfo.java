/*
 * Serializable pair of strings filled through the package_name and expire_info keys; expireInfo is
 * shown as it is, not computed from a date.
 */
package com.obtezo.zuoyeshenqi.afanti.pojo;

import java.io.Serializable;

import unnamed.JsonField;

/** A course package the user holds, as the course list header shows it (name and expiry text). */
public class PackageInfo implements Serializable {
    @JsonField(name = "package_name")
    private String packageName;
    @JsonField(name = "expire_info")
    private String expireInfo;

    public String getPackageName() {
        return packageName;
    }

    public String getExpireInfo() {
        return expireInfo;
    }
}
