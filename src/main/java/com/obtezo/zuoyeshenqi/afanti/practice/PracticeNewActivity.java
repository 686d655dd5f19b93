/*
 * Shows a set of practice questions as pages, where each page is a WebView that loads a shared
 * exam page and then receives one question through JavaScript. For a fresh practice the questions
 * come from the server. When viewing history or a draft they are read from PracticeSession.
 * Finishing a page load pushes that page's question into it with loadQuestion, and selecting a
 * page calls showAnswer. Choices come back through PracticeJsBridge, which writes them into the
 * session's items and moves the pager forward. Submitting posts every answer and opens the result
 * screen, and each onPause stores an answered, unfinished practice in the local database as a
 * draft.
 */
package com.obtezo.zuoyeshenqi.afanti.practice;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.obtezo.toptutor.R;
import com.obtezo.zuoyeshenqi.afanti.activity.BackActionBarActivity;
import com.obtezo.zuoyeshenqi.afanti.practice.pojo.PracticeItemPojo;
import com.obtezo.zuoyeshenqi.afanti.practice.pojo.PracticeResultPojo;
import com.obtezo.zuoyeshenqi.afanti.utils.ObtezoUtils;
import com.obtezo.zuoyeshenqi.afanti.utils.UserInfo;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.Dialogs;
import unnamed.ResponseDecoder;
import unnamed.ApiResult;
import unnamed.GenericVolleyListener;
import unnamed.WBNetWorkManager;
import unnamed.FinishedRefreshEvent;
import unnamed.PracticeTmpPojo;
import unnamed.PracticeSession;
import unnamed.PracticeDialogs;
import unnamed.AppDatabaseHelper;
import unnamed.JsonHelper;
import unnamed.ToastUtils2;
import unnamed.EventBus;
import unnamed.JsonParser;

public class PracticeNewActivity extends BackActionBarActivity {
    private ImageButton answerButton;
    private TextView titleView;
    private TextView indexView;
    private ProgressBar progressBar;
    private ViewPager viewPager;
    private Button submitButton;
    private ImageView loadingView;
    private ImageButton noNetworkButton;
    private ImageView noDataView;
    /**
     * 1-based number of the visible question, as shown in the index text; onPageSelected sets it
     * to position + 1, so page 2 gives 3.
     */
    private int currentIndex = 1;
    /**
     * Stays at 20 only until the items arrive; fetchPractice and setItems both replace it with the
     * item count.
     */
    private int totalCount = 20;
    private int grade;
    private int subject;
    private int knowledgeId;
    private int idType;
    private int practiceId;
    private boolean isViewHistory;
    private boolean isDraft;
    private String knowledgeName;
    private List<WebView> webViews;
    private List<PracticeItemPojo> items;
    /**
     * Set by openResult and cleared when a submit fails; while true, savePractice stores nothing,
     * so a submitted practice is not saved again as a draft.
     */
    private boolean finished;
    public static final int ID_TYPE_KNOWLEDGE = 0;
    public static final int REQUEST_ANSWER = 1;
    private final int answerRequestCode = REQUEST_ANSWER;
    /**
     * True from opening the answer screen until onRestart, so the onPause caused by launching that
     * screen does not save a draft.
     */
    private boolean viewingAnswers;

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_practice_new;
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        hideActionBar();

        //init data
        idType = getIntent().getIntExtra("id_type", ID_TYPE_KNOWLEDGE);
        knowledgeId = getIntent().getIntExtra("knowledge_id", 0);
        grade = PracticeSession.gradeToCode(getIntent().getIntExtra("grade_index", 0));
        // The local subject shadows the field, so the field is written through this.subject; an
        // empty or missing extra leaves it at 0.
        String subject = getIntent().getStringExtra("subject");
        if (!TextUtils.isEmpty(subject)) {
            this.subject = PracticeSession.subjectCodeOf(subject);
        }
        isViewHistory = getIntent().getBooleanExtra("is_view_history", false);
        knowledgeName = getIntent().getStringExtra("knowledge_name");
        isDraft = getIntent().getBooleanExtra("is_tmp", false);
        practiceId = getIntent().getIntExtra("practice_id", 0);

        // Views must be bound first, because loadPractice starts the loading animation and may
        // build the pager straight away.
        initViews();

        loadPractice();
    }

    @Override
    public void onResume() {
        super.onResume();
        // onResume also runs right after onCreate; restoreState only acts once the session reports
        // a submitted practice.
        if (!isViewHistory) {
            restoreState();
        }
    }

    @Override
    protected boolean useAdaptation() {
        return false;
    }

    private void initViews() {
        setStatusBarHoldView(findViewById(R.id.statusbar_practice_layout));
        answerButton = (ImageButton) findViewById(R.id.practice_answer);
        titleView = (TextView) findViewById(R.id.tv_title);
        titleView.setText(knowledgeName);
        indexView = (TextView) findViewById(R.id.practice_question_index);
        progressBar = (ProgressBar) findViewById(R.id.do_finished_progressbar);
        viewPager = (ViewPager) findViewById(R.id.practice_questions);
        submitButton = (Button) findViewById(R.id.practice_submit);
        submitButton.setVisibility(View.GONE);
        loadingView = (ImageView) findViewById(R.id.loading_imgView);
        noNetworkButton = (ImageButton) findViewById(R.id.no_network);
        noDataView = (ImageView) findViewById(R.id.no_data);
        // History hides the answer button and drafts show it; a fresh practice shows it in
        // fetchPractice only after the server returns questions.
        if (isViewHistory) {
            answerButton.setVisibility(View.GONE);
        } else {
            if (isDraft) {
                answerButton.setVisibility(View.VISIBLE);
            }
        }
    }

    private void loadPractice() {
        loadingView.setVisibility(View.VISIBLE);
        ((AnimationDrawable) loadingView.getBackground()).start();
        // History and drafts reuse the items already held by PracticeSession; a fresh practice
        // clears the session before fetching, so old answers cannot leak in.
        if (isViewHistory || isDraft) {
            setItems(PracticeSession.getItems());
        } else {
            PracticeSession.reset();
            fetchPractice();
        }
    }

    private void fetchPractice() {
        WBNetWorkManager.getInstance().getPractices(idType, knowledgeId, grade, subject, new GenericVolleyListener<String>() {
            @Override
            public void onError(VolleyError error) {
                // A network error only shows a toast; the loading animation keeps running and the
                // pager stays empty.
                ToastUtils2.showLong("请检查网络!");
            }

            @Override
            public void onResponse(String response) {
                // An empty response, a non-zero status or null data all return without building
                // pages.
                if (!TextUtils.isEmpty(response)) {
                    PracticeResultPojo data;
                    int count;
                    ApiResult apiResult = ResponseDecoder.parseMeta(response);
                    if (apiResult == null) {
                        ToastUtils2.showLong("请检查网络!");
                        return;
                    } else if (apiResult.getStatus() == 0) {
                        data = JsonHelper.fromJson(ResponseDecoder.getData(response), PracticeResultPojo.class);
                        if (data == null || data.items == null) {
                            ToastUtils2.showShort(apiResult.getMessage());
                            return;
                        } else {
                            count = data.items.size();
                            // An empty question list swaps the loading image for the no-data image
                            // and stops there.
                            if (count == 0) {
                                loadingView.setVisibility(View.GONE);
                                noDataView.setVisibility(View.VISIBLE);
                                return;
                            }
                            // The server's practice id is what submitPractice and the answer
                            // screen use later.
                            practiceId = data.practice_id;
                            answerButton.setVisibility(View.VISIBLE);
                        }
                    } else {
                        return;
                    }

                    currentIndex = 1;
                    totalCount = count;
                    updateProgress(currentIndex, totalCount);

                    items = data.items;
                    // The session copy is what submitPractice, savePractice, handleBack and the JS
                    // bridge read.
                    PracticeSession.load(items);
                    webViews = new ArrayList();
                    for (int i = 0; i < count; i++) {
                        webViews.add(createWebView(i));
                    }
                    viewPager.setAdapter(new WebViewPagerAdapter(webViews));
                    // With a limit equal to the question count, the pager keeps every page
                    // attached once it is created, so each WebView loads its page once and keeps
                    // the chosen answer.
                    viewPager.setOffscreenPageLimit(count);
                    viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                        @Override
                        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                        }

                        @Override
                        public void onPageSelected(int position) {
                            currentIndex = position + 1;
                            updateProgress(currentIndex, totalCount);
                            PracticeItemPojo item = items.get(currentIndex - 1);
                            // The submit button shows only on the last question, before
                            // submission, once that question has an answer; e.g. on question 20 of
                            // 20 with "B" chosen it appears.
                            if (currentIndex != totalCount || PracticeSession.isSubmitted() || TextUtils.isEmpty(item.submit_answer)) {
                                submitButton.setVisibility(View.GONE);
                            } else {
                                submitButton.setVisibility(View.VISIBLE);
                            }
                            // currentIndex - 1 turns the 1-based number back into the page
                            // position.
                            showAnswer(currentIndex - 1);
                        }

                        @Override
                        public void onPageScrollStateChanged(int state) {
                        }
                    });
                    viewPager.setCurrentItem(0);
                    loadingView.setVisibility(View.GONE);
                }
            }
        });
    }

    /**
     * Builds the WebView for question i; the view id is the question position, which
     * onPageFinished uses to pick the item to load.
     */
    private WebView createWebView(int i) {
        WebView webView = new WebView(this);
        webView.setId(i);
        WebSettings webSettings = webView.getSettings();
        webSettings.setUseWideViewPort(true);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setDatabaseEnabled(true);
        webSettings.setAllowFileAccess(true);
        // LOAD_CACHE_ELSE_NETWORK serves the exam page from cache when one exists, even if it is
        // stale.
        webSettings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
        webView.setHorizontalScrollBarEnabled(false);
        webView.setVerticalScrollBarEnabled(false);
        webView.setWebViewClient(this.webViewClient);
        // Pages call PracticeJsBridge through the JavaScript name "practice".
        webView.addJavascriptInterface(new PracticeJsBridge(), "practice");
        // Fully transparent, so the activity background shows behind each question.
        webView.setBackgroundColor(Color.parseColor("#00000000"));
        return webView;
    }

    private void updateProgress(int current, int total) {
        updateIndexText(current, total);
        updateProgressBar(current, total);
    }

    private void updateIndexText(int current, int total) {
        // Renders e.g. current 3 of 20 as a green "3" followed by a grey "/20".
        indexView.setText(Html.fromHtml("<font color='#45BB57' size='32'>" + current + "</font><font color='#999999'>/" + total + "</font>"));
    }

    private void updateProgressBar(int current, int total) {
        // The max is set before the progress, so the progress is checked against the new total.
        progressBar.setMax(total);
        progressBar.setProgress(current);
    }

    public void onClickViewResult(View v) {
        // If any question is unanswered, a dialog asks for confirmation and submitPractice runs
        // only on its submit action.
        if (PracticeSession.hasUnanswered()) {
            PracticeDialogs.SubmitDialog dialog = new PracticeDialogs.SubmitDialog(this);
            dialog.setListener(new Dialogs.BackDialog.BackDialogListener() {
                @Override
                public void onSubmit() {
                    dialog.dismiss();
                    submitPractice();
                }

                @Override
                public void onCancel() {
                    dialog.dismiss();
                }
            });
            dialog.show();
            return;
        }
        submitPractice();
    }

    public void onClickAnswer(View v) {
        // Set before starting the activity, because starting it pauses this one and onPause would
        // otherwise save a draft.
        this.viewingAnswers = true;
        startActivityForResult(new Intent(this, PracticeAnswerActivity.class).putExtra("practice_id", practiceId), REQUEST_ANSWER);
    }

    public void onClickBack(View view) {
        handleBack();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A missing click_item gives -1, which ViewPager clamps to the first page. 10000 from the
        // answer screen opens the result screen.
        if (requestCode == REQUEST_ANSWER && resultCode == RESULT_OK) {
            if (data != null) {
                viewPager.setCurrentItem(data.getIntExtra("click_item", -1));
            }
        } else if (requestCode == REQUEST_ANSWER && resultCode == 10000) {
            openResult();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode != KeyEvent.KEYCODE_BACK) {
            return super.onKeyDown(keyCode, event);
        }
        // Back is handled here and super is skipped, so only handleBack decides what back does.
        handleBack();
        return false;
    }

    /**
     * Handles back in three cases. After submission it opens the result screen without finishing
     * this activity. With nothing answered it finishes straight away. Otherwise a dialog offers to
     * save the draft and leave.
     */
    private void handleBack() {
        if (PracticeSession.isSubmitted()) {
            startActivity(new Intent(this, PracticeResultActivity.class).putExtra("id_type", idType).putExtra("is_tmp", isDraft));
        } else if (!PracticeSession.hasAnswered()) {
            finish();
        } else {
            PracticeDialogs.BackDialog dialog = new PracticeDialogs.BackDialog(this);
            dialog.setListener(new Dialogs.BackDialog.BackDialogListener() {
                @Override
                public void onSubmit() {
                    dialog.dismiss();
                    savePractice();
                    finish();
                }

                @Override
                public void onCancel() {
                    dialog.dismiss();
                }
            });
            dialog.show();
        }
    }

    /**
     * Sends one entry per session item with question_id, status and submit_answer, where a null
     * answer is sent as "". The bridge sets status to 1 for a correct answer and 2 for a wrong
     * one, and unanswered items keep the status they already had.
     */
    private void submitPractice() {
        JSONArray answers = new JSONArray();
        for (PracticeItemPojo item : PracticeSession.getItems()) {
            JSONObject itemJson = new JSONObject();
            try {
                itemJson.put("question_id", item.question_id);
                itemJson.put("status", item.status);
                itemJson.put("submit_answer", item.submit_answer != null ? item.submit_answer : "");
                answers.put(itemJson);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        WBNetWorkManager.getInstance().submitPractice(practiceId, answers.toString(), new GenericVolleyListener<String>() {
            @Override
            public void onError(VolleyError error) {
                // Clearing finished lets a later pause save the answers as a draft again.
                PracticeNewActivity.this.finished = false;
                ToastUtils2.showLong("请检查网络!");
            }

            @Override
            public void onResponse(String response) {
                if (!TextUtils.isEmpty(response)) {
                    ApiResult apiResult = ResponseDecoder.parseMeta(response);
                    if (apiResult == null) {
                        ToastUtils2.showLong("请检查网络!");
                    } else if (apiResult.getStatus() == 0) {
                        // Listeners of FinishedRefreshEvent are notified before the result screen
                        // opens.
                        EventBus.getInstance().post(new FinishedRefreshEvent());
                        openResult();
                    } else {
                        ToastUtils2.showShort(apiResult.getMessage());
                    }
                }
            }
        });
    }

    /**
     * Hands the question at index to the page's aftPracticeInit function, once the page has
     * finished loading.
     */
    private void loadQuestion(int index) {
        PracticeItemPojo item = (PracticeItemPojo) this.items.get(index);
        if (item != null) {
            JSONObject json = new JSONObject();
            try {
                // evaluateJavascript exists from API 19; older versions fall back to loadUrl with
                // a javascript: URL, and use_old_method tells the page which form it receives.
                if (Build.VERSION.SDK_INT >= 19) {
                    json.put("question_id", item.question_id);
                    json.put("question_type", item.question_type);
                    // URLEncoder writes spaces as '+', so these are rewritten to %20 to match
                    // every other escaped character. The encoded text also has no quotes left to
                    // break the single-quoted JS argument. A null field makes encode throw, which
                    // the catch below swallows, leaving that page without its question.
                    json.put("question_html", URLEncoder.encode(item.question_html, "UTF-8").replaceAll("\\+", "%20"));
                    json.put("option_html", URLEncoder.encode(item.option_html, "UTF-8").replaceAll("\\+", "%20"));
                    json.put("answer_option", URLEncoder.encode(item.answer_option, "UTF-8").replaceAll("\\+", "%20"));
                    json.put("knowledge_point", URLEncoder.encode(item.knowledge_point, "UTF-8").replaceAll("\\+", "%20"));
                    json.put("jieda", URLEncoder.encode(item.jieda, "UTF-8").replaceAll("\\+", "%20"));
                    json.put("selected", item.submit_answer);
                    json.put("show_answer", PracticeSession.isSubmitted());
                    this.webViews.get(index).evaluateJavascript("javascript:aftPracticeInit('" + json.toString() + "')", null);
                } else {
                    json.put("use_old_method", true);
                    json.put("question_id", item.question_id);
                    json.put("question_type", item.question_type);
                    json.put("question_html", item.question_html);
                    json.put("option_html", item.option_html);
                    json.put("answer_option", item.answer_option);
                    json.put("knowledge_point", item.knowledge_point);
                    json.put("jieda", item.jieda);
                    json.put("selected", item.submit_answer);
                    json.put("show_answer", PracticeSession.isSubmitted());
                    // Unencoded fields go inside a javascript: URL, so double and single quotes
                    // are backslash-escaped to keep the single-quoted argument intact.
                    String result = json.toString().replace("\"", "\\\"").replace("'", "\\'");
                    this.webViews.get(index).loadUrl("javascript:aftPracticeInit('" + result + "')");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * A field initialiser, so it is set during construction, before onCreate calls createWebView.
     */
    private WebViewClient webViewClient = new WebViewClient() {
        @Override
        @SuppressLint({"ResourceType"})
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            // Only views created by createWebView carry ids 0..n-1, and loadQuestion uses the id
            // as the question position.
            if (view != null && view.getId() > -1) {
                loadQuestion(view.getId());
            }
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
        }

        // Links on the same scheme, host and port as ObtezoUtils.aH stay in the WebView. Any other
        // URL is opened with ACTION_VIEW and the WebView skips it, and a missing handler app is
        // ignored.
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            if (isPracticePage(url)) {
                view.loadUrl(url);
                return super.shouldOverrideUrlLoading(view, url);
            }
            if (url != null) {
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                } catch (ActivityNotFoundException e) {
                    e.printStackTrace();
                }
            }
            return true;
        }
    };

    /**
     * Compares scheme and host ignoring case, and ports exactly. Uri.getPort gives -1 when no port
     * is written, so a URL with an explicit port against a base without one (8080 vs -1) fails.
     */
    private boolean isPracticePage(String url) {
        if (url == null) {
            return false;
        }
        // String.valueOf turns a null base into "null", which parses with no scheme, so the check
        // returns false instead of throwing.
        Uri base = Uri.parse(String.valueOf(ObtezoUtils.aH));
        Uri target = Uri.parse(url);
        return base.getScheme() != null && base.getHost() != null
                && base.getScheme().equalsIgnoreCase(target.getScheme())
                && base.getHost().equalsIgnoreCase(target.getHost())
                && base.getPort() == target.getPort();
    }

    /**
     * Once submitted, moves the pager to the session's stored index and reveals answers. ViewPager
     * does not fire onPageSelected when the item is already current, so that case calls showAnswer
     * directly.
     */
    private void restoreState() {
        if (PracticeSession.isSubmitted()) {
            this.currentIndex = PracticeSession.getCurrentIndex();
            if (this.viewPager.getCurrentItem() != this.currentIndex) {
                this.viewPager.setCurrentItem(this.currentIndex);
            } else {
                showAnswer(this.currentIndex);
            }
            // After submission, neither answering nor resubmitting is offered.
            this.answerButton.setVisibility(View.INVISIBLE);
            this.submitButton.setVisibility(View.GONE);
        }
    }

    /**
     * Calls the page's showAnswer function with the question id, whether answers are revealed, and
     * the chosen option.
     */
    private void showAnswer(final int index) {
        PracticeItemPojo item = (PracticeItemPojo) this.items.get(index);
        if (item != null) {
            JSONObject json = new JSONObject();
            try {
                json.put("question_id", item.question_id);
                json.put("show_answer", PracticeSession.isSubmitted());
                json.put("selected", item.submit_answer);
                // Only double quotes are escaped here, unlike loadQuestion's fallback path, which
                // also escapes single quotes.
                final String result = json.toString().replace("\"", "\\\"");
                // runOnUiThread runs the call at once on the UI thread and posts it from any other
                // thread; WebView calls belong on the UI thread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ((WebView) PracticeNewActivity.this.webViews.get(index)).loadUrl("javascript:showAnswer('" + result + "')");
                    }
                });
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Serves the prebuilt WebViews as pages; instantiateItem returns the view itself, so
     * isViewFromObject is an identity check.
     */
    class WebViewPagerAdapter extends PagerAdapter {
        private List<WebView> webViews;

        public WebViewPagerAdapter(List<WebView> webViews) {
            this.webViews = webViews;
        }

        @Override
        public int getCount() {
            return this.webViews != null ? this.webViews.size() : 0;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            WebView view = (WebView) this.webViews.get(position);
            // Each time a page is created it reloads the exam page, and onPageFinished then
            // reloads its question.
            view.loadUrl(ObtezoUtils.aH + "/web/fudao/m/170718/exam.html");
            container.addView(view);
            return view;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // The view is only detached; it stays in the list and is reloaded if the page is
            // created again.
            container.removeView(this.webViews.get(position));
        }
    }

    /**
     * Builds the pager from items that are already held, as for history and drafts, and opens it
     * at the session's stored index instead of page 0.
     */
    private void setItems(List<PracticeItemPojo> items) {
        this.items = items;

        this.currentIndex = 1;
        this.totalCount = this.items.size();
        updateProgress(currentIndex, totalCount);
        this.webViews = new ArrayList();
        for (int i = 0; i < totalCount; i++) {
            this.webViews.add(createWebView(i));
        }
        this.viewPager.setAdapter(new WebViewPagerAdapter(this.webViews));
        this.viewPager.setOffscreenPageLimit(totalCount);

        this.viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                currentIndex = position + 1;
                updateProgress(currentIndex, totalCount);
                // position is the 0-based page, the same item that items.get(currentIndex - 1)
                // picks.
                PracticeItemPojo item = PracticeNewActivity.this.items.get(position);
                if (currentIndex != totalCount || PracticeSession.isSubmitted() || TextUtils.isEmpty(item.submit_answer)) {
                    submitButton.setVisibility(View.GONE);
                } else {
                    submitButton.setVisibility(View.VISIBLE);
                }
                showAnswer(currentIndex - 1);
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
        // The session's stored index is used as a 0-based page position.
        this.viewPager.setCurrentItem(PracticeSession.getCurrentIndex());
        this.loadingView.setVisibility(View.GONE);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Runs on every pause; savePractice's own checks decide whether anything is stored.
        savePractice();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Coming back from the answer screen re-enables draft saving.
        this.viewingAnswers = false;
    }

    private void savePractice() {
        // Saves only a practice that is not yet submitted, not from history, not paused for the
        // answer screen, and has at least one answer.
        if (!finished && !isViewHistory && !viewingAnswers && PracticeSession.hasAnswered()) {
            PracticeTmpPojo practicePojo = new PracticeTmpPojo();
            practicePojo.idType = idType;
            practicePojo.practiceId = practiceId;
            practicePojo.subject = subject;
            practicePojo.grade = grade;
            practicePojo.knowledgeName = knowledgeName;
            // The stored resume page comes from the session and is not taken from the pager.
            practicePojo.lastIndex = PracticeSession.findResumeIndex();
            // The item list is wrapped under a datas key.
            practicePojo.datasJson = "{datas:" +
                    new JsonParser().toJson(PracticeSession.getItems()) + "}";
            practicePojo.userId = UserInfo.getInstance().userID;
            AppDatabaseHelper.getDefaultInstance().saveWbPractice(practicePojo);
        }
    }

    private void openResult() {
        // Set before startActivity, so the onPause it causes does not save the practice as a
        // draft.
        this.finished = true;
        if (this.isDraft) {
            // A submitted draft is removed from the local store for this user and practice.
            AppDatabaseHelper.getDefaultInstance().deleteWbPractice(UserInfo.getInstance().userID, practiceId);
        }
        startActivity(new Intent(this, PracticeResultActivity.class)
                .putExtra("id_type", idType)
                .putExtra("is_tmp", isDraft));
    }

    public class PracticeJsBridge {
        @JavascriptInterface
        public void doExercises(String question_id, String choice) {
            for (PracticeItemPojo item : PracticeSession.getItems()) {
                if (String.valueOf(item.question_id).equalsIgnoreCase(question_id)) {
                    item.submit_answer = choice;
                    // Compares case-insensitively, so answer_option "B" with choice "b" gives 1
                    // (correct); any other choice gives 2.
                    item.status = item.answer_option.equalsIgnoreCase(choice) ? 1 : 2;
                }
            }
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // This check only looks at the position, so the button appears on the last
                    // question even after submission.
                    if (currentIndex == totalCount) {
                        submitButton.setVisibility(View.VISIBLE);
                    } else {
                        submitButton.setVisibility(View.GONE);
                    }
                }
            });
            // After a 300 ms pause the pager moves to the next page; currentIndex is 1-based, so
            // on question 3 it selects page 3, the fourth question. On the last of 20 it asks for
            // page 20, which ViewPager clamps to 19, so the pager stays put.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    if (currentIndex <= items.size()) {
                        try {
                            Thread.sleep(300);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                viewPager.setCurrentItem(currentIndex, true);
                            }
                        });
                    }
                }
            }).start();
        }
    }
}
