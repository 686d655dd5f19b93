/*
 * Sends phone, QQ or WeChat logins as form requests through the shared network manager. Each entry
 * point first stores its arguments, target URL and listeners in fields of one shared instance, and
 * buildRequest then reads those fields. The stores must therefore come before the build, and calls
 * from several threads share this state. Every request also carries the install id, question ids
 * read from the local database and fixed platform values. Its response headers go to
 * LoginCookieHandler for cookies and tokens.
 */
package unnamed;

import com.obtezo.zuoyeshenqi.afanti.application.LeshangxueApplication;
import com.obtezo.zuoyeshenqi.afanti.utils.ObtezoUtils;
import com.obtezo.zuoyeshenqi.afanti.utils.UserInfo;

import com.android.volley.NetworkResponse;
import com.android.volley.toolbox.RequestFuture;

import java.util.concurrent.ExecutionException;

import okhttp3.HttpUrl;
import com.android.volley.Response;
import com.android.volley.Response.ErrorListener;

/**
 * Wrapper class for login requests handled by the server.
 */
public class LoginApi {

    /**
     * These start empty, so buildRequest sends empty telephone_num and password values until login
     * sets them.
     */
    private String phoneNum = "";
    private String password = "";

    private String source = "";
    private String accessToken = "";
    private String openId = "";
    private Response.Listener<String> successListener;
    private ErrorListener errorListener;

    private static final String TAG = "LoginAPI";
    private String authCode = "";
    private String url = "";

    /**
     * The JVM initializes this holder once, thread-safely, on the first getInstance call, and that
     * is when the instance is created.
     */
    static class SingletonHolder {
        public static LoginApi instance = new LoginApi();
    }

    private LoginApi() {
    }


    public static LoginApi getInstance() {
        return SingletonHolder.instance;
    }

    /**
     * Blocks the caller until the request finishes, with the future serving as both listeners. It
     * returns the response string, or logs the exception and returns null when interrupted or when
     * the request fails.
     */
    public String loginBlocking(String phoneNum, final String password) {

        String resultString = null;
        RequestFuture<String> futureResult = RequestFuture.newFuture();
        this.login(phoneNum, password, futureResult, futureResult);
        try {
            resultString = futureResult.get();
        } catch (InterruptedException e) {
            AppLog.logVerbose(TAG, "Interrupted exception " + e);
        } catch (ExecutionException e) {
            AppLog.logVerbose(TAG, "Execution exception " + e);
        }
        return resultString;
    }

    public void login(String phone_num,
                      final String password,
                      Response.Listener<String> listener,
                      ErrorListener errorListener) {
        phoneNum = phone_num;
        this.password = password;
        url = ObtezoUtils.apiBaseUrl + "/do_login/";
        this.successListener = listener;
        this.errorListener = errorListener;
        // buildRequest reads the fields assigned just above, so this call must stay after them.
        NetworkManager.getInstance().addRequest(buildRequest().build());
    }

    public void qqLogin(final String accessToken,
                        String openId,
                        Response.Listener<String> listener,
                        ErrorListener errorListener) {

        this.source = "qq";
        this.accessToken = accessToken;
        this.openId = openId;
        url = ObtezoUtils.apiBaseUrl + "/third_login/";
        this.successListener = listener;
        this.errorListener = errorListener;
        AppLog.logDebug(TAG, "openid " + this.openId + " access token "
                + "***");
        // Adds source, access token and openid to the common parameters; buildRequest already puts
        // platform "a".
        FormRequest request = buildRequest()
                .putParam("source", "qq")
                .putParam("access_token", accessToken)
                .putParam("openid", this.openId)
                .putParam("platform", "a")
                .build();
        NetworkManager.getInstance().addRequest(request);

    }

    public void weixinLogin(final String wxReqCode,
                            Response.Listener<String> listener,
                            ErrorListener errorListener) {
        this.source = "weixin";
        this.authCode = wxReqCode;
        url = ObtezoUtils.apiBaseUrl + "/third_login/";
        this.successListener = listener;
        this.errorListener = errorListener;
        FormRequest request = buildRequest().putParam("source", "weixin")
                .putParam("code", wxReqCode)
                .putParam("platform", "a")
                .build();
        NetworkManager.getInstance().addRequest(request);
    }


    /**
     * Builds the shared form. It opens the "video_storage" database for the current user id, reads
     * the orphan question ids and closes it again. A null install id or id list is sent as an
     * empty string, and the interceptor and the stored listeners are attached.
     */
    private FormRequest.Builder buildRequest() {
        AppDatabaseHelper databaseHelper = AppDatabaseHelper.getInstance(LeshangxueApplication.getGlobalContext(),
                "video_storage", UserInfo.getInstance().userID);
        String orphanQuestions = databaseHelper.getOrphanQuestionIds();
        databaseHelper.closeDatabase();
        String installId = UserInfo.getInstance().getInstallId();
        AppLog.logDebug(TAG, "phone num " + phoneNum + " password ***");
        FormRequest.Builder builder = new FormRequest.Builder();
        builder.setUrl(url)
                .putParam("telephone_num", phoneNum)
                .putParam("password", password)
                .putParam("install_id", (installId == null) ? "" : installId)
                .putParam("searched_ids", (orphanQuestions == null) ? "" : orphanQuestions)
                .putParam("platform", "a")
                .putParam("update_agreement", "1")
                .setInterceptor(new LoginCookieHandler())
                .setListener(successListener)
                .setErrorListener(errorListener);

        return builder;
    }

    /**
     * Runs on each login response. It returns early if the request, response, URL or headers are
     * null. Otherwise it passes the headers to the cookie store, keyed by the URL as normalized
     * through OkHttp's HttpUrl, and then to the token manager.
     */
    public static class LoginCookieHandler implements RequestPlus.ResponseInterceptor {

        @Override
        public void onIntercept(RequestPlus request, NetworkResponse response) {
            if (request == null || response == null || request.getUrl() == null || response.headers == null)
                return;
            CookieManager2.syncFromHeaders(response.headers, HttpUrl.get(request.getUrl()).toString());
            TokenManager.handleHeadersMap(response.headers);
        }
    }


}
