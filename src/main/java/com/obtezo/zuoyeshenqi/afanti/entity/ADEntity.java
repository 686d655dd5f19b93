/*
 * Pairs a list of advertisement records with a location string; both are read-only.
 */
package com.obtezo.zuoyeshenqi.afanti.entity;

import java.util.List;

/**
 * 广告实体
 */
public class ADEntity {

    private List<ADDataEntity> data;

    private String location;

    public String getLocation() {
        return location;
    }

    public List<ADDataEntity> getData() {
        return data;
    }
}
