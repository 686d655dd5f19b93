/*
 * Lists diagnosis reports with an optional month filter built from a year pager and a month grid.
 * The state is yearPage, the year the grid shows, plus chosenYear and chosenMonth, the filter
 * loadReports sends. Paging between years only redraws the grid; only picking a month changes the
 * filter and reloads. loadReports turns the chosen month into a range in seconds, asks
 * WBNetWorkManager for reports, refills the shared reports list the adapter draws from, and then
 * toggles the empty view from that list.
 */
package com.obtezo.zuoyeshenqi.afanti.diagnosis;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.obtezo.toptutor.R;
import com.obtezo.zuoyeshenqi.afanti.activity.BackActionBarActivity;
import com.obtezo.zuoyeshenqi.afanti.diagnosis.pojo.ReportPojo;
import com.obtezo.zuoyeshenqi.afanti.diagnosis.pojo.ReportResultPojo;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import unnamed.ApiResponse;
import unnamed.DiagnosisHistoryAdapter;
import unnamed.JsonHelper;
import unnamed.MonthFilterAdapter;
import unnamed.PayResponseUtils;
import unnamed.ResponseListener;
import unnamed.ToastUtil;
import unnamed.WBNetWorkManager;

/**
 * The user's earlier diagnosis reports (GET /api/mistake/reports); a row opens the report page.
 * All reports are listed until a month is chosen in the filter (MonthFilterAdapter), whose pages
 * are years: page 0 is this year (its months up to now), page n the year n years back. The
 * request then carries the chosen month as start_time/end_time (seconds).
 */
public class DiagnosisHistoryActivity extends BackActionBarActivity {

    private ListView listView;
    private TextView emptyView;
    private TextView yearView;
    private View nextYearView;
    /**
     * Shared with the adapter by reference, so it is cleared and refilled in place, never
     * replaced.
     */
    private final List<ReportPojo> reports = new ArrayList<ReportPojo>();
    private DiagnosisHistoryAdapter adapter;
    private MonthFilterAdapter monthAdapter;
    /** the year page shown in the filter, and the year and month (1-12) chosen; 0: none chosen */
    private int yearPage;
    private int chosenYear;
    private int chosenMonth;

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_diagnosis_history;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setActionBarAsBack(getString(R.string.diagnosis_history_title));
        listView = (ListView) findViewById(R.id.diagnosis_history_list);
        emptyView = (TextView) findViewById(R.id.diagnosis_history_empty);
        adapter = new DiagnosisHistoryAdapter(this, reports);
        listView.setAdapter(adapter);

        yearView = (TextView) findViewById(R.id.diagnosis_history_year);
        nextYearView = findViewById(R.id.diagnosis_history_next_year);
        // showYearPage(0) below replaces these months again through setMonths.
        monthAdapter = new MonthFilterAdapter(this, monthsOf(0), 0);
        monthAdapter.setOnMonthSelectedListener(new MonthFilterAdapter.OnMonthSelectedListener() {
            @Override
            public void onMonthSelected(int position) {
                // The year comes from the page shown at the time of the tap, so moving to another
                // year and then tapping a month picks that year.
                chosenYear = yearOf(yearPage);
                // Grid entries are month numbers as text, so parsing gives 1 to 12.
                chosenMonth = Integer.parseInt(monthAdapter.getMonthAt(position));
                loadReports();
            }
        });
        ((GridView) findViewById(R.id.diagnosis_history_months)).setAdapter(monthAdapter);
        findViewById(R.id.diagnosis_history_prev_year).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Going back has no lower bound: each tap moves one more year into the past.
                showYearPage(yearPage + 1);
            }
        });
        nextYearView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Page 0 is the current year, so forward paging stops there; showYearPage also
                // disables this view at 0.
                if (yearPage > 0) {
                    showYearPage(yearPage - 1);
                }
            }
        });
        showYearPage(0);
        // The first load runs with chosenMonth still 0, so no range is computed.
        loadReports();
    }

    private static int yearOf(int page) {
        return Calendar.getInstance().get(Calendar.YEAR) - page;
    }

    /** "1".."12", this year's only up to the current month */
    private static List<String> monthsOf(int page) {
        // Calendar.MONTH is zero-based, hence the +1. In March (MONTH 2), page 0 lists 1 to 3,
        // while every earlier page lists all 12.
        int last = page == 0 ? Calendar.getInstance().get(Calendar.MONTH) + 1 : 12;
        List<String> months = new ArrayList<String>();
        for (int m = 1; m <= last; m++) {
            months.add(String.valueOf(m));
        }
        return months;
    }

    private void showYearPage(int page) {
        yearPage = page;
        yearView.setText(getString(R.string.screens_history_year, yearOf(page)));
        nextYearView.setEnabled(page > 0);
        monthAdapter.setMonths(monthsOf(page), -1);
        monthAdapter.setCurrentIndex(page);
    }

    private void loadReports() {
        long start = 0;
        long end = 0;
        // With no month chosen, start and end stay 0 and are passed on unchanged.
        if (chosenMonth > 0) {
            Calendar from = Calendar.getInstance();
            // clear() zeroes the time fields, so the range starts at local midnight on the 1st
            // rather than at the current time of day.
            from.clear();
            from.set(chosenYear, chosenMonth - 1, 1);
            // Cloning and adding one month handles the year change: for month 12, the copy rolls
            // over to January of the next year.
            Calendar to = (Calendar) from.clone();
            to.add(Calendar.MONTH, 1);
            start = from.getTimeInMillis() / 1000;
            // End is one second before the next month begins, so the range covers the whole chosen
            // month inclusively, in seconds since the epoch.
            end = to.getTimeInMillis() / 1000 - 1;
        }
        WBNetWorkManager.getInstance().getMistakeReports(start, end, 0, 0, 0, 0, new ResponseListener<String>() {
            @Override
            public void onSuccess(String result) {
                // An empty body is treated the same as a network failure.
                ApiResponse apiResponse = TextUtils.isEmpty(result) ? null : PayResponseUtils.parseMeta(result);
                if (apiResponse == null) {
                    ToastUtil.showLong("请检查网络!");
                } else if (apiResponse.getStatus() != 0) {
                    ToastUtil.showShort(apiResponse.getMessage());
                } else {
                    // Only a status of 0 reaches here and replaces the list; on every other
                    // outcome the earlier reports stay on screen.
                    ReportResultPojo pojo = JsonHelper.fromJson(PayResponseUtils.getData(result), ReportResultPojo.class);
                    reports.clear();
                    // A missing reports array leaves the list empty, which then shows the empty
                    // view.
                    if (pojo != null && pojo.reports != null) {
                        reports.addAll(pojo.reports);
                    }
                    adapter.notifyDataSetChanged();
                }
                // Runs on every outcome, so the empty view always matches the list now held.
                emptyView.setVisibility(reports.isEmpty() ? View.VISIBLE : View.GONE);
            }

            @Override
            public void onError(VolleyError error) {
                ToastUtil.showLong("请检查网络!");
                emptyView.setVisibility(reports.isEmpty() ? View.VISIBLE : View.GONE);
            }
        });
    }
}
