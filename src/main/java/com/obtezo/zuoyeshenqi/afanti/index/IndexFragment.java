/*
 * Builds the home tab. initViews finds the index views and wires the feature tabs, the composition
 * chooser overlay, the network-error view and the activity image, then moves the index header into
 * a RecyclerView as the header row of a paged feed. Index content comes from one CourseApi request
 * in loadIndexData. That request runs from bindListeners, from a tap on the error view once a
 * network exists, from reloadPage, and from notifyRestart when needsReload is set. A parsed
 * response becomes indexPojo, which fills the banner pager, the section pager, the activity image
 * and the logo, and which the diagnosis tab and activity image read on click. Feed paging is
 * guarded by feedLoading and feedLoadEnd: FeedCallback writes them and the scroll listener reads
 * them.
 */
package com.obtezo.zuoyeshenqi.afanti.index;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.obtezo.toptutor.R;
import com.obtezo.zuoyeshenqi.afanti.activity.BackActionBarActivity;
import com.obtezo.zuoyeshenqi.afanti.activity.BrowserNewActivity;
import com.obtezo.zuoyeshenqi.afanti.activity.ChineseCompositionMainActivity;
import com.obtezo.zuoyeshenqi.afanti.activity.EnglishCompositionMainActivity;
import com.obtezo.zuoyeshenqi.afanti.activity.EnglishDictionaryActivity;
import com.obtezo.zuoyeshenqi.afanti.basicclass.Banner;
import com.obtezo.zuoyeshenqi.afanti.diagnosis.DiagnosisActivity;
import com.obtezo.zuoyeshenqi.afanti.feeds.inflater.FeedInflater;
import com.obtezo.zuoyeshenqi.afanti.fragment.TabHostBaseFragment;
import com.obtezo.zuoyeshenqi.afanti.index.pojo.IndexPojo;
import com.obtezo.zuoyeshenqi.afanti.practice.PracticeActivity;
import com.obtezo.zuoyeshenqi.afanti.utils.ObtezoUtils;
import com.obtezo.zuoyeshenqi.afanti.view.FixedImageView;
import com.obtezo.zuoyeshenqi.afanti.widget.banner.AutoLoopViewPager;
import com.obtezo.zuoyeshenqi.afanti.widget.banner.CirclePageIndicator;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

import unnamed.ActivityRouter;
import unnamed.CourseApi;
import unnamed.DatabaseUtils;
import unnamed.DeviceUtils;
import unnamed.AvatarLoader;
import unnamed.HomeFragmentAdapter;
import unnamed.HomepageInflater;
import unnamed.IndexSectionAdapter;
import unnamed.JsonHelper;
import unnamed.NetworkUtils;
import unnamed.ResponseCallback;
import unnamed.ResponseCodeParser;
import unnamed.ToastUtil;

/**
 * Home tab showing the banner carousel, four feature tabs, the composition chooser overlay and the
 * section pager, all filled from one index request, as the header row of the home article feed
 * below them (HomepageInflater's pages in a HomeFragmentAdapter).
 */
public class IndexFragment extends TabHostBaseFragment {

    private TextView guideText;
    private RelativeLayout bannerLayout;
    private AutoLoopViewPager bannerPager;
    private CirclePageIndicator bannerIndicator;
    /**
     * Shown when there is no network at setup or when the index request fails; a tap with a
     * network present hides it and retries.
     */
    private TextView networkErrorView;

    private TextView compositionTab;
    private TextView dictTab;
    private TextView diagnosisTab;
    private TextView practiceTab;

    /**
     * Composition chooser overlay. The composition tab shows it; tapping its background, the close
     * button or either paper image hides it.
     */
    private RelativeLayout guideZuowenLayout;
    private ImageView experienceImage;
    private ImageView englishPaperImage;
    private ImageView chinesePaperImage;
    private TextView aboutText;
    private ViewPager indexViewPager;
    private ImageView logoImage;

    /**
     * Last parsed index response. It is null until a response parses, so every click handler that
     * reads it checks for null first.
     */
    private IndexPojo indexPojo;
    /**
     * Starts empty and only gets items when an index response carries exactly one section.
     */
    private IndexSectionAdapter indexAdapter;

    /**
     * Banners last passed to setBanners; BannerPagerAdapter's click handler looks entries up here
     * by page position.
     */
    public List<Banner> bannerList;

    private HomepageInflater feedInflater;
    private HomeFragmentAdapter feedAdapter;
    /** true once a feed page came back empty; false while more pages may follow */
    private boolean feedLoadEnd = true;
    /**
     * True while a feed page is in flight. It is set before the inflater is made, so the scroll
     * listener can't start a second load until a FeedCallback method clears it.
     */
    private boolean feedLoading;

    /**
     * Set by the main screen when the user's state changed while another tab was shown; the
     * index (whose payment status depends on the user) is loaded again when the screen restarts.
     */
    public static boolean needsReload;

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_index;
    }

    /**
     * Finds and wires all index views, shows the error view when offline, then hands the header to
     * the feed list; the index itself is not requested here.
     */
    @Override
    protected void initViews(View view) {
        ((BackActionBarActivity) getActivity()).setStatusBarHoldView(view.findViewById(R.id.statusbar_index));

        guideText = (TextView) view.findViewById(R.id.index_guide);
        bannerLayout = (RelativeLayout) view.findViewById(R.id.banner_layout);
        bannerPager = (AutoLoopViewPager) view.findViewById(R.id.banner_viewpager);
        bannerIndicator = (CirclePageIndicator) view.findViewById(R.id.banner_indicator);

        compositionTab = (TextView) view.findViewById(R.id.tab_composition);
        dictTab = (TextView) view.findViewById(R.id.tab_dict);
        diagnosisTab = (TextView) view.findViewById(R.id.tab_diagnosis);
        practiceTab = (TextView) view.findViewById(R.id.tab_practice);

        guideZuowenLayout = (RelativeLayout) view.findViewById(R.id.index_guide_zuowen);
        experienceImage = (ImageView) view.findViewById(R.id.index_experience);
        englishPaperImage = (ImageView) view.findViewById(R.id.index_english_paper);
        chinesePaperImage = (ImageView) view.findViewById(R.id.index_chinese_paper);
        aboutText = (TextView) view.findViewById(R.id.index_about);
        indexViewPager = (ViewPager) view.findViewById(R.id.index_viewpager);

        // The section pager gets a fixed height in dp: 370 when DeviceUtils reports 7.0 or higher,
        // 280 otherwise. applyDimension converts that to pixels for the screen density, e.g. 280
        // dp at density 3.0 gives 840 px.
        RelativeLayout.LayoutParams param = (RelativeLayout.LayoutParams) indexViewPager.getLayoutParams();
        if (DeviceUtils.getAndroidVersion(getActivity()) >= 7.0) {
            param.height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 370, getResources().getDisplayMetrics());
        } else {
            param.height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 280, getResources().getDisplayMetrics());
        }
        indexViewPager.setLayoutParams(param);
        // Created empty so the pager has an adapter before any data arrives; loadIndexData later
        // fills it through setItems.
        indexAdapter = new IndexSectionAdapter(getActivity(), new ArrayList<>());
        indexViewPager.setAdapter(indexAdapter);
        logoImage = (ImageView) view.findViewById(R.id.index_logo);

        networkErrorView = (TextView) view.findViewById(R.id.networkError);

        guideText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openUrl(ObtezoUtils.aE + "/web/fudao/m/appOptimised/tutorial.html");
            }
        });

        // Only reveals the chooser overlay; the composition screens themselves open from its two
        // paper images.
        compositionTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MobclickAgent.onEvent(getActivity(), "1.2");
                guideZuowenLayout.setVisibility(View.VISIBLE);
            }
        });

        dictTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MobclickAgent.onEvent(getActivity(), "1.3");
                // ensureDatabase is called only while no dictionary.db exists at the app's
                // database path, so once the file is there the dictionary screen opens straight
                // away.
                if (!getContext().getDatabasePath("dictionary.db").exists()) {
                    DatabaseUtils.ensureDatabase("dictionary.db");
                }
                getActivity().startActivity(
                        new Intent(getActivity(), EnglishDictionaryActivity.class));
            }
        });

        diagnosisTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MobclickAgent.onEvent(getActivity(), "1.4");
                // Needs both a network and a loaded index. Then payment_status chooses between the
                // diagnosis screen and a web page; if either is missing, only a toast appears.
                if (NetworkUtils.isNetworkAvailable() && indexPojo != null) {
                    if (indexPojo.payment_status) {
                        getActivity().startActivity(
                                new Intent(getActivity(), DiagnosisActivity.class));
                    } else {
                        openUrl(ObtezoUtils.aE + "/web/fudao/m/appOptimised/error-inspect-noAuth.html");
                    }
                } else {
                    ToastUtil.show("请连接网络！");
                }
            }
        });

        practiceTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MobclickAgent.onEvent(getActivity(), "1.5");
                getActivity().startActivity(
                        new Intent(getActivity(), PracticeActivity.class));
            }
        });

        guideZuowenLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                guideZuowenLayout.setVisibility(View.GONE);
            }
        });

        view.findViewById(R.id.index_close_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                guideZuowenLayout.setVisibility(View.GONE);
            }
        });

        // Setting even a null listener makes the content view clickable. Taps inside the card are
        // therefore consumed and never reach the background handler that hides the overlay.
        view.findViewById(R.id.index_guide_zuowen_content).setOnClickListener(null);

        experienceImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens the link only when a loaded index has an activity with a non-empty
                // target_url; otherwise the tap does nothing.
                if (indexPojo != null && indexPojo.activity != null && !TextUtils.isEmpty(indexPojo.activity.target_url)) {
                    openUrl(indexPojo.activity.target_url);
                }
            }
        });

        englishPaperImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MobclickAgent.onEvent(getActivity(), "1.2-1.1");
                getActivity().startActivity(
                        new Intent(getActivity(), EnglishCompositionMainActivity.class));
                // Hidden after the screen starts, so the chooser is closed when the user comes
                // back.
                guideZuowenLayout.setVisibility(View.GONE);
            }
        });

        chinesePaperImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MobclickAgent.onEvent(getActivity(), "1.2-2.1");
                getActivity().startActivity(
                        new Intent(getActivity(), ChineseCompositionMainActivity.class));
                guideZuowenLayout.setVisibility(View.GONE);
            }
        });


        networkErrorView = (TextView) view.findViewById(R.id.networkError);
        networkErrorView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // While still offline the tap does nothing and the error view stays shown.
                if (NetworkUtils.isNetworkAvailable()) {
                    networkErrorView.setVisibility(View.GONE);
                    loadIndexData();
                }
            }
        });
        // Offline at setup only shows the error view; nothing here retries on its own.
        if (!NetworkUtils.isNetworkAvailable()) {
            networkErrorView.setVisibility(View.VISIBLE);
        }
        // Must come after the header's child views are found, because initFeed detaches the header
        // from this layout.
        initFeed(view);
    }

    /**
     * The index views above head the feed list: they become the adapter's header row. Scrolling
     * to the last row loads the next feed page.
     */
    private void initFeed(View view) {
        View header = view.findViewById(R.id.index_header);
        ((ViewGroup) header.getParent()).removeView(header);
        RecyclerView feedList = (RecyclerView) view.findViewById(R.id.index_feed_list);
        final LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        feedList.setLayoutManager(layoutManager);
        // Set before the inflater exists because a cached page may call back immediately and clear
        // it; until some callback does, scrolling cannot request another page.
        feedLoading = true;
        feedInflater = new HomepageInflater(new FeedCallback());
        feedAdapter = new HomeFragmentAdapter(getActivity(), feedInflater);
        feedAdapter.setHeaderView(header);
        feedList.setAdapter(feedAdapter);
        feedList.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // Asks for the next page only when more may follow, no load is in flight, and the
                // last adapter row is visible. For example, with 21 rows the trigger is position
                // 20. feedLoading is set first so later scroll events don't repeat the request.
                if (!feedLoadEnd && !feedLoading
                        && layoutManager.findLastVisibleItemPosition() >= feedAdapter.getItemCount() - 1) {
                    feedLoading = true;
                    feedInflater.refresh();
                }
            }
        });
    }

    /**
     * Receives results from the feed inflater and updates the two flags and the adapter that the
     * scroll listener depends on.
     */
    class FeedCallback implements FeedInflater.InflaterCallback {
        @Override
        public void onDataLoaded() {
            feedLoading = false;
            // A cached page arrives while the inflater is being made, before the adapter exists.
            if (feedAdapter != null) {
                feedAdapter.refreshViewTypes();
                feedAdapter.notifyDataSetChanged();
            }
        }

        @Override
        public void setLoadEnd(boolean loadEnd) {
            feedLoadEnd = loadEnd;
        }

        /**
         * Only clears feedLoading and leaves feedLoadEnd as it was, so the next scroll to the
         * bottom tries again.
         */
        @Override
        public void onLoadFailed() {
            feedLoading = false;
        }
    }


    protected void loadData() {
        loadIndexData();
    }

    /**
     * The listeners are bound in initViews; once the views exist the index is loaded.
     */
    @Override
    protected void bindListeners() {
        loadData();
    }

    /**
     * Clears needsReload before requesting, so one flag causes one reload; a restart without the
     * flag changes nothing.
     */
    public void notifyRestart() {
        if (needsReload) {
            needsReload = false;
            loadIndexData();
        }
    }

    /**
     * Requests the index regardless of needsReload and leaves that flag untouched.
     */
    public void reloadPage() {
        loadIndexData();
    }

    /**
     * A transport error only shows the error view. An empty body, a body ResponseCodeParser
     * rejects, or an empty data field each show a toast and return before indexPojo is replaced,
     * so the earlier index and views stay as they were.
     */
    private void loadIndexData() {
        CourseApi.getInstance().getIndexData(new ResponseCallback<String>() {

            @Override
            public void onError(VolleyError e) {
                networkErrorView.setVisibility(View.VISIBLE);
            }

            @Override
            public void onSuccess(String result) {
                if (TextUtils.isEmpty(result)) {
                    ToastUtil.show("网络错误!");
                    return;
                }
                if (ResponseCodeParser.parseResult(result) == null) {
                    ToastUtil.showLong("网络错误!");
                    return;
                }
                String data = ResponseCodeParser.getData(result);
                if (TextUtils.isEmpty(data)) {
                    ToastUtil.showLong("获取失败!");
                    return;
                }
                // Whatever fromJson returns replaces indexPojo. A null result skips every view
                // update below and also leaves the click handlers on their null paths.
                indexPojo = JsonHelper.fromJson(data, IndexPojo.class);
                if (indexPojo != null) {
                    if (indexPojo.banners != null && indexPojo.banners.size() >= 0) {
                        // setBanners itself hides the banner area when the list is empty.
                        setBanners(indexPojo.banners);
                    }
                    // The about text and section pager change only when exactly one section
                    // arrives; any other count leaves them as they were.
                    if (indexPojo.section_info != null && indexPojo.section_info.size() == 1) {
                        aboutText.setVisibility(View.VISIBLE);
                        indexAdapter.setItems(indexPojo.section_info.get(0).items);
                    }
                    if (indexPojo.activity != null) {
                        Log.e("TAG", "url:" + indexPojo.activity.image_url);
                    }
                    // The activity image stays hidden unless an image URL is present; ImageLoader
                    // then loads it into the view asynchronously.
                    if (indexPojo.activity != null && !TextUtils.isEmpty(indexPojo.activity.image_url)) {
                        experienceImage.setVisibility(View.VISIBLE);
                        ImageLoader.getInstance().displayImage(indexPojo.activity.image_url, experienceImage);
                    }
                    // The logo appears for any response that parses, whatever fields it carries.
                    logoImage.setVisibility(View.VISIBLE);
                }
            }
        });

    }

    /**
     * Web pages from this screen open in BrowserNewActivity with the address under TARGET_URL, the
     * same key that banner clicks pass to the router.
     */
    private void openUrl(String url) {
        Intent intent = new Intent(getActivity(), BrowserNewActivity.class);
        Bundle bundle = new Bundle();
        bundle.putString("TARGET_URL", url);
        intent.putExtras(bundle);
        getActivity().startActivity(intent);
    }


    /**
     * A null or empty list hides the banner area. Otherwise each call installs a new adapter; two
     * or more banners auto-loop and get the dot indicator, while a single banner is locked against
     * swiping.
     */
    private void setBanners(List<Banner> banners) {
        if (banners == null || banners.size() == 0) {
            bannerLayout.setVisibility(View.GONE);
            return;
        }
        // Stored before the adapter is built, because banner clicks read bannerList rather than
        // the adapter's own list.
        this.bannerList = banners;

        bannerPager.setDirection(1500);
        bannerPager.setBoundaryCaching(true);
        BannerPagerAdapter bannerAdapter = new BannerPagerAdapter(getActivity(), banners);
        bannerPager.setAdapter(bannerAdapter);

        if (bannerList.size() > 1) {
            bannerPager.setAutoScrollDurationFactor(10.0);
            bannerPager.setInterval(5000L);
            bannerPager.startAutoLoop();

            bannerIndicator.setViewPager(bannerPager);
        } else {
            bannerPager.setCanScroll(false);
        }
    }

    /**
     * Restarts looping only after an index with a banner list has loaded; the pager check covers a
     * fragment whose views were never set up.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (bannerPager != null && indexPojo != null && indexPojo.banners != null) {
            bannerPager.startAutoLoop();
        }
    }

    /**
     * Stops looping while the tab is paused, under the same conditions onResume uses to restart
     * it.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (bannerPager != null && indexPojo != null && indexPojo.banners != null) {
            bannerPager.stopAutoLoop();
        }

    }

    /**
     * Views that destroyItem removes go into a queue, and the next instantiateItem reuses them, so
     * detached pages are rebound instead of inflated again.
     */
    class BannerPagerAdapter extends PagerAdapter {

        /**
         * Each newly inflated page gets a distinct id counting up from Integer.MAX_VALUE. The
         * increment wraps, so the second page gets Integer.MIN_VALUE.
         */
        private int viewIdCounter = Integer.MAX_VALUE;
        private Queue<View> recycledViews = new LinkedList<>();
        private DisplayImageOptions imageOptions;

        private Context context;
        private LayoutInflater inflater;
        private List<Banner> banners;

        public BannerPagerAdapter(Context context, List<Banner> banners) {
            this.context = context;
            this.banners = banners;
            inflater = LayoutInflater.from(context);

            // One placeholder drawable covers loading, an empty URL and a failed load; images are
            // kept in both the memory and disk caches.
            imageOptions = new DisplayImageOptions.Builder()
                    .showImageOnLoading(R.drawable.question_thumb_background)
                    .showImageForEmptyUri(R.drawable.question_thumb_background)
                    .showImageOnFail(R.drawable.question_thumb_background)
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
            // instantiateItem returns the page view itself, so a view matches only itself.
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, final int position) {
            // A recycled view keeps its earlier id and is rebound below with this position's image
            // and click listener.
            View rootView = recycledViews.poll();
            if (rootView == null) {
                rootView = inflater.inflate(R.layout.item_banner, null);
                rootView.setId(viewIdCounter++);
            }

            FixedImageView bannerImage = (FixedImageView) rootView.findViewById(R.id.banner_view);
            // A fresh listener captures this position and replaces any listener left on a recycled
            // view.
            bannerImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onBannerClick(position);
                }
            });

            AvatarLoader.display(bannerImage, banners.get(position).image_url, imageOptions);

            container.addView(rootView);
            return rootView;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            View rootView = (View) object;
            // Queued before removal so the next page created can take it from the queue.
            recycledViews.add(rootView);
            container.removeView(rootView);
        }

        /**
         * POST_ID is added only for a positive post_id and TARGET_URL only when non-null; the
         * share fields are always added. share and need_login become booleans by comparison with
         * 1, so a value of 2 gives false. ActivityRouter then picks the screen from
         * target_activity_id.
         */
        private void onBannerClick(int position) {
            Banner banner = bannerList.get(position);
            Bundle args = new Bundle();
            if (banner.post_id > 0) {
                args.putLong("POST_ID", banner.post_id);
            }
            if (banner.target_url != null) {
                args.putString("TARGET_URL", banner.target_url);
            }

            args.putString("SHARE_TITLE", banner.share_title);
            args.putString("SHARE_CONTENT", banner.share_content);
            args.putString("SHARE_TARGET_URL", banner.share_target_url);
            args.putString("SHARE_IMAGE", banner.share_image);
            args.putBoolean("SHARE_ABLE", banner.share == 1);

            args.putBoolean("NEED_LOGIN", banner.need_login == 1);

            ActivityRouter.startTarget(context, banner.target_activity_id, args);
        }

    }

}
