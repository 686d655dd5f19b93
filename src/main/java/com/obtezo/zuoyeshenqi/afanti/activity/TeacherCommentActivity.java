/*
 * Builds a tabbed pager of comment pages for one teacher. onCreate reads the teacher id into a
 * public field, creates one TeacherCommentFragment per title and links the tabs to the pager. The
 * titles array is shared by the adapter's getPageTitle and by updateTabTitle, which rewrites both
 * the stored title and the visible tab, so a changed title survives the tabs being rebuilt from
 * the adapter.
 */
package com.obtezo.zuoyeshenqi.afanti.activity;

import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;

import com.obtezo.toptutor.R;
import com.obtezo.zuoyeshenqi.afanti.fragment.TeacherCommentFragment;

/**
 * Students' comments on a teacher (extra "TeacherId"), one page per comment kind in the order of
 * TeacherCommentFragment.Mode: all, good, middle, bad. The pages put their counts into the tab
 * titles.
 */
public class TeacherCommentActivity extends BackActionBarActivity {
    /**
     * Stays 0 when the TeacherId extra is absent.
     */
    public int teacherId;
    /**
     * Order must match TeacherCommentFragment.Mode, because getItem maps position i to
     * Mode.values()[i]; the array length also fixes the page count.
     */
    private final String[] titles = {"全部", "好评", "中评", "差评"};
    private TabLayout tabs;

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_teacher_comment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setActionBarAsBack(getString(R.string.tutoring_teacher_comments));
        teacherId = getIntent().getIntExtra("TeacherId", 0);
        tabs = (TabLayout) findViewById(R.id.teacher_comment_tabs);
        ViewPager pager = (ViewPager) findViewById(R.id.teacher_comment_pager);
        pager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                TeacherCommentFragment fragment = new TeacherCommentFragment();
                // Throws if Mode has fewer constants than there are titles.
                fragment.setMode(TeacherCommentFragment.Mode.values()[position]);
                return fragment;
            }

            @Override
            public int getCount() {
                return titles.length;
            }

            @Override
            public CharSequence getPageTitle(int position) {
                return titles[position];
            }
        });
        tabs.setupWithViewPager(pager);
    }

    public void updateTabTitle(int index, String title) {
        // index must be 0 to 3; a larger one throws before any tab is touched. Storing the new
        // text keeps getPageTitle consistent with it.
        titles[index] = title;
        TabLayout.Tab tab = tabs.getTabAt(index);
        // getTabAt returns null for an index with no tab; then only the stored title changes.
        if (tab != null) {
            tab.setText(title);
        }
    }
}
