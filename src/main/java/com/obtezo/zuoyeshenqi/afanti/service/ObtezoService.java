/*
 * Keeps a sticky background service that polls the server for answers to the questions waiting in
 * QuestionCache.answerQuestionMap and settles each one as found or not found. A Timer runs two
 * tasks: each second answerPollTask starts one RefreshAnswerTask on ConnectionManager, and each
 * minute tickTask posts a read-status sync and, on every third networked tick, pending analytics.
 * RefreshAnswerTask sends all waiting ids in one request, stores the body in pendingResponse and
 * asks the handler to run parseAnswers, which updates each Question, the database, broadcasts and
 * notifications. The shared refreshInFlight flag keeps a new request from starting until the
 * previous one is handled.
 */
package com.obtezo.zuoyeshenqi.afanti.service;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;

import com.android.volley.VolleyError;
import com.obtezo.zuoyeshenqi.afanti.application.LeshangxueApplication;
import com.obtezo.zuoyeshenqi.afanti.basicclass.Question;
import com.obtezo.zuoyeshenqi.afanti.network.ServerException;
import com.obtezo.zuoyeshenqi.afanti.utils.UserInfo;

import java.io.File;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONObject;

import unnamed.Analytics;
import unnamed.FileUtil;
import unnamed.QuestionCache;
import unnamed.ReadStatusManager;
import unnamed.CollectionAddRemoveTask;
import unnamed.ConnectionManager;
import unnamed.CurrentNetworkState;
import unnamed.ResponseDecoder;
import unnamed.GenericVolleyListener;
import unnamed.NetworkManager2;
import unnamed.PushHelper;
import unnamed.AppLog;
import unnamed.BroadcastSender;
import unnamed.AppDatabaseHelper;
import unnamed.JsonDecoder;
import unnamed.MarkerAnnotation;
import unnamed.SystemHelper;
import unnamed.NotificationHelper;
import unnamed.StorageUtils;
import unnamed.AliveReporter;
import unnamed.NetworkUtils;
import unnamed.CrashReporter2;

/**
 * Represents a background service that used to retrieve answers for asked questions.
 * @see Service
 */

public class ObtezoService extends Service {
    /**
     * Set true when handleStart schedules the timers and false in onDestroy; being static,
     * isRunning can report it without an instance.
     */
    private static boolean sRunning = false; // This flag is used to indicate whether ObtezoService is alive

    private static final String LOG_TAG = "Obtezo service";
    /**
     * Gate for answerPollTask; RefreshAnswerTask clears it when the cache is empty, and polling
     * then stays off until something sets it true again.
     */
    public static AtomicBoolean sRefreshEnabled = new AtomicBoolean(true);
    public static int sLastResultCode = -1;

    private static final int VERSION_CODE = 1;
    private static final int REQUEST_CODE = 12345;

    private static final int MSG_SYNC_MESSAGE = 29031;
    private static final int MSG_RETRY = 8529;
    private static final int MSG_READ_STATUS = 1623;
    private static final int MSG_ANALYTICS = 49494;
    private static final int MSG_ANSWER_ERROR = 1508;
    private static final int MSG_PARSE_ANSWER = 1814;

    private static final int TICK_INTERVAL_MS = 60000;
    private static final int ANSWER_POLL_INTERVAL_MS = 1000; // Ask server for answer every 1000 ms

    public static final int MAX_PULL_TIMES = 45;
    private static final int MAX_RETRY_COUNT = 10;

    private AtomicInteger tickCount = new AtomicInteger();

    /**
     * With the value 1, tick % 1 is always 0, so every networked tick posts MSG_READ_STATUS.
     */
    private int refreshEveryNTicks = 1;

    private String pendingResponse; // Latest answer response, parsed on the handler thread

    /**
     * True from the moment answerPollTask starts a request until its outcome is handled: cleared
     * by parseAnswers, the Volley error callback, a ServerException or an empty cache. While true,
     * later one-second polls do nothing, so pendingResponse is not replaced before it is parsed.
     */
    private AtomicBoolean refreshInFlight = new AtomicBoolean(false);

    /**
     * Guards handleStart so the timers are scheduled once per instance; scheduling the same
     * TimerTask twice would throw IllegalStateException.
     */
    private boolean started = false; // 是否开始

    private int retryCount = 0;
    private int syncCount = 0;

    private Timer timer = new Timer();

    @Override
    public void onCreate() {
        SystemHelper.scheduleHourlyAlarm(this);
        SystemHelper.startForegroundNotification(this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        handleStart(intent);

        /* return START_STICKY 说明是Sticky Service */
        return START_STICKY;
    }

    private void handleStart(Intent intent) {
        // Push setup and the app-name upload run only when the flags equal exactly 1 or 2, not
        // merely include those bits, and only with a connection; a null intent skips them.
        if (intent != null && (intent.getFlags() == 1 || intent.getFlags() == 2)) {
            if(NetworkUtils.isConnected()){
                PushHelper.init(this);
                CrashReporter2.uploadAppNamesIfNeeded(this);
            }
        }
        // 确保启动定时器只被执行一次
        if (!started) {
            started = true;
            sRunning = true;

            // Cleared before the first poll so answerPollTask can start a request at once; both
            // tasks first run with no delay.
            refreshInFlight.set(false);
            timer.schedule(tickTask, 0, TICK_INTERVAL_MS);
            timer.schedule(answerPollTask, 0, ANSWER_POLL_INTERVAL_MS);

            // Runs only on the first start of this instance, together with the timer scheduling.
            cleanupStorage();
        }

        // 处理Intent
        AliveReporter.getInstance(this).handleIntent(intent);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Clears both flags and cancels the Timer, which stops both periodic tasks.
        sRunning = false;
        started = false;
        timer.cancel();
    }

    public static boolean isRunning() {
        return sRunning;
    }

    /**
     * Expects pendingResponse as a JSON array whose element 0 is a status string and element 1 a
     * string holding a JSON array of per-question items; status 0 means success. Each item is
     * matched to its cached Question by image_search_id. An exception, such as from a malformed
     * response, fails every cached question with code 0, and refreshInFlight is cleared before
     * returning so the next poll can run.
     */
    private void parseAnswers() {
        try {
            JSONArray arrayResponse = new JSONArray(pendingResponse);
            String statusStr = arrayResponse.getString(0);
            int status = ResponseDecoder.getStatus(statusStr);

            if (status == 0) {
                String dataStr = arrayResponse.getString(1);
                JSONArray array = new JSONArray(dataStr);

                for (int i = 0; i < array.length(); ++i) {
                    String itemStr = array.getString(i);
                    int isFigured = ResponseDecoder.getStatusField(itemStr, "is_figured_out");
                    // An item with is_figured_out -1 aborts the whole response: every cached
                    // question takes one failed pull, items after this one are not read, and
                    // earlier items stay applied.
                    if (isFigured == -1) {
                        failAllQuestions(0, null);
                        refreshInFlight.set(false);
                        return;
                    } else {
                        long id = ResponseDecoder.getLongField(itemStr, "image_search_id");


                            Question question = QuestionCache.answerQuestionMap.get(id);
                        AppLog.logDebug(LOG_TAG, "question answered, id is: "
                                + id + " is figured out: " + isFigured);

                        String tip = null;
                        int costTime = 0;
                        // Only a found answer reads the answer fields: the HTML is written to
                        // <files dir>/<id>.html, e.g. 42.html, and grade, subject, knowledge
                        // point, abstract, the notebook flag and answer_md5 (as the remark) are
                        // copied onto the question.
                        if (isFigured == 1) {

                            AppLog.logDebug(LOG_TAG, "ANSWER FOUND!!!!");

                            tip = "答案找到啦!";
                            costTime = ResponseDecoder.getStatusField(itemStr, "cost_time");

                            String answer = ResponseDecoder.getStringField(itemStr, "answer_html_content");
                            String answerDir = StorageUtils.getFilesDir(getApplicationContext());
                            if (answerDir != null) {
                                FileUtil.writeFile(answer, answerDir + File.separator + id + ".html");
                            }

                            //get question extra info
                            String questionGrade = ResponseDecoder.getStringField(itemStr, "grade");
                            String questionSubject = ResponseDecoder.getStringField(itemStr, "subject");
                            if (questionSubject != null) {
                                AppLog.logDebug(LOG_TAG, "question subject is " + questionSubject);
                            }
                            String questionKnowledge = ResponseDecoder.getStringField(itemStr, "knowledge_point");
                            String questionAbstract = ResponseDecoder.getStringField(itemStr, "abstract");

                            int inMyNotebook = ResponseDecoder.getStatusField(itemStr, "in_my_notebook");
                            question.setGrade(questionGrade);
                            question.setSubject(questionSubject);
                            question.setKnowledgePoint(questionKnowledge);
                            question.setAbstract(questionAbstract);
                            question.setInMyNotebook(inMyNotebook);
                            if (inMyNotebook == 1) {
                                CollectionAddRemoveTask task = new CollectionAddRemoveTask(question, 0);
                                task.execute();
                            }
                            question.setRemark(ResponseDecoder.getStringField(itemStr,"answer_md5"));
                        }
                        // Counts one pull for each poll that returns this item, found or not.
                        question.incrementViewCount();
                        // Maps the server value to the local status: 1 gives 1, 0 gives 2 (the
                        // not-found status failQuestion also uses), and 2 gives 0, which the
                        // pending check below treats as still waiting.
                        question.updateStatus(2 - isFigured);

                        //else nothing, question is still pending.

                        AppLog.logDebug(LOG_TAG, "Question timePulled is " + question.getViewCount()
                                + " question_status is " + question.getStatusInfo().questionStatus);
                        // A pending question under MAX_PULL_TIMES (counted above, one a poll) stays
                        // cached for the next poll. From 45 on, it is forced to status 2 and
                        // finished as not found.
                        if (question.getStatusInfo().questionStatus == 0) {
                            if (question.getViewCount() < MAX_PULL_TIMES /*if never pulled 45 times*/) {
                                AppLog.logDebug(LOG_TAG, "Question pull times : " + question.getViewCount());
                                continue;
                            } else /*if pulled more than 45 time*/ {
                                question.updateStatus(2);
                            }
                        }

                        // Reached only for a settled question; recognized_tag defaults to 0 when
                        // absent, and enabled_to_square is read only for tags above 10000 up to
                        // 20000, so 15000 reads it but 10000 does not.
                        JSONObject answerJSON = null;

                        try {
                            answerJSON = new JSONObject(itemStr);
                        } catch (Exception e) {
                            AppLog.logVerbose(LOG_TAG, "answerJSON exception, " + e.toString());
                        }

                        if (answerJSON != null) {
                            int recognizedTag = JsonDecoder.getIntOrDefault(answerJSON, "recognized_tag", 0);
                            question.setRecognizedTag(recognizedTag);

                            if (recognizedTag > 10000 && recognizedTag <= 20000) {
                                int enabledToSquare = JsonDecoder.getIntOrDefault(answerJSON, "enabled_to_square", 0);
                                question.setEnabledToSquare(enabledToSquare);
                            }
                        }


                            // The question leaves the cache here, so the next RefreshAnswerTask no
                            // longer asks for it.
                            QuestionCache.removeAnswerQuestion(id);

                        AppDatabaseHelper  mDb = AppDatabaseHelper.getInstance(getApplicationContext(),
                                "video_storage", UserInfo.getInstance().userID);
                        // checkQuestionExists picks the update: 0 uses the guest path when userID
                        // is 0, else the per-user path; 1 uses updateQuestionByType; any other
                        // result writes nothing. Type 3 with the cost time follows type 2 only on
                        // the guest and foundIn 1 branches and only when cost_time was above 0,
                        // which only a found answer sets.
                        int foundIn = mDb.checkQuestionExists(question);
                        if(foundIn == 0){
                            int QuestionUserId = UserInfo.getInstance().userID;
                            if (QuestionUserId == 0) {
                                mDb.updateGuestQuestion(question, 2);
                                if (costTime > 0) {
                                    question.setCostTime(costTime);
                                    mDb.updateGuestQuestion(question, 3);
                                }
                            } else {
                                mDb.updateQuestionForUser(QuestionUserId, question, 2);
                            }
                        } else if (foundIn == 1) {
                            mDb.updateQuestionByType(question, 2);
                            if (costTime > 0) {
                                question.setCostTime(costTime);
                                mDb.updateQuestionByType(question, 3);
                            }
                        }
                        mDb.closeDatabase();

                        BroadcastSender.sendAnswerGot(question, getApplicationContext());

                        // tip is still null unless the answer was found, so every other settled
                        // question gets the sorry-not-found text.
                        if(tip == null){
                            tip =  "抱歉，答案没找到..";
                        }
                        Bundle extraInfo = new Bundle();
                        extraInfo.putString("QUESTION_IMAGE", question.getTitle());
                        // Debug builds skip saving and showing the notification; the broadcast
                        // above is sent either way.
                        if (!LeshangxueApplication.isDebug) {
                            AppDatabaseHelper.getDefaultInstance().saveNotification(
                                    2,
                                    -1L,
                                    -1,
                                    "",
                                    "阿凡题",
                                    tip,
                                    19
                                    );
                            NotificationHelper.showNotification(2,
                                    extraInfo,
                                    null,
                                    LeshangxueApplication.getGlobalContext());
                        }
                        // Logs a page name such as get_answer_result_42_1 for question 42 found.
                        Analytics.startPageByName("get_answer_result_" + question.getSearchResultQuestionId() + "_" + isFigured, null);
                    }
                }

            } else {
                // 请求失败
                failAllQuestions(status, null);
            }

        } catch (Exception e) {
            AppLog.logVerbose(LOG_TAG, e.toString());
            failAllQuestions(0, e);
        }

        refreshInFlight.set(false);
    }

    /**
     * One bad response costs every waiting question one pull through failQuestion.
     */
    private void failAllQuestions(int statusCode, Exception e) {
        for (long key : QuestionCache.answerQuestionMap.keySet()) {
            Question question = QuestionCache.answerQuestionMap.get(key);
            failQuestion(question, statusCode, e);
        }
    }

    /**
     * Counts one failed pull; below MAX_PULL_TIMES nothing else happens and the question stays
     * cached for the next poll. On reaching 45 it is settled as not found: status 2, removed from
     * the cache, stored, broadcast, notified outside debug builds, and logged with the exception's
     * simple class name if there is one, else the status code, e.g.
     * get_answer_error_42_JSONException or get_answer_error_42_0.
     */
    private void failQuestion(Question question, int statusCode, Exception e) {
        question.incrementViewCount();
        if (question.getViewCount() >= MAX_PULL_TIMES /* pulled 45 times*/) {
            question.updateStatus(2);
            QuestionCache.removeAnswerQuestion(question.getSearchResultQuestionId());

            AppDatabaseHelper mDb = AppDatabaseHelper
                    .getInstance(getApplicationContext(), "video_storage", UserInfo.getInstance().userID);
            mDb.updateQuestionByType(question, 2);
            mDb.closeDatabase();

            BroadcastSender.sendAnswerGot(question, getApplicationContext());
            String tip =  "抱歉，答案没找到..";
            Bundle extraInfo = new Bundle();
            AppLog.logVerbose("Service question image: *** ", question.getTitle());
            extraInfo.putString("QUESTION_IMAGE", question.getTitle());

            if (!LeshangxueApplication.isDebug) {
                AppDatabaseHelper.getDefaultInstance().saveNotification(
                        2,
                        -1L,
                        -1,
                        "",
                        "阿凡题",
                        tip,
                        19
                );
                NotificationHelper.showNotification(
                        2,
                        extraInfo,
                        null,
                        LeshangxueApplication.getGlobalContext());
            }

            String result = "get_answer_error_" + question.getSearchResultQuestionId() + "_";
            if (e != null) {
                result += e.getClass().getSimpleName();
            } else {
                result += statusCode;
            }

            Analytics.startPageByName(result, null);
        }
    }

    /**
     * Any Throwable is logged and swallowed, so a failing cleanup does not abort handleStart.
     */
    private void cleanupStorage() {
        try {
            AppDatabaseHelper mDb = AppDatabaseHelper
                    .getInstance(getApplicationContext(), "video_storage", UserInfo.getInstance().userID);
            mDb.purgeDeletedQuestions();
            mDb.closeDatabase();
        } catch (Throwable t) {
            AppLog.logVerbose(LOG_TAG, t.toString());
        }
    }

    /**
     * Runs each second on the Timer's thread and starts a RefreshAnswerTask only when none is in
     * flight and polling is enabled.
     */
    private TimerTask answerPollTask = new TimerTask() {
        @Override
        public void run() {
            ConnectionManager manager = ConnectionManager.getInstance();
            if (refreshInFlight.get() == false && sRefreshEnabled.get()) {
                refreshInFlight.set(true);
                AppLog.logError(LOG_TAG, "refreshing answer");
                RefreshAnswerTask refreshAnswerTask = new RefreshAnswerTask();
                manager.execute(refreshAnswerTask);
            }
        }
    };

    /**
     * Runs each minute; without network it does nothing, not even counting ticks.
     */
    private TimerTask tickTask = new TimerTask() {
        @Override
        @MarkerAnnotation
        public void run() {
            if (CurrentNetworkState.isNetworkAvailable()) {
                // Post-increment in incrementSync makes every third networked tick post
                // MSG_ANALYTICS.
                incrementSync();

                int tick = ObtezoService.this.tickCount
                        .incrementAndGet();

                if (tick % refreshEveryNTicks == 0) {

                    Message msg = handler.obtainMessage(MSG_READ_STATUS);
                    handler.sendMessage(msg);

                    // With refreshEveryNTicks at 1 this stores the same value, so the counter
                    // simply keeps counting.
                    ObtezoService.this.tickCount.set(tick / refreshEveryNTicks);
                }
            }
        }
    };

    /**
     * Joins the cached questions' ids with '#', e.g. 11 and 12 give 11#12 once the trailing '#' is
     * dropped. Success hands the body to the handler and leaves refreshInFlight set until
     * parseAnswers clears it; a Volley error or ServerException clears it here, and an empty cache
     * clears it and also turns polling off.
     */
    class RefreshAnswerTask implements Runnable {
        @Override
        public void run() {
            ConnectionManager manager = ConnectionManager.getInstance();
            StringBuilder sb = new StringBuilder();
            for (long key : QuestionCache.answerQuestionMap.keySet()) {

                Question question = QuestionCache.answerQuestionMap.get(key);
                sb.append(question.getSearchResultQuestionId() + "#");
            }
            if (sb.length() > 0) {
                sb.deleteCharAt(sb.length() - 1);
                String imageSearchIds = sb.toString();
                try {
                    NetworkManager2.getInstance().getImageSearchResult(imageSearchIds, new GenericVolleyListener<String>() {
                        @Override
                        public void onError(VolleyError error) {
                            ObtezoService.this.refreshInFlight.set(false);
                        }

                        @Override
                        public void onSuccess(String response) {
                            // Written on the listener's thread and read by parseAnswers after the
                            // message; refreshInFlight keeps another request from replacing it
                            // first.
                            pendingResponse = response;
                            ObtezoService.this.handler.sendEmptyMessage(MSG_PARSE_ANSWER);
                        }
                    });
                } catch (ServerException e) {
                    AppLog.logVerbose("Obtezo service", "getAnswer, error " + e);
                    Message msg = Message.obtain();
                    msg.what = MSG_ANSWER_ERROR;
                    // The exception travels in msg.obj so failAllQuestions runs with it on the
                    // handler's thread.
                    msg.obj = e;
                    handler.sendMessage(msg);
                    refreshInFlight.set(false);
                }
            } else {
                AppLog.logError("Obtezo service", "Question map is empty");
                refreshInFlight.set(false);
                sRefreshEnabled.set(false);
            }
        }
    }


    /**
     * Bound to the Looper of the thread that constructs the service, so syncs, failure handling
     * and parsing run there one message at a time.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_READ_STATUS:
                    ReadStatusManager.getInstance().syncReadedToServer();
                    break;

                case MSG_ANALYTICS:
                    Analytics.sendPending();
                    break;
                case MSG_ANSWER_ERROR:
                    failAllQuestions(0, (ServerException) msg.obj);
                    break;

                case MSG_PARSE_ANSWER:
                    parseAnswers();
                    break;
            }
        }
    };

    private synchronized void incrementRetry() {
        // Post-increment compares the old value, so the twelfth call (old value 11) resets the
        // counter and posts MSG_RETRY.
        if (retryCount++ > MAX_RETRY_COUNT) {
            retryCount = 0;
            handler.sendEmptyMessage(MSG_RETRY);
        }
    }

    private synchronized void incrementSync() {
        // Post-increment compares the old value, so calls 1 and 2 only count and call 3 resets to
        // 0 and posts MSG_ANALYTICS.
        if (syncCount++ > 1) {
            syncCount = 0;
            handler.sendEmptyMessage(MSG_ANALYTICS);
        }
    }
}
