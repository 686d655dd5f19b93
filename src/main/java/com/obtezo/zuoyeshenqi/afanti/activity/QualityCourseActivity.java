/*
 * Lists the user's quality-course lessons and keeps the list current. loadCourses fetches on a new
 * thread and posts the raw result to the main-thread handler, where showCourses parses it into the
 * adapter and shows or hides the empty view. scheduleRefresh uses the same handler and runnable,
 * so at most one delayed reload is pending. A result with REQUEST_EVALUATE and RESULT_OK only
 * marks the selected row as commented, without a reload. onDestroy drops any pending reload.
 */
package com.obtezo.zuoyeshenqi.afanti.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.obtezo.toptutor.R;
import com.obtezo.zuoyeshenqi.afanti.pojo.QualityCourse;
import com.obtezo.zuoyeshenqi.afanti.pojo.QualityCourseListResult;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

import unnamed.ConnectionManager;
import unnamed.CourseListAdapter2;
import unnamed.JsonHelper;
import unnamed.ToastUtils2;

/**
 * The user's quality-course lessons (/quality_course/lesson_orders/), day headers and lesson rows
 * in CourseListAdapter2. The list reloads when a rating returns and when a countdown row asks
 * for it (scheduleRefresh).
 */
public class QualityCourseActivity extends BackActionBarActivity {

    /**
     * onActivityResult acts only on results with this request code and RESULT_OK.
     */
    private static final int REQUEST_EVALUATE = 1001;

    private ListView listView;
    private TextView emptyView;
    private CourseListAdapter2 adapter;
    /**
     * Bound to the main looper, so both the worker thread's result and the delayed reload run on
     * the UI thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * A single shared instance, so that removeCallbacks can find and cancel it.
     */
    private final Runnable refreshRunnable = new Runnable() {
        @Override
        public void run() {
            loadCourses();
        }
    };

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_quality_course;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setActionBarAsBack(getString(R.string.quality_course_title));
        listView = (ListView) findViewById(R.id.quality_course_list);
        emptyView = (TextView) findViewById(R.id.quality_course_empty);
        adapter = new CourseListAdapter2(this, new ArrayList<QualityCourse>());
        listView.setAdapter(adapter);
        loadCourses();
    }

    /** Reloads the list after the given number of seconds; a later call replaces an earlier one. */
    public void scheduleRefresh(int seconds) {
        // Cancels the earlier reload first. For example, scheduleRefresh(30) followed by
        // scheduleRefresh(5) leaves one reload, 5 s after the second call. The 1000L makes the
        // multiplication long, so large second counts cannot overflow int.
        handler.removeCallbacks(refreshRunnable);
        handler.postDelayed(refreshRunnable, seconds * 1000L);
    }

    private void loadCourses() {
        new Thread() {
            @Override
            public void run() {
                // A blocking call, so it runs off the main thread; a null result is treated as no
                // network.
                final String result = ConnectionManager.getInstance().getUserClasses(0, null);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        showCourses(result);
                    }
                });
            }
        }.start();
    }

    private void showCourses(String result) {
        // The thread can finish after the screen is closing; its result is then dropped.
        if (isFinishing()) {
            return;
        }
        if (result == null) {
            ToastUtils2.showLong("没有网络啦");
        } else {
            try {
                JSONObject root = new JSONObject(result);
                // A status other than 0, or a missing status (read as -1), shows the server's msg
                // instead.
                if (root.optInt("status", -1) == 0) {
                    JSONObject data = root.optJSONObject("data");
                    QualityCourseListResult list = data == null ? null
                            : JsonHelper.fromJson(data.toString(), QualityCourseListResult.class);
                    // A missing data object, an unparsed result or an absent lesson_order_list all
                    // become an empty list, which clears the adapter.
                    List<QualityCourse> courses = list == null || list.lesson_order_list == null
                            ? new ArrayList<QualityCourse>() : list.lesson_order_list;
                    adapter.setCourses(courses);
                } else {
                    ToastUtils2.showLong(root.optString("msg"));
                }
            } catch (Exception e) {
                ToastUtils2.showLong("系统错误");
            }
        }
        // Runs on every path, so after a failure the empty view reflects whatever the adapter
        // still holds.
        emptyView.setVisibility(adapter.getCount() == 0 ? View.VISIBLE : View.GONE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_EVALUATE && resultCode == RESULT_OK) {
            adapter.markSelectedCommented();
        }
    }

    @Override
    protected void onDestroy() {
        handler.removeCallbacks(refreshRunnable);
        super.onDestroy();
    }
}
