/*
 * Runs a review session over saved collections. onCreate reads filter extras (subject, status and
 * time range), loads the matching collections from a per-user database, wraps each in a
 * CollectionNote and groups them in a NoteGroup session. Questions are shown one at a time by
 * currentIndex. Each capable or incapable tap stores an exercise record and the collection's
 * handle status, then moves to the next question. After the last question is graded, pending
 * records are uploaded and ResultOfReportActivity receives the counts. Closing early also uploads
 * pending records.
 */
package com.obtezo.zuoyeshenqi.afanti.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.obtezo.toptutor.R;
import com.obtezo.zuoyeshenqi.afanti.basicclass.Collection;
import com.obtezo.zuoyeshenqi.afanti.basicclass.UploadableImage;
import com.obtezo.zuoyeshenqi.afanti.basicclass.User;
import com.obtezo.zuoyeshenqi.afanti.utils.UserInfo;

import java.util.ArrayList;

import unnamed.AppDatabaseHelper;
import unnamed.AppLog;
import unnamed.CollectionNote;
import unnamed.ExerciseRecordUploader;
import unnamed.NoteGroup;
import unnamed.PracticeImageAdapter;
import unnamed.ToastUtils2;

/**
 * 用户练习过程中的 UI 界面，以及跟用户的交互接口
 * 包括显示题目，以及显示下一题，以及显示进度，以及更新进度
 */
public class PracticeActivity extends BackActionBarActivity {

    private static final String LOG_TAG = "PracticeActivity *** ";
    private Context context;
    /**
     * Both the index of the question on screen and the number already graded, ranging from 0 up to
     * totalCount once the session is finished.
     */
    private int currentIndex = 0;         // 追踪当前的练习状态
    private int totalCount = 0;
    private int sessionCount;
    private long startTime;
    /**
     * The two counters are incremented before the index check in the click handler. With no
     * exercises loaded, a tap still raises a count but records nothing.
     */
    private int incapableCount = 0;         // 追踪用户回答不会的题目数量
    private int capableCount = 0;        // 追踪用户回答会了的题目数量
    private User currentUser;
    private ArrayList<CollectionNote> exercises; // all exercise records generated in this session
    private NoteGroup exerciseSession;               // current exercise session
    private ArrayList<Collection> collections;  // collections loaded from the database
    private AppDatabaseHelper videoStorage;
    private Bundle args;

    private ListView questionList;
    private TextView countText;
    private TextView questionText;
    private ProgressBar progressBar;
    private ImageButton getAnswerButton;
    private ImageButton incapableButton;
    private ImageButton capableButton;
    private ImageButton closePanelButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        hideActionBar();
        // 隐藏状态栏
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // Must carry SUBJECT, COLLECTION_STATUS, BEGIN_TIME and END_TIME. The two times must be
        // numeric strings, because initExercise passes them to Long.parseLong. The same Bundle is
        // later reused as the extras for the result screen.
        args = getIntent().getExtras();
        context = this;
        collections = new ArrayList<>();
        exercises = new ArrayList<>();
        currentUser = UserInfo.getInstance();
        // Opens the database named video_storage for the current user's id; collections and
        // exercise records are read from and written to it.
        videoStorage = AppDatabaseHelper.getInstance(context, "video_storage",
                UserInfo.getInstance().getUserId());
        // initViews loads the data and builds the session, so the listeners bound afterwards
        // always see a valid totalCount.
        this.initViews();
        this.bindClickListeners();
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_practice;
    }

    /**
     * Initialize the views, 这里会导入数据库，用来作后续的访问
     */
    private void initViews() {
        // find widgets
        getAnswerButton = (ImageButton) findViewById(R.id.getAnswer);//练习界面中的获取答案按钮
        incapableButton = (ImageButton) findViewById(R.id.incapable);// ....我还有问题 按钮
        capableButton = (ImageButton) findViewById(R.id.capable);// ....我已掌握 按钮
        closePanelButton = (ImageButton) findViewById(R.id.closePannel);// 退出练习 按钮
        progressBar= (ProgressBar) findViewById(R.id.pbPracticeBar);//进度条
        countText = (TextView) findViewById(R.id.tvPracticeCount);//进度条的当前/总数
        questionList = (ListView) findViewById(R.id.qestionImage);
        questionText = (TextView) findViewById(R.id.questionDescription);
        String subject = args.getString("SUBJECT");
        String passCount = args.getString("COLLECTION_STATUS");
        String endTime = args.getString("END_TIME");
        String startTime = args.getString("BEGIN_TIME");
        // Fills the collections list passed in, filtered by subject, handle status and the time
        // range.
        videoStorage.loadCollections(subject, passCount, startTime, endTime, collections);
        AppLog.logWarning(LOG_TAG, "Exercise size " + collections.size());
        for (Collection c : collections) {
            // 将collection 转化为 CollectionNote
            AppLog.logWarning(LOG_TAG, "collection type is " + c.getAskableType());
            AppLog.logWarning(LOG_TAG, "collection status is " + c.getHandleStatus());
            addExercise(c);
        }
        // Fixed for the whole session, and used both as the progress bar maximum and as the end
        // check in recordAnswer.
        this.totalCount = exercises.size(); //显示/总数
        progressBar.setMax(totalCount);     //progressBar满格的计量
        // Reads exercises.get(0), so it runs only when at least one collection has loaded. It runs before
        // initExercise, so the first note's create time is already set when it is read there.
        if (!exercises.isEmpty()) {
            showCurrentQuestion();
        }
        // init exercise session
        initExercise(subject, startTime, endTime);
    }

    /**
     * 初始化当前的练习题组
     *
     * @param subject the subject of exercise set
     * @param startTime start time of exercise set
     * @param endTime end time of exercise set
     */
    private void initExercise(String subject, String startTime, String endTime) {
        this.exerciseSession = new NoteGroup();
        exerciseSession.setNotes(exercises);
        AppLog.logDebug(LOG_TAG, "initExercise, subject is " + subject);
        exerciseSession.setTitle(subject);
        // A null or non-numeric time extra throws NumberFormatException here, and that exception
        // is not caught.
        exerciseSession.setStartTime(Long.parseLong(startTime));
        exerciseSession.setEndTime(Long.parseLong(endTime));
        if (null != exercises && exercises.size() > 0) {
            // Takes the create time that showCurrentQuestion stamped on the first note when it ran
            // earlier in initViews.
            exerciseSession.setCreateTime(exercises.get(0).getCreateTime());
        }
    }

    /**
     * 显示当前题目到界面上，
     * 同时显示当前用户的进度，如：做了3道题目，共有12道题目。用一个progress bar 进行表示
     */
    private void showCurrentQuestion() {
        CollectionNote currentNote = this.exercises.get(currentIndex);
        // Type 0 shows the question part's images, or its text when it has none. Type 1 uses the
        // question's title, falling back to its image URL. Type 2 uses the post's local image
        // name, falling back to its photo URL. Any other type changes nothing on screen but still
        // stamps the create time.
        int type = currentNote.getCollection().getAskableType();
        AppLog.logWarning(LOG_TAG, "collection type is " + type);
        String [] imageUrls = null;
        switch(type) {
            case 0:
                UploadableImage [] answers = currentNote.getCollection().getQuestionPart().getImages();
                AppLog.logWarning(LOG_TAG, " iamge array " + answers);
                if (null == answers) {
                    //show text only
                    String text = currentNote.getCollection().getQuestionPart().getDescription();//题面
                    // The text-only path updates the count but not the progress bar, because only
                    // showImages sets the progress.
                    this.countText.setText(currentIndex + "/" + totalCount);
                    questionList.setVisibility(View.INVISIBLE);
                    questionText.setVisibility(View.VISIBLE);
                    this.questionText.setText(text);
                } else {
                    // get the image url
                    imageUrls  = new String[answers.length];
                    // 如果本地的url 没有的话，就用服务器上的url
                    for (int i = 0; i < imageUrls.length; i++) {
                        imageUrls[i] = answers[i].getClientImageName();
                        AppLog.logWarning(LOG_TAG, "Local url is " + imageUrls[i]);
                        // Each image falls back separately: an empty local name is replaced with
                        // that image's server URL, so one question can mix local paths and URLs.
                        if (TextUtils.isEmpty(imageUrls[i])) {
                            imageUrls[i] = answers[i].getUrl();
                            AppLog.logWarning(LOG_TAG, "Service url is " + imageUrls[i]);
                        }
                    }
                    showImages(imageUrls);
                }
                break;
            case 1:
                imageUrls = new String[1];
                imageUrls[0] = currentNote.getCollection().getQuestion().getTitle();
                if (TextUtils.isEmpty(imageUrls[0])) {
                    imageUrls[0] = currentNote.getCollection().getQuestion().getImageUrl();
                }
                showImages(imageUrls);
                break;
            case 2:
                imageUrls = new String[1];
                imageUrls[0] = currentNote.getCollection().getPost().getClientImageName();
                if (TextUtils.isEmpty(imageUrls[0])) {
                    imageUrls[0] = currentNote.getCollection().getPost().getPhotoUrl();
                }
                showImages(imageUrls);
        }
        // Stamped when the question is shown, while recordAnswer stamps the update time when it is
        // graded, so the two times bracket the time spent on it.
        currentNote.setCreateTime(System.currentTimeMillis());
    }

    /**
     * 显示图片到 ListView 中
     *
     * @param imageUrls local paths or urls of the images
     */
    private void showImages(String [] imageUrls) {
        // A new adapter is built for every question. The count shows answered/total, so the first
        // of 12 questions reads 0/12.
        PracticeImageAdapter adapter = new PracticeImageAdapter(context, imageUrls);
        questionList.setAdapter(adapter);
        this.progressBar.setProgress(currentIndex);
        countText.setText(currentIndex + "/" + this.totalCount);
    }

    /**
     * 将一个 collection 加入到 PracticeActivity
     * @param collection
     */
    private void addExercise(Collection collection) {
        CollectionNote exercise = new CollectionNote(collection, currentUser);
        exercises.add(exercise);
    }

    //为练习界面中的各个按钮绑定触发器
    private void bindClickListeners() {
        ButtonClickListener buttonClickListener = new ButtonClickListener();
        this.getAnswerButton.setOnClickListener(buttonClickListener);
        this.incapableButton.setOnClickListener(buttonClickListener);
        this.capableButton.setOnClickListener(buttonClickListener);
        this.closePanelButton.setOnClickListener(buttonClickListener);
    }

    class ButtonClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.getAnswer:
                    showUnderDevelopment();
                    break;
                case R.id.incapable:
                    incapableCount++;
                    // Prevents grading past the end, for example when a tap arrives after the last
                    // question has already been recorded.
                    if (currentIndex < totalCount) {
                        recordAnswer(0);
                    }
                    break;
                case R.id.capable:
                    capableCount++;
                    if (currentIndex < totalCount) {
                        recordAnswer(1);
                    }
                    break;
                case R.id.closePannel:
                    exitPractice();
                    break;
            }
        }
    }


    /**
     * 提示系统该功能正在开发中
     */
    public void showUnderDevelopment() {
        ToastUtils2.showLong("正在开发中~");
    }

    /**
     * 退出练习界面
     */
    public void exitPractice() {
        // Records inserted so far are already in the database; this only pushes the pending ones
        // before the screen closes.
        ExerciseRecordUploader.getInstance().uploadPending();
        finish();
    }


    /**
     * 记录用户对当前题目的掌握程度，并在数据库中添加相应的记录，
     * 全部做完后显示结果，否则显示下一题
     */
    private void recordAnswer(int grade) {
        // Restores the image list after a text-only question, because the next question may be an
        // image.
        if (questionText.getVisibility() == View.VISIBLE) {
            questionText.setVisibility(View.INVISIBLE);
            questionList.setVisibility(View.VISIBLE);
        }
        // Grade 0 comes from the incapable button and 1 from the capable button, and the same
        // value is written as the collection's handle status. The rating is always reset to 0.
        this.exercises.get(currentIndex).setGraspDegree(grade);
        this.exercises.get(currentIndex).setRating(0);
        this.exercises.get(currentIndex).setUpdateTime(System.currentTimeMillis());
        // Each graded note is written at once with its session, so quitting midway keeps the
        // answers given so far.
        videoStorage.insertExerciseRecord(exercises.get(currentIndex), exerciseSession);
        long collectionId = this.exercises.get(currentIndex).getCollection().getCollectionId();
        videoStorage.updateCollectionHandleStatus(collectionId, grade);
        AppLog.logWarning(LOG_TAG, "Global counter is " + currentIndex);
        this.currentIndex++;
        // For example, with 12 questions the twelfth grade makes currentIndex 12, so this branch
        // runs instead of showing a question at index 12, which does not exist.
        if (this.currentIndex == this.totalCount) {
            //如果该结束了，报告统计数字
            ExerciseRecordUploader.getInstance().uploadPending();
            this.progressBar.setProgress(100);
            this.countText.setText(currentIndex + "/" + this.totalCount);
            Intent resultIntent = new Intent(this, ResultOfReportActivity.class);
            // The result screen receives the original filter extras plus the counts, for example
            // INCAPABLE 3, CAPABLE 9 and TOTAL 12.
            args.putInt("INCAPABLE", incapableCount);
            args.putInt("CAPABLE", capableCount);
            args.putInt("TOTAL", totalCount);
            resultIntent.putExtras(args);
            startActivity(resultIntent);
            // Finishes so that Back from the result screen does not return to a finished session.
            finish();
        } else {
            this.showCurrentQuestion();
        }
    }
}
