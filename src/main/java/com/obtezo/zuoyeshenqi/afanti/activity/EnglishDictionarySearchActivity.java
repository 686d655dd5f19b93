/*
 * Runs an English word lookup screen backed by a local dictionary database and an online search
 * service. Typing fills the list with local matches and shows a search hint when there is no exact
 * match. Submitting, tapping a list row, tapping the hint or opening with a SEARCH_WORD extra all
 * go through showWord, which saves history and then either queries the server or falls back to the
 * local explanation when offline. A found result is HTML shown in a WebView, whose page calls
 * WordCollectBridge to add or remove the word from a word book. The collect callback then reports
 * the new state back to the page through a JavaScript call. currentWord is set by showWord and
 * wordId by a successful online search, and collecting needs both.
 */
package com.obtezo.zuoyeshenqi.afanti.activity;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.obtezo.toptutor.R;
import com.obtezo.zuoyeshenqi.afanti.entity.EnglishWordEntity;
import com.obtezo.zuoyeshenqi.afanti.utils.ObtezoUtils;
import com.obtezo.zuoyeshenqi.afanti.view.CustomListView;
import com.obtezo.zuoyeshenqi.afanti.view.CustomScrollView;
import com.obtezo.zuoyeshenqi.afanti.view.SearchBar;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import unnamed.Analytics;
import unnamed.ApiResult;
import unnamed.AppLog;
import unnamed.EventPoster;
import unnamed.ExternalDbHelper;
import unnamed.FormRequest;
import unnamed.GenericVolleyListener;
import unnamed.NetworkManager;
import unnamed.NetworkUtils;
import unnamed.ResponseDecoder;
import unnamed.SearchHistoryAdapter;
import unnamed.ToastUtils2;

public class EnglishDictionarySearchActivity extends BackActionBarActivity
{
	private static final String TAG = "EnglishDictionarySearchActivity";

	/**
	 * search bar
	 */
	private SearchBar searchBar;
	/**
	 * cancel button text
	 */
	private TextView cancelView;
	/**
	 * search history list
	 */
	private CustomListView historyListView;
	/**
	 * search history list adapter
	 */
	private SearchHistoryAdapter historyAdapter;
	/**
	 * prepare view
	 */
	private CustomScrollView prepareScrollView;
	/**
	 * prepare linear layout
	 */
	private LinearLayout prepareLayout;
	/**
	 * web search hint
	 */
	private TextView searchHintView;
	/**
	 * web search result
	 */
	private WebView explanationWebView;
	/**
	 * network error: "oops";
	 */
	private RelativeLayout networkStatusLayout;
	/**
	 * network error: "oops" text view
	 */
	private TextView networkStatusText;
	/**
	 * local database result
	 */
	private LinearLayout localWordLayout;
	/**
	 * local word text
	 */
	private TextView localWordText;
	/**
	 * local word explanation
	 */
	private TextView localWordExplanation;
	/**
	 * more explanation button
	 */
	private Button loadMoreButton;
	/**
	 * input word
	 */
	private EnglishWordEntity currentWord;
	/**
	 * words matched in the local database
	 */
	private List<EnglishWordEntity> wordList;
	/**
	 * local word database
	 */
	private ExternalDbHelper wordDatabase;
	/**
	 * id of the word found by the online search
	 */
	private long wordId;
	/**
	 * log "search word" action
	 */
	private boolean hasLoggedSearch = false;

	/**
	 * Holds this activity so anonymous listeners and the JavaScript bridge can pass it to helpers
	 * without naming the outer class.
	 */
	private Context context;

	@Override
	protected int getLayoutResId()
	{
		return R.layout.activity_english_dictionary_search;
	}

	@Override
	protected boolean useDefaultRootLayout()
	{
		return true;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		// bindViews must run before initData, which sets the hint on searchBar; initData must run
		// before setListeners, which attaches historyAdapter and may call showWord with
		// currentWord.
		super.onCreate(savedInstanceState);
		hideActionBar();
		setStatusBarHoldView(findViewById(R.id.statusbar_composition));

		context = this;

		bindViews();
		initData();
		setListeners();
	}

	private void bindViews()
	{
		searchBar = (SearchBar) findViewById(R.id.search_bar);
		cancelView = (TextView) findViewById(R.id.tvCancel);
		historyListView = (CustomListView) findViewById(R.id.search_history_list_view);
		prepareScrollView = (CustomScrollView) findViewById(R.id.scroll_view_prepare);
		prepareLayout = (LinearLayout) findViewById(R.id.layout_prepare);
		searchHintView = (TextView) findViewById(R.id.tv_search_hint);
		explanationWebView = (WebView) findViewById(R.id.wv_explanation);
		networkStatusLayout = (RelativeLayout) findViewById(R.id.ll_network_status);
		networkStatusText = (TextView) findViewById(R.id.tv_network_status);
		localWordLayout = (LinearLayout) findViewById(R.id.rl_local_word);
		localWordText = (TextView) findViewById(R.id.tv_local_word);
		localWordExplanation = (TextView) findViewById(R.id.tv_local_word_explanation);
		loadMoreButton = (Button) findViewById(R.id.ib_load_more);
	}

	private void initData()
	{
		searchBar.getEditText().setHint("请输入英语单词");

		// Null when the activity was started without a word; setListeners then skips the initial
		// lookup.
		currentWord = getIntent().getParcelableExtra("SEARCH_WORD");
		wordList = new ArrayList<EnglishWordEntity>();
		wordDatabase = new ExternalDbHelper(context, "dictionary.db");
		historyAdapter = new SearchHistoryAdapter(context, wordList, SearchHistoryAdapter.MODE_HISTORY);
	}

	private void setListeners()
	{
		historyListView.setAdapter(historyAdapter);
		// Runs after the adapter is attached, so a word passed in the intent is looked up as soon
		// as the screen opens.
		if (currentWord != null)
			showWord(currentWord);

		searchBar.setOnSearchListener(new SearchBar.OnSearchListener()
		{
			@Override
			public void onSearch(String word)
			{
				// Trimmed first so a local lookup for " apple " matches "apple"; a blank result is
				// later rejected by showWord.
				word = word.trim();
				// A word missing from the local database still goes to showWord with an empty
				// explanation, so an offline lookup of it ends in the network status layout
				// instead of a local card.
				EnglishWordEntity wordEntity = wordDatabase.findWord(word);
				if (wordEntity != null)
					showWord(wordEntity);
				else
					showWord(new EnglishWordEntity(word, ""));
			}
		});

		searchBar.getEditText().addTextChangedListener(new TextWatcher()
		{
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after)
			{
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count)
			{
				onSearchTextChanged(s.toString());
			}

			@Override
			public void afterTextChanged(Editable s)
			{
			}
		});

		cancelView.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				AppLog.logDebug(TAG, "tvCancel focus.");
				cancelView.requestFocus();
				hideKeyboard();
				finish();
			}
		});

		historyListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int position, long id)
			{
				// Guards against clicks while the adapter list is empty, so get(position) is not
				// called on an empty list.
				if (historyAdapter.getWords().size() > 0)
				{
					EnglishWordEntity wordEntity = historyAdapter.getWords().get(position);
					showWord(wordEntity);
				}
			}
		});

		prepareScrollView.setOnScrollListener(new CustomScrollView.OnScrollListener()
		{
			@Override
			public void onScrolled(CustomScrollView v, int x, int y, int oldx, int oldy)
			{
				hideKeyboard();
			}
		});

		prepareScrollView.setOnTouchListener(new View.OnTouchListener()
		{
			@Override
			public boolean onTouch(View v, MotionEvent event)
			{
				if (event.getAction() == MotionEvent.ACTION_DOWN)
					hideKeyboard();
				// Returns false so the scroll view still receives the touch and scrolls after the
				// keyboard is hidden.
				return false;
			}
		});

		searchHintView.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Uses the raw input text; showWord itself rejects text that is blank after
				// trimming.
				showWord(new EnglishWordEntity(searchBar.getInputText(), ""));
			}
		});

		loadMoreButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				Analytics.startPageByName("vocabulary_more_paraphrase", EnglishDictionarySearchActivity.this);
				// Asks the server again for the word already on screen; offline, it shows the
				// local card or the status layout instead.
				if (NetworkUtils.isNetworkAvailable())
					searchOnline(currentWord.getWord());
				else
				{
					ToastUtils2.showShort("请检查网络");
					showLocalWord(currentWord);
				}
			}
		});

		// JavaScript must be on for the result page to call collectWord through the object
		// registered as english_word_collection.
		explanationWebView.getSettings().setJavaScriptEnabled(true);
		explanationWebView.addJavascriptInterface(new WordCollectBridge(), "english_word_collection");
		explanationWebView.getSettings().setDefaultTextEncodingName("utf-8");
	}

	private void showWord(EnglishWordEntity word)
	{
		// Stops on null and on whitespace-only words, so no history entry or request is made for
		// them; getWord() is expected to be non-null.
		if (word == null || TextUtils.isEmpty(word.getWord().trim()))
			return;

		currentWord = word;
		hideKeyboard();
		searchBar.getEditText().clearFocus();
		cancelView.requestFocus();
		// History is saved before the network check, so a word is recorded even if the lookup
		// later fails or finds nothing.
		wordDatabase.saveSearchHistory(word);
		searchBar.setSearchStr(word.getWord());
		// The prepare layout holds the history list and hint; resetResultViews makes it visible
		// again on the next edit.
		prepareLayout.setVisibility(View.GONE);
		if (NetworkUtils.isNetworkAvailable())
		{
			showProgressDialog("加载中...");
			searchOnline(word.getWord());
		}
		else
			showLocalWord(word);
	}

	private void searchOnline(String word)
	{
		// Empty words are skipped; this also covers the load-more button when currentWord has an
		// empty word.
		if (TextUtils.isEmpty(word))
			return;

		showProgressDialog("加载中...");
		FormRequest request = new FormRequest.Builder()
				.setUrl(ObtezoUtils.API_BASE_URL + "/en_words/search/")
				.addCommonParams()
				.putParam("words", word)
				.setListeners(new SearchWordCallback())
				.build();
		NetworkManager.getInstance().addRequest(request);
	}

	private void showNetworkError()
	{
		networkStatusLayout.setVisibility(View.VISIBLE);
		networkStatusText.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.skin_normal_have_nothing, 0, 0);
		// Shown both when the request fails and when the server reports the word was not found.
		networkStatusText.setText("哎呀，这个词被外星人带走了，\r\n          换一个词试试吧~");
	}

	private void showLocalWord(EnglishWordEntity word)
	{
		// With no local explanation, the status layout appears with whatever text and icon it
		// already carries.
		if (word == null || TextUtils.isEmpty(word.getExplain()))
			networkStatusLayout.setVisibility(View.VISIBLE);
		else
		{
			localWordLayout.setVisibility(View.VISIBLE);
			localWordText.setText(word.getWord());
			localWordExplanation.setText(word.getExplain());
		}
	}

	private void sendCollectWordRequest(long wordId, boolean collect)
	{
		FormRequest request = new FormRequest.Builder()
				.setUrl(ObtezoUtils.API_BASE_URL + "/en_words/collect/")
				.addCommonParams()
				.setListeners(new CollectWordCallback(collect))
				.putParam("word_id", String.valueOf(wordId))
				.putIntParam("action", collect ? 1 : 0) // 1 collect; 0 cancel collect
				.build();

		NetworkManager.getInstance().addRequest(request);
	}

	/**
	 * 搜索框内容变化，显示本地单词列表
	 */
	private void onSearchTextChanged(String content)
	{
		// Runs on every keystroke, so any earlier web, local or error result disappears as soon as
		// the text changes.
		resetResultViews();

		content = content.trim();
		if (content.length() > 0)
		{
			// Logs the search page once per typing session; the flag resets when the field is
			// emptied, so the next word logs again.
			if (!hasLoggedSearch)
			{
				hasLoggedSearch = true;
				Analytics.startPageByName("vocabulary_search_word", EnglishDictionarySearchActivity.this);
			}

			// An exact local match hides the hint; for example, if "appl" has no entry, the hint
			// shows the search prefix followed by "appl".
			EnglishWordEntity wordEntity = wordDatabase.findWord(content);
			if (wordEntity == null)
			{
				searchHintView.setVisibility(View.VISIBLE);
				searchHintView.setText("搜索" + content);
			}
			else
				searchHintView.setVisibility(View.GONE);

			// This local list shadows the field; its items are copied into the field so the
			// adapter always gets the same list instance, emptied when nothing matches.
			List<EnglishWordEntity> wordList = wordDatabase.queryWordsLike(content);
			if (wordList.size() > 0)
			{
				this.wordList.clear();
				this.wordList.addAll(wordList);
				historyAdapter.setWordsAndMode(this.wordList, SearchHistoryAdapter.MODE_SEARCH);
			}
			else
			{
				this.wordList.clear();
				historyAdapter.setWordsAndMode(this.wordList, SearchHistoryAdapter.MODE_SEARCH);
			}
		}
		else
		{
			hasLoggedSearch = false;
			wordList.clear();
			searchHintView.setVisibility(View.GONE);
			historyAdapter.setWordsAndMode(wordList, SearchHistoryAdapter.MODE_SEARCH);
		}
	}

	/**
	 * 隐藏键盘
	 */
	private void hideKeyboard()
	{
		// getCurrentFocus() can be null, and a focused view may have no window token yet, so both
		// are checked before the keyboard is hidden.
		if (getCurrentFocus() != null &&
				getCurrentFocus().getWindowToken() != null)
		{
			InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			inputManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		}
	}

	/**
	 * 开始新的查词搜索时重置所有界面元素
	 */
	private void resetResultViews()
	{
		if (explanationWebView.getVisibility() == View.VISIBLE)
		{
			// Below API 18 the old page is cleared with clearView; from 18 on a blank page is
			// loaded instead.
			if (Build.VERSION.SDK_INT < 18)
				explanationWebView.clearView();
			else
				explanationWebView.loadUrl("about:blank");
			explanationWebView.setVisibility(View.GONE);
		}

		if (networkStatusLayout.getVisibility() == View.VISIBLE)
			networkStatusLayout.setVisibility(View.GONE);

		if (localWordLayout.getVisibility() == View.VISIBLE)
			localWordLayout.setVisibility(View.GONE);

		prepareLayout.setVisibility(View.VISIBLE);
	}

	/**
	 * 展示网络在线翻译结果
	 */
	private void showWebResult()
	{
		// 隐藏本地单词结果视图
		if (networkStatusLayout.getVisibility() == View.VISIBLE)
			networkStatusLayout.setVisibility(View.GONE);
		if (localWordLayout.getVisibility() == View.VISIBLE)
			localWordLayout.setVisibility(View.GONE);
		explanationWebView.setVisibility(View.VISIBLE);
	}

	/**
	 * A reply with status 0 and is_find equal to 1 loads its content HTML and stores word_id.
	 * is_find other than 1 shows the not-found message. A non-zero status or a JSON parse error
	 * only dismisses the progress dialog.
	 */
	class SearchWordCallback extends GenericVolleyListener<String>
	{
		@Override
		public void onError(VolleyError e)
		{
			dismissProgress();
			showNetworkError();
		}

		@Override
		public void onSuccess(String data)
		{
			dismissProgress();
			ApiResult result = ResponseDecoder.parseMeta(data);
			if (result != null && result.getStatus() == 0)
			{
				try
				{
					JSONObject wordJson = new JSONObject(ResponseDecoder.getData(data));
					if (wordJson.getInt("is_find") == 1)
					{
						// The HTML string is shown directly with no base URL, so the page has no
						// origin of its own.
						explanationWebView.loadDataWithBaseURL(null, wordJson.getString("content"), "text/html", "UTF-8", null);
						// Storing word_id is what lets the page's collect calls through
						// WordCollectBridge go ahead.
						EnglishDictionarySearchActivity.this.wordId = wordJson.getLong("word_id");
						showWebResult();
					}
					else
						showNetworkError();
				}
				catch (JSONException e)
				{
				}
			}
		}
	}

	/**
	 * Carries the collect flag of the request it was made for, so the success handler knows which
	 * message to show and which state to set.
	 */
	class CollectWordCallback extends GenericVolleyListener<String>
	{
		private boolean collect = false;

		public CollectWordCallback(boolean collect)
		{
			this.collect = collect;
		}

		@Override
		public void onError(VolleyError e)
		{
		}

		@Override
		public void onSuccess(String data)
		{
			if (collect)
				ToastUtils2.showShort("已加入单词本");
			else
				ToastUtils2.showShort("已移出单词本");

			// Marks currentWord collected with 1, or uncollected with 0, then posts it so other
			// listeners see the new state.
			currentWord.setCollected(collect ? 1 : 0);
			EventPoster.postEnglishWord(currentWord);

			// Calls the page's updateFavorite function with 1 or 0 so the star in the HTML matches
			// the new state.
			explanationWebView.loadUrl("javascript:updateFavorite(" + (collect ? 1 : 0) + ")");
		}
	}

	class WordCollectBridge
	{
		/**
		 * bridge JS call
		 */
		@JavascriptInterface
		public void collectWord(String data)
		{
			// Goes ahead only when the login check passes and wordId is positive, that is, after
			// an online search found the word; otherwise the call is ignored.
			if (ObtezoUtils.checkLoginOrRegister(context) && wordId > 0)
			{
				try
				{
					// Expects JSON with a boolean collect field, for example {"collect":true},
					// which sends action 1 for the current wordId.
					JSONObject object = new JSONObject(data);
					boolean collect = object.getBoolean("collect");
					sendCollectWordRequest(wordId, collect);
				}
				catch (JSONException e)
				{
				}
			}
		}
	}
}
