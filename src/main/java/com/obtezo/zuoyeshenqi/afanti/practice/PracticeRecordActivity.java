/*
 * Hosts two fragments in a ViewPager under two text tabs and keeps tab and page in step both ways:
 * a tab click sets the page, and a page change selects the matching tab. Both fragments are
 * created with the activity and returned by the adapter for pages 0 and 1. Public methods let the
 * pages read the time range, remove a record from the submitted list and open a record in
 * PracticeNewActivity.
 */
package com.obtezo.zuoyeshenqi.afanti.practice;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import com.obtezo.toptutor.R;
import com.obtezo.zuoyeshenqi.afanti.activity.BackActionBarActivity;
import com.obtezo.zuoyeshenqi.afanti.practice.pojo.PracticeRecordPojo;

import unnamed.PracticeRecordsFragment;
import unnamed.UnfinishedRecordsFragment;

/**
 * 练习记录: the submitted practices by month and the unfinished ones, on two pages. A submitted
 * record opens its answers in the practice screen.
 */
public class PracticeRecordActivity extends BackActionBarActivity {
    private TextView finishedTab, unfinishedTab;
    private ViewPager pager;
    /**
     * Created once with the activity; getItem returns these same objects, so deleteRecord reaches
     * the records page's adapter through this field.
     */
    private final PracticeRecordsFragment recordsFragment = new PracticeRecordsFragment();
    private final UnfinishedRecordsFragment unfinishedFragment = new UnfinishedRecordsFragment();
    /**
     * The records are listed without a time range (0 to 0).
     */
    private int startTime;
    /**
     * Neither field is ever assigned in this class, so both getters return 0.
     */
    private int endTime;

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_practice_record;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setActionBarAsBack("练习记录");
        finishedTab = (TextView) findViewById(R.id.practice_record_tab_finished);
        unfinishedTab = (TextView) findViewById(R.id.practice_record_tab_unfinished);
        pager = (ViewPager) findViewById(R.id.practice_record_pager);
        pager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                return position == 0 ? recordsFragment : unfinishedFragment;
            }

            @Override
            public int getCount() {
                // Page 0 holds the submitted records and page 1 the unfinished ones; the tab
                // clicks and selectTab use the same numbering.
                return 2;
            }
        });
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                selectTab(position);
            }
        });
        finishedTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pager.setCurrentItem(0);
            }
        });
        unfinishedTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pager.setCurrentItem(1);
            }
        });
        // Marks the first tab at start, because onPageSelected does not fire for the page shown
        // first.
        selectTab(0);
    }

    private void selectTab(int index) {
        // Index 0 or 1 selects exactly one tab; any other index clears both.
        finishedTab.setSelected(index == 0);
        unfinishedTab.setSelected(index == 1);
    }

    public int getStartTime() {
        return startTime;
    }

    public int getEndTime() {
        return endTime;
    }

    /**
     * Takes the record off the list shown.
     */
    public void deleteRecord(PracticeRecordPojo record) {
        // The adapter is null until the records page has built it, and then the call does nothing.
        if (recordsFragment.adapter != null) {
            recordsFragment.adapter.removeRecord(record);
        }
    }

    /**
     * Shows a submitted practice with its answers.
     */
    public void openRecordDetail(int id, String point) {
        Intent intent = new Intent(this, PracticeNewActivity.class);
        // These three keys and their types must match what PracticeNewActivity reads from its
        // intent; the id goes as practice_id and the point as knowledge_name.
        intent.putExtra("is_view_history", true);
        intent.putExtra("practice_id", id);
        intent.putExtra("knowledge_name", point);
        startActivity(intent);
    }
}
