/*
 * Shows the signed-in user's saved collections as a paged list under a radar chart of per-subject
 * counts, with a tip row for upload status. Pages come from LoadingPageDao into the reused
 * pageBuffer and are appended to collections, the list the adapter shows; allCollections holds
 * every stored collection and feeds the upload tip and retries. onCreate loads the first page,
 * then builds the views, then starts or offers a sync. Each onResume reloads data and asks the
 * server for subject counts, which land in PreferenceStore and redraw the chart. The upload tip is
 * worked out on a background thread and applied through the handler.
 */
package com.obtezo.zuoyeshenqi.afanti.activity;

import android.animation.ObjectAnimator;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.getbase.floatingactionbutton.FloatingActionsMenu;
import com.github.mikephil.charting.charts.RadarChart;
import com.github.mikephil.charting.utils.Legend;
import com.github.mikephil.charting.utils.XLabels;
import com.github.mikephil.charting.utils.YLabels;
import com.obtezo.toptutor.R;
import com.obtezo.zuoyeshenqi.afanti.application.LeshangxueApplication;
import com.obtezo.zuoyeshenqi.afanti.basicclass.Collection;
import com.obtezo.zuoyeshenqi.afanti.synchronize.SynchronizeHelper;
import com.obtezo.zuoyeshenqi.afanti.utils.Code;
import com.obtezo.zuoyeshenqi.afanti.utils.ObtezoUtils;
import com.obtezo.zuoyeshenqi.afanti.utils.UserInfo;
import com.obtezo.zuoyeshenqi.afanti.view.QuestionSquareFilterView;
import com.obtezo.zuoyeshenqi.afanti.view.TopTip;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import unnamed.AppBootstrap;
import unnamed.CollectionAdapter;
import unnamed.CollectionSynchronizer;
import unnamed.CollectionUploader;
import unnamed.ColorTemplate;
import unnamed.DataSet;
import unnamed.DialogBuilder;
import unnamed.Entry;
import unnamed.EventTracker;
import unnamed.Highlight;
import unnamed.InstallationIdManager;
import unnamed.LineData;
import unnamed.LoadingPageDao;
import unnamed.Logger;
import unnamed.NewFavoriteListFilterView;
import unnamed.PayResponseUtils;
import unnamed.PreferenceStore;
import unnamed.NetworkManager2;
import unnamed.ResponseListener;

public class NewFavoriteListActivity extends BackActionBarActivity {

    /**
     * Tag for Logger calls; the four int constants below tell apart activity results and handler
     * messages.
     */
    private static final String TAG = "NewFavoriteListActivity: *** ";
    private static final int REQUEST_ADD_FAVORITE = 0x6770;
    private static final int REQUEST_EXTRA = 0x6780;
    private static final int MSG_SYNC_RESPONSE = 0x6790;
    private static final int REQUEST_SHOW_FAVORITE = 0x6800;
    /**
     * Rows on screen: paged and filtered, in the same order the adapter shows them.
     */
    private ListView favoriteList;
    private volatile ArrayList<Collection> collections;
    /**
     * Every stored collection, unfiltered; refreshData replaces the whole list rather than
     * changing it, and the volatile field lets the background tip thread see the new list.
     */
    private volatile ArrayList<Collection> allCollections;
    private CollectionAdapter adapter;
    private Context context;
    private ImageView syncProgressView;

    private RadarChart radarChart;
    private FloatingActionsMenu actionsMenu;
    /**
     * Per-subject counts from the last good server response; null until handleSyncResponse parses
     * one.
     */
    private HashMap<String, Integer> subjectCounts;
    /**
     * False during the first chart draw, so stored preference counts are used; set true once
     * initViews has drawn the chart, so later redraws use subjectCounts.
     */
    private boolean countsLoaded = false;
    private TextView filterText;
    private String filterValue = "";
    private String filterType = "";
    private ImageView menuArrow;
    /**
     * Set after a finished sync so the next refreshData restarts paging from offset 0 instead of
     * appending.
     */
    private boolean needReload = false;
    /**
     * Offset of the next page to read; loadCollectionPage returns the next value, and -1 stops the
     * scroll handler from asking for more.
     */
    private int pageOffset = 0;
    private int pageSize = 10;
    /**
     * Reused for every page load; after each call its contents are appended to collections.
     */
    private ArrayList<Collection> pageBuffer = new ArrayList<>();
    private QuestionSquareFilterView filterView;
    private ObjectAnimator rotateAnimator;
    boolean firstLoad = true;
    private NewFavoriteListFilterView filterPopup;

   private TopTip topTip; 
    /**
     * Created while the activity is built, so it posts to the main thread's looper;
     * updateUploadTip uses it to change the tip from its background thread.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_SYNC_RESPONSE:
                    Logger.logWarning(TAG, "handler response is " + (String) msg.obj);
                    handleSyncResponse((String) msg.obj);
                    break;
                default:
                    break;
            }
        }

    };

    @Override
    protected boolean useDefaultRootLayout() {
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        hideActionBar();
        context = this;
        collections = new ArrayList<>();
        allCollections = new ArrayList<>(collections);
        collections.clear();
        pageOffset = 0;
        // Loads the first page before initViews, because initViews hands pageBuffer's rows to the
        // adapter; empty filter strings mean no filter.
        pageOffset = LoadingPageDao.getInstance(LeshangxueApplication.getGlobalContext(),
                getResources().getString(R.string.db_name), UserInfo.getInstance().getUserId())
                .loadCollectionPage(pageOffset, pageSize, pageBuffer, "", "");
        initViews();
        // Runs after initViews so syncProgressView exists when the spinner is shown.
        checkSyncOnStart();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    public void backClick(View view) {
        finish();
    }

    /**
     * Adds a listener each time it is called, and starts the synchronizer only if it is idle. When
     * a sync completes, the listener sets needReload so refreshData clears the list and reloads
     * from offset 0, and it shows the tip at once.
     */
    private void startSync() {
        CollectionSynchronizer synchronizer = CollectionSynchronizer.getInstance();
        synchronizer.addSyncListener(new SynchronizeHelper.SynchronizeCallback<Collection>() {
            @Override
            public void onSyncError() {
                Logger.logVerbose(TAG, "onnetwork error.");
            }

            @Override
            public void onSyncComplete() {
                setSyncProgressVisible(false);
                //reload
                needReload = true;
                refreshData(true, true);
            }
        });
        setSyncProgressVisible(true);
        if (!synchronizer.isSynchronizing()) {
            synchronizer.startSync();
        }
    }

    /**
     * Builds the animator once and reuses it. It turns 180000 degrees in 750000 ms, so one full
     * turn takes 1500 ms for about 12.5 minutes per cycle, repeated forever until hidden. Does
     * nothing before syncProgressView is found.
     */
    private void setSyncProgressVisible(boolean visible) {
        if (syncProgressView != null) {
            if (rotateAnimator == null) {
                rotateAnimator = ObjectAnimator.ofFloat(syncProgressView, "rotation", 0, 180000);
                rotateAnimator.setDuration(750000);
                rotateAnimator.setRepeatCount(ObjectAnimator.INFINITE);
                rotateAnimator.setInterpolator(new LinearInterpolator());
            }
            if (visible) {
                syncProgressView.setVisibility(View.VISIBLE);
                rotateAnimator.start();
            } else {
                syncProgressView.setVisibility(View.INVISIBLE);
                rotateAnimator.end();
            }
        }
    }

    /**
     * Wires the list, its two headers (chart first, then TopTip), filter popups, paging on scroll,
     * row clicks and the add, history and review buttons.
     */
    private void initViews() {
        favoriteList = (ListView) findViewById(R.id.lvMyFavorite);

        ImageButton addButton = (ImageButton) findViewById(R.id.ibAddANewFavorite);
        ImageButton reviewButton = null;
        ImageButton historyButton = (ImageButton) findViewById(R.id.ibQuestionHistory);
        actionsMenu = (FloatingActionsMenu) findViewById(R.id.fabMenu);
        actionsMenu.setVisibility(View.GONE);
        final View headerView = LayoutInflater.from(context).inflate(R.layout.activity_note_review, null);
        reviewButton = (ImageButton) headerView.findViewById(R.id.start_review);
        radarChart = (RadarChart) headerView.findViewById(R.id.radar_chart);
        syncProgressView = (ImageView) findViewById(R.id.ivSyncProgress);
        //filter popup init
        LinearLayout llFilter = (LinearLayout) findViewById(R.id.llFilter);
        filterText = (TextView) findViewById(R.id.tvMenuInfo);

        menuArrow = (ImageView) findViewById(R.id.ivMenuArrow);
        // The status-bar spacer exists in both the header and the activity layout, so both are
        // registered.
        setStatusBarHoldView(headerView.findViewById(R.id.statusbar_favourite));
        setStatusBarHoldView(findViewById(R.id.statusbar_favourite));



        filterView = new QuestionSquareFilterView(context, filterText,
                new FilterSelectListener(), filterType, filterValue);
        filterView.setDismissCallback(new FilterDismissListener());
        llFilter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                filterView.show(QuestionSquareFilterView.PopDirection.DROP_DOWN,
                        QuestionSquareFilterView.PopPosition.FAVORITE);
                menuArrow.setImageResource(R.drawable.question_history_uprow);
            }
        });

        filterPopup = new NewFavoriteListFilterView(this);
        filterPopup.setFilterListener(new NewFavoriteListFilterView.OnFilterSelectedListener() {
            @Override
            public void onFilterSelected(String subject, String status) {
            }
        });
        initChart();

        countsLoaded = true;

        // Header order matters: the chart header is position 0 and the TopTip is position 1, which
        // the row-click handler relies on.
        favoriteList.addHeaderView(headerView);
        topTip = new TopTip(context);
        Logger.logDebug("TEST", "after New: toptip:" + topTip);
        favoriteList.addHeaderView(topTip);
        topTip.hideContent();
        
        collections.addAll(pageBuffer);
        adapter = new CollectionAdapter(this, collections);
        favoriteList.setAdapter(adapter);
        favoriteList.setOnScrollListener(new AbsListView.OnScrollListener() {

             @Override
             public void onScrollStateChanged(AbsListView view, int scrollState) {
             }

             @Override
             public void onScroll(AbsListView view, int firstVisibleItem,
                 int visibleItemCount, int totalItemCount) {
                 // While the chart header is the first row, the compact action bar appears once
                 // the header has scrolled up by more than its height minus the action bar height.
                 // For example, a 600 px header and a 150 px bar show it when the first child's
                 // top goes above -450.
                 if (firstVisibleItem == 0 && view.getChildAt(0) != null) {
                     //up to limit page.
                     if (-view.getChildAt(0).getTop() > headerView.getHeight() - getActionBarHeight()) {
                         //actionbar visible
                         findViewById(R.id.view_actionbarr_favourite).setVisibility(View.VISIBLE);
                     } else {
                         //actionbar invisible
                         findViewById(R.id.view_actionbarr_favourite).setVisibility(View.GONE);
                     }
                 }
                 // When the last row comes into view, the next page is read with the current
                 // filter fields and appended; a stored offset of -1 means nothing more to load.
                 if (firstVisibleItem == 0) {
                     //up to limit page.
                 } else if (firstVisibleItem + visibleItemCount >= totalItemCount) {
                     //touch bottom.
                     if (pageOffset == -1) {
                         return;
                     }
                     pageOffset = LoadingPageDao.getInstance(LeshangxueApplication.getGlobalContext(),
                             getResources().getString(R.string.db_name), UserInfo.getInstance().getUserId())
                             .loadCollectionPage(pageOffset, pageSize, pageBuffer, filterType, filterValue);
                     collections.addAll(pageBuffer);
                     adapter.notifyDataSetChanged();
                 }
             }
         });
        favoriteList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Header taps: only the TopTip at position 1 reacts, and only in the failed state,
                // by retrying all pending uploads.
                if (position < favoriteList.getHeaderViewsCount()) {
                    if (position == 1 && topTip.getNowStatus() == TopTip.NowStatus.UPLOAD_FAILED) {
                        uploadPendingCollections();
                    }
                    return;
                }
                if (collections.size() != 0) {
                    // Row positions count the headers, so with two headers position 2 maps to
                    // collections index 0.
                    Collection collection = collections.get(position - favoriteList.getHeaderViewsCount());
                    // Type 0 opens the collection's detail screen for a result so a delete there
                    // can update this list. Types 1 and 2 both open question detail with source
                    // code 18 and whichever of question and post are set.
                    switch (collection.getAskableType()) {
                        case 0:
                            Intent intent = new Intent(context, ShowNewFavoriteActivity.class)
                                    .putExtra("COLLECTION", collection);
                            startActivityForResult(intent, REQUEST_SHOW_FAVORITE);
                            break;
                        case 1:
                            Intent intentQuestion = new Intent(context, QuestionDetailActivity.class);
                            intentQuestion.putExtra("FROM_WHERE", 18);
                            if (collection.getQuestion() != null) {
                                intentQuestion.putExtra("QUESTION", collection.getQuestion());
                            }
                            if (collection.getPost() != null) {
                                intentQuestion.putExtra("POST", collection.getPost());
                            }
                            startActivity(intentQuestion);
                            break;
                        case 2:
                            Intent intentPost = new Intent(context, QuestionDetailActivity.class);
                            intentPost.putExtra("FROM_WHERE", 18);
                            if (collection.getQuestion() != null) {
                                intentPost.putExtra("QUESTION", collection.getQuestion());
                            }
                            if (collection.getPost() != null) {
                                intentPost.putExtra("POST", collection.getPost());
                            }
                            startActivity(intentPost);
                            break;
                        default:
                            break;
                    }
                }
            }
        });


        // The add and history buttons collapse the floating menu if it is open before leaving; the
        // menu is hidden here, so this only matters if it is shown elsewhere.
        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EventTracker.startPageByResId(R.string.umeng1_add_note_by_pohot , NewFavoriteListActivity.this);
                if (actionsMenu.isExpanded()) {
                    actionsMenu.collapse();
                }
                startActivityForResult(new Intent(context, AddNewFavoriteActivity.class), REQUEST_ADD_FAVORITE);
            }
        });

        historyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EventTracker.startPageByResId(R.string.umeng1_add_note_by_q_his , NewFavoriteListActivity.this);
                if (actionsMenu.isExpanded()) {
                    actionsMenu.collapse();
                }
                startActivity(new Intent(context,
                        QuestionHistoryActivity.class));
            }
        });
        reviewButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!isReviewEmpty()) {
                    Intent intent = new Intent(context, IntoReviewActivity.class);
                    startActivity(intent);
                }
            }
        });

    }

    /**
     * Results other than RESULT_OK are ignored. An added collection is appended at the end of the
     * list. A deleted one is removed by its first id match, then the list is topped up if it got
     * short.
     */
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        if (resultCode != RESULT_OK) {
            return;
        }
        if (requestCode == REQUEST_ADD_FAVORITE) {
            Collection collection = (Collection) data.getExtras().get("COLLECTION");
            collections.add(collection);
            adapter.notifyDataSetChanged();
        }
        if (requestCode == REQUEST_SHOW_FAVORITE) {
            long deletedId = data.getExtras().getLong("COLLECTION_ID");
            for (int i = 0; i < collections.size(); i++) {
                if (collections.get(i).getCollectionId() == deletedId) {
                    collections.remove(i);
                    break;
                }
            }
            loadMoreIfNeeded();
            adapter.notifyDataSetChanged();
        }
    }
    /**
     * Loads one more page only when fewer than 5 rows remain. For example, deleting one of 10 rows
     * leaves 9 and loads nothing, but going from 5 to 4 reads the next page.
     */
    void loadMoreIfNeeded() {
        if (collections.size() < 5) {
            pageOffset = LoadingPageDao.getInstance(LeshangxueApplication.getGlobalContext(),
                    getResources().getString(R.string.db_name), UserInfo.getInstance().getUserId())
                    .loadCollectionPage(pageOffset, pageSize, pageBuffer, filterType, filterValue);
            collections.addAll(pageBuffer);
            adapter.notifyDataSetChanged();
        }
    }
    /**
     * Review opens only when the DAO reports that at least one active collection exists.
     */
    boolean isReviewEmpty() {
        return LoadingPageDao.getInstance(LeshangxueApplication.getGlobalContext(),
                getResources().getString(R.string.db_name), UserInfo.getInstance().getUserId()).hasNoActiveCollections();
    }

    /**
     * Receives the exercise-count request from onResume and passes the body to the same parser
     * that handler messages use.
     */
    class CountResponseListener extends ResponseListener<String> {
        @Override
        public void onError(VolleyError error) {
            Logger.logVerbose("NewFavoriteListActivity", "Error " + error);
        }

        @Override
        public void onResponse(String response) {
            handleSyncResponse(response);
        }
    }

    /**
     * Expects a JSON array: element 0 is a status that PayResponseUtils must read as 0, and
     * element 1 is a JSON object string mapping subject keys to numeric strings. Each count is
     * stored in PreferenceStore under its key, which buildChartLabels reads later, and then the
     * chart is redrawn. A bad status or null body returns early. Any parse error is logged and
     * dropped, after which subjectCounts may hold only the keys read before the error.
     */
    private void handleSyncResponse(String response) {
        if (response == null ) {
            return;
        }
        JSONArray jsonArray;
        try {
            jsonArray = new JSONArray(response);
            if (PayResponseUtils.getStatus(jsonArray.getString(0)) != 0) {
                return ;
            }
            JSONObject jsonObjectCount = new JSONObject(jsonArray.getString(1));
            subjectCounts = new HashMap<>();
            Iterator<String> keys = jsonObjectCount.keys();
            while(keys.hasNext()) {
                String key = keys.next();
                Integer value = new Integer(jsonObjectCount.getString(key));
                subjectCounts.put(key, value);
                PreferenceStore.getInstance().putInt(key, value);
            }
            PreferenceStore.getInstance().applyChanges();
            initChart();
        } catch (Exception e) {
            Logger.logVerbose(TAG, "setBundle error: " + e.toString());
        }
    }

    /**
     * Sets the chart's style, then calls loadChartData, which picks the count source from
     * countsLoaded, then sets label and legend style.
     */
    private void initChart() {
        radarChart.setDescription("");
        radarChart.setUnit("");
        radarChart.setDrawUnitsInChart(true);
        radarChart.setWebLineWidth(1.5f);
        radarChart.setValueTextColor(Color.WHITE);
        radarChart.setWebColor(Color.WHITE);
        radarChart.setWebColorInner(Color.WHITE);
        radarChart.setWebLineWidthInner(0.75f);
        radarChart.setWebAlpha(100);
        radarChart.setDrawYValues(false);
        radarChart.setHighlightEnabled(false);
        radarChart.setDrawYLabels(false);

        loadChartData();

        XLabels xLabels = radarChart.getXLabels();
        xLabels.setTextSize(11f);
        xLabels.setTextColor(Color.WHITE);

        YLabels yLabels = radarChart.getYLabels();
        yLabels.setLabelCount(4);
        yLabels.setStartAtZero(true);

        Legend legend = radarChart.getLegend();
        legend.setPosition(Legend.LegendPosition.RIGHT_OF_CHART);
        legend.setForm(Legend.LegendForm.LINE);
        legend.setTextSize(11f);
        legend.setTextColor(Color.WHITE);
        legend.setXEntrySpace(7f);
        legend.setYEntrySpace(5f);
    }

    /**
     * Reads stored counts for the ten fixed subject names, keeping only those that have a key. If
     * none are stored, three subjects are given a count of 0 so the chart still has axes to draw.
     */
    private void buildChartLabels(ArrayList<Entry> yVals1, ArrayList<String> xVals) {
        String[] subjectNames = new String[] {"数学", "英语", "语文", "历史", "政治", "地理", "物理", "化学", "生物", "其他"};
        HashMap<String, Integer> subjectCount = new HashMap<>();
        for (String subject :subjectNames) {
            if (PreferenceStore.getInstance().hasKey(subject)) {
                subjectCount.put(subject, PreferenceStore.getInstance().getInt(subject, 0));
            }
        }
        if (subjectCount.isEmpty()) {
            subjectCount.put("数学", 0);
            subjectCount.put("语文", 0);
            subjectCount.put("英语", 0);
        }
        fillChartEntries(yVals1, xVals, subjectCount);
    }

    /**
     * Sorts subjects by count, ascending, and uses the sorted position as each entry's x index.
     * For example {A:5, B:2, C:7} gives labels B, A, C and entries (2,0), (5,1), (7,2). Ties keep
     * the HashMap's iteration order, which is not fixed. Because i stays below length, i % length
     * is just i.
     */
    private void fillChartEntries(ArrayList<Entry> yVals1, ArrayList<String> xVals, HashMap<String, Integer> subjectCounts) {
        List<Map.Entry<String, Integer>> subjectEntries =
                new ArrayList<>(subjectCounts.entrySet());

        //排序
        Collections.sort(subjectEntries, new Comparator<Map.Entry<String, Integer>>() {
            @Override
            public int compare(Map.Entry<String, Integer> o1, Map.Entry<String, Integer> o2) {
                return (o1.getValue() - o2.getValue());
            }
        });

        int length = subjectEntries.size();
        String[] xValue = new String[length];
        int labelIndex = 0;
        for (Map.Entry<String, Integer> mapping : subjectEntries) {
            xValue[labelIndex++] = mapping.getKey();
        }
        for (int i = 0; i < length; i++) {
            int count = subjectEntries.get(i).getValue();
            yVals1.add(new Entry(count, i));
            xVals.add(xValue[i % xValue.length]);
        }
        Logger.logDebug(TAG, "after sorted, xVals is " + xVals);
    }

    /**
     * Builds a single filled data set from the counts and replaces the chart data. Clearing any
     * highlight and calling invalidate makes the chart redraw with the new values.
     */
    private void loadChartData() {
        ArrayList<Entry> yVals1 = new ArrayList<Entry>();
        ArrayList<String> xVals = new ArrayList<>();

        if (countsLoaded) {
            yVals1.clear();
            xVals.clear();
            fillChartEntries(yVals1, xVals, subjectCounts);
        } else {
            yVals1.clear();
            xVals.clear();
            buildChartLabels(yVals1, xVals);
        }

        DataSet dataSet = new DataSet(yVals1, "会");
        dataSet.setColor(ColorTemplate.COLORS[4]);
        dataSet.setDrawFilled(true);
        dataSet.setLineWidth(2f);

        LineData data = new LineData(xVals, dataSet);
        radarChart.setData(data);
        radarChart.highlightValues((Highlight[]) null);
        radarChart.invalidate();
    }
    /**
     * The image view made here is never attached; the call's effect is to match the spinner to
     * whether a sync is already running.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private void initMenuSync(Menu menu) {
        ImageView syncView = new ImageView(this);
        syncView.setImageResource(R.drawable.action_synchronize);
        setSyncProgressVisible(CollectionSynchronizer.getInstance().isSynchronizing());
    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.activity_new_favorite_list, menu);
        initMenuSync(menu);
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Refreshes the list and works the tip out on a background thread. It then builds three
     * request values, each from the time, install id, program tag and app version and from the
     * values before it, and asks for exercise counts. Unless needReload is set, each resume
     * appends the next page from the current offset.
     */
    @Override
    public void onResume() {
        ObtezoUtils.checkLoginOrRegister(this);

        refreshData(true, false);
        long currentTime = System.currentTimeMillis();
        String installId = InstallationIdManager.getInstance().getOrCreateInstallId();
        String pgm = "a";
        String appVersion = AppBootstrap.getAppVersionName();
        Code codeInstance = new Code();
        String a = codeInstance.getA(currentTime, installId, pgm, appVersion);
        String b = codeInstance.getB(currentTime, installId, pgm, appVersion, a);
        String c = codeInstance.getC(currentTime, installId, pgm, appVersion, a, b);
        NetworkManager2 networkManager = NetworkManager2.getInstance();
        networkManager.getUserExerciseInfo(a, b, c, new CountResponseListener());
        super.onResume();
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_my_new_favorite_list;
    }

    /**
     * Counts allCollections by status 0 to 3 (new, uploading, uploaded, failed), ignoring any
     * other value, then picks the next tip state from the current one. Changes are posted to the
     * handler because this may run off the main thread, and the counts array is final so the
     * runnables can read it.
     */
    private void updateUploadTip() {
        // reset number
        final int counts[] = {0, 0, 0, 0};
        // count collections per status: new, uploading, upload success, upload failed
        for (Collection current : allCollections) {
            int status = current.getStatus().questionStatus;
            switch (status) {
            case 0:
            case 1:
            case 2:
            case 3:
                counts[status] ++;
                break;
            default:
                break;
            }
        }
        Logger.logDebug("NewFavoriteList", "新建、上传中、上传成功、上传失败" + counts[0]
                + ", " + counts[1]
                + ", " + counts[2]
                + ", " + counts[3] + ", topTip's status:" + topTip.getNowStatus());

        /**
         * filter done, update the topTip
         */
        switch (topTip.getNowStatus()) {

        // From DEFAULT, any upload in progress shows UPLOADING with new+uploading+failed.
        // Otherwise any new or failed collection shows the retry prompt with that total. For
        // example counts {2,0,5,1} give a prompt for 3.
        case DEFAULT:
            if (counts[1] != 0) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        topTip.setTipStatas(TopTip.NowStatus.UPLOADING);
                        topTip.setNumber(counts[1]
                                + counts[3]
                                + counts[0]);

                    }
                });
            } else if (counts[3]
                    + counts[0] != 0) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        topTip.setTipStatas(TopTip.NowStatus.UPLOAD_FAILED);
                        topTip
                                .setStatusHits("有" + (counts[3]
                                        + counts[0])
                                        + "道错题没有上传, 点击重新上传");

                    }
                });
            } else {// default
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        topTip.setTipStatas(TopTip.NowStatus.DEFAULT);
                    }
                });
            }
            break;
        // From UPLOAD_FAILED, the prompt stays with a fresh count while anything is pending, and
        // goes back to DEFAULT once nothing is.
        case UPLOAD_FAILED:
            if (counts[3]
                    + counts[0] != 0) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        topTip.setTipStatas(TopTip.NowStatus.UPLOAD_FAILED);
                        topTip
                                .setStatusHits("有" + (counts[3]
                                        + counts[0])
                                        + "道错题没有上传, 点击重新上传");

                    }
                });
            } else {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        topTip.setTipStatas(TopTip.NowStatus.DEFAULT);
                    }
                });
            }
            break;
        // These states are left alone here; uploadListener moves the tip out of them as uploads
        // report back.
        case UPLOADING:// uploading updating at listener.
        case UPLOAD_SUCCESS:
        default:
            break;
        }
    }
    /**
     * Always reloads allCollections with every filter empty. When asked to reload the list, it
     * first resets paging if needReload is set, then appends the next page with the current
     * filter. The tip is updated inline or on a new thread.
     */
    private void refreshData(boolean reloadListView, boolean showUpdateTipInstantly) {
        // The tip and the retry upload go through every stored collection, not only the pages shown.
        ArrayList<Collection> stored = new ArrayList<>();
        LoadingPageDao.getInstance(LeshangxueApplication.getGlobalContext(),
                getResources().getString(R.string.db_name), UserInfo.getInstance().getUserId())
                .loadCollections("", "", "", "", stored);
        allCollections = stored;
        if (reloadListView) {
            if (needReload) {
                pageOffset = 0;
                collections.clear();
                needReload = false;
            }
            pageOffset = LoadingPageDao.getInstance(LeshangxueApplication.getGlobalContext(),
                    getResources().getString(R.string.db_name), UserInfo.getInstance().getUserId())
                    .loadCollectionPage(pageOffset, pageSize, pageBuffer, filterType, filterValue);
            collections.addAll(pageBuffer);
            adapter.notifyDataSetChanged();
        }

        if (showUpdateTipInstantly) {
            updateUploadTip();
        } else {
            new Thread() {
                @Override
                public void run() {
                    updateUploadTip();
                }
            }.start();
        }
    }


    /**
     * Queues collections with status 0 or 3 and starts the uploader only if it is idle. While an
     * upload runs, a tap just attaches the listener again so this screen gets progress.
     */
    private void uploadPendingCollections() {
        ArrayList<Collection> waitingCollections = new ArrayList<>();
        // pick collections that are new or failed to upload
        for (Collection current : allCollections) {
            switch (current.getStatus().questionStatus) {
                case 0:
                case 3:
                    waitingCollections.add(current);
                    break;
                default:
                    break;
            }
        }
        CollectionUploader collectionUploader = CollectionUploader.getInstance();
        collectionUploader.setListener(uploadListener);
        if (!collectionUploader.isUploading()) {
            collectionUploader.enqueueCollections(waitingCollections);
            collectionUploader.startUpload();
        }
    }

    /**
     * Points the arrow back down when the popup closes, then shows the popup under the anchor
     * view.
     */
    private void showFilterPopup(View anchor) {
        filterPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                if (menuArrow != null) {
                    menuArrow.setImageResource(R.drawable.question_history_downrow);
                }
            }
        });
        filterPopup.showAsDropDown(anchor);
    }

    /**
     * Restarts paging at offset 0 with the given filter. The scroll handler reads filterType and
     * filterValue, so callers must set those fields too for later pages to match.
     */
    private void reloadWithFilter(String type, String value) {
        pageOffset = 0;
        collections.clear();
        pageOffset = LoadingPageDao.getInstance(LeshangxueApplication.getGlobalContext(),
                getResources().getString(R.string.db_name), UserInfo.getInstance().getUserId())
                .loadCollectionPage(pageOffset, pageSize, pageBuffer, type, value);
        collections.addAll(pageBuffer);
        adapter.notifyDataSetChanged();
    }
    /**
     * Once the user has confirmed a sync, the SHOW_SYN flag makes every later start sync at once.
     * Until then each start asks again, since cancel leaves the flag unset.
     */
    public void checkSyncOnStart() {
        boolean needSync = PreferenceStore.getInstance().getBoolean("SHOW_SYN", false);
        if (needSync) {
            startSync();
        } else {
            showSyncConfirmDialog();
        }
    }

    /**
     * Asks whether to sync all past favorites. The dialog cannot be closed by tapping outside, and
     * only confirming starts the sync and saves the flag.
     */
    public void showSyncConfirmDialog() {

            final DialogBuilder dialogBuilder = new DialogBuilder(this);
            dialogBuilder.setTitle("同步历史所有收藏？");
            AlertDialog alertDialog = dialogBuilder.createDialog();
            alertDialog.setCanceledOnTouchOutside(false);
            alertDialog.show();
            dialogBuilder.setNegativeButton("取消", 
                    new DialogBuilder.DialogClickListener() {
                        @Override
                        public void onClick(Dialog dialog) {
                            dialog.dismiss();
                        }
                            
            });
            dialogBuilder.setPositiveButton("确定", 
                    new DialogBuilder.DialogClickListener() {
                        @Override
                        public void onClick(Dialog dialog) {
                            dialog.dismiss();
                            startSync();
                            PreferenceStore.getInstance().putBoolean("SHOW_SYN", true).applyChanges();
                        }
                    });
    }

    class FilterDismissListener implements QuestionSquareFilterView.DismissListener {

        @Override
        public void onFilterDismissed() {
                if (menuArrow != null) {
                    menuArrow.setImageResource(R.drawable.question_history_downrow);
                }
        }
    }
    /**
     * Stores the chosen subject and tag, reloads from the first page, and shows both joined. When
     * both are the "all" label, it shows that label once instead of twice.
     */
    class FilterSelectListener implements QuestionSquareFilterView.FilterCallback {

        @Override
        public void onFilter(String subject, String tag) {
            filterType = subject;
            filterValue = tag;
            reloadWithFilter(filterType, filterValue);
            String displayText = subject + tag;
            if (displayText.equals("全部全部")) {
                displayText = "全部";
            }
            filterText.setText(displayText);
        }
    }
    /**
     * Drives the tip from uploader callbacks: progress shows UPLOADING with the reported number,
     * errors show the retry state, and success shows UPLOAD_SUCCESS. Every callback checks that
     * topTip exists first.
     */
    private UploadListener uploadListener = new UploadListener() {

        @Override
        public void onUploadProgress(int status) {
            if (topTip != null) {
                
                Logger.logDebug("TEST", "onUploading, toptip:" + topTip);

                topTip.setTipStatas(TopTip.NowStatus.UPLOADING);
                topTip.setNumber(status);
            }
        }

        @Override
        public void onUploadError() {
            if (topTip != null) {

                Logger.logDebug("TEST", "onError, toptip:" + topTip);

                topTip.setTipStatas(TopTip.NowStatus.UPLOAD_FAILED);
            }

        }

        @Override
        public void onUploadSuccess() {
            if (topTip != null) {

                Logger.logDebug("TEST", "onPublishSuccess toptip:" + topTip);
                topTip.setTipStatas(TopTip.NowStatus.UPLOAD_SUCCESS);
            }
        }
    };
    /**
     * Callbacks that CollectionUploader's setListener receives; onUploadProgress's argument is
     * shown as the tip's number.
     */
    public interface UploadListener {
        public void onUploadProgress(int status);
        public void onUploadError();
        public void onUploadSuccess();
    }
}
