/*
 * Uploads a question photo in one multipart request and turns the reply into database records, a
 * saved answer page, a notification and broadcasts. While it waits, ProgressTimer reposts itself
 * every 20 ms and drives a simulated progress curve. The curve slows when the real upload fraction
 * lags and holds near 900 until the upload is complete. FirstByteListener stores a state value
 * from the response, which decides whether download progress is broadcast and how handleAnswerPart
 * ends. Every progress value reaches the weakly held ProgressBar through ProgressHandler.
 */
package unnamed;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.widget.ProgressBar;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.obtezo.toptutor.R;
import com.obtezo.zuoyeshenqi.afanti.application.LeshangxueApplication;
import com.obtezo.zuoyeshenqi.afanti.basicclass.Question;
import com.obtezo.zuoyeshenqi.afanti.network.http.volley.RequestTracer;
import com.obtezo.zuoyeshenqi.afanti.utils.UserInfo;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PictureQuestionUploader {
        /**
         * Keys for the extras that broadcastIntent sends.
         */
        public static final String EXTRA_EXPLAIN = "EXPLAIN";
        public static final String EXTRA_TIMEOUT = "DOWNLAOD_TIME_OUT";
        public static final String EXTRA_DOWNLOAD_SPEED = "DOWNLOAD_SPEED";
        private static final String TAG = "UploadPictureTask";
        private static final int MSG_UPDATE_PROGRESS = 1;
        /**
         * Milliseconds between timer ticks, since postDelayed takes a delay in ms.
         */
        private static final int TICK_DELAY = 20;
        private static final int STATE_ANSWER_EXISTS = 48;
        private static final int STATE_PROGRESS = 49;
        private static final int STATE_ANSWER_LOADED = 50;
        /**
         * The bound ProgressBar's maximum; fractions are multiplied by it, so 0.9 shows as 900.
         */
        public static final int MAX_PROGRESS = 1000;
        private String pushId;
        private String imagePath;
        private String imageName;
        private String imageDescription;
        private String searchKey;
        private String appVersion;
        private ImageSearchParams partnerInfo;
        /**
         * Held weakly so the uploader does not keep a view alive; a collected bar just drops
         * updates.
         */
        private WeakReference<ProgressBar> progressBarRef;
        private int uploadStatus;
        private int tickCount = 0;
        private long searchQuestionId;
        /**
         * Written by UploadFractionListener and read by the timer, from 0 to 1.
         */
        private float uploadedFraction = 0;
        private Handler handler;
        private ProgressTimer timer;
        private ProgressHandler progressHandler;
        private Question question;
        /**
         * Starts at -6, which matches none of the three state constants, so until onFirstByte runs
         * the download listener broadcasts nothing and handleAnswerPart takes its else branch.
         */
        private int firstByte;
        /**
         * Set true once, on the first download callback that sees STATE_PROGRESS; after that every
         * callback broadcasts a fraction.
         */
        private boolean answerExists;


    /**
     * The image path comes from the question's title. When no cropped source name can be derived,
     * the current time in ms becomes the image name, and a null push id becomes a fixed
     * placeholder.
     */
    public PictureQuestionUploader(Question question) {
        handler = new Handler();
        timer = null;
        progressHandler = new ProgressHandler();
        firstByte = -6;
        answerExists = false;
        this.question = question;

        pushId = UserInfo.getInstance().getPushId();
        imagePath = question.getTitle();

        imageName = FileUtils.getCroppedSourceName(imagePath);
        if (imageName == null) {
            imageName = System.currentTimeMillis() + "";
        }
        imageDescription = "description";

        if (pushId == null) {
            pushId = "unkown";
        }
        appVersion = LeshangxueApplication.getGlobalContext().getResources().getString(R.string.version);
    }


    /**
     * With no network, the question gets status -1 and is stored with type 2, and no request is
     * sent. The answer-got broadcast is sent in both cases; online it fires right after the
     * request is queued, before any reply.
     */
    public void startUpload() {

        boolean connected = NetworkUtils.isNetworkAvailable();

        if (connected) {
            AppLog.logDebug(TAG, "Begin connection ");
            timer = new ProgressTimer();
            // The first tick runs 20 ms after the request is queued, so the bar moves from the
            // start.
            handler.postDelayed(timer, TICK_DELAY);
            submitRequest();
        } else {
            question.updateStatus(-1);
            AppDatabaseHelper database = AppDatabaseHelper.getInstance(LeshangxueApplication.getGlobalContext(), "video_storage", UserInfo.getInstance().userID);
            database.updateQuestionByType(question, 2);
            database.closeDatabase();
        }
        BroadcastSender.sendAnswerGot(question, LeshangxueApplication.getGlobalContext());
    }


    /**
     * Sets partner related info which is sent along with the image
     */
    public void setPartnerInfo(ImageSearchParams partnerInfo) {
        this.partnerInfo = partnerInfo;
    }

    /**
     * Bind a progress bar for the uploader, which will show progress on it
     */
    public void bindProgressBar(ProgressBar progressBar) {
        // The maximum is set as the bar is bound, so a bar bound after ticks have started still
        // scales to 0 to 1000.
        progressBar.setMax(MAX_PROGRESS);
        progressBarRef = new WeakReference<ProgressBar>(progressBar);
    }

    public void setImagePath(String path) {
        imagePath = path;
    }

    public void setImageName(String name) {
        imageName = name;
    }

    public int getUploadStatus() {
        return uploadStatus;
    }

    /**
     * A null response from a network error, or a nonzero first status, takes the failure path.
     * Otherwise element 1 of the array holds the upload part and element 2 the answer part,
     * handled in that order. A JSON error in either one is only logged, and database writes
     * already made by the upload part stay.
     */
    private void handleSubmitResponse(String response) {
        if (response != null && ResponseDecoder.getFirstStatus(response) == 0) {
            try {
                JSONArray jsonResponse = new JSONArray(response);
                handleUploadPart(new JSONObject(jsonResponse.getString(1)));
                handleAnswerPart(new JSONObject(jsonResponse.getString(2)));
            } catch (JSONException e) {
                AppLog.logVerbose(TAG, "Parse response error: " + e);
            }
        } else {
            QuestionCache.removeUploadingQuestion(question);
            handleUploadFailure(question);
        }
    }

    private void handleUploadPart(JSONObject response) {
        question.updateSharedInfoFromJson(response);
        // searchQuestionId has to be set before saveSearchRecord, which stores it with the
        // original image URL.
        searchQuestionId = question.getSearchResultQuestionId();

        saveSearchRecord();
        QuestionCache.removeUploadingQuestion(question);
        AppLog.logDebug(TAG, "process upload part success. ");
    }

    private void handleAnswerPart(JSONObject response) {

        question.updateFromJson(response);
        String broadcastMessage = null;
        // Only status 1 writes the answer page, may queue the notebook add and sets a message. For
        // any other status the message stays null and notifyAnswerResult uses its fallback text.
        if (question.getStatusInfo().questionStatus == 1) {
            // Save answer html file.
            String answerHTML = "";
            try {
                if (response.has("answer_html_content")) {
                    answerHTML = response.getString("answer_html_content");
                }

                if (response.has("answer_md5")) {
                    question.setRemark(response.getString("answer_md5"));
                }

            } catch (JSONException e) {
                AppLog.logVerbose(TAG, "Proces answer part error: " + e);
            }
            String appDirectory = StorageUtils.getAppDir(LeshangxueApplication.getGlobalContext());
            if (appDirectory != null) {
                // The page is named after the search result id inside the app directory, and
                // nothing is written when getAppDir returns null.
                String answerFilePath = appDirectory + File.separator + question.getSearchResultQuestionId() + ".html";
                AppLog.logDebug(TAG, "answer file path: " + answerFilePath);
                FileUtil.writeFile(answerHTML, answerFilePath);
            }

            // Add the question to the notebook
            if (question.getInMyNotebook() == 1) {
                CollectionAddRemoveTask addCollectionTask = new CollectionAddRemoveTask(question, 0);
                addCollectionTask.execute();
            }
            broadcastMessage = "答案找到啦！";
        }
        saveLocalStatus();

        notifyAnswerResult(broadcastMessage);
        AppLog.logDebug("QuestionDetailActivity", "processAnswerPart " + question.getStatus().questionStatus);
        // With STATE_ANSWER_LOADED the question is only added to QuestionCache. Any other state,
        // including the initial -6, forces the bar to 1000, stops the timer and sends the
        // answer-got broadcast.
        if (firstByte == STATE_ANSWER_LOADED) {
            QuestionCache.addAnswerQuestion(question);
        } else {
            sendProgress(MAX_PROGRESS);
            stopTimer();
            BroadcastSender.sendAnswerGot(question, LeshangxueApplication.getGlobalContext());
        }


        AppLog.logDebug(TAG, "process answer part success . ");
    }

    /**
     * A null message is replaced by the fallback text. The notification is stored and shown only
     * when the app is not in debug mode.
     */
    private void notifyAnswerResult(String broadcastMessage) {
        if (broadcastMessage == null) {
            broadcastMessage = "抱歉，答案没找到..";
        }

        Bundle bundle = new Bundle();
        bundle.putString("QUESTION_IMAGE", question.getTitle());

        if (!LeshangxueApplication.isDebug) {
            AppDatabaseHelper.getDefaultInstance().saveNotification(2, -1L, -1, "", "阿凡题", broadcastMessage, 19);
            NotificationHelper.showNotification(2, bundle, null, LeshangxueApplication.getGlobalContext());
        }
    }

    /**
     * checkQuestionExists picks the update path. For 0, a user id of 0 takes the guest update and
     * any other id the per-user update; for 1, the typed update is used; for any other value
     * nothing is written. The cost time is read before the type-2 update so it can be written back
     * with type 3 when positive.
     */
    private void saveLocalStatus() {
        AppDatabaseHelper dbHelper = AppDatabaseHelper.getInstance(LeshangxueApplication.getGlobalContext(), "video_storage", UserInfo.getInstance().userID);
        int questionType = dbHelper.checkQuestionExists(question);
        int costTime = question.getCostTime();
        if (questionType == 0) {
            int currentUserId = UserInfo.getInstance().userID;
            if (currentUserId == 0) {
                dbHelper.updateGuestQuestion(question, 2);
                //Keep the question's old cost time
                if (costTime > 0) {
                    question.setCostTime(costTime);
                    dbHelper.updateGuestQuestion(question, 3);
                }
            } else {
                dbHelper.updateQuestionForUser(currentUserId, question, 2);
            }
        } else if (questionType == 1) {
            dbHelper.updateQuestionByType(question, 2);
            //Keep the question's old cost time
            if (costTime > 0) {
                question.setCostTime(costTime);
                dbHelper.updateQuestionByType(question, 3);
            }
        }
        dbHelper.closeDatabase();
    }

    /**
     * The same two existence results as in saveLocalStatus. The last argument to
     * updateOriginalImageUrl is 1 for a result of 0 and 0 for a result of 1, and user ids of 0 or
     * below take the typed updates.
     */
    private void saveSearchRecord() {
        AppDatabaseHelper dbHelper = AppDatabaseHelper.getInstance(LeshangxueApplication.getGlobalContext(), "video_storage", UserInfo.getInstance().userID);
        int questionType = dbHelper.checkQuestionExists(question);
        String originalImageUrl = question.getImageUrl();
        if (questionType == 0) {
            if (UserInfo.getInstance().userID <= 0) {
                dbHelper.updateQuestionByType(question, 1);
                dbHelper.updateQuestionByType(question, 2);
            } else {
                dbHelper.updateQuestionForUser(UserInfo.getInstance().userID, question, 1);
            }
            dbHelper.updateOriginalImageUrl(originalImageUrl, searchQuestionId, 1);
        } else if (questionType == 1) {
            dbHelper.updateQuestionByType(question, 1);
            dbHelper.updateQuestionByType(question, 2);
            dbHelper.updateOriginalImageUrl(originalImageUrl, searchQuestionId, 0);
        }
        dbHelper.closeDatabase();
    }

    private void broadcastIntent(Intent intent) {
        // Every broadcast from this class carries the question and the same action.
        intent.putExtra("QUESTION", question);
        LeshangxueApplication.getGlobalContext().sendBroadcast(intent.setAction("com.obtezo.zuoyeshenqi.afanti.PRE_GET_ANSWER"));
    }

    /**
     * Sent through ProgressHandler, so setProgress runs on the looper of the thread that built the
     * uploader; a Handler made with no arguments binds to the current thread's looper.
     */
    private void sendProgress(int progress) {
        Message msg = new Message();
        msg.what = MSG_UPDATE_PROGRESS;
        msg.arg1 = progress;
        progressHandler.sendMessage(msg);
    }

    /**
     * cancel timer task
     **/
    private void stopTimer() {
        // removeCallbacks drops a tick already queued, cancel makes any run that still gets
        // through return without reposting, and clearing timer makes repeat calls do nothing.
        if (handler != null && timer != null) {
            handler.removeCallbacks(timer);
            timer.cancel();
            timer = null;
        }
    }


    private void handleUploadFailure(Question question) {
        if (question != null) {
            stopTimer();
            question.updateStatus(-1);
            AppDatabaseHelper dbHelper = AppDatabaseHelper.getInstance(LeshangxueApplication.getGlobalContext(), "video_storage", UserInfo.getInstance().userID);
            dbHelper.updateQuestionByType(question, 2);
            dbHelper.closeDatabase();
            BroadcastSender.sendAnswerGot(question, LeshangxueApplication.getGlobalContext());
            AppLog.logDebug(TAG, "upload failed...");
        }
    }

    /**
     * Simulate progress update ,keep progress going
     */
    class ProgressTimer implements Runnable {
        /**
         * volatile so that a cancel made on another thread is seen by the next run.
         */
        private volatile boolean cancelled = false;
        int maxTicks = 500;
        /**
         * 8000 / 20 = 400 ticks, which is 8 seconds at TICK_DELAY; timeoutTicks is the same
         * length.
         */
        int secondStageTicks = 8000 / TICK_DELAY;
        int timeoutTicks = 8000 / TICK_DELAY;
        float stage1Rate = 0.0018F;
        float stage2Rate = 0.0002F;
        /**
         * 500 / 10 = 50 ticks, which is the first second of the curve.
         */
        int stage1Ticks = maxTicks / 10;

        @Override
        public void run() {

            if (cancelled) {
                AppLog.logDebug(TAG, "My timer be canceled.");
            } else {
                // Stage one adds 0.0018 * 1000 = 1.8 per tick, so tick 50 shows 90.
                if (tickCount <= stage1Ticks) {
                    AppLog.logError(TAG, "In the first stage: " + stage1Rate * tickCount);
                    sendProgress((int) (stage1Rate * tickCount * MAX_PROGRESS));
                } else if (tickCount <= maxTicks) {
                    // This is checked only on the first stage-two tick, tick 51. If less than 10%
                    // is uploaded by then, the rate drops fivefold and maxTicks becomes (500 - 50)
                    // * 5 + 50 = 2300. The bar still ends at 900, but over 45 s instead of 9 s.
                    if (tickCount == stage1Ticks + 1 && uploadedFraction < 0.1) {
                        stage1Rate = 0.00036F;
                        maxTicks = ((maxTicks - stage1Ticks) * 5) + stage1Ticks;
                        AppLog.logError(TAG, "After divide. real speed: " + uploadedFraction);
                    }

                    // While the upload is incomplete, tickCount steps back here so the increment
                    // below leaves it at maxTicks. The bar holds just under 900 until uploadedFraction
                    // reaches 1.
                    if (tickCount == maxTicks) {
                        if (uploadedFraction < 1) {
                            tickCount--;
                        }
                    }

                    AppLog.logError(TAG, "In the second stage: " + (float) (tickCount - stage1Ticks) * stage1Rate);
                    // Example at the default rate: tick 275 gives (0.0018 * 225 + 0.09) * 1000 =
                    // 495, and tick 500 gives 900.
                    sendProgress((int) ((stage1Rate * (tickCount - stage1Ticks) + 0.09) * MAX_PROGRESS));
                } else if (tickCount <= maxTicks + secondStageTicks) {
                    AppLog.logError(TAG, "In the second stage: " + (float) (tickCount - maxTicks) * stage2Rate);
                    // Stage three adds 0.2 per tick, from 900 up to 980 after 400 ticks.
                    sendProgress((int) ((0.9 + (tickCount - maxTicks) * stage2Rate) * MAX_PROGRESS));
                } else if (tickCount == maxTicks + secondStageTicks + timeoutTicks) {
                    AppLog.logError(TAG, "Time out : " + tickCount);
                    handler.removeCallbacks(this);
                    cancel();
                }
                handler.postDelayed(this, TICK_DELAY);
                tickCount++;
            }
        }

        public void cancel() {
            cancelled = true;
        }
    }

    /**
     * Only MSG_UPDATE_PROGRESS is handled. With no bar bound, or the bar already collected, the
     * value is dropped.
     */
    class ProgressHandler extends Handler {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_UPDATE_PROGRESS:
                    if (progressBarRef != null) {
                        ProgressBar progressBar = progressBarRef.get();
                        if (progressBar != null) {
                            AppLog.logError(TAG, "ProgressBar update : " + msg.arg1);
                            progressBar.setProgress(msg.arg1);
                        }
                    }
                    break;
            }
        }
    }

    /**
     * The first callback that sees STATE_PROGRESS fills the bar, stops the timer, sets status -3
     * and broadcasts that once; every later callback broadcasts the transferred fraction. With any
     * other state nothing is sent.
     */
    class TransferProgressListener implements DownloadProgressListener {

        @Override
        public void onProgress(long totalSize, long transfered) {
            AppLog.logDebug(TAG, "transferredBytes " + transfered + " fileSize " + totalSize);
            if (firstByte == STATE_PROGRESS && (!answerExists)) {
                answerExists = true;
                sendProgress(MAX_PROGRESS);
                stopTimer();
                question.updateStatus(-3);
                Intent intent = new Intent();
                intent.putExtra(EXTRA_EXPLAIN, -3);
                broadcastIntent(intent);
                AppLog.logDebug(TAG, "Answer exist.");
            }
            if (answerExists) {
                // Float division, so a totalSize of 0 gives Infinity or NaN instead of an
                // exception.
                float progress = ((float) transfered) / totalSize;
                AppLog.logError(TAG, "Progress " + progress + " transferred bytes : " + transfered + " total size : " + totalSize + " question status : " + question.getStatus().questionStatus);
                Intent intent = new Intent();
                intent.putExtra(EXTRA_DOWNLOAD_SPEED, progress);
                broadcastIntent(intent);
            }
        }
    }

    class UploadFractionListener implements UploadProgressListener {
        @Override
        public void onProgress(long total,
                             long transfered) {
            // Example: 256 of 1024 bytes gives 0.25; the timer holds near 900 until this reaches
            // 1.
            uploadedFraction = ((float) transfered) / total;
        }
    }

    class SubmitResponseCallback extends GenericVolleyListener<String> {

        @Override
        public void onError(VolleyError error) {
            // Errors pass null, which handleSubmitResponse treats as a failure.
            RequestTracer.logFailure(RequestTracer.EXPLAIN.SUBMIT, null);
            handleSubmitResponse(null);
        }

        @Override
        public void onSuccess(String response) {
            RequestTracer.logSuccess(RequestTracer.EXPLAIN.SUBMIT, null);
            String normalized = response;
            // A leading '0', '1' or '2' character is removed before decoding, so "1[0,...]"
            // becomes "[0,...]"; any other first character is left in place.
            if (response.startsWith("0") || response.startsWith("1") || response.startsWith("2")) {
                normalized = response.substring(1);
            }
            handleSubmitResponse(normalized);
        }
    }

    class FirstByteListener implements MultipartRequest.FirstByteListener {
        @Override
        public void onFirstByte(int state) {
            firstByte = state;
            AppLog.logDebug(TAG, "First byte is : " + state);
        }
    }

    /**
     * The four partner fields are sent together, and only when partnerInfo has a non-empty partner
     * id. startUpload starts the timer before calling this, so a direct call sends the request
     * with no simulated progress.
     */
    public void submitRequest() {
        Map<String, String> params = new HashMap<>();
        params.put("third_part_push_id", pushId);
        params.put("image_name", imageName);
        params.put("image_description", imageDescription);

        if (partnerInfo != null && !TextUtils.isEmpty(partnerInfo.getPartnerId())) {
            params.put("partner_timestamp", partnerInfo.getTimestamp());
            params.put("partner_sign", partnerInfo.getSign());
            params.put("partner_id", partnerInfo.getPartnerId());
            params.put("partner_image_hash", partnerInfo.getImageHash());
        }

        NetworkManager2.getInstance().submitImageAndGetResult(params, imagePath, new SubmitResponseCallback(),
                new UploadFractionListener(), new TransferProgressListener(), new FirstByteListener());

        RequestTracer.logBegin(RequestTracer.EXPLAIN.SUBMIT, null);
    }

}
