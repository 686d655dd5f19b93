/*
 * Shows a pull-to-refresh list of one teacher's live courses, fetched from the live-course API for
 * the teacher id passed in the intent. onCreate wires the list, header, adapter and retry button,
 * shows the loading animation, then calls loadCourses for page 1 and starts the countdown. The
 * network callbacks hide the loading view and either fill the adapter or show the no-network
 * button or the empty view. A once-per-second task counts down sale time left on the adapter's
 * courses until the activity is destroyed.
 */
package com.obtezo.zuoyeshenqi.afanti.activity;

import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.obtezo.toptutor.R;
import com.obtezo.zuoyeshenqi.afanti.pojo.Course;
import com.obtezo.zuoyeshenqi.afanti.pojo.TeacherLives;
import com.obtezo.zuoyeshenqi.afanti.utils.ObtezoUtils;
import com.obtezo.zuoyeshenqi.afanti.utils.UserInfo;

import java.util.ArrayList;
import java.util.List;

import unnamed.FormRequest;
import unnamed.ApiResponse;
import unnamed.CourseAdapter2;
import unnamed.JsonHelper;
import unnamed.NetworkCallbacks;
import unnamed.PayResponseUtils;
import unnamed.NetworkManager;
import unnamed.ToastUtil;

public class TeacherLivesActivity extends BackActionBarActivity {
    /**
     * -1 means the intent carried no teacher id; onCreate then returns before any view is bound or
     * any request or countdown is started.
     */
    private int teacherId;
    private String teacherName;
    private PullToRefreshListView pullToRefreshList;
    private ListView listView;
    private CourseAdapter2 adapter;
    /**
     * Read by the success callback to decide between replacing and appending courses; set to 1 on
     * first load, pull-down and retry.
     */
    private int page;
    private ImageView loadingView;
    private TextView emptyView;
    private ImageButton noNetworkButton;
    //直播课倒计时
    Handler handler = new Handler();
    /**
     * The first run happens on the thread started by startCountdown; every later run is posted
     * through handler, so it runs on the handler's thread, once a second.
     */
    private Runnable countdownTask = new Runnable() {
        @Override
        public void run() {
            try {
                // Rescheduling comes first, so a tick that throws still schedules the next one;
                // onDestroy stops the loop by removing this task.
                handler.postDelayed(countdownTask, 1000);
                boolean needUnSort = false;
                List<Course> list = adapter.getCourses();
                if(list != null && list.size() > 0){
                    for(Course each : list){
                        // A course that is on sale loses one second per tick and stops being on
                        // sale once its time left reaches 0 or below; for example, 2 seconds left
                        // becomes 1, then 0, and the flag is cleared on the second tick.
                        if(each.getIsOnsale() == 1){
                            needUnSort = true;
                            each.getOnsaleInfo().setOnsaleTimeLeft(each.getOnsaleInfo().getOnsaleTimeLeft() - 1);
                            if(each.getOnsaleInfo().getOnsaleTimeLeft() <= 0){
                                each.setIsOnsale(0);
                            }
                        }
                    }
                    // The list is redrawn only when at least one course was still on sale this
                    // tick, so idle ticks cost no redraw.
                    if(needUnSort){
                        adapter.notifyDataSetChanged();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_teacher_lives;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //设置老师ID和姓名
        teacherId = getIntent().getIntExtra("teacher_id", -1);
        teacherName = getIntent().getStringExtra("teacher_name");
        // Without a teacher id nothing is shown or loaded.
        if(teacherId == -1){
            return;
        }
        if(!TextUtils.isEmpty(teacherName)){
            setActionBarAsBack(teacherName+"老师的直播课");
        }else{
            setActionBarAsBack("直播课");
        }

        //初始化下拉控件
        pullToRefreshList = (PullToRefreshListView)this.findViewById(R.id.teacher_lives_lstview);
        // Only pulling down from the top is enabled, which triggers onPullDownToRefresh and a
        // reload of page 1.
        pullToRefreshList.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
        listView = pullToRefreshList.getRefreshableView();
        //添加Header间距
        View view = LayoutInflater.from(this).inflate(R.layout.item_teacher_lives_header, null);
        // The header must be added before setAdapter is called, and it also counts in the list's
        // positions.
        listView.addHeaderView(view);
        //设置Adapter
        adapter = new CourseAdapter2(this, new ArrayList<Course>());
        listView.setAdapter(adapter);
        //设置刷新监听器
        pullToRefreshList.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                // The spinner is closed at once; progress is shown only by the loading view and
                // the result views.
                refreshView.onRefreshComplete();
                page = 1;
                loadCourses(page);
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                refreshView.onRefreshComplete();
                // Asks for the next page without changing the page field.
                loadCourses(page + 1);
            }
        });
        //初始化加载中View
        loadingView = (ImageView)this.findViewById(R.id.teacher_lives_loading);
        emptyView = (TextView)this.findViewById(R.id.empty_view);
        //初始化无网络刷新按钮
        noNetworkButton = (ImageButton)this.findViewById(R.id.teacher_lives_no_network);
        noNetworkButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                page = 1;
                loadCourses(page);
            }
        });

        //初始化数据
        loadingView.setVisibility(View.VISIBLE);
        ((AnimationDrawable)loadingView.getBackground()).start();
        //加载第一页
        page = 1;
        loadCourses(page);
        //开启倒计时
        startCountdown();
    }

    /**
     * Builds a GET URL with the teacher id and client parameters and queues it through
     * NetworkManager; the callbacks alone update the UI. For teacher 42 the path becomes
     * /api/live/v1/teachers/42/courses, followed by platform, version and install_id.
     */
    private void loadCourses(int loadPage){
        emptyView.setVisibility(View.GONE);
        String addr = ObtezoUtils.API_HOST + "/api/live/v1/teachers/{teacher_id}/courses";
        // The braces are escaped because replaceAll takes a regular expression.
        addr = addr.replaceAll("\\{teacher_id\\}",String.valueOf(teacherId));
        StringBuilder url = new StringBuilder(addr);
        url.append("?platform=a").
                append("&version=").append(ObtezoUtils.getAppVersion()).
                append("&install_id=").append(UserInfo.getInstance().getInstallId());
        FormRequest request = new FormRequest.Builder().
                setUrl(url.toString()).
                setMethod(Request.Method.GET).
                setListeners(new NetworkCallbacks.SuccessListener<String>() {
                    @Override
                    public void onResponse(String response) {
                        // A null parse result is treated as a network failure: toast, hide
                        // loading, then show the retry button.
                        ApiResponse apiResponse = PayResponseUtils.parseMeta(response);
                        if (apiResponse == null) {
                            ToastUtil.showLong("请检查网络!");
                            hideLoading();
                            noNetworkButton.setVisibility(View.VISIBLE);
                            return;
                        }
                        // Status 0 with non-empty data that parses into TeacherLives is the only
                        // path that touches the adapter; any other status shows the server
                        // message.
                        switch (apiResponse.getStatus()) {
                            case 0:
                                String data = PayResponseUtils.getData(response);
                                if (TextUtils.isEmpty(data)) {
                                    hideLoading();
                                    noNetworkButton.setVisibility(View.VISIBLE);
                                    return;
                                }
                                TeacherLives teacherLives = JsonHelper.fromJson(data, TeacherLives.class);
                                if(teacherLives == null){
                                    hideLoading();
                                    noNetworkButton.setVisibility(View.VISIBLE);
                                    return;
                                }

                                hideLoading();
                                //获取Course数据
                                if(page == 1){
                                    // The choice uses the page field at response time, not the
                                    // loadPage argument of the request.
                                    adapter.setCourses(teacherLives.getCourses());
                                }else{
                                    adapter.addCourses(teacherLives.getCourses());
                                }

                                // The empty view shows only when the adapter holds no courses
                                // after the update.
                                boolean hasCourse = adapter.getCount() != 0;
                                emptyView.setVisibility(hasCourse ? View.GONE : View.VISIBLE);

                                return;
                            default:
                                hideLoading();
                                noNetworkButton.setVisibility(View.VISIBLE);
                                ToastUtil.showLong(apiResponse.getMessage());
                        }
                    }
                }).
                setErrorListener(new NetworkCallbacks.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError volleyError) {
                        ToastUtil.showLong("网络请求错误!");
                        // hideLoading also hides the retry button, so the button must be shown
                        // again after this call.
                        hideLoading();
                        noNetworkButton.setVisibility(View.VISIBLE);
                    }
                }).
                build();
        NetworkManager.getInstance().addRequest(request);
    }

    /**
     * Clears both progress and retry states before a callback decides which result view to show.
     */
    private void hideLoading(){
        loadingView.setVisibility(View.GONE);
        noNetworkButton.setVisibility(View.GONE);
    }

    private void startCountdown(){
        new Thread(countdownTask).start();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            // Stops the self-posting countdown; without this the task would keep reposting after
            // the activity is gone.
            handler.removeCallbacks(countdownTask);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
