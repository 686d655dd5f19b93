/*
 * Shows the user's consumption records from the server in a pull-to-refresh list, with pull-down
 * refresh, pull-up load-more and a retry button. onCreate finds the views, reads the starting
 * values from the launch bundle, then fires a refresh. requestRecords works out per-type cursor
 * ids from the tail of the list, and requestConsumeRecords queues the request and merges the reply
 * into the shared expenses list that the adapter renders. The loading flag lets one request run at
 * a time, and loadMode, read when the reply arrives, decides whether the reply replaces or extends
 * the list.
 */
package com.obtezo.zuoyeshenqi.afanti.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.android.volley.VolleyError;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.obtezo.toptutor.R;
import com.obtezo.zuoyeshenqi.afanti.payment.PayUtils;
import com.obtezo.zuoyeshenqi.afanti.utils.Expense;
import com.obtezo.zuoyeshenqi.afanti.utils.ObtezoUtils;
import com.obtezo.zuoyeshenqi.afanti.utils.UserInfo;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.AppLog;
import unnamed.ApiResult;
import unnamed.AutoLoadMoreListener;
import unnamed.ExpenseListAdapter;
import unnamed.FormRequest;
import unnamed.NetworkManager;
import unnamed.ResponseDecoder;
import unnamed.VolleyCallbacks;

public class ConsumeHistoryActivity extends BackActionBarActivity
{

    /**
     * Remaining balance, first taken from the launch bundle and then overwritten with
     * remain_balance from each successful response.
     */
    private int balance;
    /**
     * Only ever switched to true by a response, never back to false.
     */
    private boolean isVip;
    private int luckMoney;
    /**
     * Shared list: the adapter gets this same reference, so it must stay non-null and is cleared
     * or appended to in place.
     */
    private ArrayList<Expense> expenses;
    private final String tag = "ConsumeHistoryActivity";

    private PullToRefreshListView recordList;
    private ExpenseListAdapter expenseAdapter;
    private LinearLayout emptyView;
    private ImageButton noNetButton;
    private AutoLoadMoreListener listHelper;
    /**
     * Set when a request is queued and cleared by both the response and error callbacks, so pulls
     * or retries made meanwhile are dropped.
     */
    private boolean loading = false;

    private static final int MODE_LOAD_MORE = 33;
    private static final int MODE_REFRESH = 34;
    /**
     * Set just before each requestRecords call; it picks the cursor values sent and whether the
     * reply clears the list first.
     */
    private int loadMode;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setActionBarAsBack("消费记录");
        // Must run before initData, because setupRefresh and the callbacks use recordList,
        // emptyView and noNetButton.
        initViews();
        // Runs before the first request so expenses is non-null when the reply calls clear and add
        // on it.
        readIntentExtras();
        initData();
    }

    private void initViews() {
        recordList = (PullToRefreshListView) findViewById(R.id.consumehistory);
        emptyView = (LinearLayout) findViewById(R.id.llEmpty);
        noNetButton = (ImageButton) findViewById(R.id.consumehistory_nonet);
        // Retry always does a full refresh, not a load-more.
        noNetButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                loadMode = MODE_REFRESH;
                requestRecords();
            }
        });
    }

    private void readIntentExtras() {
        Intent intent = getIntent();
        Bundle bundle = intent.getBundleExtra("EXPENSES");
        expenses = bundle.getParcelableArrayList("EXPENSES");
        balance = bundle.getInt("expenseAmount", 0);
        isVip = bundle.getBoolean("isVIP", false);
        luckMoney = bundle.getInt("luckmoney");
        // The bundle may lack the list, so an empty one keeps size, clear and add from failing.
        if (expenses == null) {
            expenses = new ArrayList<Expense>();
        }
    }

    /**
     * Init data structure and fill View via adapter.
     */
    private void initData() {
        setupRefresh();
        loadMode = MODE_REFRESH;
        requestRecords(); // initialize expenses with server data
    }

    /**
     * Called after each successful reply; it shows either the list or the empty placeholder, never
     * both.
     */
    void updateEmptyState() {
        if (expenses.size() == 0) {
            recordList.setVisibility(View.INVISIBLE);
            emptyView.setVisibility(View.VISIBLE);
        } else {
            emptyView.setVisibility(View.INVISIBLE);
            recordList.setVisibility(View.VISIBLE);
        }
    }


    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_consumehistory;
    }

    private void setupRefresh() {
        // BOTH turns on pull-down (refresh) and pull-up (load more) gestures.
        recordList.setMode(PullToRefreshBase.Mode.BOTH);
        recordList.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                loadMode = MODE_REFRESH;
                requestRecords();
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                loadMode = MODE_LOAD_MORE;
                requestRecords();
            }
        });
        listHelper = new AutoLoadMoreListener(recordList);
    }

    private void requestRecords() {
        if (loading) {
            return;
        }
        // Load-more sends, for each record type, the id of the last such record already in the
        // list.
        if (loadMode == MODE_LOAD_MORE) {
            if (expenses != null && expenses.size() > 0) {
                String lastFAQReocrd = "0";
                String lastAnswerRecord = "0";
                String lastLiveRecord = "";
                // Walks backward from the end and stops once all three cursors are set. For
                // example, if the list ends with faq id "7", answer id "9" and live id "4", the
                // first three steps set live "4", answer "9" and faq "7", and the fourth breaks. A
                // type with no record keeps the same starting value that a refresh sends.
                for (int i = expenses.size() - 1; i >= 0; i--) {
                    if ("0".equals(lastFAQReocrd) || "0".equals(lastAnswerRecord) || "".equals(lastLiveRecord)) {
                        Expense e = expenses.get(i);
                        if (e.getType() == 1) {
                            // faq
                            if ("0".equals(lastFAQReocrd)) {
                                lastFAQReocrd = e.getConsumeRecordId();
                            }
                        } else if (e.getType() == 2) {
                            // answer
                            if ("0".equals(lastAnswerRecord)) {
                                lastAnswerRecord = e.getConsumeRecordId();
                            }
                        } else {
                            // live
                            if ("".equals(lastLiveRecord)) {
                                lastLiveRecord = e.getConsumeRecordId();
                            }
                        }
                    } else {
                        break;
                    }
                }
                requestConsumeRecords(lastFAQReocrd, lastAnswerRecord, lastLiveRecord);
            } else {
                // With nothing loaded yet, load-more falls back to the refresh starting values.
                requestConsumeRecords("0", "0", "");
            }
        }
        // Kept separate from the check above; only one of the two matches a given loadMode.
        if (loadMode == MODE_REFRESH) {
            requestConsumeRecords("0", "0", "");
        }
    }

    private void requestConsumeRecords(String lastFAQReocrd, String lastAnswerRecord, String lastLiveRecord) {
        // Set before queuing, so the guard in requestRecords blocks repeat calls until a callback
        // clears it.
        loading = true;
        StringBuilder url = new StringBuilder(ObtezoUtils.API_HOST + "/api/live/v1/user/consume_records");
        FormRequest request = new FormRequest.Builder().setUrl(url.toString()).setMethod(0)
            .addCommonParams()
            .putParam("last_faq_record_id", lastFAQReocrd)
            .putParam("last_answer_record_id", lastAnswerRecord)
            .putParam("last_live_record_id", lastLiveRecord)
            .setListeners(new VolleyCallbacks.ResponseListener<String>() {
                @Override
                public void onResponse(String response) {
                    // Ends the pull animation before parsing, so it stops even if parsing throws.
                    recordList.onRefreshComplete();
                    loading = false;
                    try {
                        ApiResult apiResult = ResponseDecoder.parseMeta(response);
                        // A reply whose meta cannot be parsed is shown as the no-network state.
                        if (apiResult == null) {
                            showNoNetState(true);
                        } else {
                            showNoNetState(false);
                            // Only status 0 is handled as success; any other status shows the
                            // retry button.
                            if (apiResult.getStatus() == 0) {
                                String dataStr = ResponseDecoder.getData(response);
                                JSONObject dataJson = new JSONObject(dataStr);
                                JSONObject user_account = dataJson.getJSONObject("user_account");
                                balance = user_account.getInt("remain_balance");
                                if (user_account.getInt("member_user") == 1) {
                                    isVip = true;
                                }
                                // Stores the balance, passed through PayUtils.formatFenToYuan, in
                                // the UserInfo singleton so other screens can read it.
                                UserInfo.getInstance().setCashBalance(PayUtils.formatFenToYuan(user_account.getInt("remain_balance")));
                                JSONArray consumeRecords = dataJson.getJSONArray("consume_records");
                                // Refresh replaces the list; load-more keeps the current records
                                // and adds the new page after them.
                                if (loadMode == MODE_REFRESH) {
                                    expenses.clear();
                                }
                                for (int i = 0; i < consumeRecords.length(); i++) {
                                    // Each array entry is read as a string and parsed again into
                                    // its own JSONObject before being built into an Expense.
                                    JSONObject expenseObj = new JSONObject(consumeRecords.getString(i));
                                    Expense expense = new Expense(expenseObj);
                                    expenses.add(expense);
                                }
                                // The auto-load helper is re-armed only when the page brought
                                // records, so an empty page does not trigger it again.
                                if (listHelper != null && consumeRecords.length() > 0) {
                                    listHelper.resetLoadMore();
                                }
                                // Runs after showNoNetState(false), which hid the empty view, so
                                // the empty placeholder comes back when the list has no records.
                                updateEmptyState();
                                // The adapter is built on the first successful reply around the
                                // shared list; later replies hand it the list again through
                                // setExpenses.
                                if (expenseAdapter == null) {
                                    expenseAdapter = new ExpenseListAdapter(ConsumeHistoryActivity.this, expenses);
                                    recordList.setAdapter(expenseAdapter);
                                } else {
                                    expenseAdapter.setExpenses(expenses);
                                }
                            } else {
                                showNoNetState(true);
                            }
                        }
                    } catch (JSONException e) {
                        // A malformed body is only logged; loading and the pull animation were
                        // already reset above, so the user can pull again.
                        AppLog.logVerbose(tag, "onPostExecute() error: " + e);
                    }
                }
            }).setErrorListener(new VolleyCallbacks.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Clearing the flag here lets the retry button or a new pull send another request.
                loading = false;
                showNoNetState(true);
            }
        }).build();
        NetworkManager.getInstance().addRequest(request);
    }

    /**
     * Both branches hide the empty view; on success updateEmptyState decides afterwards whether it
     * should show.
     */
    void showNoNetState(boolean noNet) {
        if (noNet) {
            noNetButton.setVisibility(View.VISIBLE);
            emptyView.setVisibility(View.INVISIBLE);
            recordList.setVisibility(View.INVISIBLE);
        } else {
            noNetButton.setVisibility(View.INVISIBLE);
            emptyView.setVisibility(View.INVISIBLE);
            recordList.setVisibility(View.VISIBLE);
        }
    }
}
