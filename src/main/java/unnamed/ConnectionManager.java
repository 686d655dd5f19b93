/*
 * Wraps HTTP access to the backend. A lazily built singleton owns one shared HttpClient and a
 * ten-thread pool, and its public methods build GET, form POST or multipart requests, run them on
 * the calling thread and mostly return the body as a string, or null when anything throws. Every
 * request passes its response to parseResponse. That method rejects any status other than 200.
 * When the Date header shows an expired session or the body's first status is 1, it refreshes the
 * session and reloads cookies into the client that sent the request; for status 1 it also repeats
 * the request once. Cookies come from CookieManager2 and addCookiesToClient copies them into a
 * fresh store. Some calls use the shared client; others build a separate one through
 * createDefaultClient.
 */
package unnamed;

import android.text.TextUtils;

import com.baidu.location.BDLocation;
import com.obtezo.toptutor.R;
import com.obtezo.zuoyeshenqi.afanti.application.LeshangxueApplication;
import com.obtezo.zuoyeshenqi.afanti.basicclass.Collection;
import com.obtezo.zuoyeshenqi.afanti.basicclass.Post;
import com.obtezo.zuoyeshenqi.afanti.basicclass.Question;
import com.obtezo.zuoyeshenqi.afanti.network.ServerException;
import com.obtezo.zuoyeshenqi.afanti.utils.Code;
import com.obtezo.zuoyeshenqi.afanti.utils.ObtezoUtils;
import com.obtezo.zuoyeshenqi.afanti.utils.UserInfo;
import com.obtezo.zuoyeshenqi.afanti.whiteboard.WhiteBoardSocketData;

import java.io.File;
import java.io.IOException;
import java.net.Socket;
import java.net.UnknownHostException;
import java.nio.charset.Charset;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.SSLContext;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.cookie.Cookie;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.impl.cookie.BasicClientCookie;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Single instance shared by all callers. Its client, pool and cookie list are shared across
 * threads, so a change made here, such as a new user agent or a replaced cookie store, is seen by
 * every later request on the shared client.
 */
public class ConnectionManager {

    private static final String TAG = "ConnectionManager";

    /**
     * Connection timeout in milliseconds (30 s), applied to the shared client and to clients from
     * createDefaultClient.
     */
    public static final int DEFAULT_CONNECT_TIMEOUT = 30000;

    /**
     * Socket read timeout in milliseconds (50 s): the longest a request may wait for data on an
     * open connection before failing.
     */
    public static final int DEFAULT_SOCKET_TIMEOUT = 50000;

    /**
     * Set to 10 only after the shared client is built in initHttpClient; it stays 0 if setup
     * throws before reaching that assignment.
     */
    private int threadPoolSize;

    /**
     * Fixed pool used by execute; created at the end of initHttpClient and created on demand by
     * execute if still null.
     */
    private ExecutorService executor;

    /**
     * Builds the shared client once; any setup error is only logged, leaving httpClient null.
     */
    private ConnectionManager(){
        initHttpClient();
    }

    /**
     * The holder class is first loaded on this call, so construction is lazy, and the JVM's class
     * initialisation makes it run once even when several threads call this at the same time.
     */
    public static ConnectionManager getInstance() {
        return InstanceHolder.INSTANCE;
    }

    private static class InstanceHolder {
        private InstanceHolder() {
        }

        static ConnectionManager INSTANCE = new ConnectionManager();
    }

    /**
     * Returns an https socket factory with browser-compatible hostname checks, or null when any
     * step throws, in which case callers register no https scheme.
     */
    private SSLSocketFactory createSSLSocketFactory() {
        SSLSocketFactory socketFactory = null;
        try {
            KeyStore trustStore = KeyStore.getInstance(KeyStore
                    .getDefaultType());
            // Loading with a null stream creates an empty key store. It only satisfies the
            // superclass constructor, because TlsSocketFactory creates its sockets from its own
            // context.
            trustStore.load(null, null);

            socketFactory = new TlsSocketFactory(trustStore);
            // Browser-compatible checking lets a wildcard certificate name match subdomains at any
            // depth, e.g. *.host matching a.b.host.
            socketFactory.setHostnameVerifier(SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);
        } catch (Exception e) {
            AppLog.logVerbose(TAG, "getSSLSocketFactory, error "+e);
            socketFactory = null;
        }
        return socketFactory;
    }

    /**
     * Socket factory that routes socket creation to its own TLS SSLContext instead of the
     * superclass's context. Being an inner class, each instance is tied to the enclosing manager.
     */
    class TlsSocketFactory extends SSLSocketFactory {

        /**
         * Created before the constructor body runs; getInstance throws NoSuchAlgorithmException if
         * TLS is unavailable, which is why the constructor declares it.
         */
        SSLContext sslContext = SSLContext.getInstance("TLS");

        public TlsSocketFactory(KeyStore truststore)
                throws NoSuchAlgorithmException, KeyManagementException,
                KeyStoreException, UnrecoverableKeyException {
            super(truststore);

            // null trust managers select the platform's default certificate validation
            sslContext.init(null, null, null);
        }

        /**
         * Layers TLS over an already connected socket, e.g. one opened through a proxy, for the
         * given host and port; autoClose decides whether closing the TLS socket also closes the
         * underlying one.
         */
        @Override
        public Socket createSocket(Socket socket, String host, int port,
                                   boolean autoClose) throws IOException, UnknownHostException {
            return sslContext.getSocketFactory().createSocket(socket, host,
                    port, autoClose);
        }

        /**
         * Returns an unconnected TLS socket that the connection manager connects afterwards.
         */
        @Override
        public Socket createSocket() throws IOException {
            return sslContext.getSocketFactory().createSocket();
        }
    }

    /**
     * Shared client used by most request methods; null if initHttpClient failed.
     */
    private DefaultHttpClient httpClient;

    /**
     * initiate httpClient
     */
    private void initHttpClient(){
        try {

            // http on port 80 is always registered; https on 443 only when the socket factory
            // could be built.
            SchemeRegistry schemeRegistry = new SchemeRegistry();
            schemeRegistry.register(new Scheme("http", PlainSocketFactory
                    .getSocketFactory(), 80));

            SSLSocketFactory socketFactory = createSSLSocketFactory();
            if(socketFactory != null){
                schemeRegistry.register(new Scheme("https", socketFactory, 443));
            }

            // The user agent is read once here; later changes reach this client only through
            // refreshUserAgent or updateUserAgentFromLocation.
            String userAgent = UserAgentManager.getUserAgent();

            HttpParams params = new BasicHttpParams();
            // At most 10 pooled connections in total, matching the 10 worker threads created
            // below.
            ConnManagerParams.setMaxTotalConnections(params, 10);
            HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
            HttpProtocolParams.setContentCharset(params, "UTF-8");
            HttpProtocolParams.setHttpElementCharset(params, "UTF-8");
            if(userAgent != null){
                HttpProtocolParams.setUserAgent(params, userAgent);
            }
            HttpConnectionParams.setConnectionTimeout(params, DEFAULT_CONNECT_TIMEOUT);
            HttpConnectionParams.setSoTimeout(params, DEFAULT_SOCKET_TIMEOUT);

            // Thread-safe pooling lets the shared client serve several pool threads at once.
            ThreadSafeClientConnManager manager = new ThreadSafeClientConnManager(params, schemeRegistry);
            httpClient = new DefaultHttpClient(manager, params);
            // Redirects are followed automatically, so callers receive the final response.
            httpClient.getParams().setParameter("http.protocol.handle-redirects", true);
            // With the logout flag set, the client starts with no cookies; parseResponse can still
            // load them later after a session refresh.
            if (!LeshangxueApplication.getGlobalContext().isLogoutFlag()) {
                addCookiesToClient(httpClient);
            }
            threadPoolSize = 10;
            executor = Executors.newFixedThreadPool(threadPoolSize);
        } catch (Exception e) {
            AppLog.logVerbose(TAG, "initing error: " + e.toString());
        }
    }


    /**
     * This method add installId param to {@code params}
     * @notice Don't forget to set UTF-8
     * @param params
     */
    private void addInstallIdParam(List<NameValuePair> params) {

        // Read from UserInfo on every call, so a changed install id reaches the next request.
        String installId = UserInfo.getInstance().getInstallId();
        NameValuePair installIdNameValuePair = new BasicNameValuePair(
                "install_id", installId);
        params.add(installIdNameValuePair);
    }

    /**
     * This method adds version param to {@code params}
     * @notice Don't forget to set UTF-8
     * @param params
     */
    private void addVersionParam(List<NameValuePair> params) {

        // getAppVersion reads the version string resource each time it is called.
        NameValuePair versionParam = new BasicNameValuePair("version", getAppVersion());
        params.add(versionParam);
    }

    /**
     * This method add platform param to {@code params}
     * @notice Don't forget to set UTF-8
     * @param params
     */
    private void addPlatformParam(List<NameValuePair> params) {

        // The platform code "a" is also written directly into the multipart uploads and query
        // strings below.
        NameValuePair platformParam = new BasicNameValuePair("platform", "a");
        params.add(platformParam);
    }

    /**
     * This method add playback_version param to {@code params}
     * @notice Don't forget to set UTF-8
     * @param params
     */
    private void addPlaybackVersionParam(List<NameValuePair> params) {

        // The current whiteboard version number is sent as its decimal string, e.g. 3 becomes "3".
        String version = String.valueOf(WhiteBoardSocketData.getCurrentVer());
        NameValuePair playbackVersionParam = new BasicNameValuePair("playback_version", version);
        params.add(playbackVersionParam);
    }

    /**
     * This method add terminal type param to {@code params}
     * @notice Don't forget to set UTF-8
     * @param params
     */
    private void addTerminalTypeParam(List<NameValuePair> params) {
        NameValuePair terminalParam = new BasicNameValuePair("terminal_type", "2");
        params.add(terminalParam);
    }

    /**
     * This method add imei param to {@code params}
     * @notice Don't forget to set UTF-8
     * @param params
     */
    private void addImeiParam(List<NameValuePair> params) {
        // The IMEI is looked up through ScreenUtils with the application context on every call.
        String imei = ScreenUtils.getImei(LeshangxueApplication.getGlobalContext());
        NameValuePair imeiParam = new BasicNameValuePair("imei", imei);
        params.add(imeiParam);
    }


    /**
     * This method add signature param to {@code params}
     * @notice Don't forget to set UTF-8
     * @param params
     */
    private void addSignatureParams(List<NameValuePair> params) {
        // Adds three entries: random_para_name holding a generated name, a pair keyed by that
        // generated name, and signature. All three values come from Code, using the current time,
        // install id, platform "a" and app version.
        Code code = new Code();
        // The generated name is passed into getB and getC, and getB's result into getC, so the
        // three values have to be computed in this order.
        String para_name = code.getA(System.currentTimeMillis(), UserInfo.getInstance().getInstallId(), "a",
                getAppVersion());
        String para_value = code.getB(System.currentTimeMillis(), UserInfo.getInstance().getInstallId(), "a",
                getAppVersion(), para_name);

        String signature = code.getC(System.currentTimeMillis(), UserInfo.getInstance().getInstallId(), "a",
                getAppVersion(), para_name, para_value);

        NameValuePair randomParaNameParam = new BasicNameValuePair("random_para_name", para_name);
        // The key of this pair is not fixed: it is whatever getA returned, and random_para_name
        // tells the server which key to read.
        NameValuePair randomParaValueParam = new BasicNameValuePair(para_name, para_value);
        NameValuePair signatureValuePair = new BasicNameValuePair("signature", signature);

        params.add(randomParaNameParam);
        params.add(randomParaValueParam);
        params.add(signatureValuePair);
    }

    /**
     * This method used to parse response with the entity's default charset
     * @param response
     * @param httpClient
     * @param originRequest
     * @return
     * @throws Exception
     */
    private String parseResponse(HttpResponse response, DefaultHttpClient httpClient, HttpRequestBase originRequest)
            throws Exception {
        // Passing null makes the four-argument version decode with the entity's own charset.
        return parseResponse(response, httpClient, originRequest, null);
    }

    /**
     * This method used to parse response with {@code charset}
     * @notice If {@code charset} is empty, the entity's default charset is used.
     * @param response
     * @param httpClient
     * @param originRequest
     * @param charset
     * @return
     * @throws Exception
     */
    private String parseResponse(HttpResponse response, DefaultHttpClient httpClient, HttpRequestBase originRequest, String charset)
            throws Exception {

        String result = null;
        HttpEntity entity = null;
        entity = response.getEntity();
        // Only exactly 200 counts as success. Any other code, including other 2xx codes, raises
        // ServerException carrying the code as text, e.g. "404".
        int statusCode = response.getStatusLine().getStatusCode();
        if (statusCode != 200) {
            // The body is drained before throwing so that the pooled connection can be released
            // and reused.
            entity.consumeContent();
            throw new ServerException(statusCode + "");
        } else {
            // An empty or null charset decodes with the charset the entity declares, or
            // EntityUtils' ISO-8859-1 fallback when it declares none.
            if (TextUtils.isEmpty(charset)) {
                result = EntityUtils.toString(entity);
            } else {
                result = EntityUtils.toString(entity, charset);
            }

            // A missing Date header only disables the expiry check; the status-1 check below still
            // runs.
            Header dateHeader = response.getFirstHeader("Date");
            if (dateHeader == null) {
                AppLog.logInfo(TAG, "Http response does not contains date header.");
            }

            // Two triggers: SessionManager judging the session expired from the response's Date
            // value, or the first status in the body already read being 1.
            if ((dateHeader != null && SessionManager.getInstance().isSessionExpired(dateHeader.getValue())) || ResponseDecoder.getFirstStatus(result) == 1) {
                // When the refresh fails, the body already read is returned unchanged.
                if (SessionManager.getInstance().refreshSession()) {
                    // Cookies are reloaded into whichever client made the request, the shared one
                    // or a separate one.
                    addCookiesToClient(httpClient);
                    // Only status 1 repeats the request; an expired session with any other status
                    // keeps the first body. The repeat happens at most once and its body is not
                    // checked for status again.
                    if (ResponseDecoder.getFirstStatus(result) == 1) {
                        // The same request object is sent again, now with the refreshed cookies in
                        // the client's store.
                        HttpResponse newResponse = httpClient.execute(originRequest);
                        entity = newResponse.getEntity();
                        statusCode = newResponse.getStatusLine().getStatusCode();
                        if (statusCode != 200) {
                            entity.consumeContent();
                            throw new ServerException(statusCode + "");
                        } else {
                            if (TextUtils.isEmpty(charset)) {
                                result = EntityUtils.toString(entity);
                            } else {
                                result = EntityUtils.toString(entity, charset);
                            }
                        }
                    }
                }
            }
        }
        return result;
    }

    /**
     * @param part key of the field to read from the video's data
     * @return
     */
    public String getMicoVideoField(String videoId, String part){
        String result = null;
        try {
            AppLog.logDebug(TAG, "getUrl");
            // videoId is concatenated into the path without encoding, e.g. id 12 gives
            // API_BASE_URL + "/micovideo/12/".
            HttpGet getRequest = new HttpGet(ObtezoUtils.API_BASE_URL+"/micovideo/"+videoId+"/");
            HttpResponse response = httpClient.execute(getRequest);

            result = parseResponse(response, httpClient, getRequest);
            if (result != null) {
                AppLog.logError("getUrl", result);
                // The body is read as a JSON array: element 0 carries the status, element 1 a JSON
                // object in string form.
                JSONArray array = new JSONArray(result);
                int status = ResponseDecoder.getStatus(array.getString(0));
                // Status 0 is the only success; any other status falls through to return null.
                if (status == 0) {
                    JSONObject dataDict = new JSONObject(array.getString(0 + 1));
                    // Returns the string stored under part, e.g. part "url" returns the data
                    // object's "url" value. A missing key throws JSONException, which the catch
                    // turns into null.
                    return dataDict.getString(part);
                }
            }
        } catch (Exception e) {
            AppLog.logVerbose("get_charge_records", e.toString());
        }
        return null;
    }

    /**
     * Send client info.
     * @param info
     */
    public void sendInstallInfo(ClientInfo info) {

        // Unpacks ClientInfo into sendFirstInstallInfo; a null info throws NullPointerException
        // here, outside that method's catch.
        sendFirstInstallInfo(info.installId, info.downloadChannel, info.version, info.phoneInfo);
    }

    /**
     * send clients's first install info
     * @param installId
     * @param downloadChannel
     * @param version
     * @param phoneInfo
     */
    public void sendFirstInstallInfo(String installId, String downloadChannel, String version,
                           PhoneInfo phoneInfo) {
        try {
            AppLog.logDebug(TAG, "sendInstallId");
            HttpPost postRequest = new HttpPost(ObtezoUtils.API_BASE_URL+"/send_first_install_info/");
            List<NameValuePair> params = new ArrayList<NameValuePair>();
            params.add(new BasicNameValuePair("install_id",
                    installId));
            params.add(new BasicNameValuePair("download_channel",
                    downloadChannel));
            params.add(new BasicNameValuePair("imei",
                    phoneInfo.imei));
            params.add(new BasicNameValuePair("version", version));
            // The three device identifiers are sent hashed through FileHasher.hash; an empty or
            // null value is sent as an empty string instead of being hashed. The IMEI above is
            // sent as given.
            String androidId = TextUtils.isEmpty(phoneInfo.androidId) ? "" : FileHasher.hash(phoneInfo.androidId);
            String sim = TextUtils.isEmpty(phoneInfo.simNumber) ? "" : FileHasher.hash(phoneInfo.simNumber);
            String macAddress = TextUtils.isEmpty(phoneInfo.macAddr)? "" : FileHasher.hash(phoneInfo.macAddr);
            params.add(new BasicNameValuePair("android_id", androidId));
            params.add(new BasicNameValuePair("sim_id", sim));
            params.add(new BasicNameValuePair("mac_addr", macAddress));
            // UTF-8 form encoding keeps non-ASCII values such as a channel name intact.
            postRequest.setEntity(new UrlEncodedFormEntity(params, "utf-8"));
            HttpResponse response = httpClient.execute(postRequest);
            // The body is discarded. parseResponse still raises on a status other than 200 and may
            // refresh the session, and every error here is only logged.
            parseResponse(response, httpClient, postRequest);

        } catch (Exception e) {
            AppLog.logVerbose("sending install id", e.toString());
        }
    }

    /**
     * upload question's photo, aka image files
     * @param filePath
     * @param installId
     * @param version
     * @param thirdPartyPushId
     * @param imageName
     * @param description
     * @return
     */
    public String uploadQuestionImage(String filePath, String installId,
                                               String version, String thirdPartyPushId, String imageName,
                                               String description) {

        String result = null;
        try {
            AppLog.logDebug(
                    TAG,
                    "starting uploading file: "
                            + imageName
                            + "file path is : "
                            + filePath
                            + " installId: "
                            + installId
                            + " verion: "
                            + version
                            + " tPID: "
                            + thirdPartyPushId
                            + " desc: "
                            + description
                            );
            HttpPost postRequest = new HttpPost(ObtezoUtils.API_BASE_URL+"/image_search/submit_question_image/");
            // Multipart body: the image file as part pic plus six text parts, each encoded as
            // UTF-8.
            MultipartEntity reqEntity = new MultipartEntity();
            File originFile = new File(filePath);
            Charset utf8 = Charset.forName("UTF-8");
            // FileBody opens the file only when the request is written, so a missing file shows up
            // as an exception from execute, which the catch turns into a null result.
            FileBody pictureFileBody = new FileBody(originFile);
            StringBody stringBodyId = new StringBody(installId, utf8);
            StringBody stringBodyVersion = new StringBody(version, utf8);
            StringBody stringBodyTPId = new StringBody(thirdPartyPushId, utf8);
            StringBody stringBodyImageName = new StringBody(imageName,
                    utf8);
            StringBody stringBodyDesc = new StringBody(description, utf8);
            StringBody stringBodyPlatform = new StringBody("a", utf8);

            reqEntity.addPart("pic", pictureFileBody);
            reqEntity.addPart("install_id", stringBodyId);
            reqEntity.addPart("version", stringBodyVersion);
            reqEntity.addPart("third_part_push_id", stringBodyTPId);
            reqEntity.addPart("image_name", stringBodyImageName);
            reqEntity.addPart("image_description", stringBodyDesc);
            reqEntity.addPart("platform", stringBodyPlatform);

            // A separate client with its own connection pool and a fresh copy of the cookies,
            // using the default 30 s connect and 50 s read timeouts.
            DefaultHttpClient client = createDefaultClient();

            AppLog.logDebug("connection manager uploading file",
                    "cookies: " + client.getCookieStore().getCookies().size());
            AppLog.logDebug("connection manager uploading file",
                    "filePath: " + filePath);
            AppLog.logDebug("connection manager uploading file",
                    "installId: " + installId);
            AppLog.logDebug("connection manager uploading file", "version: "
                    + version);
            AppLog.logDebug("connection manager uploading file", "description: "
                    + description);
            AppLog.logDebug("connection manager uploading file",
                    "image name: " + imageName);
            AppLog.logDebug("connection manager uploading file",
                    "third part push id: " + thirdPartyPushId);

            postRequest.setEntity(reqEntity);
            HttpResponse response = client.execute(postRequest);
            // The same separate client goes to parseResponse, so a session refresh reloads cookies
            // into it and any repeat request uses it.
            result = parseResponse(response, client, postRequest);
            AppLog.logDebug("connection manager uploading file", result + "");
        } catch (Exception e) {
            AppLog.logVerbose("uploading file: " + filePath, e.toString());
        }
        // null when any step threw or the server answered with a status other than 200.
        return result;
    }

    /**
     * add a runnable into threadPool
     * @param runnable
     */
    public void execute(Runnable runnable) {

        // A missing pool is created on demand with threadPoolSize workers.
        if (executor == null) {
            executor = Executors.newFixedThreadPool(threadPoolSize);
        }
        // submit wraps the task in a Future that is not kept, so an exception thrown by the
        // runnable stays inside that Future and is not reported here.
        executor.submit(runnable);
    }

    /**
     * get the top prize of lottery
     * @return
     */
    public String getLotteryTopPrize() {

        String result = null;
        try {

            // A POST with no body, sent to the lottery base URL instead of API_BASE_URL.
            HttpPost postRequest = new HttpPost(
                    ObtezoUtils.LOTTERY_API_URL + "/get_top_prize/");
            // The request itself runs on a separate client from createDefaultClient.
            DefaultHttpClient client = createDefaultClient();
            HttpResponse response = client.execute(postRequest);
            result = parseResponse(response, httpClient, postRequest);
            AppLog.logDebug(TAG, "getLotteryTopPrize, result is " + result);

        } catch (Exception e) {
            AppLog.logDebug(TAG, "getLotteryTopPrize, error: " + e.toString());
        }
        return result;
    }

    /**
     * 得到一个新的Client
     * @return
     */
    public DefaultHttpClient createDefaultClient() {
        // Each call builds a new client and connection manager; no connections are shared with the
        // singleton's client.
        return createHttpClient(DEFAULT_CONNECT_TIMEOUT, DEFAULT_SOCKET_TIMEOUT);
    }

    /**
     * create a new DefaultHttpClient with connectionTimeout and socketTimeout, with valid cookies.
     * @param connectTimeout
     * @param socketTimeout
     * @return
     */
    public DefaultHttpClient createHttpClient(int connectTimeout, int socketTimeout) {
        // Stays null if any setup step throws, so callers can get null back.
        DefaultHttpClient client = null;
        try {
            // Same scheme, protocol and cookie setup as initHttpClient. It differs only in the
            // caller's timeouts and in fetching the user agent fresh for each new client.
            SchemeRegistry schemeRegistry = new SchemeRegistry();
            schemeRegistry.register(new Scheme("http", PlainSocketFactory
                    .getSocketFactory(), 80));

            SSLSocketFactory socketFactory = createSSLSocketFactory();
            if(socketFactory != null){
                schemeRegistry.register(new Scheme("https", socketFactory, 443));
            }

            String userAgent = UserAgentManager.getUserAgent();

            HttpParams params = new BasicHttpParams();
            ConnManagerParams.setMaxTotalConnections(params, 10);
            HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
            HttpProtocolParams.setContentCharset(params, "UTF-8");
            HttpProtocolParams.setHttpElementCharset(params, "UTF-8");
            if(userAgent != null){
                HttpProtocolParams.setUserAgent(params, userAgent);
            }
            // Timeouts are in milliseconds; under HttpClient's parameters 0 means no timeout.
            HttpConnectionParams.setConnectionTimeout(params, connectTimeout);
            HttpConnectionParams.setSoTimeout(params, socketTimeout);

            ThreadSafeClientConnManager manager = new ThreadSafeClientConnManager(params, schemeRegistry);
            client = new DefaultHttpClient(manager, params);
            client.getParams().setParameter("http.protocol.handle-redirects", true);
            // Cookies are copied in only when the logout flag is clear; otherwise the client
            // starts with an empty store.
            if (!LeshangxueApplication.getGlobalContext().isLogoutFlag()) {
                addCookiesToClient(client);
            }
            AppLog.logDebug(TAG, "getNewDefaultHttpClient cookies: "
                    + client.getCookieStore().getCookies().size());
        } catch (Exception e) {
            AppLog.logVerbose(TAG, "gettingNewDefaultHttpClient, error: "
                    + e.toString());
        }
        return client;
    }

    /**
     * Last list read from CookieManager2 by addCookiesToClient; overwritten on every call and
     * shared by all threads that call it.
     */
    private List<org.apache.http.cookie.Cookie> cookies;

    /**
     * cookie options
     * @param client
     */
    public void addCookiesToClient(DefaultHttpClient client) {
        // The list is fetched fresh on every call and kept in the cookies field.
        cookies = CookieManager2.getCookies();
        AppLog.logDebug(TAG, "addCookies2Client cookie: before " + (cookies == null ? 0 : cookies.size()));
        // The compatibility policy accepts cookies in the lenient browser-style format instead of
        // strict RFC rules.
        client.getParams().setParameter("http.protocol.cookie-policy", "compatibility");
        // Replacing the store drops every cookie the client held before, so afterwards it holds
        // only the cookies copied below.
        client.setCookieStore(new BasicCookieStore());


        Iterator<org.apache.http.cookie.Cookie> it = cookies.iterator();
        while (it.hasNext()) {
            org.apache.http.cookie.Cookie cookie = it.next();
            // Each cookie is rewritten by addCookie2 before it is stored.
            addCookie2(cookie, client);
        }

        AppLog.logDebug(
                TAG,
                "addCookies2Client cookie: "
                        + client.getCookieStore().getCookies().size());
    }


    /**
     * 生成Cookie
     * @param cookie
     * @param client
     */
    public void addCookie2(org.apache.http.cookie.Cookie cookie, DefaultHttpClient client){

        // The copy keeps only name, value, expiry, domain and path from the source; attributes
        // such as secure or version are not carried over.
        BasicClientCookie basicCookie = new BasicClientCookie(
                cookie.getName(), cookie.getValue());
        Calendar cal = Calendar.getInstance();
        Date now = cal.getTime();
        // A cookie already expired, or expiring at this instant, gets an expiry 100 days from now
        // instead. A cookie that expired yesterday is kept until today plus 100 days, which stops
        // BasicCookieStore from dropping it as expired when it is added.
        if (now.compareTo(cookie.getExpiryDate()) >= 0) {
            cal.add(Calendar.DAY_OF_YEAR, 100);
            basicCookie.setExpiryDate(cal.getTime());
        } else {
            basicCookie.setExpiryDate(cookie.getExpiryDate());
        }
        // A null or different domain is replaced by the current domain and an equal one is kept,
        // so every copied cookie ends up on the current domain.
        if (cookie.getDomain() == null
                || !cookie.getDomain().equals(ObtezoUtils.getCurrentDomain())) {
            basicCookie.setDomain(ObtezoUtils.getCurrentDomain());
        } else {
            basicCookie.setDomain(cookie.getDomain());
        }
        basicCookie.setPath(cookie.getPath());
        // A null client means the shared client's store.
        if(client == null){
            httpClient.getCookieStore().addCookie(basicCookie);
        }else{
            client.getCookieStore().addCookie(basicCookie);
        }
        AppLog.logDebug(TAG, "Set cookie success.");

    }

    /**
     * refresh user-agent once a location is available
     * @param location
     */
    public void updateUserAgentFromLocation(BDLocation location){
       // The location only acts as a trigger: its fields are not read, and a null location leaves
       // the user agent unchanged.
       if( location != null) {
           HttpParams params = httpClient.getParams();
           // Only the shared client's parameters get the new user agent; separate clients built
           // earlier keep the value they started with.
           HttpProtocolParams.setUserAgent(params, UserAgentManager.refreshUserAgent());
           httpClient.setParams(params);
       }
    }

    /**
     * Same update as updateUserAgentFromLocation, with no location check.
     */
    public void refreshUserAgent(){
        HttpParams params = httpClient.getParams();
        HttpProtocolParams.setUserAgent(params, UserAgentManager.refreshUserAgent());
        httpClient.setParams(params);
    }


    /**
     * Reads the version string resource through the application context on each call.
     */
    private String getAppVersion() {
        return LeshangxueApplication.getGlobalContext().getResources().getString(R.string.version);
    }

    /**
     * Posts a form holding only user_id to any URL through the shared client; when userID is -1
     * the form is sent empty.
     */
    public String postWithUserId(String urlAddress) {

        String result = null;
        HttpPost request = new HttpPost(urlAddress);
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        if (UserInfo.getInstance().userID != -1) {
            params.add(new BasicNameValuePair("user_id", ""
                    + UserInfo.getInstance().userID));
        }

        try {
            request.setEntity(new UrlEncodedFormEntity(params, "utf-8"));
            HttpResponse response = httpClient.execute(request);
            result = parseResponse(response, httpClient, request);
        } catch (Exception e) {
            AppLog.logVerbose(TAG, "lotteryMain error " + e);
        }
        return result;
    }

    /**
     * collect
     * @param question
     * @param post
     * @param collection
     * @param collectStatus
     * @return
     */
    public String collectQuestionOrPost(Question question, Post post, Collection collection, int collectStatus) {

        // Common fields first, then the signature entries, then the note fields below.
        HttpPost postRequest = new HttpPost(ObtezoUtils.API_BASE_URL+"/my_notebook/submit_note/");
        final int NOTE_SOURCE = 2;
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        addInstallIdParam(params);
        addPlatformParam(params);
        addSignatureParams(params);
        addVersionParam(params);

        // A post with a positive id takes precedence over the question. With neither, the request
        // is still sent, just without post_id or image_search_id.
        if (post != null && post.getPostId() > 0) {
            params.add(new BasicNameValuePair("post_id", ""
                    + post.getPostId()));
        } else if (question != null) {
            params.add(new BasicNameValuePair("image_search_id", ""
                    + question.getSearchResultQuestionId()));
        } else {
            AppLog.logVerbose(TAG, "collectQuestionOrPost, post and question are null");
        }
        params.add(new BasicNameValuePair("note_source", NOTE_SOURCE + ""));
        params.add(new BasicNameValuePair("status", collectStatus + ""));
        long noteId = 0;
        // note_id carries the collection's id only when collectStatus is 1; any other status sends
        // 0. For example, status 1 with collection id 57 sends "57" and status 0 sends "0". Status
        // 1 with a null collection also sends 0.
        if (collectStatus == 1) {
            if (collection != null) {
                noteId = collection.getCollectionId();
            } else {
                AppLog.logVerbose(TAG, "collectQuestionOrPost cancel collection, collection should not be null");
            }
        }
        params.add(new BasicNameValuePair("note_id", noteId + ""));

        String response = null;
        try {
            postRequest.setEntity(new UrlEncodedFormEntity(params, "utf-8"));
            HttpResponse httpResponse = httpClient.execute(postRequest);
            // Returns the raw body, or null if anything threw.
            response = parseResponse(httpResponse, httpClient, postRequest);
            AppLog.logDebug(TAG, "collectQuestionOrPost response: " + response);
        } catch (Exception e) {
            AppLog.logVerbose(TAG, "collectQuestionOrPost error: " + e);
        }
        return response;

    }

    /**
     * get mixed teacher's list
     * @param grade
     * @param teacherNum
     * @param subject
     * @param gender
     * @param order
     * @return
     */
    public String getMixTeachersQuestion(String grade, int teacherNum, String subject, int gender, int order) {

        AppLog.logVerbose("getMixTeachersQuestion", "grade=" + grade + " subject" + subject + " gender=" + gender + " order=" + order);
        String result = null;
        try {

            HttpPost postRequest = new HttpPost(
                    ObtezoUtils.API_BASE_URL+"/white_board/teachers/mix_list/");

            List<NameValuePair> params = new ArrayList<NameValuePair>();

            // Adds the common install id, version, platform, IMEI and terminal_type fields.
            addInstallIdParam(params);
            addVersionParam(params);
            addPlatformParam(params);
            addImeiParam(params);
            addTerminalTypeParam(params);

            // grade and subject are left out when null; gender, order and teacher_num are always
            // sent as decimal text, e.g. gender 1 becomes "1".
            if (grade != null) {
                params.add(new BasicNameValuePair("grade", grade));
            }
            if (subject != null) {
                params.add(new BasicNameValuePair("subject", subject));
            }
            params.add(new BasicNameValuePair("gender", gender
                    + ""));
            params.add(new BasicNameValuePair("order", order + ""));
            params.add(new BasicNameValuePair("teacher_num",
                    teacherNum + ""));

            postRequest.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
            // A separate client from createDefaultClient, also handed to parseResponse so any
            // repeat request uses it.
            DefaultHttpClient client = createDefaultClient();
            HttpResponse response = client.execute(postRequest);
            result = parseResponse(response, client, postRequest);
            AppLog.logDebug("getMixTeachersQuestion", result + "");

        } catch (Exception e) {
            AppLog.logVerbose(TAG, "getMixTeachersQuestion..."
                    + e.toString());

        }
        return result;
    }

    /**
     * get teacher's info
     * @param tutorId
     * @param eventTrigger
     * @return
     */
    public String getTeacherInfo(int tutorId, int eventTrigger) {

        String result = null;
        final String url = ObtezoUtils.API_BASE_URL+"/white_board/wb_get_teacher_detail/";
        HttpPost postRequest = new HttpPost(url);
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        addInstallIdParam(params);
        addVersionParam(params);
        addPlatformParam(params);
        addImeiParam(params);
        // The tutor id travels under the key user_id; eventTrigger is sent as its decimal string.
        params.add(new BasicNameValuePair("user_id", tutorId + ""));
        params.add(new BasicNameValuePair("event_trigger", String.valueOf(eventTrigger)));
        try {
            postRequest.setEntity(new UrlEncodedFormEntity(params, "utf-8"));
            HttpResponse response = httpClient.execute(postRequest);
            result = parseResponse(response, httpClient, postRequest);

        } catch (Exception e) {
            AppLog.logVerbose(TAG, "getTeacherInfo, error: "+e.toString());
        }

        return result;
    }

    public String getPreConnection(String recordId){
        String result = null;
        // Query values are concatenated without URL encoding, and protocol is fixed at 1.
        final String url = ObtezoUtils.API_BASE_URL+"/quality_course/pre_connection/?lesson_record_id="+recordId+"&install_id="+ UserInfo.getInstance().getInstallId()
                +"&version="+getAppVersion()+"&platform=a"+"&protocol=1";

        try {
            HttpGet getRequest = new HttpGet(url);
            HttpResponse response = httpClient.execute(getRequest);
            // The body is decoded as UTF-8 whatever charset the response declares.
            result = parseResponse(response, httpClient, getRequest, "UTF-8");

        } catch (Exception e) {
            // Errors are printed instead of going through AppLog, and the method returns null.
            e.printStackTrace();
        }

        return result;
    }

    public String whiteBoardUploadImage(String filePath, int tutorRecordId) {
        String result = null;
        try {
            // Posts to the whiteboard base URL through the shared client, unlike the question
            // upload, which uses a separate client.
            HttpPost postRequest = new HttpPost(ObtezoUtils.WHITE_BOARD_API_URL+"/white_board/wb_submit_question_image/");
            MultipartEntity requestEntity = new MultipartEntity();
            File originFile = new File(filePath);
            Charset utf8 = Charset.forName("UTF-8");
            FileBody pictureFileBody = new FileBody(originFile);
            StringBody stringBodyId = new StringBody(UserInfo.getInstance().getInstallId(), utf8);
            StringBody stringBodyVersion = new StringBody(getAppVersion(), utf8);
            StringBody stringBodyPlatform = new StringBody("a", utf8);
            // tutorRecordId goes into the tutor_id part as decimal text.
            StringBody stringTutorId = new StringBody(tutorRecordId + "", utf8);

            requestEntity.addPart("pic", pictureFileBody);
            requestEntity.addPart("install_id", stringBodyId);
            requestEntity.addPart("version", stringBodyVersion);
            requestEntity.addPart("platform", stringBodyPlatform);
            requestEntity.addPart("tutor_id", stringTutorId);

            postRequest.setEntity(requestEntity);
            HttpResponse response = httpClient.execute(postRequest);
            result = parseResponse(response, httpClient, postRequest);
        } catch (Exception e) {
            // Only the arguments are logged here, not the exception.
            AppLog.logVerbose("whiteBoardUploadImage: ", "filePath:" + filePath + ", tutor_id:" +tutorRecordId);

        }

        return result;
    }

    /**
     * GETs any absolute URL through the shared client and decodes the body as UTF-8; returns null
     * on a status other than 200 or on any error.
     */
    public String fetchUrl(String url) {
        String response = null;
        try {
            HttpGet getRequest = new HttpGet(url);
            HttpResponse httpResponse = httpClient.execute(getRequest);
            response = parseResponse(httpResponse, httpClient, getRequest, "UTF-8");

        } catch (Exception e) {
            e.printStackTrace();
        }
        return response;
    }

    public String getUserClasses(int classStatus, String lastClassId) {
        String result = null;
        // platform=a always comes first, so each later parameter can start with &.
        StringBuffer url = new StringBuffer(ObtezoUtils.API_BASE_URL+"/quality_course/lesson_orders/?platform=a");

        // install_id and version are added only when non-empty.
        if (!TextUtils.isEmpty(UserInfo.getInstance().getInstallId())) {
            url.append("&install_id=").append(UserInfo.getInstance().getInstallId());
        }
        if (!TextUtils.isEmpty(getAppVersion())) {
            url.append("&version=").append(getAppVersion());
        }
        // Example: classStatus 2 with an empty lastClassId gives
        // .../lesson_orders/?platform=a&install_id=<id>&version=<v>&state=2, and a non-empty
        // lastClassId appends &last_record_id=<that id>.
        url.append("&state=").append(classStatus);
        if (!TextUtils.isEmpty(lastClassId)) {
            url.append("&last_record_id=").append(lastClassId);
        }

        HttpGet getRequest = new HttpGet(url.toString());
        try {
            HttpResponse response = httpClient.execute(getRequest);
            result = parseResponse(response, httpClient, getRequest);
        } catch (Exception e) {
            AppLog.logVerbose(TAG, "getUserClasses, error: " +e);
        }

        return result;
    }

    public String getLessonMaterial(String lessonRecordId) {
        String result = null;
        // lessonRecordId is inserted as a path segment exactly as given.
        StringBuffer url = new StringBuffer(ObtezoUtils.API_BASE_URL+"/quality_course/lesson_materials/"+lessonRecordId+"/?platform=a");

        if (!TextUtils.isEmpty(UserInfo.getInstance().getInstallId())) {
            url.append("&install_id=").append(UserInfo.getInstance().getInstallId());
        }

        if (!TextUtils.isEmpty(getAppVersion())) {
            url.append("&version=").append(getAppVersion());
        }
        HttpGet getRequest = new HttpGet(url.toString());

        try {
            HttpResponse response = httpClient.execute(getRequest);
            result = parseResponse(response, httpClient, getRequest);
        } catch (Exception e) {
            AppLog.logVerbose(TAG, "getLessonMaterial, error: " +e);
        }
        return result;
    }

    public String getTutorRecords() {
        String result = null;
        String url = ObtezoUtils.API_BASE_URL+"/white_board/playback/tutor_records/";

        // No query parameters; the request carries only what the shared client adds, such as
        // cookies and the user agent.
        HttpGet getRequest = new HttpGet(url.toString());

        try {
            HttpResponse response = httpClient.execute(getRequest);
            result = parseResponse(response, httpClient, getRequest);
        } catch (Exception e) {
            AppLog.logVerbose(TAG, "getLessonMaterial, error: " +e);
        }
        return result;
    }

    public String uploadMistakeReport(String filePath){
        String result = null;

        try {
            HttpPost postRequest = new HttpPost(ObtezoUtils.WHITE_BOARD_API_URL+"/api/mistake/reports/upload");
            // Unlike the other calls, this one sends an Authorization header with the token from
            // TokenManager.
            postRequest.setHeader("Authorization", TokenManager.getToken());
            MultipartEntity requestEntity = new MultipartEntity();
            File originFile = new File(filePath);
            Charset utf8 = Charset.forName("UTF-8");
            FileBody pictureFileBody = new FileBody(originFile);
            StringBody installId = new StringBody(UserInfo.getInstance().getInstallId(), utf8);
            StringBody version = new StringBody(getAppVersion(), utf8);
            StringBody platform = new StringBody("a", utf8);

            requestEntity.addPart("pic", pictureFileBody);
            requestEntity.addPart("install_id", installId);
            requestEntity.addPart("version", version);
            requestEntity.addPart("platform", platform);

            // A separate client from createDefaultClient, which parseResponse also uses for any
            // repeat request.
            DefaultHttpClient client = createDefaultClient();
            postRequest.setEntity(requestEntity);
            HttpResponse response = client.execute(postRequest);
            result = parseResponse(response, client, postRequest);
            AppLog.logDebug("connection manager uploading file",
                    result + "");
        } catch (Exception e) {
            AppLog.logVerbose("uploading file: " + filePath, e.toString());
        }
        return result;
    }
}
