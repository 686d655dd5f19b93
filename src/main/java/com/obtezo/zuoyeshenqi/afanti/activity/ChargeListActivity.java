/*
 * Shows the recharge history in a pull-to-refresh list. Each onResume starts again from an empty
 * list and requests records with threshold 0. Pull-down clears the list and reloads from 0;
 * pull-up passes the charge time of the last loaded record as the threshold. The loading flag
 * makes pulls ignored while a request is in flight, and every reply clears it. Parsed records are
 * appended to indents and the balance is written to UserInfo. The screen then shows the list, the
 * empty view or the network-error tips.
 */
package com.obtezo.zuoyeshenqi.afanti.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.obtezo.toptutor.R;
import com.obtezo.zuoyeshenqi.afanti.payment.PayUtils;
import com.obtezo.zuoyeshenqi.afanti.utils.Indent;
import com.obtezo.zuoyeshenqi.afanti.utils.UserInfo;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.IndentAdapter;
import unnamed.Logger;
import unnamed.WBNetWorkManager;
import unnamed.PayResponseUtils;
import unnamed.AutoLoadMoreListener;
import unnamed.ResponseListener;
import unnamed.ToastUtil;

public class ChargeListActivity extends BackActionBarActivity {

    private static final String TAG = "ChargeListActivity";
    /**
     * Only compared inside loadPage, so the values just need to differ.
     */
    private static final int LOAD_MORE_REQUEST = 33;
    private static final int REFRESH_REQUEST = 34;
    private PullToRefreshListView listView;
    private LinearLayout tipsLayout;
    private ImageView tipsImage;
    private TextView tipsText;
    /**
     * The raw remain_balance from the latest successful reply, before it is formatted into
     * UserInfo.
     */
    private int remainBalance;
    private IndentAdapter adapter;
    /**
     * loadData replaces this list and pull-down clears it in place; updateAdapter passes the
     * current reference to the adapter.
     */
    private List<Indent> indents;
    private AutoLoadMoreListener listHelper;
    /**
     * Set by requestRecords and cleared in onRecordsLoaded. loadPage checks it, but loadData and
     * the retry click call requestRecords directly.
     */
    private boolean loading = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setActionBarAsBack("充值记录");
        initViews();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloading here means returning to the screen rebuilds the list from scratch and attaches
        // the listeners again.
        loadData();
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_charge_list;
    }

    private void initViews() {
        listView = (PullToRefreshListView) findViewById(R.id.lvChargeList);
        tipsLayout = (LinearLayout) findViewById(R.id.llTipsImage);
        tipsImage = (ImageView) findViewById(R.id.imvTipsImage);
        tipsText = (TextView) findViewById(R.id.tvTipsText);
    }

    private void loadData() {
        // A fresh list; an existing adapter keeps the old one until updateAdapter passes this one.
        indents = new ArrayList<>();
        // BOTH enables pull-down refresh and pull-up load more.
        listView.setMode(PullToRefreshBase.Mode.BOTH);
        requestRecords(0);
        // Runs on every loadData, so each resume builds a new AutoLoadMoreListener.
        setListeners();
    }


    private void setListeners() {
        setRefreshListener();//set listener for pull refresh
        initLoadMoreHelper();//set listener for load more
    }

    private void setRefreshListener() {
        listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                // Cleared first so the refreshed page replaces the old records instead of being
                // appended to them.
                indents.clear();
                loadPage(REFRESH_REQUEST);
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                loadPage(LOAD_MORE_REQUEST);
            }
        });
    }

    private void loadPage(int requestType) {
        // LOAD_MORE uses the last record's chargeTime as the threshold, or 0 when the list is
        // empty; REFRESH uses 0. For example, a last chargeTime of 5000 calls
        // requestRecords(5000). Any other type, or any call while loading, does nothing.
        if (!loading) {
            if (requestType == LOAD_MORE_REQUEST) {
                if (indents != null && indents.size() > 0) {
                    requestRecords(indents.get(indents.size() - 1).getChargeTime());
                } else {
                    requestRecords(0);
                }
            }
            if (requestType == REFRESH_REQUEST) {
                requestRecords(0);
            }
        }
    }

    private void requestRecords(long timeThreshold) {
        // Set before sending, so further pulls are ignored until the reply handler clears it.
        loading = true;
        WBNetWorkManager.getInstance().getRechargeRecords(timeThreshold, new ResponseListener<String>() {
            @Override
            public void onResponse(String response) {
                onRecordsLoaded(response);
            }

            @Override
            public void onError(VolleyError error) {
                onRecordsLoaded(null);
            }
        });
    }

    private void onRecordsLoaded(String response) {
        // Stopping the refresh animation and clearing the flag first means even a failed or
        // unparseable reply lets the next pull go through.
        listView.onRefreshComplete();
        loading = false;
        try {
            if (response == null) {
                // A null reply shows the network-error tips, and a tap on them retries from 0.
                toggleTips(true);
            } else {
                toggleTips(false);
                // Index 0 is the status string, index 1 an object holding remain_balance and index
                // 2 the array of records; a non-zero status does nothing further.
                JSONArray mJSONArray = new JSONArray(response);
                if (PayResponseUtils.getStatus(mJSONArray.getString(0)) == 0) {
                    JSONObject retObjs = new JSONObject(mJSONArray.getString(1));
                    remainBalance = retObjs.getInt("remain_balance");
                    UserInfo.getInstance().setCashBalance(PayUtils.formatFenToYuan(remainBalance));
                    JSONArray indentArray = new JSONArray(mJSONArray.getString(2));
                    for (int i = 0; i < indentArray.length(); i++) {
                        JSONObject indentJson = new JSONObject(indentArray.getString(i));
                        Indent indent = new Indent(indentJson);
                        indents.add(indent);
                    }
                    // The load-more helper is reset only when this page brought records.
                    if (listHelper != null && indentArray.length() > 0) {
                        listHelper.resetLoadMore();
                    }

                    // If records are already held and this page is empty, a no-more toast shows
                    // and the list stays as is; with nothing at all the empty view shows;
                    // otherwise the adapter refreshes. For example, 20 held and 0 returned gives
                    // the toast, and 0 held and 0 returned gives the empty view.
                    if (indents.size() > 0 && indentArray.length() == 0) {
                        ToastUtil.showLong("没有更多记录");
                    } else if (indents.size() == 0) {
                        showEmptyView(true);
                    } else {
                        updateAdapter();
                    }
                }
            }
        } catch (JSONException e) {
            // JSON errors are only logged; loading was already cleared above, so later pulls still
            // work.
            Logger.logVerbose(TAG, "onPostExecute() error: " + e);
        }
    }

    private void initLoadMoreHelper() {
        listHelper = new AutoLoadMoreListener(listView);
    }

    private void updateAdapter() {
        // The first call creates and attaches the adapter. Later calls pass the current list again
        // before notifying, which is needed because loadData replaces the list.
        if (adapter == null) {
            adapter = new IndentAdapter(this);
            adapter.setIndents(indents);
            listView.setAdapter(adapter);
        } else {
            adapter.setIndents(indents);
            adapter.notifyDataSetChanged();
        }
    }

    private void showEmptyView(boolean empty) {
        // Only the true case acts. The tip image and the "no records" text were already set by
        // toggleTips(false) in onRecordsLoaded, so only visibility changes here.
        if (empty) {
            listView.setVisibility(View.GONE);
            tipsLayout.setVisibility(View.VISIBLE);
        }
    }

    private void toggleTips(boolean showNoNetTips) {
        // True shows the no-network image, hides the text and the list, and makes the tips retry
        // on tap. False hides the tips, shows the list, drops the click listener and pre-sets the
        // empty-record image and text for showEmptyView.
        if (showNoNetTips) {
            tipsLayout.setVisibility(View.VISIBLE);
            tipsImage.setBackgroundResource(R.drawable.question_square_noweb);
            tipsText.setVisibility(View.GONE);
            listView.setVisibility(View.GONE);
            tipsLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Calls requestRecords directly, so new records are appended to the current
                    // indents list.
                    requestRecords(0);
                }
            });
        } else {
            tipsLayout.setVisibility(View.GONE);
            tipsImage.setBackgroundResource(R.drawable.tip_without_personality_news);
            tipsText.setText("暂无充值记录");
            listView.setVisibility(View.VISIBLE);
            tipsLayout.setOnClickListener(null);
        }
    }
}
