/*
 * Plain holder filled through the JsonField names; the getters return the lists as they were set,
 * with no default, so a list left unset is null.
 */
package com.obtezo.zuoyeshenqi.afanti.pojo;

import com.obtezo.zuoyeshenqi.afanti.basicclass.Banner;

import java.io.Serializable;
import java.util.List;

import unnamed.JsonField;

/**
 * The data block of the app course list (/api/live/v1/app/courses): one page of courses, plus
 * the header's banners and the user's course packages.
 */
public class CoursesPojo implements Serializable {
    /**
     * Each entry is parsed with Course's own JsonField keys.
     */
    @JsonField(name = "courses")
    private List<Course> courses;
    @JsonField(name = "banners")
    private List<Banner> banners;
    @JsonField(name = "packages")
    private List<PackageInfo> packages;

    public List<Course> getCourses() {
        return courses;
    }

    public List<Banner> getBanners() {
        return banners;
    }

    public List<PackageInfo> getPackages() {
        return packages;
    }
}
