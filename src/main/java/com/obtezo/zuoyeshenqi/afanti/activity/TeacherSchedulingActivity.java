/*
 * Lets a user pick teacher time slots from a week-by-week calendar and book them. Schedules from
 * the intent are split into 7-day pages shown in a ViewPager; each page has its own
 * TeacherSchedulingAdapter, and tapping a day loads its slots into the time list below. Toggling a
 * slot is reported back through listener callbacks, which update per-page counts, the selected
 * summary, the submit button and a timestamp-sorted cart list. The selection lives in static
 * fields that other classes can reach, and onCreate resets the map for each new screen. Submitting
 * shows a confirm dialog, sends the chosen timestamps as one comma-joined string, and handles
 * success, a renewal prompt, or taken slots in the reply.
 */
package com.obtezo.zuoyeshenqi.afanti.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.obtezo.toptutor.R;
import com.obtezo.zuoyeshenqi.afanti.pojo.GetSchedules;
import com.obtezo.zuoyeshenqi.afanti.pojo.OccupyScheduPojo;
import com.obtezo.zuoyeshenqi.afanti.pojo.SchedulesPojo;
import com.obtezo.zuoyeshenqi.afanti.pojo.TeacherSchedules;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

import unnamed.ApiResponse;
import unnamed.DialogBuilder;
import unnamed.DialogFactory;
import unnamed.JsonHelper;
import unnamed.WBNetWorkManager;
import unnamed.PayResponseUtils;
import unnamed.PreferenceStore;
import unnamed.ResponseListener;
import unnamed.ScheduleAdapter2;
import unnamed.SchedulingTimeAdapter;
import unnamed.TeacherSchedulingAdapter;
import unnamed.ToastUtil;
import unnamed.WeekAdapter;

public class TeacherSchedulingActivity extends BackActionBarActivity implements
        TeacherSchedulingAdapter.ScheduleClickListener, ScheduleAdapter2.OnScheduleRemovedListener,
        SchedulingTimeAdapter.OnScheduleToggledListener {
    private TextView titleView;
    private LinearLayout contentLayout;
    private GridView weekGrid;
    private ViewPager datePager;
    private ListView scheduleList;
    private TextView selectedView;
    private Button submitButton;
    private ListView cartList;
    private RelativeLayout dialogView;

    /**
     * Week header labels, Monday first, in the order WeekAdapter lays them out in the grid.
     */
    private static String[] WEEKDAY_NAMES = {"周一", "周二", "周三", "周四", "周五", "周六", "周日"};

    //view
    private int currentPage = 0;
    /**
     * Holds one adapter per instantiated page, in instantiation order; selectPage and the toggle
     * and remove callbacks index it by page number.
     */
    private List<TeacherSchedulingAdapter> pageAdapters;
    private SchedulingTimeAdapter scheduleAdapter;
    private ScheduleAdapter2 cartAdapter;
    private WeekAdapter weekAdapter;

    //data
    private GetSchedules schedules;
    private int teacherId;
    private DialogFactory.ScheduleConfirmDialog submitDialog;

    /**
     * Date of the day whose slots the time list currently shows; overwritten by setupPager and
     * selectPage.
     */
    public static String currentDate = "";

    /**
     * Selected slots keyed by a Long; this class only reads its size and values, and rebuilds the
     * cart from them.
     */
    public static volatile HashMap<Long, SchedulesPojo> selectedSchedules;
    /**
     * A sorted snapshot of the map's values, rebuilt on each toggle and handed to both the cart
     * and the confirm dialog; it stays null until the first toggle.
     */
    public static List<SchedulesPojo> selectedList;

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_teacher_scheduling;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        hideActionBar();

        //设置今日索引
        currentPage = 0;

        // A fresh map per screen, so a new visit starts with nothing selected even though the
        // field is static.
        selectedSchedules = new HashMap<Long, SchedulesPojo>();

        //初始化日程
        schedules = (GetSchedules) getIntent().getExtras().getSerializable("schedules");
        // Both extras are read from getExtras(), so the activity must be started with a Bundle
        // that has "schedules" and "teacher_id".
        teacherId = getIntent().getExtras().getInt("teacher_id");

        //设置statusbar
        View statusbarHolderView = this.findViewById(R.id.statusbar_teachers_main);
        setStatusBarHoldView(statusbarHolderView);
        //初始化ui元素
        titleView = (TextView) this.findViewById(R.id.teacher_scheduling_title);
        contentLayout = (LinearLayout) this.findViewById(R.id.scheduling_content);
        weekGrid = (GridView) this.findViewById(R.id.week_grdview);
        datePager = (ViewPager) this.findViewById(R.id.dateViewPager);
        scheduleList = (ListView) this.findViewById(R.id.scheduling_lstView);
        selectedView = (TextView) this.findViewById(R.id.teacher_scheduling_selected);
        submitButton = (Button) this.findViewById(R.id.teacher_scheduling_submit);
        cartList = (ListView) this.findViewById(R.id.shopping_cart_lstview);
        dialogView = (RelativeLayout) this.findViewById(R.id.teacher_scheduling_dialog);
        // Tapping the dimmed overlay closes the cart and clears the selected state of the summary
        // view that opened it.
        dialogView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialogView.setVisibility(View.GONE);
                selectedView.setSelected(false);
            }
        });

        //初始化标题
        if (schedules != null && schedules.getItems() != null && schedules.getItems().size() > 0) {
            // The title shows the month of the first day in the list.
            TeacherSchedules oneWeek = schedules.getItems().get(0);

            if (!TextUtils.isEmpty(oneWeek.getDate())) {
                titleView.setText(formatMonth(oneWeek.getDate())); //设置显示日期
            }
        }
        //初始化已选数量
        updateSelectedSummary();

        //初始化ShoppingCart
        cartAdapter = new ScheduleAdapter2(this, new ArrayList<SchedulesPojo>(), this);
        // The cart starts empty and is filled by onScheduleToggled.
        cartList.setAdapter(cartAdapter);
        //初始化时间选择ListView
        scheduleAdapter = new SchedulingTimeAdapter(this, currentPage, new ArrayList<>(), this);
        // The time list starts empty; setupPager loads the first day that has slots.
        scheduleList.setAdapter(scheduleAdapter);

        //初始化周头
        setupWeekHeader();
        //初始化日期选择ViewPager
        setupPager();
    }

    /**
     * Reads the month from a yyyyMMdd-style string: 8 characters give two month digits, as in MM月,
     * while 7 characters like yyyyMdd give one digit, as in M月. Strings shorter than 5 characters
     * throw.
     */
    private String formatMonth(String date) {
        String month = "";
        if (date.length() > 7) {
            month = date.substring(4, 6) + "月";
        } else {
            month = date.substring(4, 5) + "月";
        }
        return month;
    }

    private void setupWeekHeader() {
        weekAdapter = new WeekAdapter(this, WEEKDAY_NAMES);
        weekGrid.setAdapter(weekAdapter);
    }

    /**
     * Splits the days into weeks, attaches the pager adapter and page listener, and shows the
     * first day with slots; it does nothing when there are no schedule items.
     */
    private void setupPager() {
        if (schedules == null || schedules.getItems() == null) {
            return;
        }
        //split schedules to pages(weeks)
        List<List<TeacherSchedules>> weeks = splitIntoWeeks(schedules.getItems(), 7);
        // Reset here because the pager adapter appends to it as pages are created.
        this.pageAdapters = new ArrayList<TeacherSchedulingAdapter>();

        //set ViewPager
        datePager.setOffscreenPageLimit(10);
        // A limit of 10 keeps up to 10 pages on each side alive, so most weeks are instantiated at
        // once and get their adapters early.
        datePager.setAdapter(new SchedulingPagerAdapter(this, schedules.getCurDate(), weeks));
        datePager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // A page whose adapter has not been created yet is ignored.
                if (position < pageAdapters.size()) {
                    selectPage(position);
                }
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}
            @Override
            public void onPageScrollStateChanged(int state) {}
        });

        //check and update scheduleAdapter
        if (weeks.size() > 0) {
            // Starts on the first week, since currentPage was set to 0 in onCreate.
            datePager.setCurrentItem(currentPage);

            TeacherSchedules target = null;
            // Searches every day, not just the first week, for the first one with slots; these are
            // then shown under page index currentPage.
            for (TeacherSchedules oneDay : schedules.getItems()) {
                if (oneDay.getSchedules() != null && oneDay.getSchedules().size() > 0) {
                    target = oneDay;
                    currentDate = oneDay.getDate();
                    break;
                }
            }

            if (target != null) {
                scheduleAdapter.updateSchedules(currentPage, currentDate, target.getSchedules());
            }
        }
    }

    /**
     * Makes position the current page, sets the title from that week's first day, and shows the
     * first day on the page that has slots. If no day on the page has slots, the time list keeps
     * its previous content.
     */
    private void selectPage(int position) {
        currentPage = position;

        // An empty page leaves the title unchanged.
        if (pageAdapters.get(currentPage).getCount() > 0) {
            titleView.setText(formatMonth(pageAdapters.get(currentPage).getSchedule(0).getDate())); //设置显示日期
        }

        List<TeacherSchedules> teacherSchedulesList = pageAdapters.get(currentPage).getSchedules();
        TeacherSchedules target = null;
        for (TeacherSchedules oneDay : teacherSchedulesList) {
            if (oneDay.getSchedules() != null && oneDay.getSchedules().size() > 0) {
                target = oneDay;
                currentDate = oneDay.getDate();
                break;
            }
        }
        // The page grid is redrawn so it reflects the new currentDate.
        if (target != null) {
            pageAdapters.get(currentPage).notifyDataSetChanged();
            scheduleAdapter.updateSchedules(currentPage, currentDate, target.getSchedules());
        }
    }

    /**
     * 按周分割schedules
     */
    public  List<List<TeacherSchedules>> splitIntoWeeks(List<TeacherSchedules> items,int groupSize) {
        // Groups are consecutive runs of groupSize items, and the last one may be shorter; an
        // empty list gives no groups.
        int length = items.size();
        // 计算可以分成多少组
        int size = (length % groupSize == 0 ? length / groupSize : length	/ groupSize + 1);
        // This is the ceiling of length / groupSize, so 17 items with groupSize 7 give 3 groups:
        // [0,7), [7,14) and [14,17).
        List<List<TeacherSchedules>> list = new ArrayList<List<TeacherSchedules>>(size);
        for (int index = 0; index < size; index++) {
            int fromIndex = index * groupSize;
            int toIndex = index * groupSize + groupSize;
            // 防止条目不够下标越界
            if (toIndex > length)
                toIndex = length;
            // subList returns views backed by items, not copies.
            list.add(items.subList(fromIndex, toIndex));
        }
        return list;
    }

    @Override
    public void onScheduleClick(int page, TeacherSchedules schedule) {
        // A tap on a day in any page's grid shows that day's slots, tagged with the page it came
        // from.
        scheduleAdapter.updateSchedules(page, schedule.getDate(), schedule.getSchedules());
    }

    /**
     * Toggles the cart overlay and mirrors its state in the clicked view's selected flag; it does
     * nothing while nothing is selected.
     */
    public void onClickSelected(View view) {
        if (selectedSchedules.size() == 0) {
            return;
        } else {
            if (this.dialogView.getVisibility() == View.VISIBLE) {
                this.dialogView.setVisibility(View.GONE);
                view.setSelected(false);
            } else {
                this.dialogView.setVisibility(View.VISIBLE);
                view.setSelected(true);
            }
        }
    }

    @Override
    public void onScheduleToggled(int page, String bePartOfDay) {
        // An empty part-of-day skips the per-page count update, but the summary and cart are still
        // refreshed.
        if (!TextUtils.isEmpty(bePartOfDay)) {
            pageAdapters.get(page).updateSelectedCounts(bePartOfDay);
        }

        refreshSubmitState();

        // A new list is built each time, so earlier references held by the cart or dialog are not
        // changed.
        selectedList = new ArrayList<>();
        for (SchedulesPojo pojo : selectedSchedules.values()) {
            selectedList.add(pojo);
        }
        // Raw Comparator: the Object overload casts and delegates to the typed overload, which
        // orders slots by ascending timestamp using comparisons rather than subtraction.
        Collections.sort(selectedList, new Comparator() {
            @Override
            public int compare(Object o1, Object o2) {
                return compare((SchedulesPojo) o1, (SchedulesPojo) o2);
            }

            public int compare(SchedulesPojo p1, SchedulesPojo p2) {
                return p1.getTimestamp() > p2.getTimestamp() ? 1 : (p1.getTimestamp() < p2.getTimestamp() ? -1 : 0);
            }

        });
        cartAdapter.setSchedules(selectedList);
    }

    @Override
    public void onScheduleRemoved(SchedulesPojo schedule) {
        // 更新各个partOfDay的selected counts
        if (!TextUtils.isEmpty(schedule.getBePartOfDay())) {
            // getPage() on the removed slot picks which page adapter's counts are refreshed.
            pageAdapters.get(schedule.getPage()).updateSelectedCounts(schedule.getBePartOfDay());
        }
        // Only the sorted snapshot is changed here; the time list is redrawn so the slot shows as
        // unselected.
        selectedList.remove(schedule);
        scheduleAdapter.notifyDataSetChanged();
        refreshSubmitState();
    }

    /**
     * The submit button is enabled only while at least one slot is selected in the map.
     */
    private void refreshSubmitState() {
        //刷新已选数量
        updateSelectedSummary();
        //刷新底部submit button
        submitButton.setEnabled(selectedSchedules.size() > 0);
    }

    /**
     * Shows the selected count in dark text with an orange number when the count is above zero,
     * and in grey when it is zero.
     */
    private void updateSelectedSummary() {
        //设置全部已选数量
        if (selectedSchedules.size() > 0) {
            selectedView.setEnabled(true);
            selectedView.setText(Html.fromHtml("<font color='#333333'>共选</font> <font color='#FFB215'><big>" + selectedSchedules.size() + "</big></font> <font color='#333333'>课时</font>"));
        } else {
            selectedView.setEnabled(false);
            selectedView.setText(Html.fromHtml("<font color='#999999'>共选</font> <font color='#999999'><big>" + selectedSchedules.size() + "</big></font> <font color='#999999'>课时</font>"));
            // With nothing left, an open cart overlay is closed so it never shows empty.
            if (this.dialogView.getVisibility() == View.VISIBLE) {
                this.dialogView.setVisibility(View.GONE);
                selectedView.setSelected(false);
            }
        }
    }

    public void onClickBack(View view) {
        finish();
    }

    /**
     * Opens a confirm dialog over selectedList; booking happens only from the dialog's confirm
     * button.
     */
    public void onClickSubmit(View view) {
        if (selectedSchedules.size() > 0) {
            // The button is disabled while the dialog is built and enabled again right after
            // show(), which does not block.
            view.setEnabled(false);
            //show Dialog
            submitDialog = new DialogFactory.ScheduleConfirmDialog(this, selectedList);
            submitDialog.setConfirmListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    submitDialog.dismiss();
                    //确定
                    List<SchedulesPojo> selectedSchedulesList = submitDialog.getSchedules();
                    // The dialog's list may differ from selectedList, for example after taken
                    // slots were shown in it, so it is checked again here.
                    if (selectedSchedulesList == null || selectedSchedulesList.size() == 0) {
                        ToastUtil.showShort("请重新选择课时");
                        return;
                    }
                    TeacherSchedulingActivity.this.showProgressDialog("预约中...");
                    StringBuilder selected = new StringBuilder();
                    // Joins timestamps with commas and no trailing comma; three slots t1, t2 and
                    // t3 become "t1,t2,t3".
                    for (int i = 0; i < selectedSchedulesList.size(); i++) {
                        SchedulesPojo pojo = selectedSchedulesList.get(i);
                        if (i == selectedSchedulesList.size() - 1) {
                            selected.append(pojo.getTimestamp());
                        } else {
                            selected.append(pojo.getTimestamp()).append(",");
                        }
                    }
                    // Both outcomes end the progress dialog: the error path here and the response
                    // path in handleSubmitResult.
                    WBNetWorkManager.getInstance().bookSchedules(teacherId, selected.toString(), new ResponseListener<String>() {
                        @Override
                        public void onErrorResponse(VolleyError volleyError) {
                            TeacherSchedulingActivity.this.dismissProgress();
                            ToastUtil.showShort("请检查网络!");
                        }

                        @Override
                        public void onResponse(String response) {
                            handleSubmitResult(response);
                        }
                    });
                }
            });
            submitDialog.show();
            // Enabled again at once, so the button can open another dialog while one is showing.
            view.setEnabled(true);
        }
    }

    /**
     * Handles the booking reply: an empty body means a network problem, otherwise the status
     * chooses between success, renewal and taken slots, and anything else shows the server
     * message.
     */
    private void handleSubmitResult(String response) {
        TeacherSchedulingActivity.this.dismissProgress();
        if (TextUtils.isEmpty(response)) {
            ToastUtil.showShort("请检查网络!");
            return;
        } else {
            ApiResponse apiResponse = PayResponseUtils.parseMeta(response);
            // A non-empty response is expected to carry parseable meta; apiResponse is used
            // without a null check.
            switch (apiResponse.getStatus()) {
                case 0:
                    DialogBuilder dialogBuilder = new DialogBuilder(this);
                    dialogBuilder.setMessage("预约成功啦，快去\"课程\"中查看吧~");
                    dialogBuilder.setPositiveButton("确认", new DialogBuilder.DialogClickListener() {
                        @Override
                        public void onClick(Dialog dialog) {
                            dialog.dismiss();
                            finish();
                        }
                    });
                    dialogBuilder.createDialog(false).show();
                    break;
                case 37: {//充值课时
                    DialogBuilder renewDialogBuilder = new DialogBuilder(this);
                    renewDialogBuilder.setMessage(apiResponse.getMessage());
                    renewDialogBuilder.setPositiveButton("续费", new DialogBuilder.DialogClickListener() {
                        @Override
                        public void onClick(Dialog dialog) {
                            dialog.dismiss();
                            // The renewal page opens only if a purchase URL was stored in
                            // preferences; otherwise the button just closes the dialog.
                            String purchaseUrl = PreferenceStore.getInstance().getString("configure_purchase_url", "");
                            if (!TextUtils.isEmpty(purchaseUrl)) {
                                Intent intent = new Intent(TeacherSchedulingActivity.this, BrowserNewActivity.class);
                                Bundle bundle = new Bundle();
                                bundle.putString("TARGET_URL", purchaseUrl);
                                intent.putExtras(bundle);
                                startActivity(intent);
                            }
                        }
                    });
                    renewDialogBuilder.setNegativeButton("取消", new DialogBuilder.DialogClickListener() {
                        @Override
                        public void onClick(Dialog dialog) {
                            dialog.dismiss();
                        }
                    });
                    renewDialogBuilder.createDialog(false).show();
                }
                break;
                case 38:
                    //被占
                    String data = PayResponseUtils.getData(response);
                    // The data lists the slots that were taken; the same confirm dialog shows them
                    // again so the user can choose again.
                    OccupyScheduPojo occupy = JsonHelper.fromJson(data, OccupyScheduPojo.class);
                    //显示被占，并重新选择
                    submitDialog.updateSchedules(occupy.getItems());
                    submitDialog.show();
                    break;
                default:
                    ToastUtil.showShort(apiResponse.getMessage());
            }
        }
    }

    /**
     * Creates one GridView page per week and reuses destroyed GridViews from a queue.
     */
    class SchedulingPagerAdapter extends PagerAdapter {
        private Context context;
        private LayoutInflater inflater;
        private String date;
        private List<List<TeacherSchedules>> weeks;
        /**
         * Counts inflated views; each new view gets the next value as its id.
         */
        private int nextViewId = 0;
        /**
         * Views handed back by destroyItem wait here to be reused by instantiateItem.
         */
        private Queue<GridView> recycledViews;

        public SchedulingPagerAdapter(Context context, String date, List<List<TeacherSchedules>> weeks) {
            this.context = context;
            this.date = date;
            this.weeks = weeks;
            this.recycledViews = new LinkedList<GridView>();
            this.inflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            // One page per week; zero when no weeks were given.
            return weeks == null ? 0 : weeks.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // instantiateItem returns the view itself as the page key, so identity is enough.
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // A recycled view keeps its old id, and nextViewId only advances when a new view is
            // inflated.
            View view = recycledViews.poll();
            if (view == null) {
                view = inflater.inflate(R.layout.page_scheduling_layout, null);
                // The page index and week below come from nextViewId - 1, the most recently
                // inflated view, not from position, so weeks map to pages in the order views are
                // first inflated.
                view.setId(nextViewId++);
            }

            GridView gridView = (GridView) view;
            // The adapter gets the current date from the schedules along with its week's days; a
            // new adapter is made on every instantiation, including reuse.
            TeacherSchedulingAdapter adapter = new TeacherSchedulingAdapter(TeacherSchedulingActivity.this,
                    nextViewId - 1, date, weeks.get(nextViewId - 1), TeacherSchedulingActivity.this);
            // Appended on every instantiation, so a page that is destroyed and created again adds
            // another entry to pageAdapters.
            pageAdapters.add(adapter);
            gridView.setAdapter(adapter);
            container.addView(view);

            return view;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object view) {
            View itemView = (View) view;
            // Queued for reuse before it is detached from the container.
            recycledViews.add((GridView) itemView);
            container.removeView(itemView);
        }
    }
}
