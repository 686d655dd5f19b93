/*
 * Shows the user's tutoring records in a paged pull-to-refresh list loaded through
 * WBNetWorkManager. A resume, a pull-down or the retry button reloads from page 0, and a pull-up
 * asks for the next page. showTrainings then creates the adapter, replaces its items for page 0,
 * or appends them for later pages. It also rebuilds an optional header that opens the
 * "appointment_url" preference in a browser screen. The loading animation and the retry button
 * only appear while the list has nothing to show.
 */
package com.obtezo.zuoyeshenqi.afanti.activity;

import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.android.volley.VolleyError;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.obtezo.toptutor.R;
import com.obtezo.zuoyeshenqi.afanti.utils.UserInfo;

import java.util.List;

import unnamed.GenericVolleyListener;
import unnamed.AppPreferences;
import unnamed.MyTrainingAdapter;
import unnamed.TeachersFilter;
import unnamed.ToastUtils2;
import unnamed.TutorRecord;
import unnamed.TutorRecordList;
import unnamed.WBNetWorkManager;

/**
 * 我的辅导界面
 */

public class MyTraingActivity extends BackActionBarActivity implements
		View.OnClickListener {

	final String tag = "MyTraingActivity";
	
	private PullToRefreshListView pullListView;

	private ImageView loadingView;
	private ImageButton noNetButton;

	private List<TutorRecord> trainingItems;
	/**
	 * Shared by the refresh callbacks and showTrainings, which uses page == 0 to decide between
	 * replacing and appending the adapter's items.
	 */
	private int page; // 加载第page页的数据
	private ListView listView;
	private MyTrainingAdapter adapter;
	
	// 课程表
	private View headerView;
	private RelativeLayout myClassLayout;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setActionBarAsBack(getString(R.string.mytraing_title));
		
		initViews();
		InitOnRefreshListener();
	}
	
	@Override
	public void onResume(){
		super.onResume();
		// Every return to this screen reloads from the first page, so the list shows current data
		// after leaving and coming back.
		page = 0;
		loadTrainings();
	}

	@Override
	protected int getLayoutResId() {
		return R.layout.activity_my_traing;
	}

	private void initViews() {
		pullListView = (PullToRefreshListView) findViewById(R.id.act_my_traing_plv);
		// BOTH lets a pull-down reload page 0 and a pull-up load the next page.
		pullListView.setMode(PullToRefreshBase.Mode.BOTH);
		listView = pullListView.getRefreshableView();
		
		loadingView = (ImageView) findViewById(R.id.loading_imgView);

		noNetButton = (ImageButton) findViewById(R.id.act_my_traing_main_nonet);
		noNetButton.setOnClickListener(this);
	}

	private void InitOnRefreshListener() {
		pullListView
				.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {

					@Override
					public void onPullDownToRefresh(
							PullToRefreshBase<ListView> refreshView) {
						page = 0;
						loadTrainings();
					}

					@Override
					public void onPullUpToRefresh(
							PullToRefreshBase<ListView> refreshView) {
						// The page is advanced before the request; onErrorResponse steps it back,
						// so if a request for page 2 fails, page returns to 1 and the next pull-up
						// asks for page 2 again.
						page++;
						loadTrainings();
					}
				});
	}


	/**
	 * 加载我的辅导
	 * 
	 */
	public void loadTrainings() {
		// The spinner only shows while the list is empty; a filled list relies on the pull
		// indicator instead.
		if (adapter == null || adapter.getCount() == 0) {
			loadingView.setVisibility(View.VISIBLE);
			((AnimationDrawable) loadingView.getBackground()).start();
		}


		WBNetWorkManager.getInstance().getTutorRecords(page,
				new GenericVolleyListener<String>() {

					@Override
					public void onResponse(String response) {
						// onRefreshComplete runs on both the success and the error path, so the
						// pull indicator stops whatever the outcome.
						pullListView.onRefreshComplete();
						showTrainings(response);
					}

					@Override
					public void onErrorResponse(VolleyError error) {
						pullListView.onRefreshComplete();
						if (page > 0) {
							page--;
						}
						ToastUtils2.showShort("请检查网络!");
						hideLoadingViews();
						// When rows are already shown, the user only gets the toast and keeps the
						// old list.
						if (adapter == null || adapter.getCount() == 0) {
							noNetButton.setVisibility(View.VISIBLE);
						}
					}
				});
	}

	private void showTrainings(String response) {
		List<TutorRecord> orders;

		// An empty response body is handled like a network failure and shows the retry button.
		if (!TextUtils.isEmpty(response)) {
			TutorRecordList tutorRecordList = new TutorRecordList();
			tutorRecordList.parseTutorRecords(response);
			orders = tutorRecordList.getTutorRecords();
			trainingItems = orders;
			noNetButton.setVisibility(View.GONE);
			hideLoadingViews();

			if (adapter == null) {
				// The adapter is only created for status 0. For any other status, pulling is
				// disabled and the adapter stays null, so the next response takes this branch
				// again.
				if (tutorRecordList.getStatus() == 0) {
					adapter = new MyTrainingAdapter(this, trainingItems);
					listView.setAdapter(adapter);
					if (trainingItems == null || trainingItems.isEmpty()) {
						pullListView.setMode(PullToRefreshBase.Mode.DISABLED);
					}
				} else {
					pullListView.setMode(PullToRefreshBase.Mode.DISABLED);
				}
			} else if (page == 0) {
				// For page 0, the adapter's list is swapped for the new one rather than merged.
				adapter.items = trainingItems;
				adapter.notifyDataSetChanged();
			} else if (trainingItems != null) {
				// An empty later page only shows the "no more data" toast, and page stays
				// advanced.
				if (!trainingItems.isEmpty()) {
					adapter.items.addAll(trainingItems);
					adapter.notifyDataSetChanged();
				} else {
					ToastUtils2.showLong(getResources().getString(
							R.string.mytraing_no_more_data));
				}
			} else {
				ToastUtils2.showLong(getResources().getString(
						R.string.mytraing_no_more_data));
			}
			
			// The header is removed before it is rebuilt, so each response leaves at most one copy
			// in the list.
			listView.removeHeaderView(headerView);
			
			final String url = AppPreferences.getInstance().getString(
					"appointment_url", "");
			if (!TextUtils.isEmpty(url)) {
				headerView = LayoutInflater.from(this).inflate(
						R.layout.header_my_traing, null);
				myClassLayout = (RelativeLayout) headerView
						.findViewById(R.id.my_traing_my_class_layout);
				myClassLayout.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent = new Intent(MyTraingActivity.this,
								BrowserNewActivity.class);
						Bundle bundle = new Bundle();
						bundle.putString("TARGET_URL", url);
						intent.putExtras(bundle);
						startActivity(intent);
					}
				});
				listView.addHeaderView(headerView);
			}
		} else {
			hideLoadingViews();
			noNetButton.setVisibility(View.VISIBLE);
		}
	}

	private String getListedGrade() {
		String grade = UserInfo.getInstance().getGrade();
		if (TextUtils.isEmpty(grade)) {
			grade = "";
		} else {
			List<String> gradeList = TeachersFilter.gradeDetailOptions;
			int gradeIndex = gradeList.indexOf(grade);
			if (gradeIndex < 0) {
				grade = "";
			}
		}
		return grade;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.act_my_traing_main_nonet:
			page = 0;
			loadTrainings();
			break;
		}
	}

	private void hideLoadingViews() {
		loadingView.setVisibility(View.GONE);
		noNetButton.setVisibility(View.GONE);

	}
}
