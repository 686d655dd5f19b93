/*
 * Lists the user's package purchase records in a pull-to-refresh list that is fetched from the
 * server page by page. recordId is the paging cursor that the pull handlers and handleRecords
 * share. A value of 0 asks for the first page and replaces the rows, while a pull-up sets it to
 * the last shown record's id and appends the next page. A failed or rejected request hides the
 * content and shows a retry button, and a reminder from the server can show a bottom bar that
 * opens a recharge page in the in-app browser.
 */
package com.obtezo.zuoyeshenqi.afanti.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.obtezo.toptutor.R;
import com.obtezo.zuoyeshenqi.afanti.pojo.WhiteboardPackageRecords;

import org.json.JSONException;
import org.json.JSONObject;

import unnamed.GenericVolleyListener;
import unnamed.JsonHelper;
import unnamed.RechargeCardAdapter;
import unnamed.ToastUtils2;
import unnamed.WBNetWorkManager;

public class RechargeCardsActivity extends BackActionBarActivity {
    private PullToRefreshListView pullToRefreshList;
    private WhiteboardPackageRecords packageRecords;
    /**
     * 0 means the first page; otherwise it holds the record_id of the last card shown, sent as the
     * cursor for the next page.
     */
    private int recordId;
    private RechargeCardAdapter recordsAdapter;
    private ListView listView;
    private ImageButton noNetworkButton;

    //底部充值提示
    private LinearLayout bottomLayout;
    private TextView bottomTipText;
    private Button bottomSubmitButton;

    @Override
    protected int getLayoutResId()
    {
        return R.layout.activity_recharge_card;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setActionBarAsBack("1对1辅导套餐");
        recordId = 0;
        bindViews();
        setupRefresh();
    }

    private void bindViews(){
        pullToRefreshList = (PullToRefreshListView) findViewById(R.id.rechargeCardsLstView);
        // BOTH enables pull-down refresh as well as pull-up load more.
        pullToRefreshList.setMode(PullToRefreshBase.Mode.BOTH);
        listView = pullToRefreshList.getRefreshableView();

        bottomLayout = (LinearLayout)findViewById(R.id.rechargeBottomLayout);
        bottomTipText = (TextView)findViewById(R.id.recharge_card_bottom_tip);
        bottomSubmitButton = (Button)findViewById(R.id.rechard_card_bottom_submit);

        noNetworkButton = (ImageButton) findViewById(R.id.no_network);
        // Retry restarts from the first page.
        noNetworkButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                recordId = 0;
                loadRecords();
            }
        });
    }

    private void setupRefresh(){
        pullToRefreshList.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                recordId = 0;
                loadRecords();
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                // For example, if the last card has record_id 57, the request sends 57 and the
                // reply is appended. Before any data arrives the cursor stays 0, so a pull-up
                // reloads the first page.
                if (recordsAdapter != null){
                    recordId = recordsAdapter.getCard(recordsAdapter.getCount() - 1).record_id;
                }
                loadRecords();
            }
        });

        loadRecords();
    }

    public void loadRecords(){
        showProgressDialog("加载中...");
        WBNetWorkManager.getInstance().getWhiteboardPackageRecords(recordId, new GenericVolleyListener<String>() {
            @Override
            public void onError(VolleyError e) {
                // Passing null sends the error through the same path as an empty reply.
                handleRecords(null);
            }

            @Override
            public void onSuccess(String data) {
                handleRecords(data);
            }
        });
    }

    private void handleRecords(String data){
        // Stops both the pull indicator and the progress dialog before parsing, so both stop on
        // every outcome, including a parse error.
        pullToRefreshList.onRefreshComplete();
        dismissProgress();

        if(TextUtils.isEmpty(data)){
            hideContent();
            noNetworkButton.setVisibility(View.VISIBLE);
        }
        else {
            try{
                JSONObject jsonObject = new JSONObject(data);
                // Expects the keys status, msg and data. A missing key throws a JSONException,
                // which is only printed, and the views stay as they were.
                int status = jsonObject.getInt("status");
                String msg = jsonObject.getString("msg");
                String dataStr = jsonObject.getString("data");

                if(status == 0){
                    packageRecords = JsonHelper.fromJson(dataStr, WhiteboardPackageRecords.class);
                    // An empty or missing record list changes nothing and the existing rows stay,
                    // so a load more that finds no further records leaves the list unchanged.
                    if(packageRecords.records != null && packageRecords.records.size()>0){
                        hideContent();
                        pullToRefreshList.setVisibility(View.VISIBLE);

                        if(packageRecords.package_remind != null){ //底部充值显示
                            bottomLayout.setVisibility(View.VISIBLE);
                            bottomTipText.setText(packageRecords.package_remind.message);//提示语
                            bottomSubmitButton.setText(packageRecords.package_remind.button);//提交按钮名字
                            // Captured as final for the listener; each reply that carries a
                            // reminder replaces the listener with one for its own URL.
                            final String rechargeUrl = packageRecords.package_remind.recharge_url;  //充值网址

                            //响应点击事件
                            bottomSubmitButton.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    openRechargeUrl(rechargeUrl);
                                }
                            });
                        }

                        // The adapter update is chosen by the cursor: with no adapter yet it is
                        // built, a non-zero cursor appends, and zero replaces the rows. For
                        // example, after a pull-down sets recordId to 0, the new page replaces
                        // whatever was shown.
                        if(recordsAdapter == null) { //首次加载数据
                            recordsAdapter = new RechargeCardAdapter(RechargeCardsActivity.this, packageRecords.records);
                            listView.setAdapter(recordsAdapter);
                        } else if(recordId != 0){ //加载更多
                            recordsAdapter.getCards().addAll(packageRecords.records);
                            recordsAdapter.notifyDataSetChanged();
                        } else {
                            recordsAdapter.setCards(packageRecords.records);  //下拉刷新
                        }
                    }

                }else {
                    // A non-zero status shows the server's msg in a toast and the retry button.
                    hideContent();
                    noNetworkButton.setVisibility(View.VISIBLE);
                    ToastUtils2.showLong(msg);
                }
            }catch (JSONException e){
                e.printStackTrace();
            }
        }
    }

    private void openRechargeUrl(String url)
    {
        Bundle args = new Bundle();
        args.putString("TARGET_URL", url);

        Intent intent = new Intent(this,BrowserNewActivity.class);
        intent.putExtras(args);
        startActivity(intent);
    }

    /**
     * Hides all three regions; callers then show only the one they need.
     */
    private void hideContent() {
        noNetworkButton.setVisibility(View.GONE);
        pullToRefreshList.setVisibility(View.GONE);
        bottomLayout.setVisibility(View.GONE);
    }
}
