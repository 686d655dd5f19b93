/*
 * Shows the user's stored question notebook as one list mixing Question and Post entries, read
 * from LoadingPageDao through loadMergedTimeline and appended as the list scrolls. Two parallel
 * lists, items and selectedStates, are shared with QuestionHistoryAdapter by reference, so each
 * insertion, removal or reload changes both at the same index and then calls notifyListChanged. An
 * edit mode lets the user tick rows or use a select-all box, then delete them through
 * DeleteQuestionsTask, which reloads the first page afterwards. Answer broadcasts and
 * ActivityResultEvent events update entries while the screen is open, and a study-clock strip
 * appears only when LeshangxueApplication.isPpucChannel is set.
 */
package com.obtezo.zuoyeshenqi.afanti.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obtezo.toptutor.R;
import com.obtezo.zuoyeshenqi.afanti.application.LeshangxueApplication;
import com.obtezo.zuoyeshenqi.afanti.basicclass.Post;
import com.obtezo.zuoyeshenqi.afanti.basicclass.Question;
import com.obtezo.zuoyeshenqi.afanti.utils.ObtezoUtils;
import com.obtezo.zuoyeshenqi.afanti.utils.UserInfo;

import java.util.ArrayList;

import unnamed.ActivityResultEvent;
import unnamed.DialogBuilder;
import unnamed.EventTracker;
import unnamed.LoadingPageDao;
import unnamed.Logger;
import unnamed.QuestionHistoryAdapter;
import unnamed.StudyClockManager;
import unnamed.Subscribe;
import unnamed.ToastUtil;

public class QuestionHistoryActivity extends BackActionBarActivity{
    private static final String TAG = "QuestionHistoryActivity";
    private static final String ANSWER_GOT_ACTION = "com.obtezo.zuoyeshenqi.afanti.ANSWER_GOT";
    /**
     * Request code for the camera screen started by the new-question button; onActivityResult only
     * hands results to the superclass.
     */
    private static final int REQUEST_CODE_CAMERA = 10;
    public static int DEFAULT_MODE = 3;
    /**
     * Rows in display order, each a Question or a Post; the adapter holds this same list, so it is
     * cleared and refilled in place rather than replaced.
     */
    private ArrayList<Object> items;
    /**
     * Three cursors, each starting at zero, handed to loadMergedTimeline with every page request;
     * they go back to zeros only when the list is reloaded after a delete.
     */
    private ArrayList<Integer> pageCursors;
    /**
     * Tick state per row, kept at the same index as items; every add or remove on items needs a
     * matching call here, or the adapter and DeleteQuestionsTask would read another row's state.
     */
    private ArrayList<Boolean> selectedStates;
    private QuestionHistoryAdapter adapter;
    private QuestionBroadcastReceiver receiver;
    private ListView listView;
    private TextView selectedCountText, timeText;
    private TextView  stateText;
    private ImageButton newQuestionButton;
    private ImageButton emptyViewButton;
    private CheckBox selectAllBox;
    private Context context;
    /**
     * Holds the last return of loadMergedTimeline; the scroll listener requests another page only
     * while it is false.
     */
    boolean  hasMoreQuestions;
    private ImageView starButton,deleteIcon;
    private Button deleteButton;
    private RelativeLayout editPanel;
    private TextView cancelText;

    private boolean editMode = false;
    /**
     * Database count of visible questions, not items.size(), so the select-all label can include
     * rows not loaded yet; refreshed on create, on resume and after a delete.
     */
    int questionCount = 0;

    /**
     * Scratch list passed to loadMergedTimeline and then copied into items; the same instance is
     * reused for every page.
     */
    private ArrayList<Object> pageItems = new ArrayList<>();

    /**
     * True while the select-all box is in force; rows added later start with this tick value, and
     * DeleteQuestionsTask reads it to choose whether ticked or unticked rows are collected.
     */
    public boolean selectAll = false;
    /**
     * Set once select-all has been ticked, so the next click on the box clears selectAll before
     * reapplying the box state.
     */
    public boolean selectAllUsed = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;

        setActionBarAsBack(getResources().getString(R.string.activity_question_history));
        initTitleBar("错题本");

        // Only launches from a notification are tracked; NOTIFICATION_ID 2 gets its own label, and
        // any other id, including a missing one read as 0, gets the default label.
        if(getIntent().getBooleanExtra("IS_FROM_NOTIFICATION",false)){
            String labelName="enter_QuestionHistoryActivity";
            int notificationId = getIntent().getIntExtra("NOTIFICATION_ID", 0);
            switch (notificationId) {
                case 2:
                    labelName += "_from_notification_question_hint";
                    break;
                default:
                    labelName += "_from_notification_default";
            }
            EventTracker.startPageByName(labelName, this);
        }

        // Notification 2 is removed on every open, whether or not the screen was opened from it.
        LoadingPageDao.getDefaultInstance().deleteNotificationById(2);

        // initTitleBar has already bound deleteIcon and cancelText; initViews must run before
        // initData, which uses newQuestionButton and listView found there.
        initViews();
        initData();
        registerAnswerReceiver();
        
        // Consuming every touch keeps taps on the edit panel from falling through to the list
        // underneath.
        editPanel.setOnTouchListener(
        		new View.OnTouchListener(){
					@Override
					public boolean onTouch(View v, MotionEvent event) {
						return true;
					}
        		}
        );
        
        selectAllBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                boolean isChecked = selectAllBox.isChecked();

                // Trace: the first tick sets selectAll and selectAllUsed; an untick then clears
                // selectAll and leaves it clear; a later tick clears and sets it again, so after
                // each click selectAll matches the box.
                if(selectAllUsed == true){
                    selectAll = false;
                }

                if(isChecked==true){
                    selectAll=true;
                    selectAllUsed = true;
                }

                // Only loaded rows change here; rows paged in later take their tick from
                // selectAll.
                int size = selectedStates.size();
                
                for(int i=0;i<size;i++){
                    selectedStates.set(i, isChecked);
                }

                if(adapter != null) {
                    if(isChecked){
                        // The label shows questionCount, the database total, rather than the
                        // number of loaded rows.
                        selectedCountText.setText("已选" + questionCount + "题");
                        adapter.setSelectedCount(questionCount);
                    } else{
                        selectedCountText.setText("已选" + 0 + "题");
                        adapter.setSelectedCount(0);
                    }
                    notifyListChanged();
                }
            }
        });

        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Deletion is offered only when at least one loaded row is ticked; otherwise a
                // short toast is shown.
                boolean selectSomething = false;
                for(Boolean selected:selectedStates){
                    if(selected){
                        selectSomething = true;
                        break;
                    }
                }
                if(selectSomething){
                    showDeleteConfirm();
                }
                else {
                    ToastUtil.showShort("没有要删除的题");
                }
            }
        });

        this.stateText=(TextView)findViewById(R.id.tv_state);
        this.timeText=(TextView)findViewById(R.id.tv_time);
        RelativeLayout activityBack =(RelativeLayout)findViewById(R.id.layout_study_clock);
        // The study-clock strip is registered with StudyClockManager and opens StudyClockActivity
        // only on this channel; elsewhere it is hidden, and onResume skips updateStudyClock under
        // the same test.
        if (LeshangxueApplication.isPpucChannel) {
            StudyClockManager.getInstance(context).addTextView(timeText);
            activityBack.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(context, StudyClockActivity.class);
                    startActivity(intent);
                }
            });
        }else {
            activityBack.setVisibility(View.GONE);
        }

    }

    @Override
    protected boolean useDefaultRootLayout(){return true;}

    /**
     * Opens the DAO for the current user's storage on each call and counts its visible questions.
     */
    public int loadQuestionCount(){
        LoadingPageDao loadingPageDao = LoadingPageDao.getInstance(getApplicationContext(),
                "video_storage", UserInfo.getInstance().userID);
        return loadingPageDao.countVisibleQuestions();
    }

    public int getQuestionCount(){
        return questionCount;
    }

    /**
     * Hides the default action bar and wires the custom title bar; the delete icon and the cancel
     * text both toggle edit mode, and back and title both go through onBackPressed, so edit mode
     * is left before the screen closes.
     */
    private void initTitleBar(String title){
        hideActionBar();
        TextView titleView = (TextView)findViewById(com.gensee.rtlib.R.id.title);
        starButton = (ImageView)findViewById(R.id.ivStar);
        starButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openFavoriteGuide();
            }
        });

        deleteIcon = (ImageView)findViewById(R.id.ivDel);
        deleteIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onActionBarRightItemClick();
            }
        });
        cancelText = (TextView)findViewById(R.id.tvCancel);
        cancelText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onActionBarRightItemClick();
            }
        });
        titleView.setText(title);
        findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        titleView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        setStatusBarHoldView(findViewById(R.id.statusbar_questionhistory));
    }
    @Override
    public void onResume() {
        super.onResume();
        // The new-question button disables itself when tapped; returning here re-enables it,
        // except in edit mode where it stays hidden.
        if (newQuestionButton != null && !editMode) {
            newQuestionButton.setVisibility(View.VISIBLE);
            newQuestionButton.setEnabled(true);
        }

        // Also redraws rows changed by handleAnswerEvent, which updates Question objects without
        // notifying the adapter.
        if(adapter != null){
            notifyListChanged();
        }

        if(items != null && !items.isEmpty()){
            setEmptyViewVisible(false);
            setListVisible(true);
        }
        else{
            setEmptyViewVisible(true);
            setListVisible(false);
        }

        questionCount = loadQuestionCount();

        if (LeshangxueApplication.isPpucChannel) {
            updateStudyClock();
        }
    }

    @Override
    public void onDestroy() {

        super.onDestroy();
        // Unregisters the receiver added in registerAnswerReceiver; adapter was created in
        // initData, and setting it to null makes the null checks in the update methods skip
        // redraws afterwards.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
        adapter.cancelGuide();
        adapter = null;
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_question_history;
    }

    //响应actionbar右侧按钮点击事件；
    @Override
    protected void onActionBarRightItemClick() {
        // An empty list outside edit mode shows a toast instead of entering edit mode; inside edit
        // mode a click always leaves it, even with nothing left.
        if(items != null && items.size() == 0 && !editMode){
            ToastUtil.showLong("错题本没有题目");
        }
        else {
            if (editMode) {
                exitEditMode();
            } else {
                enterEditMode();
            }
        }
    }

    protected void openFavoriteGuide(){
        // Returns early when checkLoginOrRegister reports false.
        if (!ObtezoUtils.checkLoginOrRegister(context)){
            return;
        }

        startActivity(new Intent(this,NewFavoriteGuideActivity.class));

    }

    private void initViews(){
        listView = (ListView)findViewById(R.id.question_history_listview);
        newQuestionButton = (ImageButton)findViewById(R.id.imbNewQuestionQuestionHistory);
        editPanel = (RelativeLayout)findViewById(R.id.rlEditPanel);
        selectAllBox = (CheckBox)findViewById(R.id.cbSelectAll);
        selectedCountText = (TextView)findViewById(R.id.tvSelectedQestionCount);
        deleteButton = (Button)findViewById(R.id.btDelete);

        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView absListView, int scrollState) {

            }

            @Override
            public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Loading waits until the list has scrolled off the top and the last row is
                // visible.
                if(firstVisibleItem != 0){
                    if(firstVisibleItem + visibleItemCount >= totalItemCount){
                        // New rows are ticked to match selectAll, keeping selectedStates the same
                        // length as items and placing them under select-all when it is on.
                        if(!hasMoreQuestions){
                            LoadingPageDao loadingPageDao = LoadingPageDao.getInstance(getApplicationContext(), "video_storage",UserInfo.getInstance().userID);
                            hasMoreQuestions = loadingPageDao.loadMergedTimeline(pageItems,pageCursors,10);
                            items.addAll(pageItems);
                            for(int k=0;k<pageItems.size();k++){
                            	selectedStates.add(selectAll);
                            }
                            notifyListChanged();
                        }
                    }
                }
            }
        });
    }

    private void initData(){
        
        questionCount = loadQuestionCount();

        selectedStates = new ArrayList<>();

        newQuestionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Disabled at once so a double tap cannot start the camera twice; onResume enables
                // it again.
                view.setEnabled(false);
                Intent goCamera = new Intent(getApplicationContext(), CameraActivity.class);
                goCamera.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                goCamera.putExtra("SOURCE","question_history");
                startActivityForResult(goCamera, REQUEST_CODE_CAMERA);
            }
        });
        // Rows and cursors are set up only when the list view exists; the first page is requested
        // with 10 and every loaded row starts unticked.
        if (listView != null) {
            items = new ArrayList<>();
            pageCursors = new ArrayList<>();
            pageCursors.add(0);
            pageCursors.add(0);
            pageCursors.add(0);
            LoadingPageDao loadingPageDao = LoadingPageDao.getInstance(getApplicationContext(), "video_storage",UserInfo.getInstance().userID);
            hasMoreQuestions = loadingPageDao.loadMergedTimeline(pageItems,pageCursors,10);

            items.addAll(pageItems);
            
            int itemCount = items.size();
            
            for(int i=0;i<itemCount;i++){
            	selectedStates.add(false);
            }
            
            // Both branches build the same adapter over items and selectedStates; only the empty
            // view and list visibility differ, so later pages and broadcasts can still fill the
            // list.
            if(items != null && !items.isEmpty()){
                setEmptyViewVisible(false);
                setListVisible(true);
                adapter = new QuestionHistoryAdapter(items,selectedStates,selectedCountText, this);
                adapter.setSelectAllBox(selectAllBox);
                listView.setAdapter(adapter);
            }
            else {
                setEmptyViewVisible(true);
                setListVisible(false);
                adapter = new QuestionHistoryAdapter(items, selectedStates, selectedCountText, this);
                adapter.setSelectAllBox(selectAllBox);
                listView.setAdapter(adapter);
            }
        }
    }

    //删除题目之后重新加载题目
    private void reloadQuestions(){

        // Cursors go back to zero so the first page is read again, and items and selectedStates
        // are cleared in place because the adapter holds these same lists.
        pageCursors = new ArrayList<>();
        pageCursors.add(0);
        pageCursors.add(0);
        pageCursors.add(0);
        LoadingPageDao loadingPageDao = LoadingPageDao.getInstance(getApplicationContext(), "video_storage",UserInfo.getInstance().userID);
        hasMoreQuestions = loadingPageDao.loadMergedTimeline(pageItems,pageCursors,10);
        items.clear();
        selectedStates.clear();
        for(int k=0;k<pageItems.size();k++){
            selectedStates.add(false);
        }
        items.addAll(pageItems);

        if(items != null && !items.isEmpty()){
            setEmptyViewVisible(false);
            setListVisible(true);

            // The adapter is made here only if none exists; with an empty result the existing
            // adapter is not notified, and the list is hidden instead.
            if(adapter==null){
                adapter = new QuestionHistoryAdapter(items,selectedStates,selectedCountText, this);
                adapter.setSelectAllBox(selectAllBox);
                listView.setAdapter(adapter);
            }
            else{
                notifyListChanged();
            }
        }
        else {
            setEmptyViewVisible(true);
            setListVisible(false);
        }
    }

    /**
     * Buttons are attached after show(); the positive one starts DeleteQuestionsTask, which reads
     * the ticks and selectAll at that moment.
     */
    public void showDeleteConfirm(){
        DialogBuilder builder=new DialogBuilder(this);
        builder.setTitle("确定删除选中的题？");
        AlertDialog dialog=builder.createDialog();
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
        builder.setNegativeButton("取消", new DialogBuilder.DialogClickListener() {
            @Override
            public void onClick(Dialog dialog) {
                dialog.dismiss();
            }
        });
        builder.setPositiveButton("确定", new DialogBuilder.DialogClickListener() {
            @Override
            public void onClick(Dialog dialog) {
                dialog.dismiss();

                new DeleteQuestionsTask().execute(new Void[0]);
            }
        });
    }

    /**
     * Three states: running shows the live duration in timeText; stopped with a nonzero duration
     * puts it into stateText and hides timeText; a zero duration shows the hint text and hides
     * timeText.
     */
    private void updateStudyClock() {
        int time = StudyClockManager.getInstance(context).getStudyDuration();

        if (StudyClockManager.getInstance(context).isRunning()) {
            this.stateText.setText("学习记录中");
            this.timeText.setVisibility(View.VISIBLE);
            this.timeText.setText(StudyClockManager.getInstance(context).formatDuration(time));
        } else {
            if (time != 0) {
                this.stateText.setText("今日已学习 " + StudyClockManager.getInstance(context).formatDuration(time));
                this.timeText.setVisibility(View.GONE);
            }else {
                this.stateText.setText("今日还没记录学习时间哦~");
                this.timeText.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onBackPressed() {
        // In edit mode back only leaves edit mode; otherwise RESULT_OK is set before the screen
        // closes.
        if(editMode){
            exitEditMode();
        }
        else{
            setResult(RESULT_OK);
            super.onBackPressed();
        }
    }
    
    /**
     * Resets both select-all flags, unticks the box and clears the adapter's selection, then hides
     * the edit panel and shows the new-question button again.
     */
    private void exitEditMode(){
        deleteIcon.setImageResource(R.drawable.delete_icon);
        deleteIcon.setVisibility(View.VISIBLE);
        cancelText.setVisibility(View.GONE);

        selectAllBox.setChecked(false);
        
        selectAll = false;
        selectAllUsed = false;
        
        newQuestionButton.setVisibility(View.VISIBLE);
        if(adapter != null) {
            adapter.setEditMode(false);
            adapter.clearSelection();
            notifyListChanged();
        }
        editPanel.setVisibility(View.GONE);
        editMode = false;
    }
    
    /**
     * Switches the adapter into edit mode and swaps the delete icon and new-question button for
     * the cancel text and edit panel; existing ticks are left as they are.
     */
    private void enterEditMode(){
        cancelText.setText("取消");
        deleteIcon.setVisibility(View.GONE);
        cancelText.setVisibility(View.VISIBLE);
        newQuestionButton.setVisibility(View.GONE);
        if(adapter != null) {
            adapter.setEditMode(true);
            notifyListChanged();
        }
        editPanel.setVisibility(View.VISIBLE);
        editMode = true;
    }
    
    

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    private void registerAnswerReceiver(){
        IntentFilter filter = new IntentFilter();
        filter.addAction(ANSWER_GOT_ACTION);
        receiver = new QuestionBroadcastReceiver();
        // BroadcastSender sends ANSWER_GOT through LocalBroadcastManager
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, filter);
    }

    /**
     * Receives ActivityResultEvent from the event bus; the boolean from handleAnswerEvent is
     * ignored.
     */
    @Subscribe
    public void onEvent(ActivityResultEvent event){
        handleAnswerEvent(event);
    }

    public void refreshAnswers(){
    }

    /**
     * Only code 1 is handled: the first Question whose searchResultQuestionId equals the SEARCH_ID
     * extra, default 0, takes its pending state and source tag from whichever feedback extras are
     * present. It returns true for code 1 even when no row matches.
     */
    private boolean handleAnswerEvent(ActivityResultEvent event){
        boolean received = false;
        int code = event.getCode();
        Intent data = event.getData();
        long id = data.getLongExtra("SEARCH_ID", 0);
        if(code == 1){
            for(Object item:items){
                if(item instanceof Question) {
                    Question question = (Question) item;
                    if (question.getSearchResultQuestionId() == id) {
                        if (data.hasExtra("FEEDBACK_TYPE")) {
                            question.setPendingState(data.getIntExtra("FEEDBACK_TYPE", 0));
                        }
                        if (data.hasExtra("FEEDBACK_ANSWER_INFO")) {
                            question.setSourceTag(data.getStringExtra("FEEDBACK_ANSWER_INFO"));
                        }
                        break;
                    }
                }
            }
            received = true;
        }
        return received;
    }

    /**
     * Matches the first Question by non-null equal title or by equal positive search id. Example:
     * a match at index 3 is removed from both lists and the post is inserted at 0 with selectAll
     * as its tick, so both lists keep equal sizes. With no match nothing changes.
     */
    public void replaceWithPost(Question question,Post post)
    {
        for (int i = 0; i < items.size(); i++) {
            if(items.get(i) instanceof Question) {
                Question item = (Question) items.get(i);
                if ((item.getTitle()!=null&&TextUtils.equals(item.getTitle(), question.getTitle()))
                		||
                    (item.getSearchResultQuestionId() > 0 && item.getSearchResultQuestionId() == question.getSearchResultQuestionId())) {
                    items.remove(i);
                    selectedStates.remove(i);
                    items.add(0, post);
                    selectedStates.add(0,selectAll);
                    if (adapter != null){
                        notifyListChanged();
                    }
                    break;
                }
            }
        }
    }

    /**
     * Matches by title with TextUtils.equals, so two null titles also match; a match is replaced
     * in place and keeps its tick, otherwise the question is added at the top with selectAll as
     * its tick.
     */
    public void updateQuestion(Question question)throws IndexOutOfBoundsException{
        for (int i = 0; i < items.size(); i++) {
            if(items.get(i) instanceof Question) {
                Question oldQuestion = (Question) items.get(i);
                if (TextUtils.equals(question.getTitle(), oldQuestion.getTitle())) {
                    items.set(i, question);
                    if (adapter != null) {
                        notifyListChanged();
                    }
                    return;
                }
            }
        }
        items.add(0, question);
        selectedStates.add(0,selectAll);
        if(adapter!=null){
            notifyListChanged();
        }
    }

    /**
     * Reloads the post from the DAO and puts it in place of the first row with that id; the tick
     * is unchanged, and an id not in the list changes nothing.
     */
    public void updatePost(long postId) throws IndexOutOfBoundsException{
        for (int i = 0; i < items.size(); i++) {
            if(items.get(i) instanceof Post) {
                if(((Post)items.get(i)).getPostId() == postId){
                    LoadingPageDao loadingPageDao = LoadingPageDao.getInstance(getApplicationContext(),"video_storage",UserInfo.getInstance().userID);
                    Post post = loadingPageDao.getPostById(postId);
                    items.set(i,post);
                    if(adapter != null){
                        notifyListChanged();
                    }
                    break;
                }
            }
        }
    }

    /**
     * Looks up the empty-view button on first use and keeps the reference.
     */
    public void setEmptyViewVisible(boolean visible){
        if(emptyViewButton == null){
            emptyViewButton = (ImageButton)findViewById(R.id.imbNoQuestionQuestionHistory);
        }
        if(visible) {
            emptyViewButton.setVisibility(View.VISIBLE);
        }
        else{
            emptyViewButton.setVisibility(View.GONE);
        }
    }

    /**
     * Calls the adapter without a null check, so callers check adapter first or run only after
     * initData has set it.
     */
    private void notifyListChanged(){
        Logger.logDebug("AnswerFeedback","QuestionAdapter notifyAllIn");
        adapter.notifyDataSetChanged();
    }

    public void setListVisible(boolean visible) {
        if(visible) {
        	listView.setVisibility(View.VISIBLE);
        }
        else{
        	listView.setVisibility(View.GONE);
        }
    }


    /**
     * A nonzero QUESTION_ID reloads the question from the DAO, overriding any parcelled QUESTION;
     * a POST_ID of 0 falls back to the parcelled post's id. Question and post together replace the
     * question row with the post, a question alone is updated or added, and a post id alone
     * refreshes that post. Index errors from these updates are caught and only printed.
     */
    class QuestionBroadcastReceiver extends BroadcastReceiver{

        @Override
        public void onReceive(Context context, Intent intent) {
            Logger.logDebug("QuestionHistoryActivity:QuestionBroadcastReceiver", "~~~~~~~~~~~~~~~~~~~~~~~~receive question solution~~~~~~~~~~~~~~~~~~");
            if(intent.getAction().equals(ANSWER_GOT_ACTION)||intent.getAction().equals("com.obtezo.zuoyeshenqi.afanti.PRE_GET_ANSWER")) {
                long searchResultId = intent.getLongExtra("QUESTION_ID", 0);
                long postId = intent.getLongExtra("POST_ID",0);
                Question question = intent.getParcelableExtra("QUESTION");
                Post post = intent.getParcelableExtra("POST");

                if(post!=null&&postId==0){
                    postId = post.getPostId();
                }

                if(searchResultId != 0){
                    LoadingPageDao loadingPageDao = LoadingPageDao.getInstance(getApplicationContext(),"video_storage",UserInfo.getInstance().userID);
                    question = loadingPageDao.findQuestionBySearchResultId(searchResultId);
                }

                try {
                    if (question != null && post != null) {
                        replaceWithPost(question, post);
                    } else {
                        if (question != null) {
                            updateQuestion(question);
                        } else if (postId != 0) {
                            updatePost(postId);
                        }
                    }
                }
                catch (IndexOutOfBoundsException e){
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * onPreExecute runs on the UI thread and copies the targets out of items and selectedStates
     * before doInBackground runs, so the background step touches only the two copied lists and the
     * DAO.
     */
    class DeleteQuestionsTask extends AsyncTask{
        ArrayList<Question> questions = new ArrayList<>();
        ArrayList<Post> posts = new ArrayList<>();

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showProgressDialog("正在删除...");
            // Without select-all the ticked loaded rows become the delete lists; rows that are
            // neither Question nor Post are skipped in both branches.
            if(!selectAll) {
                for(int i=0;i<selectedStates.size();i++){
                    if(selectedStates.get(i)==true){
                        Object item = items.get(i);
                        if(item instanceof Question) {
                            Question question = (Question) item;
                            questions.add(question);
                        }
                        else if (item instanceof Post){
                            Post post = (Post)item;
                            posts.add(post);
                        }
                    }
                }
            }else {
                //全选模式下收集未勾选的题目
                for(int i=0;i<selectedStates.size();i++) {
                    
                    if (selectedStates.get(i) == false) {
                    	Object item = items.get(i);
                        if(item instanceof Question) {
                            Question question = (Question) item;
                            questions.add(question);
                        }
                        else if (item instanceof Post){
                            Post post = (Post)item;
                            posts.add(post);
                        }
                    }
                }
            }
        }
        @Override
        protected Object doInBackground(Object[] objects) {
            return doDelete((Void[]) objects);
        }

        /**
         * Both DAO calls receive selectAll with the lists, so they get the same select-all state
         * the lists were gathered under.
         */
        protected Void doDelete(Void... voids) {
            LoadingPageDao dao = LoadingPageDao.getInstance(getApplicationContext(), "video_storage", UserInfo.getInstance().userID);
            dao.markQuestionsDeleted(questions,selectAll);
            dao.markPostsDeleted(posts,selectAll);
            return null;
        }

        @Override
        protected void onPostExecute(Object o) {
            onDeleteFinished((Void) o);
        }
        /**
         * Back on the UI thread: refreshes questionCount, closes the progress dialog, reloads from
         * the first page, which also resets every tick to false, then leaves edit mode and shows a
         * success toast.
         */
        protected void onDeleteFinished(Void voids){
            super.onPostExecute(voids);
            questionCount = loadQuestionCount();
            dismissProgress();
            reloadQuestions();
            exitEditMode();
            ToastUtil.showLong("删除成功");
        }
    }
}
