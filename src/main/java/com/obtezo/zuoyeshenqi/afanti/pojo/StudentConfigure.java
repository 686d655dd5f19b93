/*
 * Holds the student-side configuration: several page URL strings, a contact number, grouped
 * personality items and an event tracking object. Each field is bound to a snake_case JSON key by
 * @JsonField and read through its own getter and setter. appData nests PersonalityGroup, which in
 * turn holds PersonalityItem rows, so this one object carries the whole grouped settings list. No
 * field has a default, so every reference is null until set.
 */
package com.obtezo.zuoyeshenqi.afanti.pojo;

import java.io.Serializable;
import java.util.List;

import unnamed.JsonField;

@SuppressWarnings("ALL")
public class StudentConfigure implements Serializable {
    private static final long serialVersionUID = 1L;

    //获取页面数据配置
    @JsonField(name = "index_url")
    private String indexUrl;  //首页数据配置

    @JsonField(name = "appointment_url")
    private String appointmentUrl;  //预约课程页面数据配置

    @JsonField(name = "period_url")
    private String periodUrl;  //我的课程页面数据配置

    @JsonField(name = "purchase_url")
    private String purchaseUrl;  //购买页面

    //联系
    @JsonField(name = "contact_number")
    private String mobile;  //联系方式

    //个性化设置的数据配置
    @JsonField(name = "app_data")
    private List<PersonalityGroup> appData;

    /**
     * Bound to help_url. Unlike the page URLs above it has no trailing comment, and nothing in the
     * class reads it apart from its getter.
     */
    @JsonField(name = "help_url")
    private String helpUrl;

    @JsonField(name = "event_tracking")
    private EventTrackingPojo eventTracking;  //事件追踪

    /**
     * notTutoredPeriodUrl and tutoredPeriodUrl are kept apart from periodUrl, and nothing in this
     * class chooses among the three.
     */
    @JsonField(name = "not_tutored_period_url")
    private String notTutoredPeriodUrl;

    @JsonField(name = "tutored_period_url")
    private String tutoredPeriodUrl;

    public String getNotTutoredPeriodUrl() {
        return notTutoredPeriodUrl;
    }

    public void setNotTutoredPeriodUrl(String notTutoredPeriodUrl) {
        this.notTutoredPeriodUrl = notTutoredPeriodUrl;
    }

    public String getTutoredPeriodUrl() {
        return tutoredPeriodUrl;
    }

    public void setTutoredPeriodUrl(String tutoredPeriodUrl) {
        this.tutoredPeriodUrl = tutoredPeriodUrl;
    }

    public String getIndexUrl() {
        return indexUrl;
    }

    public void setIndexUrl(String indexUrl) {
        this.indexUrl = indexUrl;
    }

    public String getAppointmentUrl() {
        return appointmentUrl;
    }

    public void setAppointmentUrl(String appointmentUrl) {
        this.appointmentUrl = appointmentUrl;
    }

    public String getPeriodUrl() {
        return periodUrl;
    }

    public void setPeriodUrl(String periodUrl) {
        this.periodUrl = periodUrl;
    }

    public String getPurchaseUrl() {
        return purchaseUrl;
    }

    public void setPurchaseUrl(String purchaseUrl) {
        this.purchaseUrl = purchaseUrl;
    }

    /**
     * The JSON key contact_number lands in the field named mobile, so code reads it through
     * getMobile rather than through a name that matches the key.
     */
    public String getMobile() {
        return mobile;
    }

    public void setMobile(String mobile) {
        this.mobile = mobile;
    }

    /**
     * Returns the stored list of groups itself, with no copy, so callers that change it change
     * this configuration; it is null until set.
     */
    public List<PersonalityGroup> getAppData() {
        return appData;
    }

    public void setAppData(List<PersonalityGroup> appData) {
        this.appData = appData;
    }

    public String getHelpUrl() {
        return helpUrl;
    }

    public void setHelpUrl(String helpUrl) {
        this.helpUrl = helpUrl;
    }

    /**
     * Returns the stored EventTrackingPojo reference as is; it is null until set.
     */
    public EventTrackingPojo getEventTracking() {
        return eventTracking;
    }

    public void setEventTracking(EventTrackingPojo eventTracking) {
        this.eventTracking = eventTracking;
    }
}
