/*
 * Shows one tab's paged list of live courses under a header holding a VIP package row and a banner
 * carousel. onCreate reads the subject and tab position from the arguments and starts a one-second
 * ticker that counts down sale timers on the adapter's courses. onCreateView reads the grade and
 * wires the pull-to-refresh list, whose pull-down, pull-up and scroll-to-end all feed
 * requestCourses. The response listener rebinds the header and replaces the list on page 1, or
 * appends on later pages, and the shared fields page and loadingMore tie the request, scroll and
 * response paths together.
 */
package unnamed;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.view.PagerAdapter;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.obtezo.toptutor.R;
import com.obtezo.zuoyeshenqi.afanti.basicclass.Banner;
import com.obtezo.zuoyeshenqi.afanti.pojo.Course;
import com.obtezo.zuoyeshenqi.afanti.pojo.CoursesPojo;
import com.obtezo.zuoyeshenqi.afanti.pojo.PackageInfo;
import com.obtezo.zuoyeshenqi.afanti.utils.ObtezoUtils;
import com.obtezo.zuoyeshenqi.afanti.utils.UserInfo;
import com.obtezo.zuoyeshenqi.afanti.view.FixedImageView;
import com.obtezo.zuoyeshenqi.afanti.widget.banner.AutoLoopViewPager;
import com.obtezo.zuoyeshenqi.afanti.widget.banner.CirclePageIndicator;
import com.nostra13.universalimageloader.core.DisplayImageOptions;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

public class CourseListFragment extends Fragment implements View.OnClickListener, AbsListView.OnScrollListener {

    private PullToRefreshListView refreshList;
    private ListView listView;
    private LinearLayout vipLayout;
    private TextView vipNameView;
    private TextView vipTimeView;
    private TextView emptyView;
    private RelativeLayout bannerLayout;
    private AutoLoopViewPager bannerPager;
    private CirclePageIndicator bannerIndicator;

    private CourseAdapter2 courseAdapter;
    private ImageView loadingView;
    private ImageButton noNetworkButton;

    /**
     * Subject filter from the "subject" argument; it is sent only when non-empty.
     */
    private String subject;
    /**
     * Grade filter, re-read from preferences each time the view is created, so a changed
     * preference takes effect on the next view creation.
     */
    private String grade;
    /**
     * Last page requested: 1 means the list is replaced, higher values append. It is stepped back
     * when a later page fails or comes back empty.
     */
    private int page;
    /**
     * Keeps the scroll listener from starting another end-of-list load until a response clears it.
     * It stays true after an empty later page, so scrolling stops auto-loading until a page-1
     * success or any error resets it.
     */
    private boolean loadingMore = false;

    /**
     * Tab index from the arguments; only tab 0 shows the VIP package row.
     */
    private int position;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        if (bundle != null) {
            subject = bundle.getString("subject");
            position = bundle.getInt("position");
        }
        // The adapter exists before any view, starting empty, so the countdown started next can
        // read its course list right away.
        courseAdapter = new CourseAdapter2(getActivity(), new ArrayList<Course>());
        // Starts the sale-countdown loop once per fragment instance; onDestroy stops it.
        startCountdown();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        grade = AppPreferences.getInstance().getString("live_grade", null);
        View rootView = inflater.inflate(R.layout.fragment_live, container, false);

        emptyView = (TextView) rootView.findViewById(R.id.empty_view);
        emptyView.setText("没有课程哦");

        loadingView = (ImageView) rootView.findViewById(R.id.loading_imgView);
        noNetworkButton = (ImageButton) rootView.findViewById(R.id.no_network);
        noNetworkButton.setOnClickListener(this);
        refreshList = (PullToRefreshListView) rootView.findViewById(R.id.live_list_lstview);
        // BOTH enables pull-down to reload page 1 and pull-up to load the next page; the response
        // handler switches to DISABLED while the list is empty.
        refreshList.setMode(PullToRefreshBase.Mode.BOTH);
        listView = refreshList.getRefreshableView();
        listView.setAdapter(courseAdapter);
        // Scroll events go to onScroll, which starts a pull-up load automatically near the end of
        // the list.
        refreshList.setOnScrollListener(this);

        View headerView = LayoutInflater.from(getActivity()).inflate(R.layout.item_live_header, null);
        vipLayout = (LinearLayout) headerView.findViewById(R.id.ll_vip);
        vipNameView = (TextView) headerView.findViewById(R.id.tv_vip_name);
        vipTimeView = (TextView) headerView.findViewById(R.id.tv_vip_time);

        bannerLayout = (RelativeLayout) headerView.findViewById(R.id.banner_layout);
        bannerPager = (AutoLoopViewPager) headerView.findViewById(R.id.banner_viewpager);
        bannerIndicator = (CirclePageIndicator) headerView.findViewById(R.id.banner_indicator);

        // The header becomes the list's first row, so it counts toward totalItemCount in onScroll.
        listView.addHeaderView(headerView);

        refreshList.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                // Pull-down always restarts at page 1, so the response replaces the list and
                // rebinds the header.
                page = 1;
                requestCourses(grade, subject, page);
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                // Pre-increments the shared page so the response listener sees a value above 1 and
                // appends; failures and empty pages decrement it again.
                requestCourses(grade, subject, ++page);
            }
        });

        return rootView;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        // The first load runs here because refresh touches loadingView, which exists only after
        // onCreateView.
        refresh();
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {

    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // Fires when the last row is visible: with 10 rows and rows 5 to 9 shown, 5 + 5 >= 10.
        // With 8 or fewer rows, including the header, no automatic load happens, and loadingMore
        // stops repeated scroll callbacks from starting overlapping loads.
        if (totalItemCount > 8 && firstVisibleItem + visibleItemCount >= totalItemCount && !loadingMore) {
            // Shows the pull-up indicator, which calls onPullUpToRefresh and so requests the next
            // page.
            refreshList.setRefreshing(PullToRefreshBase.Mode.PULL_FROM_END);
            loadingMore = true;
        }
    }

    /**
     * Resets to page 1 and shows the animated spinner only when nothing is listed yet, so a reload
     * of a filled list keeps its rows visible. The loading view's background must be an
     * AnimationDrawable or the cast fails.
     */
    public void refresh() {
        page = 1;
        if (courseAdapter == null || courseAdapter.getCount() == 0) {
            loadingView.setVisibility(View.VISIBLE);
            ((AnimationDrawable) loadingView.getBackground()).start();
        }
        requestCourses(grade, subject, page);
    }

    /**
     * Fills the header from a page-1 response. The VIP row shows the first package's name and
     * expiry only on tab 0 with at least one package; otherwise it is hidden. Banners are hidden
     * when there are none or the fragment is detached, because the pager adapter needs the
     * activity as its context.
     */
    private void bindHeader(CoursesPojo coursesPojo) {
        List<PackageInfo> packageInfos = coursesPojo.getPackages();
        if (position == 0 && packageInfos != null && packageInfos.size() > 0) {
            vipLayout.setVisibility(View.VISIBLE);
            vipNameView.setText(packageInfos.get(0).getPackageName());
            vipTimeView.setText(packageInfos.get(0).getExpireInfo());
        } else {
            vipLayout.setVisibility(View.GONE);
        }

        List<Banner> banners = coursesPojo.getBanners();
        if (banners == null || banners.size() == 0 || getActivity() == null) {
            bannerLayout.setVisibility(View.GONE);
        } else {
            bannerLayout.setVisibility(View.VISIBLE);
            bannerPager.setDirection(1500);
            bannerPager.setBoundaryCaching(true);
            // A new adapter is built on each page-1 response, replacing the previous banner pages.
            BannerPagerAdapter bannerPagerAdapter = new BannerPagerAdapter(getActivity(), banners);
            bannerPager.setAdapter(bannerPagerAdapter);
            // Only multiple banners auto-scroll, with an interval of 5000, and get the dot
            // indicator; a single banner has swiping turned off.
            if (banners.size() > 1) {
                bannerPager.setAutoScrollDurationFactor(10);
                bannerPager.setInterval(5000);
                bannerPager.startAutoScroll();
                bannerIndicator.setViewPager(bannerPager);
            } else {
                bannerPager.setCanScroll(false);
            }
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.no_network:
                refresh();
                break;
        }
    }

    /**
     * Builds a GET URL with platform, app version, install id and page, adds grade and subject
     * URL-encoded as UTF-8 only when non-empty, and queues it on NetworkManager. Responses arrive
     * asynchronously, so the success listener reads the page field as it stands then, not the
     * value sent.
     */
    private void requestCourses(String grade, String subject, final int page) {
        // Hides the empty message while loading; the response decides whether to show it again.
        emptyView.setVisibility(View.GONE);
        StringBuilder builder = new StringBuilder(ObtezoUtils.LIVE_API_BASE_URL + "/api/live/v1/app/courses");
        builder.append("?platform=a")
                .append("&version=").append(ObtezoUtils.getAppVersion())
                .append("&install_id=").append(UserInfo.getInstance().getInstallId());
        builder.append("&page=").append(page);
        if (!TextUtils.isEmpty(grade)) {
            try {
                builder.append("&grade=").append(URLEncoder.encode(grade, "UTF-8"));
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }

        if (!TextUtils.isEmpty(subject)) {
            try {
                builder.append("&subject=").append(URLEncoder.encode(subject, "UTF-8"));
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }

        FormRequest formRequest = new FormRequest.Builder()
                .setUrl(builder.toString())
                .setMethod(Request.Method.GET)
                .setListeners(new VolleyCallbacks.ResponseListener<String>() {
                    @Override
                    public void onResponse(String response) {
                        // Ends the pull indicator first, on every outcome.
                        refreshList.onRefreshComplete();
                        ApiResult meta = ResponseDecoder.parseMeta(response);
                        // An envelope that can't be parsed is treated as no network: toast, hide
                        // the spinner and offer the retry button.
                        if (meta == null) {
                            ToastUtils2.showLong("没有网络啦");
                            hideLoading();
                            noNetworkButton.setVisibility(View.VISIBLE);
                        } else if (meta.getStatus() == 0) {
                            String data = ResponseDecoder.getData(response);
                            if (TextUtils.isEmpty(data)) {
                                hideLoading();
                                noNetworkButton.setVisibility(View.VISIBLE);
                            } else {
                                CoursesPojo coursesPojo = JsonHelper.fromJson(data, CoursesPojo.class);
                                if (coursesPojo == null) {
                                    hideLoading();
                                    noNetworkButton.setVisibility(View.VISIBLE);
                                } else {
                                    hideLoading();
                                    // Branches on the page field as it stands when the response
                                    // arrives: 1 replaces the list and rebinds the header, above 1
                                    // appends.
                                    if (CourseListFragment.this.page == 1) {
                                        bindHeader(coursesPojo);
                                        courseAdapter.setCourses(coursesPojo.getCourses());
                                        loadingMore = false;
                                    } else if (CourseListFragment.this.page > 1) {
                                        // A non-empty page is appended through addCoursesUnique. A
                                        // null or empty page instead toasts "no more", keeps
                                        // loadingMore true and steps page back, e.g. from 4 to 3,
                                        // so the next pull-up asks for 4 again.
                                        if (coursesPojo.getCourses() != null && coursesPojo.getCourses().size() > 0) {
                                            courseAdapter.addCoursesUnique(coursesPojo.getCourses());
                                            loadingMore = false;
                                        } else {
                                            ToastUtils2.showShort("没有更多课程了");
                                            loadingMore = true;
                                            CourseListFragment.this.page--;
                                        }
                                    }

                                    // An empty list shows the empty message and disables pulling;
                                    // any rows re-enable both pull directions.
                                    boolean hasItems = courseAdapter.getCount() != 0;
                                    emptyView.setVisibility(hasItems ? View.GONE : View.VISIBLE);
                                    if (hasItems) {
                                        refreshList.setMode(PullToRefreshBase.Mode.BOTH);
                                    } else {
                                        refreshList.setMode(PullToRefreshBase.Mode.DISABLED);
                                    }
                                }
                            }
                        } else {
                            // A non-zero status shows the server's message and offers the retry
                            // button.
                            ToastUtils2.showLong(meta.getMessage());
                            hideLoading();
                            noNetworkButton.setVisibility(View.VISIBLE);
                        }
                    }
                })
                .setErrorListener(new VolleyCallbacks.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        refreshList.onRefreshComplete();
                        ToastUtils2.showLong("没有网络啦");
                        // Rolls back a failed later page only if no other request has moved page
                        // since. Pull-up sent 3 and page is still 3, so it becomes 2 and the next
                        // pull-up retries 3; if a pull-down reset page to 1, then 1 != 3 and
                        // nothing changes.
                        if (page > 1 && CourseListFragment.this.page == page) {
                            CourseListFragment.this.page--;
                        }
                        // Clears loadingMore so scrolling can try again after a failure.
                        loadingMore = false;
                        // The retry button appears only when nothing is listed; with rows already
                        // shown, only the toast signals the error.
                        if (courseAdapter == null || courseAdapter.getCount() == 0) {
                            hideLoading();
                            noNetworkButton.setVisibility(View.VISIBLE);
                        }

                    }
                })
                .build();

        NetworkManager.getInstance().addRequest(formRequest);
    }

    /**
     * Hides the spinner view and the retry button together; failure paths re-show the button right
     * after.
     */
    private void hideLoading() {
        loadingView.setVisibility(View.GONE);
        noNetworkButton.setVisibility(View.GONE);
    }

    /**
     * Starts a pull-down reload only when the list is idle and already has rows, so it neither
     * interrupts a running refresh nor acts on an empty list whose pulling may be disabled.
     */
    public void restorePullState() {
        if (refreshList != null) {
            if (refreshList.getState() == PullToRefreshBase.State.RESET && courseAdapter != null
                    && courseAdapter.getCount() != 0) {
                refreshList.setRefreshing(PullToRefreshBase.Mode.PULL_FROM_START);
            }
        }
    }

    /**
     * Bound to the looper of the thread that constructs the fragment; every tick after the first
     * runs there.
     */
    Handler handler = new Handler();
    /**
     * Each tick reschedules itself first, so an exception later in the tick is caught and the loop
     * keeps running. It subtracts 1 from the time left of each course on sale and ends the sale
     * once that reaches 0, e.g. 1 -> 0 clears the on-sale flag. It redraws the list only when some
     * course changed.
     */
    private Runnable countdownTask = new Runnable() {

        @Override
        public void run() {
            try {
                handler.postDelayed(countdownTask, 1000);
                boolean needNotify = false;
                List<Course> courses = courseAdapter.getCourses();
                if (courses != null && courses.size() > 0) {
                    for (Course course : courses) {
                        if (course.getIsOnsale() == 1) {
                            course.getOnsaleInfo().setOnsaleTimeLeft(course.getOnsaleInfo().getOnsaleTimeLeft() - 1);
                            if (course.getOnsaleInfo().getOnsaleTimeLeft() <= 0) {
                                course.setIsOnsale(0);
                            }
                            needNotify = true;
                        }
                    }
                    if (needNotify) {
                        courseAdapter.notifyDataSetChanged();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * The first tick runs on a new thread; after that the Handler posts keep it going.
     */
    private void startCountdown() {
        new Thread(countdownTask).start();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            // Removing the pending tick ends the one-second loop once the fragment is destroyed.
            handler.removeCallbacks(countdownTask);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Pages the banner list. Each page view is inflated once, parked by destroyItem and reused; a
     * reused view gets its click handler and image rebound for its new position.
     */
    class BannerPagerAdapter extends PagerAdapter {
        /**
         * Counter that gives each newly inflated page its own view id; reused views keep the id
         * they were given.
         */
        private int nextViewId = Integer.MAX_VALUE;
        private Queue<View> recycledViews = new LinkedList<>();
        private Context context;
        private LayoutInflater inflater;
        private List<Banner> banners;
        private DisplayImageOptions imageOptions;

        public BannerPagerAdapter(Context context, List<Banner> banners) {
            this.context = context;
            this.banners = banners;
            inflater = LayoutInflater.from(context);
            imageOptions = new DisplayImageOptions.Builder()
                    .showImageOnLoading(R.drawable.wb_new_banner_default)
                    .showImageForEmptyUri(R.drawable.wb_new_banner_default)
                    .showImageOnFail(R.drawable.wb_new_banner_default)
                    .cacheInMemory(true)
                    .cacheOnDisk(true)
                    .build();
        }

        @Override
        public int getCount() {
            return banners.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, final int position) {
            // Reuses a parked view when one is queued, so no more views are inflated than the
            // pager keeps alive at once.
            View contentView = recycledViews.poll();
            if (contentView == null) {
                contentView = inflater.inflate(R.layout.item_banner, null);
                contentView.setId(nextViewId++);
            }
            FixedImageView imageView = (FixedImageView) contentView.findViewById(R.id.banner_view);
            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    openBanner(position);
                }
            });
            // The default banner drawable shows while loading, for an empty URL and on failure,
            // and images are cached in memory and on disk.
            BitmapUtil.displayImageWithConfig(imageView, banners.get(position).image_url, imageOptions);
            container.addView(contentView);

            return contentView;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            View contentView = (View) object;
            // Parks the view before removing it so the next instantiateItem can reuse it.
            recycledViews.add(contentView);
            container.removeView(contentView);
        }

        /**
         * Builds the launch extras from the banner. Post id, target URL and teacher id go in only
         * when positive or non-null, the share fields always go in, and SHARE_ABLE is true only
         * when share equals 1. ActivityRouter picks the screen from target_activity_id.
         */
        private void openBanner(int position) {
            Banner banner = banners.get(position);
            Bundle bundle = new Bundle();
            if (banner.post_id > 0) {
                bundle.putLong("POST_ID", banner.post_id);
            }

            if (banner.target_url != null) {
                bundle.putString("TARGET_URL", banner.target_url);
            }
            if (banner.teacherId > 0) {
                bundle.putInt("user_id", banner.teacherId);
            }
            bundle.putString("SHARE_TITLE", banner.share_title);
            bundle.putString("SHARE_CONTENT", banner.share_content);
            bundle.putString("SHARE_TARGET_URL", banner.share_target_url);
            bundle.putString("SHARE_IMAGE", banner.share_image);
            bundle.putBoolean("SHARE_ABLE", banner.share == 1);
            ActivityRouter.startTarget(context, banner.target_activity_id, bundle);
        }
    }
}
