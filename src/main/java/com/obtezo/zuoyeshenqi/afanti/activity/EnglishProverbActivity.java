/*
 * Shows a page of English proverbs fetched from the server, each as a card with Chinese and
 * English text and a star for collecting it. loadProverbs runs on create and on every refresh tap.
 * A successful reply replaces the proverbs list, and renderProverbs rebuilds the container, adding
 * cards only while their summed height stays under maxContentHeight, which is computed once at
 * creation. Tapping a star opens registration when the user is not logged in; otherwise
 * toggleCollect asks the server to flip the state and updates the item and its card only after the
 * server confirms.
 */
package com.obtezo.zuoyeshenqi.afanti.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.obtezo.toptutor.R;
import com.obtezo.zuoyeshenqi.afanti.application.LeshangxueApplication;
import com.obtezo.zuoyeshenqi.afanti.utils.ObtezoUtils;
import com.obtezo.zuoyeshenqi.afanti.view.LoadingView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import unnamed.AppLog;
import unnamed.CollectableItem;
import unnamed.CollectView;
import unnamed.CompositionInfo;
import unnamed.NetworkManager2;
import unnamed.ToastUtils2;
import unnamed.VolleyCallbacks;

/**
 * 类说明：英语谚语
 */
public class EnglishProverbActivity extends BackActionBarActivity
{
	/**
	 * View states for setViewState; any other value leaves the views unchanged.
	 */
	private static final int STATE_LOADING = 1;
	private static final int STATE_LOADED = 2;

	private LinearLayout proverbContainer;
	private Button refreshButton;
	private LoadingView loadingView;
	private TextView emptyView;

	private List<CompositionInfo> proverbs = new ArrayList<>();
	private int maxContentHeight; //展示谚语的最大高度

	@Override
	protected int getLayoutResId()
	{
		return R.layout.activity_english_proverb;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setActionBarAsBack("谚语名言");

		// Must run before any rendering, since renderProverbs compares card heights against
		// maxContentHeight.
		computeMaxHeight();
		initViews();
		loadProverbs();
	}

	/**
	 * 计算谚语卡片最大能占用的高度
	 */
	private void computeMaxHeight()
	{
		// Screen height minus the status bar and three fixed dp margins. With a 1920 px screen, a
		// 75 px status bar and the dp terms converting to 180, 120 and 90 px, the limit is 1455
		// px.
		maxContentHeight = ObtezoUtils.getScreenHeight()
				- ObtezoUtils.dpToPx(60)
				- getStatusBarHeight()
				- ObtezoUtils.dpToPx(40)
				- ObtezoUtils.dpToPx(30);
		AppLog.logWarning("TEST", "maxHeight" + maxContentHeight);
	}

	private void initViews()
	{
		proverbContainer = (LinearLayout) findViewById(R.id.layout_proverb_container);
		refreshButton = (Button) findViewById(R.id.btn_refresh);
		refreshButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				loadProverbs();
			}
		});
		loadingView = (LoadingView) findViewById(R.id.layout_loading);
		emptyView = (TextView) findViewById(R.id.tv_empty);
	}

	private void setViewState(int state)
	{
		switch (state)
		{
			case STATE_LOADING:
				loadingView.setVisibility(View.VISIBLE);
				proverbContainer.setVisibility(View.GONE);
				loadingView.startLoading();
				break;

			case STATE_LOADED:
				loadingView.setVisibility(View.GONE);
				proverbContainer.setVisibility(View.VISIBLE);
				loadingView.stopLoading();
				break;
		}
	}

	/**
	 * 获取谚语
	 */
	private void loadProverbs()
	{
		// On a reply, status 0 in meta means the data.paper array is parsed into proverbs; any
		// other status, a parse error or a request error only shows the failure toast.
		NetworkManager2.getInstance().loadSpecialPapersEn(6, 0, "0",
				new VolleyCallbacks.ResponseListener<String>()
				{
					@Override
					public void onSuccess(String response)
					{
						try
						{
							JSONObject json = new JSONObject(response);
							// The default of 1000 makes a meta object without status count as a
							// failure.
							if (json.optJSONObject("meta").optInt("status", 1000) == 0)
							{
								List<CompositionInfo> compositions = CompositionInfo.fromJsonArray(json.optJSONObject("data")
										.optJSONArray("paper"));
								// A null parse result leaves the cards currently shown unchanged.
								if (compositions != null)
									onProverbsLoaded(compositions);
							}
							else
							{
								ToastUtils2.showShort("谚语获取失败,请检查网络后重试");
							}
						}
						catch (JSONException e)
						{
							ToastUtils2.showShort("谚语获取失败,请检查网络后重试");
						}
					}
				}, new VolleyCallbacks.ErrorListener()
				{
					@Override
					public void onError(VolleyError error)
					{
						ToastUtils2.showShort("谚语获取失败,请检查网络后重试");
					}
				});
	}

	private void onProverbsLoaded(List<CompositionInfo> compositions)
	{
		// The old list is always replaced, so a reply with an empty array clears every card from
		// the screen.
		proverbs.clear();
		if (!compositions.isEmpty())
			proverbs.addAll(compositions);
		else if (!proverbs.isEmpty())
			ToastUtils2.showShort("没有更多了");

		renderProverbs();
	}


	/**
	 * 呈现谚语信息
	 */
	private void renderProverbs()
	{
		setViewState(STATE_LOADED);
		// Cards are rebuilt from scratch on each load, so refreshing never stacks new cards under
		// old ones.
		proverbContainer.removeAllViews();

		int height = 0;
		for (int i = 0; i < proverbs.size(); i++)
		{
			// Only entries that are CollectableItem instances get a card; other entries are
			// skipped and add no height.
			if (proverbs.get(i) instanceof CollectableItem)
			{
				final CollectableItem item = (CollectableItem) proverbs.get(i);
				final CollectView view = new CollectView(this);
				view.setChinese(item.bodyCn);
				view.setEnglish(item.bodyEn);
				view.setCollectState(item.isCollected());
				view.setStarOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						// Users who are not logged in are sent to registration and the collect
						// state stays unchanged.
						if (LeshangxueApplication.getGlobalContext().getLoginStatus() != ObtezoUtils.LoginStatus.ACCOUNT_LOGIN_SUCCESS_S)
						{
							startActivity(new Intent(EnglishProverbActivity.this, RegisterActivity.class));
							return;
						}

						toggleCollect(item, view);
					}
				});

				// The running total includes the current card, and the first card that brings it
				// to or past the limit is dropped and ends the loop. For example, heights of 500
				// px against a limit of 1455 px give totals of 500, 1000 and 1500, so two cards
				// are shown.
				height += view.getProverbHeight();
				AppLog.logWarning("TEST", height + "!!!");
				if (height < maxContentHeight)
					proverbContainer.addView(view);
				else
					break;
			}
		}
	}

	/**
	 * collect/cancel collect proverb
	 */
	private void toggleCollect(final CollectableItem item, final CollectView view)
	{
		// 1 : 收藏 2 : 取消收藏
		NetworkManager2.getInstance().collectCompositionEn(item.id, 3,
				item.isCollected() ? 2 : 1, new VolleyCallbacks.ResponseListener<String>()
				{
					// A collected item sends action 2 and an uncollected one sends action 1,
					// following the comment above; the argument 3 is passed as it stands.
					@Override
					public void onSuccess(String response)
					{
						try
						{
							JSONObject json = new JSONObject(response);
							if (json.optJSONObject("meta").optInt("status", 1000) == 0)
							{
								// The local state is flipped only after the server returns status
								// 0, and the star is then redrawn from the new value, so card and
								// item stay in step.
								item.collectStatus = item.isCollected() ? 0 : 1;
								view.setCollectState(item.isCollected());
								if (item.isCollected())
									ToastUtils2.showShort("收藏成功");
								else
									ToastUtils2.showShort("取消收藏成功");
							}

						}
						catch (Exception e)
						{
							// Any exception while reading the reply, including missing fields,
							// shows the failure toast and leaves the state unchanged.
							ToastUtils2.showShort("收藏失败,请检查网络");
						}
					}
				}, new VolleyCallbacks.ErrorListener()
				{
					@Override
					public void onError(VolleyError error)
					{
						ToastUtils2.showShort("收藏失败,请检查网络");
					}
				});
	}
}
