/*
 * One type serves both kinds of row in the records list, so an adapter can tell them apart by
 * isHeader alone.
 */
package com.obtezo.zuoyeshenqi.afanti.practice.pojo;

/**
 * A submitted practice in the records list (grade and subject codes, knowledge point, counts),
 * or a month header row built by the list (isHeader, monthTag, headerTip).
 */
public class PracticeRecordPojo {
    public int id;
    public int grade;
    public int subject;
    public String point;
    public int right_count;
    public int total_count;

    public boolean isHeader;
    public String monthTag;
    public String headerTip;

    public PracticeRecordPojo() {
    }

    /**
     * Header rows fill only the three header fields; the record fields keep their defaults, 0 and
     * null.
     */
    public PracticeRecordPojo(boolean isHeader, String monthTag, String headerTip) {
        this.isHeader = isHeader;
        this.monthTag = monthTag;
        this.headerTip = headerTip;
    }
}
