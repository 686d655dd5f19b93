/*
 * Top-level holder of the records response: a list of month groups.
 */
package com.obtezo.zuoyeshenqi.afanti.practice.pojo;

import java.util.List;

/**
 * A page of practice records grouped by month.
 */
public class PracticeRecordResultPojo {
    public List<PracticeMonthRecordsPojo> month;
}
