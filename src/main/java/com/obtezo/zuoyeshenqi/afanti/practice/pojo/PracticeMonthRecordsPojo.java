/*
 * Maps one month group of the records response; its submits list holds the rows that fall under
 * that month.
 */
package com.obtezo.zuoyeshenqi.afanti.practice.pojo;

import java.util.List;

/**
 * One month of practice records: the month ("yyyyMM"), its totals and its submits.
 */
public class PracticeMonthRecordsPojo {
    public String name;
    public int total_count_monthly;
    public int right_rate_monthly;
    public List<PracticeRecordPojo> submits;
}
