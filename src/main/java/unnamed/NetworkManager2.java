/*
 * Builds one HTTP request per server operation and passes it to
 * NetworkManager.getInstance().addRequest, so results reach callers only through the Volley
 * listeners or GenericVolleyListener they pass in. Most methods fill a FormRequest or
 * MultipartRequest builder with a base URL and path, add shared parameters through
 * addCommonParams, addInstallId, addPushId, addSignature or addDefaultParams, then queue the
 * request and return at once. submitStatisticFileSync, syncNotebook and submitExerciseResult
 * instead wait on a RequestFuture and return the response body or null. The class keeps no
 * per-request state, and its single instance comes from getInstance.
 */
package unnamed;

import android.text.TextUtils;
import android.util.Base64;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.RequestFuture;
import com.obtezo.zuoyeshenqi.afanti.application.LeshangxueApplication;
import com.obtezo.zuoyeshenqi.afanti.basicclass.User;
import com.obtezo.zuoyeshenqi.afanti.network.ServerException;
import com.obtezo.zuoyeshenqi.afanti.utils.Code;
import com.obtezo.zuoyeshenqi.afanti.utils.ObtezoUtils;
import com.obtezo.zuoyeshenqi.afanti.utils.UserInfo;

import java.io.File;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;

/**
 * Network request helper.
 */
public class NetworkManager2 extends NetworkManagerBase {

    /**
     * Log tag for every AppLog call in this class; its text is not the class name.
     */
    private static String TAG = "NetworkManager";

    /**
     * Holds the single instance; it starts empty, and the AtomicReference lets getInstance publish
     * it without a lock.
     */
    private static final AtomicReference<NetworkManager2> INSTANCE = new AtomicReference<>();

    /**
     * Lazily creates the instance with compare-and-set. A thread that reads null builds a
     * candidate and tries to install it; if another thread won the race, compareAndSet fails, the
     * candidate is dropped and the loop rereads and returns the winner. The reference is never
     * reset, so after a failed set the next read is non-null and the loop runs at most twice.
     */
    public static NetworkManager2 getInstance() {
        for (; ; ) {
            NetworkManager2 instance = INSTANCE.get();
            if (instance != null) {
                return instance;
            }
            instance = new NetworkManager2();
            if (INSTANCE.compareAndSet(null, instance)) {
                return instance;
            }
        }
    }

    /**
     * Private so instances come only from getInstance; the constructor does no work, so a
     * candidate lost in that race costs only its allocation.
     */
    private NetworkManager2() {
    }

    /**
     * Blocking form of submitStatisticFile. One RequestFuture acts as both success and error
     * listener, and get() waits until one of them fires. It returns the response body, or null if
     * the wait is interrupted or the request fails, because the ExecutionException wraps the
     * error. It blocks the calling thread, so it must not run on the thread that delivers the
     * responses, which would then wait on itself.
     */
    public String submitStatisticFileSync(String filePath, String fileName, int type) {
        RequestFuture<String> future = RequestFuture.newFuture();
        submitStatisticFile(filePath, fileName, type, future, future);
        String result = null;

        try {
            // get() is called without a timeout, so this waits as long as the request takes.
            result = future.get();
        } catch (InterruptedException e) {
            AppLog.logVerbose(TAG, "Interrupted exception " + e);
        } catch (ExecutionException e) {
            AppLog.logVerbose(TAG, "Execution exception " + e);
        }

        return result;
    }


    /**
     * Uploads a statistics file as a multipart form. The file part is keyed by fileName, and
     * install_id, file_name and type go as text fields. A null listener or error listener is
     * replaced with DefaultCallback, so each outcome still has a receiver, which only logs it.
     */
    public void submitStatisticFile(String filePath, String fileName, int type,
                                    Response.Listener<String> listener,
                                    Response.ErrorListener errorListener) {
        // type 1 files are compressed before upload
        if (type == AnalyticsUploader.UPLOAD_TYPE_EVENTS) {
            // Compression is best effort. If compressFile throws or returns null, filePath still
            // points at the original file and the upload goes ahead uncompressed. Only the local
            // path changes, so file_name and the part name stay the caller's fileName either way.
            try {
                File file = GzipUtils.compressFile(filePath);
                if (file != null) {
                    filePath = file.getAbsolutePath();
                }
            } catch (Exception e) {
                AppLog.logVerbose(TAG, "sendAnalyticsInfo " + e);
            }
        }
        // install_id comes from InstallationIdManager.getOrCreateInstallId here, while register
        // reads the INSTALL_ID preference with an empty default.
        MultipartRequest request = new MultipartRequest.Builder()
                .setUrl(ObtezoUtils.statisticBaseUrl + "/submit_statistic_file/")
                .addField("install_id", InstallationIdManager.getInstance().getOrCreateInstallId())
                .addField("file_name", fileName)
                .addFile(fileName, filePath)
                .addField("type", type + "")
                .setListener(listener != null ? listener : new DefaultCallback())
                .setErrorListener(errorListener != null ? errorListener : new DefaultCallback())
                .build();

        // Queued without waiting; listener or errorListener receives the result later.
        NetworkManager.getInstance().addRequest(request);
    }

    /**
     * Asks for recommended teachers for one image search and logs the search id at debug level
     * first. It uses the white-board base URL, and the builder's default method because none is
     * set here.
     */
    public void getRecommendedTeachers(String searchId, Response.Listener<String> listener,
                                       Response.ErrorListener errorListener) {
        AppLog.logDebug(TAG, "Search id " + searchId);
        FormRequest request = new FormRequest.Builder()
                .setUrl(ObtezoUtils.whiteBoardBaseUrl + "/white_board/wb_recommend_teacher/")
                .addCommonParams()
                .putParam("image_search_id", searchId)
                .setListener(listener)
                .setErrorListener(errorListener)
                .build();

        NetworkManager.getInstance().addRequest(request);
    }

    /**
     * No listener is set, so nothing in this class sees whether the report succeeded.
     */
    public void reportImageSearchStatistic(String searchId) {
        FormRequest request = new FormRequest.Builder()
                .setUrl(ObtezoUtils.afantiBaseUrl + "/image_search/afantix_statistic/")
                .addCommonParams()
                .putParam("image_search_id", searchId)
                .build();
        NetworkManager.getInstance().addRequest(request);
    }

    /**
     * POST with only the common parameters in the body.
     */
    public void loadHotCompositions(Response.Listener<String> listener, Response.ErrorListener errorListener) {
        FormRequest.Builder builder = new FormRequest.Builder()
                .setUrl(ObtezoUtils.afantiBaseUrl + "/composition/hot/")
                .setMethod(Request.Method.POST)
                .addCommonParams()
                .setListener(listener)
                .setErrorListener(errorListener);

        NetworkManager.getInstance().addRequest(builder.build());
    }

    /**
     * Identical to loadHotCompositions except for the lang=en query string. The other ...En
     * methods below follow the same pattern, some adding or swapping integer fields such as
     * paper_type or sub_type.
     */
    public void loadHotCompositionsEn(Response.Listener<String> listener, Response.ErrorListener errorListener) {
        FormRequest.Builder builder = new FormRequest.Builder()
                .setUrl(ObtezoUtils.afantiBaseUrl + "/composition/hot/?lang=en")
                .setMethod(Request.Method.POST)
                .addCommonParams()
                .setListener(listener)
                .setErrorListener(errorListener);

        NetworkManager.getInstance().addRequest(builder.build());
    }

    /**
     * query, filters and startId are forwarded as given. startId works as a paging cursor, and
     * nothing here substitutes a default for the first page.
     */
    public void searchCompositions(String query, String filters, String startId, Response.Listener<String> listener, Response.ErrorListener errorListener) {
        FormRequest.Builder builder = new FormRequest.Builder()
                .setUrl(ObtezoUtils.afantiBaseUrl + "/composition/search/")
                .setMethod(Request.Method.POST)
                .addCommonParams()
                .putParam("query", query)
                .putParam("filters", filters)
                .putParam("start_id", startId)
                .setListener(listener)
                .setErrorListener(errorListener);

        NetworkManager.getInstance().addRequest(builder.build());
    }

    /**
     * Same three fields as searchCompositions; only the URL differs.
     */
    public void searchCompositionsEn(String query, String filters, String startId, Response.Listener<String> listener, Response.ErrorListener errorListener) {
        FormRequest.Builder builder = new FormRequest.Builder()
                .setUrl(ObtezoUtils.afantiBaseUrl + "/composition/search/?lang=en")
                .setMethod(Request.Method.POST)
                .addCommonParams()
                .putParam("query", query)
                .putParam("filters", filters)
                .putParam("start_id", startId)
                .setListener(listener)
                .setErrorListener(errorListener);

        NetworkManager.getInstance().addRequest(builder.build());
    }

    /**
     * Sends only paper_id and the common parameters; the English variant also needs paper_type.
     */
    public void getCompositionCollectStatus(String paperId, Response.Listener<String> listener, Response.ErrorListener errorListener) {
        FormRequest.Builder builder = new FormRequest.Builder()
                .setUrl(ObtezoUtils.afantiBaseUrl + "/composition/collect_status/")
                .setMethod(Request.Method.POST)
                .addCommonParams()
                .putParam("paper_id", paperId)
                .setListener(listener)
                .setErrorListener(errorListener);

        NetworkManager.getInstance().addRequest(builder.build());
    }

    public void getCompositionCollectStatusEn(String paperId, int paperType, Response.Listener<String> listener, Response.ErrorListener errorListener) {
        FormRequest.Builder builder = new FormRequest.Builder()
                .setUrl(ObtezoUtils.afantiBaseUrl + "/composition/collect_status/?lang=en")
                .setMethod(Request.Method.POST)
                .addCommonParams()
                .putParam("paper_id", paperId)
                .putIntParam("paper_type", paperType)
                .setListener(listener)
                .setErrorListener(errorListener);

        NetworkManager.getInstance().addRequest(builder.build());
    }

    /**
     * action is forwarded as an integer with no range check, so the caller must pass a value the
     * server accepts.
     */
    public void collectComposition(String paperId, int action, Response.Listener<String> listener, Response.ErrorListener errorListener) {
        FormRequest.Builder builder = new FormRequest.Builder()
                .setUrl(ObtezoUtils.afantiBaseUrl + "/composition/collect/")
                .setMethod(Request.Method.POST)
                .addCommonParams()
                .putParam("paper_id", paperId)
                .putIntParam("action", action)
                .setListener(listener)
                .setErrorListener(errorListener);

        NetworkManager.getInstance().addRequest(builder.build());
    }

    /**
     * collectComposition's fields plus paper_type, on the lang=en URL.
     */
    public void collectCompositionEn(String paperId, int paperType, int action, Response.Listener<String> listener, Response.ErrorListener errorListener) {
        FormRequest.Builder builder = new FormRequest.Builder()
                .setUrl(ObtezoUtils.afantiBaseUrl + "/composition/collect/?lang=en")
                .setMethod(Request.Method.POST)
                .addCommonParams()
                .putParam("paper_id", paperId)
                .putIntParam("paper_type", paperType)
                .putIntParam("action", action)
                .setListener(listener)
                .setErrorListener(errorListener);

        NetworkManager.getInstance().addRequest(builder.build());
    }

    /**
     * startId is the paging cursor and is sent as given, with no default for the first page.
     */
    public void loadCollectionBook(String startId, Response.Listener<String> listener, Response.ErrorListener errorListener) {
        FormRequest.Builder builder = new FormRequest.Builder()
                .setUrl(ObtezoUtils.afantiBaseUrl + "/composition/collection_book/")
                .setMethod(Request.Method.POST)
                .addCommonParams()
                .putParam("start_id", startId)
                .setListener(listener)
                .setErrorListener(errorListener);

        NetworkManager.getInstance().addRequest(builder.build());
    }

    public void loadCollectionBookEn(String startId, int paperType, Response.Listener<String> listener, Response.ErrorListener errorListener) {
        FormRequest.Builder builder = new FormRequest.Builder()
                .setUrl(ObtezoUtils.afantiBaseUrl + "/composition/collection_book/?lang=en")
                .setMethod(Request.Method.POST)
                .addCommonParams()
                .putParam("start_id", startId)
                .putIntParam("paper_type", paperType)
                .setListener(listener)
                .setErrorListener(errorListener);

        NetworkManager.getInstance().addRequest(builder.build());
    }

    /**
     * paper_type, filters and start_id are all forwarded unchanged alongside the common
     * parameters.
     */
    public void loadSpecialPapers(int paperType, String filters, String startId, Response.Listener<String> listener, Response.ErrorListener errorListener) {
        FormRequest.Builder builder = new FormRequest.Builder()
                .setUrl(ObtezoUtils.afantiBaseUrl + "/composition/special_paper/")
                .setMethod(Request.Method.POST)
                .addCommonParams()
                .putIntParam("paper_type", paperType)
                .putParam("filters", filters)
                .putParam("start_id", startId)
                .setListener(listener)
                .setErrorListener(errorListener);

        NetworkManager.getInstance().addRequest(builder.build());
    }

    /**
     * The English variant takes an integer sub_type in place of the filters string.
     */
    public void loadSpecialPapersEn(int paperType, int subType, String startId, Response.Listener<String> listener, Response.ErrorListener errorListener) {
        FormRequest.Builder builder = new FormRequest.Builder()
                .setUrl(ObtezoUtils.afantiBaseUrl + "/composition/special_paper/?lang=en")
                .setMethod(Request.Method.POST)
                .addCommonParams()
                .putIntParam("paper_type", paperType)
                .putIntParam("sub_type", subType)
                .putParam("start_id", startId)
                .setListener(listener)
                .setErrorListener(errorListener);

        NetworkManager.getInstance().addRequest(builder.build());
    }

    /**
     * Registers a phone-number account without addCommonParams. imei and install_serial are sent
     * as empty strings, install_id is read from the INSTALL_ID preference and is empty if unset,
     * and update_agreement is fixed at 1, the same value the open-id bind and login calls send.
     */
    public void register(String phoneNum, String password, GenericVolleyListener listener) {
        FormRequest request = new FormRequest.Builder()
                .setUrl(ObtezoUtils.apiBaseUrl + "/do_register/")
                .putParam("telephone_num", phoneNum)
                .putParam("password", password)
                .putParam("imei", "")
                .putParam("install_serial", "")
                .putParam("install_id", AppPreferences.getInstance().getString("INSTALL_ID", ""))
                .putParam("update_agreement", "1")
                .setListeners(listener)
                .build();

        NetworkManager.getInstance().addRequest(request);
    }

    /**
     * Parameterless GET; unlike most calls here, it adds no common parameters.
     */
    public void logout(GenericVolleyListener listener) {
        FormRequest request = new FormRequest.Builder()
                .setUrl(ObtezoUtils.apiBaseUrl + "/do_logout/")
                .setMethod(Request.Method.GET)
                .setListeners(listener)
                .build();

        NetworkManager.getInstance().addRequest(request);
    }

    /**
     * searchIds is a single string, so the caller must already have joined several ids in the form
     * the server expects. The install id is read from UserInfo rather than added through
     * addInstallId.
     */
    public void getImageSearchResult(String searchIds, GenericVolleyListener listener) throws ServerException {
        FormRequest request = new FormRequest.Builder()
                .setUrl(ObtezoUtils.apiBaseUrl + "/image_search/get_image_search_result/v1/")
                .setListeners(listener)
                .putParam("image_search_ids", searchIds)
                .putParam("install_id", UserInfo.getInstance().getInstallId())
                .build();

        NetworkManager.getInstance().addRequest(request);
    }

    /**
     * Common params and push id come first, then the caller's map. getPosts adds its map first
     * instead, so for a key present in both, the result depends on how the builder treats repeated
     * keys.
     */
    public void submitImagePost(Map<String, String> params, GenericVolleyListener listener) {

        FormRequest.Builder builder = new FormRequest.Builder();
        builder.setUrl(ObtezoUtils.apiBaseUrl + "/image_search/submit_post/");
        builder.setListeners(listener);
        builder.addCommonParams();
        builder.addPushId();
        builder.putAll(params);

        NetworkManager.getInstance().addRequest(builder.build());
    }

    /**
     * The raw Map type lets the builder receive whatever key and value types the caller stored.
     */
    public void getPosts(Map params, GenericVolleyListener listener) {
        FormRequest.Builder builder = new FormRequest.Builder();
        builder.setUrl(ObtezoUtils.apiBaseUrl + "/image_search/get_posts/");
        builder.setListeners(listener);
        builder.putAll(params);
        builder.addCommonParams();
        builder.addPushId();

        NetworkManager.getInstance().addRequest(builder.build());
    }

    /**
     * searchId goes as a long and feedback as an int. Only the install id is attached, not the
     * common parameters.
     */
    public void submitResultFeedback(long searchId, int feedback, GenericVolleyListener listener) {
        FormRequest request = new FormRequest.Builder()
                .setUrl(ObtezoUtils.apiBaseUrl + "/image_search/result_feedback/")
                .setListeners(listener)
                .addInstallId()
                .putLongParam("image_search_id", searchId)
                .putIntParam("feedback", feedback)
                .build();

        NetworkManager.getInstance().addRequest(request);
    }

    /**
     * Same layout as submitImagePost: common params, push id, then the caller's map.
     */
    public void getPostComments(Map<String, String> params, GenericVolleyListener listener) {
        FormRequest request = new FormRequest.Builder()
                .setUrl(ObtezoUtils.apiBaseUrl + "/image_search/get_post_comments/")
                .setListeners(listener)
                .addCommonParams()
                .addPushId()
                .putAll(params)
                .build();

        NetworkManager.getInstance().addRequest(request);
    }

    /**
     * A missing comment or replier is marked with -1, so the IfNonNegative puts can leave
     * comment_id and reply_user_id out. Example: comment null and a replier whose getUserIdOrZero
     * returns 0 give commentId -1, which is omitted, and replyUserId 0, which is non-negative and
     * so is sent. third_part_push_id carries the caller's pushId alongside the builder's own
     * addPushId.
     */
    public void submitCommentFeedback(Discussion comment, User replier, long postId, String pushId, int feedback, GenericVolleyListener listener) {
        long commentId = -1L;
        if (comment != null) {
            commentId = comment.getCommentId();
        }
        int replyUserId = (replier != null) ? replier.getUserIdOrZero() : -1;

        FormRequest request = new FormRequest.Builder()
                .setUrl(ObtezoUtils.apiBaseUrl + "/image_search/comment_feedback/")
                .setListeners(listener)
                .addCommonParams()
                .addPushId()
                .putParam("third_part_push_id", pushId)
                .putParam("platform", "a")
                .putParam("post_id", postId + "")
                .putLongParamIfNonNegative("comment_id", commentId)
                .putIntParamIfNonNegative("reply_user_id", replyUserId)
                .putParam("feedback", feedback + "")
                .build();

        NetworkManager.getInstance().addRequest(request);
    }

    /**
     * Both cursors are always sent, even when zero, so the caller decides how a first fetch is
     * expressed.
     */
    public void getMessages(long lastMessageId, long lastSysMessageId, GenericVolleyListener listener) {
        FormRequest request = new FormRequest.Builder()
                .setUrl(ObtezoUtils.apiBaseUrl + "/image_search/get_message/")
                .addCommonParams()
                .putLongParam("last_message_id", lastMessageId)
                .putLongParam("last_sys_message_id", lastSysMessageId)
                .setListeners(listener)
                .build();

        NetworkManager.getInstance().addRequest(request);
    }

    /**
     * Sends both the common parameters and the install id, plus the phone number,
     * verificationCodeId and the code itself.
     */
    public void verifyVerificationCode(String phoneNum, String verificationCodeId, String verificationCode, GenericVolleyListener listener) {
        FormRequest request = new FormRequest.Builder()
                .setUrl(ObtezoUtils.apiBaseUrl + "/verify_verification_code/")
                .addCommonParams()
                .addInstallId()
                .putParam("telephone_num", phoneNum)
                .putParam("verification_code_id", verificationCodeId)
                .putParam("verification_code", verificationCode)
                .setListeners(listener)
                .build();

        NetworkManager.getInstance().addRequest(request);
    }

    /**
     * Every field comes from the caller's map; no common parameters or install id are added.
     */
    public void resetPassword(Map<String, String> params, GenericVolleyListener listener) {
        FormRequest request = new FormRequest.Builder()
                .setUrl(ObtezoUtils.apiBaseUrl + "/reset_password/")
                .putAll(params)
                .setListeners(listener)
                .build();

        NetworkManager.getInstance().addRequest(request);
    }

    /**
     * Sends only new_user_name, with no check on its length or emptiness.
     */
    public void changeUserName(String userName, GenericVolleyListener listener) {
        FormRequest request = new FormRequest.Builder()
                .setUrl(ObtezoUtils.apiBaseUrl + "/change_user_name/")
                .setListeners(listener)
                .putParam("new_user_name", userName)
                .build();

        NetworkManager.getInstance().addRequest(request);
    }

    /**
     * Uploads one file under the caller's fieldName, with progressListener receiving upload
     * progress; no text fields are added.
     */
    public void changeUserPhoto(String fieldName, String photoStorePath, GenericVolleyListener listener, UploadProgressListener progressListener) {
        MultipartRequest request = new MultipartRequest.Builder()
                .setUrl(ObtezoUtils.apiBaseUrl + "/change_user_photo/")
                .setListeners(listener)
                .addFile(fieldName, photoStorePath)
                .setProgressListener(progressListener)
                .build();
        NetworkManager.getInstance().addRequest(request);
    }

    /**
     * The version name and internal version are placed in the URL path, so the GET carries no form
     * fields. Example: version name 1.2 and internal version 7 give
     * .../student/versions/a/1.2/7/update/.
     */
    public void getAppointmentUpdate(GenericVolleyListener listener) {
        FormRequest request = new FormRequest.Builder()
                .setUrl(ObtezoUtils.whiteBoardBaseUrl + "/white_board/appointment/student/versions/a/" + AppBootstrap.getAppVersionName() + "/" + AppBootstrap.getInternalVersion() + "/update/")
                .setMethod(Request.Method.GET)
                .setListeners(listener)
                .build();

        NetworkManager.getInstance().addRequest(request);
    }

    /**
     * imageSearchId goes in the path rather than a field, and extraParams are added before the
     * common parameters. No listener is set, so the result is not observed.
     */
    public void doShare(int imageSearchId, Map<String, String> extraParams) {
        FormRequest request = new FormRequest.Builder()
                .setUrl(ObtezoUtils.apiBaseUrl + "/image_search/do_share/" + imageSearchId + "/")
                .putAll(extraParams)
                .addCommonParams()
                .build();

        NetworkManager.getInstance().addRequest(request);
    }

    /**
     * feedback and contact_info are always sent. -1 marks an absent tutorRecordId or signed-in
     * userID, and those fields are then omitted. Example: tutorRecordId -1 with userID 42 sends
     * feedback, contact_info and user_id=42 only. The outcome goes to DefaultCallback, which only
     * logs it.
     */
    public void submitUserFeedback(String content, String contactWay, int tutorRecordId) {

        FormRequest.Builder builder = new FormRequest.Builder();
        builder.setUrl(ObtezoUtils.apiBaseUrl + "/image_search/submit_user_feedback/");
        builder.putParam("feedback", content);
        builder.putParam("contact_info", contactWay);

        if (tutorRecordId != -1)
            builder.putIntParam("tutor_record_id", tutorRecordId);
        if (UserInfo.getInstance().userID != -1)
            builder.putIntParam("user_id", UserInfo.getInstance().userID);

        builder.setListeners(new DefaultCallback());
        NetworkManager.getInstance().addRequest(builder.build());
    }

    /**
     * Parameterless GET; only the listener receives the answer.
     */
    public void getUserInfo(GenericVolleyListener listener) {
        FormRequest request = new FormRequest.Builder()
                .setUrl(ObtezoUtils.apiBaseUrl + "/get_user_info/")
                .setMethod(Request.Method.GET)
                .setListeners(listener)
                .build();

        NetworkManager.getInstance().addRequest(request);
    }

    /**
     * GET on the white-board base URL with the common parameters, as is checkAppointment.
     */
    public void getStudentAccount(GenericVolleyListener listener) {
        FormRequest request = new FormRequest.Builder()
                .setUrl(ObtezoUtils.whiteBoardBaseUrl + "/white_board/appointment/student/account/")
                .addCommonParams()
                .setMethod(Request.Method.GET)
                .setListeners(listener)
                .build();

        NetworkManager.getInstance().addRequest(request);
    }

    public void checkAppointment(GenericVolleyListener listener) {
        FormRequest request = new FormRequest.Builder()
                .setUrl(ObtezoUtils.whiteBoardBaseUrl + "/white_board/appointment/check/")
                .addCommonParams()
                .setMethod(Request.Method.GET)
                .setListeners(listener)
                .build();

        NetworkManager.getInstance().addRequest(request);
    }

    /**
     * userId is sent as given, with no check for zero or negative values.
     */
    public void getOtherUserInfo(int userId, GenericVolleyListener listener) {
        FormRequest request = new FormRequest.Builder()
                .setUrl(ObtezoUtils.apiBaseUrl + "/get_other_user_info/")
                .putIntParam("other_user_id", userId)
                .setListeners(listener)
                .build();

        NetworkManager.getInstance().addRequest(request);
    }

    /**
     * infoType becomes the field name itself, so this one endpoint can change any profile field
     * the server accepts. Example: infoType "grade" with value "7" sends grade=7.
     */
    public void changeUserInfo(String infoType, String newUserInfo, GenericVolleyListener listener) {
        FormRequest request = new FormRequest.Builder()
                .setUrl(ObtezoUtils.apiBaseUrl + "/change_user_info/")
                .putParam(infoType, newUserInfo)
                .setListeners(listener)
                .build();

        NetworkManager.getInstance().addRequest(request);
    }

    /**
     * cancel is sent only when cancelAttention is positive; 0 or a negative value sends just
     * attentioned_user_id.
     */
    public void attention(int otherUserId, int cancelAttention, GenericVolleyListener<String> listener) {
        FormRequest.Builder builder = new FormRequest.Builder();
        builder.setUrl(ObtezoUtils.apiBaseUrl + "/attention/");
        builder.setListeners(listener);
        builder.putIntParam("attentioned_user_id", otherUserId);
        if (cancelAttention > 0)
            builder.putIntParam("cancel", cancelAttention);

        NetworkManager.getInstance().addRequest(builder.build());
    }

    /**
     * relationship_type is always sent. other_user_id, last_user_id and post_id are each added
     * only when positive, so 0 means not given. Example: (1, 0, 30, 0) sends relationship_type=1
     * and last_user_id=30.
     */
    public void getRelatedUsers(int relationType, int userId, int startId, long postId, GenericVolleyListener listener) {
        FormRequest.Builder builder = new FormRequest.Builder();
        builder.setUrl(ObtezoUtils.apiBaseUrl + "/get_related_users/");
        builder.setListeners(listener);
        builder.putIntParam("relationship_type", relationType);
        if (userId > 0)
            builder.putIntParam("other_user_id", userId);
        if (startId > 0)
            builder.putIntParam("last_user_id", startId);
        if (postId > 0)
            builder.putLongParam("post_id", postId);

        NetworkManager.getInstance().addRequest(builder.build());
    }

    /**
     * Parameterless GET, like getUserInfo.
     */
    public void getTaskList(GenericVolleyListener listener) {
        FormRequest request = new FormRequest.Builder()
                .setUrl(ObtezoUtils.apiBaseUrl + "/get_task_list/")
                .setMethod(Request.Method.GET)
                .setListeners(listener)
                .build();

        NetworkManager.getInstance().addRequest(request);
    }

    /**
     * taskId goes as a long, without common parameters.
     */
    public void getTaskReward(long taskId, GenericVolleyListener listener) {
        FormRequest request = new FormRequest.Builder()
                .setUrl(ObtezoUtils.apiBaseUrl + "/get_task_reward/")
                .setListeners(listener)
                .putLongParam("task_id", taskId)
                .build();

        NetworkManager.getInstance().addRequest(request);
    }

    public void getPost(long postId, GenericVolleyListener listener) {
        FormRequest request = new FormRequest.Builder()
                .setUrl(ObtezoUtils.apiBaseUrl + "/image_search/get_post/")
                .setListeners(listener)
                .putLongParam("post_id", postId)
                .build();

        NetworkManager.getInstance().addRequest(request);
    }

    /**
     * Install record with the install id and three strings from info, and no listener. info must
     * be non-null, because its getters are called directly.
     */
    public void recordInstall(VersionUploadInfo info) {
        FormRequest.Builder builder = new FormRequest.Builder();
        builder.setUrl(ObtezoUtils.apiBaseUrl + "/install_record/")
                .addInstallId()
                .putParam("upload_time", info.getUploadTime())
                .putParam("from_version", info.getFromVersion())
                .putParam("to_version", info.getToVersion());

        NetworkManager.getInstance().addRequest(builder.build());
    }

    /**
     * lastCollectionId is the paging cursor and is always sent.
     */
    public void getCollection(long lastCollectionId, GenericVolleyListener<String> listener) {
        FormRequest request = new FormRequest.Builder()
                .setUrl(ObtezoUtils.apiBaseUrl + "/get_collection/")
                .putLongParam("last_collection_id", lastCollectionId)
                .setListeners(listener)
                .build();
        NetworkManager.getInstance().addRequest(request);
    }

    /**
     * Sends the install id and type to the statistics base URL. Only the install id is attached,
     * not the common parameters.
     */
    public void sendAliveReport(int type, GenericVolleyListener<String> listener) {
        FormRequest request = new FormRequest.Builder()
                .setUrl(ObtezoUtils.statisticBaseUrl + "/today_i_am_alive/")
                .addInstallId()
                .putIntParam("type", type)
                .setListeners(listener)
                .build();

        NetworkManager.getInstance().addRequest(request);
    }

    /**
     * unReadIds is a single string, so the caller joins the ids before calling.
     */
    public void markMessagesRead(String unReadIds, GenericVolleyListener<String> listener) {
        FormRequest request = new FormRequest.Builder()
                .setMethod(Request.Method.POST)
                .setUrl(ObtezoUtils.apiBaseUrl + "/mark_read_message/")
                .addCommonParams()
                .putParam("read_message_ids", unReadIds)
                .setListeners(listener)
                .build();

        NetworkManager.getInstance().addRequest(request);
    }

    /**
     * Acknowledges one message; type is sent under the name push_type.
     */
    public void markMessageReceived(long messageId, int type, GenericVolleyListener<String> listener) {
        FormRequest.Builder builder = new FormRequest.Builder();
        builder.setMethod(Request.Method.POST)
                .setUrl(ObtezoUtils.apiBaseUrl + "/mark_receive_message/")
                .addCommonParams()
                .putLongParam("receive_message_id", messageId)
                .putIntParam("push_type", type)
                .setListeners(listener);

        NetworkManager.getInstance().addRequest(builder.build());
    }

    /**
     * Sends only the caller's map, so everything the server needs must be in it.
     */
    public void mallExchange(Map params, GenericVolleyListener<String> listener) {
        FormRequest request = new FormRequest.Builder()
                .setUrl(ObtezoUtils.apiBaseUrl + "/mall_exchange/")
                .putAll(params)
                .setListeners(listener)
                .build();

        NetworkManager.getInstance().addRequest(request);
    }

    public void changeUserRealName(String userRealName, GenericVolleyListener listener) {
        FormRequest request = new FormRequest.Builder()
                .setUrl(ObtezoUtils.apiBaseUrl + "/change_user_real_name/")
                .setListeners(listener)
                .putParam("new_user_real_name", userRealName)
                .build();

        NetworkManager.getInstance().addRequest(request);
    }

    public void sendInviteCode(String inviteCode, GenericVolleyListener<String> listener) {
        FormRequest request = new FormRequest.Builder()
                .setUrl(ObtezoUtils.apiBaseUrl + "/send_invite_code/")
                .putParam("invite_code", inviteCode)
                .setListeners(listener)
                .build();

        NetworkManager.getInstance().addRequest(request);
    }

    /**
     * Multipart post made of default fields, the caller's extra fields, then the image under pic.
     * image_name falls back to the current time in milliseconds when getCroppedSourceName returns
     * null or empty. Example: no cropped name at clock value 123456 gives image_name "123456".
     */
    public void submitDirectPost(String imagePath, Map extraParams, GenericVolleyListener listener) {
        MultipartRequest.Builder builder = new MultipartRequest.Builder();
        builder.setUrl(ObtezoUtils.apiBaseUrl + "/image_search/direct_submit_post/");
        builder.setListeners(listener);
        builder.addDefaultFields();
        builder.addFields(extraParams);
        builder.addField("pic", imagePath);

        String imageName = FileUtils.getCroppedSourceName(imagePath);
        builder.addField("image_name", TextUtils.isEmpty(imageName) ? String.valueOf(System.currentTimeMillis()) : imageName);
        builder.addFile("pic", imagePath);

        NetworkManager.getInstance().addRequest(builder.build());
    }

    /**
     * The caller's map follows the common parameters; submitNoteWithSource posts to the same
     * endpoint.
     */
    public void submitNote(Map extraParams, GenericVolleyListener<String> listener) {
        FormRequest.Builder builder = new FormRequest.Builder()
                .setUrl(ObtezoUtils.apiBaseUrl + "/my_notebook/submit_note/")
                .addCommonParams()
                .putAll(extraParams)
                .setListeners(listener);
        NetworkManager.getInstance().addRequest(builder.build());
    }

    /**
     * Note tied to a post or an image search, sent with note_source 2 and signed through
     * addSignature. postId takes precedence over searchId, and when both are 0 neither id is sent.
     * note_id carries the caller's value only when status is 1, and 0 otherwise. Example: searchId
     * 5, postId 0, note_id 9, status 0 send image_search_id=5 and note_id=0.
     */
    public void submitNoteWithSource(long searchId, long postId, long note_id, int status, GenericVolleyListener<String> listener) {
        FormRequest.Builder builder = new FormRequest.Builder()
                .setUrl(ObtezoUtils.apiBaseUrl + "/my_notebook/submit_note/")
                .addCommonParams()
                .putIntParam("note_source", 2)
                .putIntParam("status", status)
                .addSignature()
                .setListeners(listener);

        if (postId != 0) {
            builder.putLongParam("post_id", postId);
        } else if (searchId != 0) {
            builder.putLongParam("image_search_id", searchId);
        }

        if (status == 1) {
            builder.putLongParam("note_id", note_id);
        } else {
            builder.putIntParam("note_id", 0);
        }
        NetworkManager.getInstance().addRequest(builder.build());
    }

    /**
     * Multipart upload with default fields, image_name, the caller's extra fields and the file at
     * filePath.
     */
    public void uploadImage(String imageName, String filePath, Map extraParams, GenericVolleyListener<String> listener) {
        MultipartRequest request = new MultipartRequest.Builder()
                .setUrl(ObtezoUtils.apiBaseUrl + "/upload/upload_image/")
                .addFile("pic", filePath)
                .addDefaultFields()
                .addField("image_name", imageName)
                .addFile(imageName, filePath)
                .addFields(extraParams)
                .setListeners(listener)
                .build();
        NetworkManager.getInstance().addRequest(request);
    }

    /**
     * Blocking notebook sync. Code derives a parameter name, its value and a signature from the
     * current time, the install id, the literal "a" and the app version, and each step also takes
     * the earlier results. The name is used twice, as the value of random_para_name and as the key
     * for its value, so the server can find the pair. Returns the body, or null after any failure,
     * and must not run on the thread that delivers responses.
     */
    public String syncNotebook(long lastSyncTime, long syncType) {
        Code code = new Code();
        String installId = UserInfo.getInstance().getInstallId();
        String version = ObtezoUtils.getAppVersion();
        String randomParamName = code.getA(System.currentTimeMillis(),
                installId, "a", version);
        String randomParamValue = code.getB(System.currentTimeMillis(),
                installId, "a", version, randomParamName);
        String signature = code.getC(System.currentTimeMillis(), installId,
                "a", version, randomParamName,
                randomParamValue);
        // One future serves as both listeners, as in submitStatisticFileSync.
        RequestFuture<String> future = RequestFuture.newFuture();
        FormRequest request = new FormRequest.Builder()
                .setMethod(Request.Method.POST)
                .setUrl(ObtezoUtils.apiBaseUrl + "/my_notebook/sync_notebook/")
                .addCommonParams()
                .putLongParam("last_notebook_sync_time", lastSyncTime)
                .putLongParam("sync_type", syncType)
                .putParam("random_para_name", randomParamName)
                .putParam(randomParamName, randomParamValue)
                .putParam("signature", signature)
                .setListener(future)
                .setErrorListener(future)
                .build();
        NetworkManager.getInstance().addRequest(request);

        String result = null;
        try {
            result = future.get();
        } catch (Exception e) {
            AppLog.logVerbose(TAG, "Error " + e);
        }

        return result;
    }

    /**
     * Same name, value and signature scheme as syncNotebook, but the caller computes the three
     * strings and the result arrives asynchronously.
     */
    public void getUserExerciseInfo(String randomParamName, String randomParamValue, String signature, GenericVolleyListener<String> listener) {
        FormRequest request = new FormRequest.Builder()
                .setUrl(ObtezoUtils.apiBaseUrl + "/my_notebook/get_user_exercise_info/")
                .addCommonParams()
                .putParam("random_para_name", randomParamName)
                .putParam(randomParamName, randomParamValue)
                .putParam("signature", signature)
                .setListeners(listener)
                .build();
        NetworkManager.getInstance().addRequest(request);
    }

    /**
     * Blocking submit of one exercise group. A null or empty title throws IllegalArgumentException
     * before anything is queued. grade comes from getContent, the start and end times go as longs,
     * and exercise_result carries toJsonString(). Returns the body, or null on any failure.
     */
    public String submitExerciseResult(NoteGroup noteGroup) {
        String subject = noteGroup.getTitle();
        if (TextUtils.isEmpty(subject))
            throw new IllegalArgumentException("exercise subject should not be null");

        RequestFuture<String> future = RequestFuture.newFuture();
        FormRequest request = new FormRequest.Builder()
                .setUrl(ObtezoUtils.apiBaseUrl + "/my_notebook/submit_exercise_result/")
                .addCommonParams()
                .addSignature()
                .putParam("grade", noteGroup.getContent())
                .putParam("subject", subject)
                .putLongParam("note_exercise_starttime", noteGroup.getStartTime())
                .putLongParam("note_exercise_endtime", noteGroup.getEndTime())
                .putParam("exercise_result", noteGroup.toJsonString())
                .setListener(future)
                .setErrorListener(future)
                .build();
        NetworkManager.getInstance().addRequest(request);
        String result = null;
        try {
            result = future.get();
        } catch (Exception e) {
            AppLog.logVerbose(TAG, "Error " + e);
        }
        return result;
    }

    /**
     * The caller's map follows the common parameters, the same layout as modifyPost and
     * getDialogueDetail.
     */
    public void reportComment(Map extraParams, GenericVolleyListener listener) {
        FormRequest.Builder builder = new FormRequest.Builder()
                .setUrl(ObtezoUtils.apiBaseUrl + "/image_search/comment_report/")
                .addCommonParams()
                .putAll(extraParams)
                .setListeners(listener);
        NetworkManager.getInstance().addRequest(builder.build());
    }

    /**
     * Builds a JSON object with the install id, phone number, optional aim and toWhichApp as type,
     * then sends it UTF-8 encoded and Base64 wrapped as the single secret_param field. aim is
     * included only for type 1 to 4, so type 0 or 5 omits it. If building or encoding throws, the
     * exception is logged and no request is queued, so the listener is never called.
     */
    public void getVerificationCode(String phoneNum, int type, int toWhichApp, GenericVolleyListener listener) {
        JSONObject object = new JSONObject();
        try {
            object.put("install_id", UserInfo.getInstance().getInstallId());
            object.put("tele", phoneNum);
            if (type >= 1 && type <= 4) {
                object.put("aim", type);
            }
            object.put("type", toWhichApp);
            FormRequest request = new FormRequest.Builder()
                    .setUrl(ObtezoUtils.apiBaseUrl + "/get_verification_code2/")
                    .putParam("secret_param", Base64.encodeToString(object.toString().getBytes("UTF-8"), Base64.DEFAULT))
                    .setListeners(listener)
                    .build();
            NetworkManager.getInstance().addRequest(request);
        } catch (Exception e) {
            AppLog.logVerbose(TAG, "get verifi code error: " + e);
        }
    }

    public void modifyPost(Map extraParams, GenericVolleyListener listener) {
        FormRequest.Builder builder = new FormRequest.Builder()
                .setUrl(ObtezoUtils.apiBaseUrl + "/image_search/modify_post/")
                .addCommonParams()
                .putAll(extraParams)
                .setListeners(listener);
        NetworkManager.getInstance().addRequest(builder.build());
    }

    /**
     * latest_comment_id is added only when refreshType is 2. Any other refresh type sends just
     * post_id and refresh_type, and commentId is ignored.
     */
    public void getCommentsByUser(long postId, int refreshType, long commentId, GenericVolleyListener listener) {
        FormRequest.Builder builder = new FormRequest.Builder()
                .setUrl(ObtezoUtils.apiBaseUrl + "/image_search/get_comments_by_user/")
                .setListeners(listener)
                .addCommonParams()
                .putLongParam("post_id", postId)
                .putIntParam("refresh_type", refreshType);
        if (refreshType == 2) {
            builder.putLongParam("latest_comment_id", commentId);
        }
        NetworkManager.getInstance().addRequest(builder.build());
    }

    public void getDialogueDetail(Map extraParams, GenericVolleyListener listener) {
        FormRequest.Builder builder = new FormRequest.Builder()
                .setUrl(ObtezoUtils.apiBaseUrl + "/image_search/get_dialogue_detail/")
                .addCommonParams()
                .putAll(extraParams)
                .setListeners(listener);
        NetworkManager.getInstance().addRequest(builder.build());
    }

    /**
     * Sends the common parameters plus the device IMEI, read through ScreenUtils with the
     * application context. It takes plain Volley listeners rather than a GenericVolleyListener.
     */
    public void getGlobalParam(Response.Listener<String> listener, Response.ErrorListener errorListener) {
        FormRequest.Builder builder = new FormRequest.Builder()
                .setUrl(ObtezoUtils.apiBaseUrl + "/get_global_param/")
                .addCommonParams()
                .putParam("imei", ScreenUtils.getImei(LeshangxueApplication.getGlobalContext()))
                .setListener(listener)
                .setErrorListener(errorListener);
        NetworkManager.getInstance().addRequest(builder.build());
    }

    /**
     * Multipart image search made of extra fields, the image under pic and default fields.
     * Separate listeners receive upload progress, download progress and the first response byte.
     */
    public void submitImageAndGetResult(Map<String, String> extraParams, String imageFilePath, GenericVolleyListener<String> genericVolleyListener, UploadProgressListener progressListener,
                                        DownloadProgressListener downloadProgressListener, MultipartRequest.FirstByteListener firstByteListener) {
        MultipartRequest request = new MultipartRequest.Builder()
                .setUrl(ObtezoUtils.afantiBaseUrl + "/image_search/submit_image_and_get_result/v1/")
                .addFields(extraParams)
                .addFile("pic", imageFilePath)
                .addDefaultFields()
                .setListeners(genericVolleyListener)
                .setProgressListener(progressListener)
                .setDownloadProgressListener(downloadProgressListener)
                .build();
        // The first-byte listener is set on the built request itself, before it is queued.
        request.setFirstByteListener(firstByteListener);
        NetworkManager.getInstance().addRequest(request);
    }

    /**
     * Uses addDefaultParams instead of addCommonParams, as getLighthouse does.
     */
    public void preSeekForHelp(GenericVolleyListener listener) {
        FormRequest request = new FormRequest.Builder()
                .setUrl(ObtezoUtils.apiBaseUrl + "/post/pre_seek_for_help/")
                .setListeners(listener)
                .addDefaultParams()
                .build();
        NetworkManager.getInstance().addRequest(request);
    }

    public void getLighthouse(GenericVolleyListener listener) {
        FormRequest request = new FormRequest.Builder()
                .setUrl(ObtezoUtils.apiBaseUrl + "/lighthouse/")
                .setListeners(listener)
                .addDefaultParams()
                .build();
        NetworkManager.getInstance().addRequest(request);
    }

    /**
     * The URL is the caller's server base plus /aftpingtest/, sent as a parameterless GET, so any
     * host can be tested.
     */
    public void pingAftServer(String server,GenericVolleyListener listener){
        FormRequest request = new FormRequest.Builder()
                .setUrl(server + "/aftpingtest/")
                .setListeners(listener)
                .setMethod(Request.Method.GET)
                .build();
        NetworkManager.getInstance().addRequest(request);
    }

    /**
     * POSTs the caller's code as openid to the white-board base URL, with the common parameters
     * and update_agreement fixed at 1.
     */
    public void bindHuaweiAccount(String code, GenericVolleyListener listener) {
        FormRequest request=new FormRequest.Builder()
                .setUrl(ObtezoUtils.whiteBoardBaseUrl+"/api/hw/binding/")
                .setMethod(Request.Method.POST)
                .addCommonParams()
                .putParam("openid",code)
                .putParam("update_agreement","1")
                .setListeners(listener)
                .build();
        NetworkManager.getInstance().addRequest(request);
    }

    /**
     * The password screen's name for bindHuaweiAccount: links openId to the signed-in user.
     */
    public void bindOpenId(String openId, GenericVolleyListener listener) {
        bindHuaweiAccount(openId, listener);
    }

    /**
     * Same parameters as the binding call; LoginApi.LoginCookieHandler stores the cookies and token
     * of the answer.
     */
    public void loginHuawei(String code, GenericVolleyListener listener) {
        FormRequest request=new FormRequest.Builder()
                .setUrl(ObtezoUtils.whiteBoardBaseUrl+"/api/hw/login/")
                .setMethod(Request.Method.POST)
                .addCommonParams()
                .putParam("openid",code)
                .putParam("update_agreement","1")
                .setInterceptor(new LoginApi.LoginCookieHandler())
                .setListeners(listener)
                .build();
        NetworkManager.getInstance().addRequest(request);
    }
}
