/*
 * Serializable report record holding grade and subject codes, a creation time and a report link,
 * with a constructor that sets all four fields.
 */
package com.obtezo.zuoyeshenqi.afanti.diagnosis.pojo;

import java.io.Serializable;

/**
 * 类名描述: 报告结构
 */
public class ReportPojo implements Serializable {

    public int grade;           //所属年级
    public int subject;         //所属学科
    public long create_time;    //报告创建时间
    public String report_url;   //报告链接

    /**
     * Leaves the numbers at 0 and the link null.
     */
    public ReportPojo() {

    }

    public ReportPojo(int grade, int subject, long create_time, String report_url) {
        this.grade = grade;
        this.subject = subject;
        this.create_time = create_time;
        this.report_url = report_url;
    }
}
