/*
 * Exposes native app features to page script in a WebView. Each @JavascriptInterface method is
 * called from JavaScript, and most post their work to the UI thread through the host activity;
 * there they start a screen with intent extras, change login state, or delegate to
 * BaseBrowserActivity when the host is one. Query methods that take a callback-args JSON array
 * answer later through handleCallBack, inherited from WebViewCallbackHelper, while
 * getCurrentGrade, getCurrentGradeDetail and getToken return their value straight to the caller.
 * Loading a post goes getPost, then getPostTask, then a request whose PostCallback feeds
 * onPostExecute. Booking entries share the static OrderRegistry.pendingKeys map, so a given order
 * key starts at most one entry while it stays registered.
 */
package unnamed;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.android.volley.VolleyError;
import com.obtezo.toptutor.R;
import com.obtezo.zuoyeshenqi.afanti.activity.BackActionBarActivity;
import com.obtezo.zuoyeshenqi.afanti.activity.BaseBrowserActivity;
import com.obtezo.zuoyeshenqi.afanti.activity.BrowserNewActivity;
import com.obtezo.zuoyeshenqi.afanti.activity.ChargeActivity;
import com.obtezo.zuoyeshenqi.afanti.activity.ChargeLiveSuccessfulActivity;
import com.obtezo.zuoyeshenqi.afanti.activity.EvaluationTeacherActivity;
import com.obtezo.zuoyeshenqi.afanti.activity.LiveCouponActivity;
import com.obtezo.zuoyeshenqi.afanti.activity.MainActivity;
import com.obtezo.zuoyeshenqi.afanti.activity.MathVideoPlayerActivity;
import com.obtezo.zuoyeshenqi.afanti.activity.MyLiveClassListActivity;
import com.obtezo.zuoyeshenqi.afanti.activity.MyLiveCourseListActivity;
import com.obtezo.zuoyeshenqi.afanti.activity.PersonalityOthersActivity;
import com.obtezo.zuoyeshenqi.afanti.activity.QuestionDiscusBoardActivity;
import com.obtezo.zuoyeshenqi.afanti.activity.QuestionImageActivity;
import com.obtezo.zuoyeshenqi.afanti.activity.RegisterActivity;
import com.obtezo.zuoyeshenqi.afanti.activity.TeacherInfoActivity;
import com.obtezo.zuoyeshenqi.afanti.activity.WhiteBoardBookingPlaybackActivity;
import com.obtezo.zuoyeshenqi.afanti.application.LeshangxueApplication;
import com.obtezo.zuoyeshenqi.afanti.basicclass.Post;
import com.obtezo.zuoyeshenqi.afanti.basicclass.User;
import com.obtezo.zuoyeshenqi.afanti.utils.ObtezoUtils;
import com.obtezo.zuoyeshenqi.afanti.utils.UserInfo;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** 桥连方式调用javascript接口。
 */
public class WebJsBridge extends WebViewCallbackHelper {

    /**
     * Host activity used for every intent, for runOnUiThread and for the BaseBrowserActivity-only
     * features. Those features do nothing when the host is a plain BackActionBarActivity.
     */
    private BackActionBarActivity activity;

    /**
     * The WebView is handed to WebViewCallbackHelper; the webView field that checkSupportDuoMeng
     * writes script into is inherited from it.
     */
    public WebJsBridge(BackActionBarActivity activity, WebView webView) {
        super(webView);
        this.activity = activity;
    }

    /**
     * Opens the registration screen with no extras. JavaScript calls arrive off the UI thread, so
     * the start is posted to it, as in most methods below.
     */
    @JavascriptInterface
    public void login() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                activity.startActivity(new Intent(activity, RegisterActivity.class));
            }
        });
    }

    /**
     * Variant taking a JSON string. For example, {"source":"x"} opens the registration screen with
     * extra source=x. A missing key still opens the screen, because optString supplies a default.
     */
    @JavascriptInterface
    public void login(final String params) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Null or empty params do nothing at all; they do not fall back to the plain
                // registration screen.
                if (!TextUtils.isEmpty(params)) {
                    JSONObject jsonObject;
                    try {
                        jsonObject = new JSONObject(params);
                        if (jsonObject != null) {
                            String source = jsonObject.optString("source");
                            Intent loginIntent = new Intent(activity, RegisterActivity.class);
                            loginIntent.putExtra("source", source);
                            activity.startActivity(loginIntent);
                        }
                    } catch (JSONException e) {
                        // Malformed JSON shows a parameter-error toast instead of opening the
                        // screen.
                        ToastUtils2.showToast("参数出错");
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    @JavascriptInterface
    public void joinQQGroup(final String qqGroup) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent();
                // Builds a deep link by appending the group key to a fixed URL that is already
                // percent-encoded; the key is added exactly as the page passed it.
                intent.setData(Uri.parse("mqqopensdkapi://bizAgent/qm/qr?url=http%3A%2F%2Fqm.qq.com%2Fcgi-bin%2Fqm%2Fqr%3Ffrom%3Dapp%26p%3Dandroid%26k%3D" + qqGroup));
                // If no installed app handles this scheme, startActivity throws. The catch turns
                // that into a toast saying the required app is missing or too old.
                try {
                    activity.startActivity(intent);
                } catch (Exception e) {
                    ToastUtils2.showToast("未安装手Q或安装的版本不支持");
                }
            }
        });
    }

    /**
     * Unlike most methods, this runs on the thread that delivered the JavaScript call. It stores
     * the given credentials under a fixed account type, runs the application's login-success
     * handling, and then refetches global parameters through AppStartupManager, in that order.
     */
    @JavascriptInterface
    public void doLogin(final String username, final String password) {
        LeshangxueApplication.getGlobalContext().getResources().getString(R.string.login_login_success);
        LeshangxueApplication.getGlobalContext().saveUserInfo(username, password, "aishangxue");
        LeshangxueApplication.getGlobalContext().onLoginSuccess();
        AppStartupManager.getInstance().fetchGlobalParams();
    }

    @JavascriptInterface
    public void doLogout() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Clears stored user data and preferences before changing the flags, so nothing of
                // the old account stays readable.
                LeshangxueApplication.getGlobalContext().clearUserInfo();
                LeshangxueApplication.getGlobalContext().clearUserPreferences();
                LeshangxueApplication.getGlobalContext().setLogoutFlag(true);
                // getLoginState, getUserData and gotoOtherUserPage compare against
                // ANONYMOUS_USER_S, so after this they treat the user as logged out.
                LeshangxueApplication.getGlobalContext().setLoginStatus(ObtezoUtils.LoginStatus.ANONYMOUS_USER_S);
                NotificationManager notificationManager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
                // Cancels every notification the app currently shows, not only those tied to the
                // account.
                notificationManager.cancelAll();
                // Resets the red markers of the two task points and flags the message point.
                RedPointRegistry.getInstance().getPoint("LITTLE_POINT_TASK_NOVICE").clearReds();
                RedPointRegistry.getInstance().getPoint("LITTLE_POINT_TASK_DAILY").clearReds();
                RedPointRegistry.getInstance().getPoint("LITTLE_POINT_MESSAGE").setFlagged(true);
            }
        });
    }

    @JavascriptInterface
    public void showToast(final String message) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ToastUtils2.showToast(message);
            }
        });
    }

    /**
     * target is a route number. ActivityRouter supplies both the activity class and the TARGET_TAB
     * extra for it, so one integer chooses both screen and tab.
     */
    @JavascriptInterface
    public void gotoActivity(final int target) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent(activity, ActivityRouter.getActivityClass(target));
                intent.putExtra("TARGET_TAB", ActivityRouter.getTabName(target));
                activity.startActivity(intent);
            }
        });
    }

    /**
     * tutorId is sent under the extra key tutor_record_id, which is the key
     * EvaluationTeacherActivity also receives.
     */
    @JavascriptInterface
    public void gotoBookingCoursePlayBack(final int tutorId) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent(activity, WhiteBoardBookingPlaybackActivity.class);
                intent.putExtra("tutor_record_id", tutorId);
                activity.startActivity(intent);
            }
        });
    }

    /**
     * Passes the three integers unchanged as intent_what, teacher_id and tutor_record_id.
     */
    @JavascriptInterface
    public void gotoEvaluationTeacher(final int intentWhat, final int teacherId, final int tutorRecordId) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent(activity, EvaluationTeacherActivity.class);
                intent.putExtra("intent_what", intentWhat);
                intent.putExtra("teacher_id", teacherId);
                intent.putExtra("tutor_record_id", tutorRecordId);
                activity.startActivity(intent);
            }
        });
    }

    /**
     * All four strings go through as extras unchecked; duration stays a string.
     */
    @JavascriptInterface
    public void gotoMathVideoActivity(final String title, final String duration, final String url, final String key_url) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent(activity, MathVideoPlayerActivity.class);
                intent.putExtra("TITLE", title);
                intent.putExtra("URL", url);
                intent.putExtra("KEY_URL", key_url);
                intent.putExtra("DURATION", duration);
                activity.startActivity(intent);
            }
        });
    }

    @JavascriptInterface
    public void gotoTeacherDetail(final int userId) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The id travels as an int extra named user_id, the same key openTeacherDetail
                // fills after parsing.
                activity.startActivity(new Intent(activity, TeacherInfoActivity.class).putExtra("user_id", userId));
            }
        });
    }

    @JavascriptInterface
    public void gotoMyLiveCourse() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                activity.startActivity(new Intent(activity, MyLiveCourseListActivity.class));
            }
        });
    }

    /**
     * Building the intent is left to LiveCouponActivity.start.
     */
    @JavascriptInterface
    public void gotoLiveCoupon(final String courseId) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                LiveCouponActivity.start(activity, courseId);
            }
        });
    }

    /**
     * The course id stays a string in the COURSE_ID extra.
     */
    @JavascriptInterface
    public void gotoLiveCourseById(final String courseId) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent(activity, MyLiveClassListActivity.class);
                intent.putExtra("COURSE_ID", courseId);
                activity.startActivity(intent);
            }
        });
    }

    @JavascriptInterface
    public void gotoOtherUserPage(final int userId) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // If UserInfo reports id 42 and the page passes 42: a logged-in user gets
                // MainActivity on the tab ActivityRouter names for route 14, and an anonymous user
                // gets registration. Any other id opens PersonalityOthersActivity.
                if (userId == UserInfo.getInstance().getUserId()) {
                    if (LeshangxueApplication.getGlobalContext().getLoginStatus() != ObtezoUtils.LoginStatus.ANONYMOUS_USER_S) {
                        activity.startActivity(new Intent(activity, MainActivity.class).putExtra("TARGET_TAB", ActivityRouter.getTabName(14)));
                    } else {
                        activity.startActivity(new Intent(activity, RegisterActivity.class));
                    }
                } else {
                    // The User passed to the profile screen carries only the id set here.
                    User user = new User();
                    user.setUserId(userId);
                    Intent intent = new Intent(activity, PersonalityOthersActivity.class).putExtra("USER", user);
                    activity.startActivity(intent);
                }
            }
        });
    }

    @JavascriptInterface
    public void gotoChargeLiveSuccessful(final String courseId) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent(activity, ChargeLiveSuccessfulActivity.class);
                // Unlike gotoLiveCourseById, the extra key here is courseId.
                intent.putExtra("courseId", courseId);
                activity.startActivity(intent);
            }
        });
    }

    @JavascriptInterface
    public void gotoOtherUserPageWithJSON(final String userJSONString) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                JSONObject jsonObject;
                try {
                    jsonObject = new JSONObject(userJSONString);
                    // Same branching as gotoOtherUserPage, but the User is built from the JSON
                    // object instead of from an id alone.
                    User user = new User(jsonObject);
                    if (user.getUserId() == UserInfo.getInstance().getUserId()) {
                        if (LeshangxueApplication.getGlobalContext().getLoginStatus() != ObtezoUtils.LoginStatus.ANONYMOUS_USER_S) {
                            activity.startActivity(new Intent(activity, MainActivity.class).putExtra("TARGET_TAB", ActivityRouter.getTabName(14)));
                        } else {
                            activity.startActivity(new Intent(activity, RegisterActivity.class));
                        }
                    } else {
                        Intent intent = new Intent(activity, PersonalityOthersActivity.class).putExtra("USER", user);
                        activity.startActivity(intent);
                    }
                } catch (JSONException e) {
                    // Malformed JSON only shows a parameter-error toast; no screen opens.
                    ToastUtils2.showToast("参数出错");
                    e.printStackTrace();
                }
            }
        });
    }

    @JavascriptInterface
    public void gotoBrowserActivity(final String targetUrl) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent(activity, BrowserNewActivity.class);
                Bundle bundle = new Bundle();
                // The URL goes into a Bundle under TARGET_URL, the key BrowserNewActivity is
                // opened with throughout this class.
                bundle.putString("TARGET_URL", targetUrl);
                intent.putExtras(bundle);
                activity.startActivity(intent);
            }
        });
    }

    @JavascriptInterface
    public void gotoBrowserActivityWithShare(final String intentParam) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent(activity, BrowserNewActivity.class);
                Bundle bundle = new Bundle();
                JSONObject jsonObject;
                try {
                    jsonObject = new JSONObject(intentParam);
                    bundle.putString("TARGET_URL", jsonObject.optString("target_url"));
                    // For example, {"target_url":"u","share":1} yields TARGET_URL u, SHARE_ABLE
                    // and the four share extras. If share is absent or any value other than 1, a
                    // plain browser opens.
                    boolean needShare = jsonObject.optInt("share", 0) == 1 ? true : false;
                    if (needShare) {
                        intent.putExtra("SHARE_ABLE", true);
                        intent.putExtra("SHARE_TITLE", jsonObject.optString("share_title"));
                        intent.putExtra("SHARE_CONTENT", jsonObject.optString("share_content"));
                        intent.putExtra("SHARE_IMAGE", jsonObject.optString("share_image"));
                        intent.putExtra("SHARE_TARGET_URL", jsonObject.optString("share_target_url"));
                    }
                } catch (JSONException e) {
                    // On a parse failure the error is only logged. The browser still opens, but
                    // with an empty bundle and therefore no TARGET_URL.
                    AppLog.logVerbose("ObtezoJSInterface", "gotBrowserActivityWithShare ERROR");
                }
                intent.putExtras(bundle);
                activity.startActivity(intent);
            }
        });
    }

    @JavascriptInterface
    public void gotoChargeActivity(int x) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The URL comes from the preference key whiteborad_recharge_url and falls back to
                // the ChargeActivity constant when none is stored.
                String url = AppPreferences.getInstance().getString("whiteborad_recharge_url", ChargeActivity.HUAWEI_PAY_URL);
                Intent intent = new Intent(activity, BrowserNewActivity.class);
                Bundle bundle = new Bundle();
                bundle.putString("TARGET_URL", url);
                intent.putExtras(bundle);
                activity.startActivity(intent);
            }
        });
    }

    @JavascriptInterface
    public void openImage(final String questionUrl, final String thumbnailUrl) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Both URLs are passed to the image screen as given.
                Intent intent = new Intent(activity, QuestionImageActivity.class)
                        .putExtra("QUESTION_PHOTO_URL", questionUrl)
                        .putExtra("QUESTION_THUMBNAIL_URL", thumbnailUrl);
                activity.startActivity(intent);
            }
        });
    }

    @JavascriptInterface
    public String getCurrentGrade() {
        // Returns to the page directly. SubjectLists.stageOf maps the stored grade to a stage, and
        // a null stage becomes an empty string so the page always gets a string.
        String grade = SubjectLists.stageOf(UserInfo.getInstance().getGrade());
        return grade == null ? "" : grade;
    }

    @JavascriptInterface
    public String getCurrentGradeDetail() {
        String grade = UserInfo.getInstance().getGrade();
        // Returns the raw stored grade, with null or empty normalised to an empty string.
        return TextUtils.isEmpty(grade) ? "" : grade;
    }

    @JavascriptInterface
    public void openPost(final String postId) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // "123" becomes 123. "abc" is logged and leaves 0, and the discussion screen still
                // opens with POST_ID 0.
                long real_post_id = 0L;
                try {
                    real_post_id = Long.parseLong(postId);
                } catch (NumberFormatException e) {
                    AppLog.logVerbose("ObtezoJSInterface", "openPost, Post ID not number, id=" + postId);
                }

                Intent post_intent = new Intent(activity, QuestionDiscusBoardActivity.class);
                post_intent.putExtra("POST_ID", real_post_id);
                activity.startActivity(post_intent);
            }
        });
    }

    @JavascriptInterface
    public void openTeacherDetail(final String userId) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // "7" becomes 7. "7a" is logged and leaves 0, and the teacher screen still opens
                // with user_id 0.
                int user_id = 0;
                try {
                    user_id = Integer.parseInt(userId);
                } catch (NumberFormatException e) {
                    AppLog.logVerbose("ObtezoJSInterface", "openTeacherDetail, userID ID not number, id=" + userId);
                }
                Intent intent = new Intent(activity, TeacherInfoActivity.class);
                intent.putExtra("user_id", user_id);
                activity.startActivity(intent);
            }
        });
    }

    @JavascriptInterface
    public void getNetworkType(final String callbackArgs) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                JSONArray jsonArray;
                try {
                    // callbackArgs must parse as a JSON array. If it does not, only a stack trace
                    // is printed and handleCallBack is never reached.
                    jsonArray = new JSONArray(callbackArgs);
                    String netTypeJson = UserAgentManager.getNetworkState();
                    // An empty network-state string reports failure, but the string is still
                    // passed along.
                    boolean result = !TextUtils.isEmpty(netTypeJson);
                    handleCallBack(jsonArray, result, netTypeJson);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    @JavascriptInterface
    public void finishActivity() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Ends the host activity, and with it the page.
                activity.finish();
            }
        });
    }

    @JavascriptInterface
    public void getUserData(final String callbackArgs) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                JSONArray jsonArray;
                try {
                    jsonArray = new JSONArray(callbackArgs);
                    JSONObject jsonObject = new JSONObject();

                    // An anonymous user yields {"login_state":"anonymous"}. Otherwise login_state
                    // "login" is sent with tel, user_id, qq, user_name, grade, gender and
                    // secret_id.
                    if (LeshangxueApplication.getGlobalContext().getLoginStatus() == ObtezoUtils.LoginStatus.ANONYMOUS_USER_S) {
                        jsonObject.put("login_state", "anonymous");
                    } else {
                        jsonObject.put("login_state", "login");
                        jsonObject.put("tel", UserInfo.getInstance().getTelephone());
                        jsonObject.put("user_id", UserInfo.getInstance().getUserId());
                        jsonObject.put("qq", UserInfo.getInstance().getQQ());
                        jsonObject.put("user_name", UserInfo.getInstance().getName());
                        jsonObject.put("grade", UserInfo.getInstance().getGrade());
                        jsonObject.put("gender", UserInfo.getInstance().getSextual());
                        jsonObject.put("secret_id", UserInfo.getInstance().getSecretId());
                    }

                    String result = jsonObject.toString();
                    // The object is sent as a string and always with a success flag of true.
                    handleCallBack(jsonArray, true, result);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    @JavascriptInterface
    public void getLoginState(final String callbackArgs) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                JSONArray jsonArray;
                try {
                    jsonArray = new JSONArray(callbackArgs);
                    // Replies "anonymous" or "login"; the success flag is always true.
                    String state = LeshangxueApplication.getGlobalContext().getLoginStatus() == ObtezoUtils.LoginStatus.ANONYMOUS_USER_S ? "anonymous" : "login";
                    handleCallBack(jsonArray, true, state);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    @JavascriptInterface
    public void getUserAgent(final String callbackArgs) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                JSONArray jsonArray;
                try {
                    jsonArray = new JSONArray(callbackArgs);
                    String userAgentStr = UserAgentManager.getUserAgent();
                    // As in getNetworkType, an empty user agent is reported as failure.
                    boolean result = !TextUtils.isEmpty(userAgentStr);
                    handleCallBack(jsonArray, result, userAgentStr);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    @JavascriptInterface
    public void getGeneralColor(final String callbackArgs) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                JSONArray jsonArray;
                try {
                    jsonArray = new JSONArray(callbackArgs);
                    ResourceManager skinWrapper = SkinManager.getInstance().getSkinWrapper();
                    // Reads the theme colour under a fixed skin key and turns it into a hex string
                    // with ColorUtils for the page.
                    int themeColor = skinWrapper.getColor2("skin_normal_message_selected_color");
                    String h5Color = ColorUtils.toHexColor(themeColor);
                    handleCallBack(jsonArray, true, h5Color);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    @JavascriptInterface
    public void getPost(final String postId) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Parses the id first. A non-numeric id is caught and printed, and no progress
                    // dialog appears because getPostTask is never called.
                    long id = Long.parseLong(postId);
                    getPostTask(id);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    @JavascriptInterface
    public void getPost(final long postId) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Numeric overload; it skips parsing and goes straight to getPostTask.
                    getPostTask(postId);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    @JavascriptInterface
    public void share() {
        // Runs directly on the thread the bridge call arrives on, with no hop to the UI thread.
        if (activity instanceof BaseBrowserActivity) {
            ((BaseBrowserActivity) activity).showShareDialog();
        }
    }

    @JavascriptInterface
    public void setShareData(final String callbackArgs) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (activity instanceof BaseBrowserActivity) {
                    JSONArray jsonArray;
                    try {
                        jsonArray = new JSONArray(callbackArgs);
                        // The first array element is the share info, passed as a string to
                        // applyShareInfo. Its boolean outcome and the array go to handleCallBack
                        // with an empty payload. A non-browser host gets no callback.
                        boolean result = ((BaseBrowserActivity) activity).applyShareInfo(jsonArray.getString(0));
                        handleCallBack(jsonArray, result, "");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    @JavascriptInterface
    public void doPay(final int payType, final int product_id, final String price_rmb_string, final String order_no) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Forwards the four order arguments to onPayUnsupported.
                if (activity instanceof BaseBrowserActivity) {
                    ((BaseBrowserActivity) activity).onPayUnsupported(payType, product_id, price_rmb_string, order_no);
                }
            }
        });
    }

    @JavascriptInterface
    public void doNewPay(final int payType, final int courseId, final int amountRMB, final String orderNo, final String payUrl) {
        // Delegates with an empty course name. livePayByBrowser posts to the UI thread itself, so
        // this method does not.
        livePayByBrowser(payType, courseId, amountRMB, "", orderNo, payUrl);
    }

    @JavascriptInterface
    public void recharge(final int payType, final int itemId, final int nums, final int count, final String season_order_no, final int totalPKPrice, final String extra) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Forwards all seven arguments unchanged to onPayProgress.
                if (activity instanceof BaseBrowserActivity) {
                    ((BaseBrowserActivity) activity).onPayProgress(payType, itemId, nums, count, season_order_no, totalPKPrice, extra);
                }
            }
        });
    }

    @JavascriptInterface
    public void rechargeNew(final int payType, final int itemId, final int nums, final int count, final String season_order_no, final int totalPKPrice, final String extra, final String payUrl) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Same as recharge, with payUrl added and onPayProgressDetailed as the target.
                if (activity instanceof BaseBrowserActivity) {
                    ((BaseBrowserActivity) activity).onPayProgressDetailed(payType, itemId, nums, count, season_order_no, totalPKPrice, extra, payUrl);
                }
            }
        });
    }

    @JavascriptInterface
    public void huaweiPay(final String sku, final String productId, final String orderInfo){
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Forwards sku, productId and orderInfo to onShareFinished.
                if (activity instanceof BaseBrowserActivity) {
                    ((BaseBrowserActivity) activity).onShareFinished(sku, productId,orderInfo);
                }
            }
        });
    }


    @JavascriptInterface
    public void callTeacher(final String teacherTel, final String teacherName) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Forwards the phone number and name to onOpenExternal.
                if (activity instanceof BaseBrowserActivity) {
                    ((BaseBrowserActivity) activity).onOpenExternal(teacherTel, teacherName);
                }
            }
        });
    }

    @JavascriptInterface
    public void gotoBookingCourse(final String order_no) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Guards against repeats. The same order_no a second time returns silently while
                // its key remains, and this class only ever adds keys.
                if (OrderRegistry.pendingKeys.containsKey(order_no)) {
                    return;
                }
                // The key is registered before the entry is created, with the order number itself
                // as the value.
                OrderRegistry.pendingKeys.put(order_no, order_no);
                // The role here is always STUDENT; the JSON variant below reads the role from the
                // page.
                WhiteBoardClassEntry entry = new WhiteBoardClassEntry(activity, order_no, "STUDENT");
                entry.checkAndRequest(null);
            }
        });
    }

    @JavascriptInterface
    public void gotoBookingCourseFromJsonParam(final String order_json) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // A null or empty string shows a parameter-error message and stops there.
                if (TextUtils.isEmpty(order_json)) {
                    ToastUtils2.showMessage("参数错误");
                } else {
                    try {
                        JSONObject jsonObject = new JSONObject(order_json);
                        final String order_id = jsonObject.optString("order_id");
                        final String role = jsonObject.optString("role");

                        if (OrderRegistry.pendingKeys.containsKey(order_id)) {
                            return;
                        }
                        // Keyed by order_id like gotoBookingCourse, but the stored value is the
                        // role rather than the order number.
                        OrderRegistry.pendingKeys.put(order_id, role);
                        WhiteBoardClassEntry entry = new WhiteBoardClassEntry(activity, order_id, role);
                        entry.checkAndRequest(null);
                    } catch (JSONException e) {
                        e.printStackTrace();
                        // A parse failure shows a conversion-error message, and no key is
                        // registered.
                        ToastUtils2.showMessage("参数类型转换错误!");
                    }
                }
            }
        });
    }

    @JavascriptInterface
    public void livePayByBrowser(final int payType, final int courseId, final int amountRMB, final String courseName, final String orderId, final String payUrl) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Forwards all six arguments to onPayUnsupportedDetailed.
                if (activity instanceof BaseBrowserActivity) {
                    ((BaseBrowserActivity) activity).onPayUnsupportedDetailed(payType, courseId, amountRMB, courseName, orderId, payUrl);
                }
            }
        });
    }

    /*
     * 点击进入任务中心
     * */
    @JavascriptInterface
    public void duoMengAD() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Stricter than the other login checks here: any status other than
                // ACCOUNT_LOGIN_SUCCESS_S goes to registration, not only anonymous.
                if (LeshangxueApplication.getGlobalContext().getLoginStatus() != ObtezoUtils.LoginStatus.ACCOUNT_LOGIN_SUCCESS_S) {
                    // 没有登录则跳转到注册页
                    activity.startActivity(new Intent(activity, RegisterActivity.class));
                } else {
                    DuoMengUtil.openTaskCenter(activity);
                }
            }
        });
    }

    @JavascriptInterface
    public void startRecord(final String callbackArgs) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (activity instanceof BaseBrowserActivity) {
                    JSONArray jsonArray;
                    try {
                        jsonArray = new JSONArray(callbackArgs);
                        // The first array element must be a JSON object, or JSONException ends the
                        // call without a callback. A non-empty status string counts as success.
                        String recordStatus = ((BaseBrowserActivity) activity).startRecording(jsonArray.getJSONObject(0));
                        boolean result = !TextUtils.isEmpty(recordStatus);
                        handleCallBack(jsonArray, result, recordStatus);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    @JavascriptInterface
    public void stopRecord() {
        // Called directly on the bridge thread, like playMp3 and pauseMp3.
        if (activity instanceof BaseBrowserActivity) {
            ((BaseBrowserActivity) activity).stopRecording();
        }
    }

    @JavascriptInterface
    public void playMp3(final String url, final int duration) {
        // Passes the URL and duration unchanged to playAudio.
        if (activity instanceof BaseBrowserActivity) {
            ((BaseBrowserActivity) activity).playAudio(url, duration);
        }
    }

    @JavascriptInterface
    public void pauseMp3() {
        if (activity instanceof BaseBrowserActivity) {
            ((BaseBrowserActivity) activity).pauseAudio();
        }
    }

    @JavascriptInterface
    public void setActionBarRightText(final String rightText, final String rightJsFunc) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Sends the label and the name of a page JavaScript function to setRightAction.
                if (activity instanceof BaseBrowserActivity) {
                    ((BaseBrowserActivity) activity).setRightAction(rightText, rightJsFunc);
                }
            }
        });
    }

    @JavascriptInterface
    public void setActionBarRightWithCallBack(final String rightText, final String rightJsFunc) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Same inputs as setActionBarRightText, routed to setRightActionCallback.
                if (activity instanceof BaseBrowserActivity) {
                    ((BaseBrowserActivity) activity).setRightActionCallback(rightText, rightJsFunc);
                }
            }
        });
    }

    @JavascriptInterface
    public void checkSupportDuoMeng() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                boolean isSupport = DuoMengUtil.isSupported();
                // Answers by evaluating a global isSupportDuoMeng in the page with '1' or '0' as a
                // quoted string, not through handleCallBack. The page must therefore define that
                // function.
                webView.loadUrl("javascript:isSupportDuoMeng('" + (isSupport ? 1 : 0) + "')");
            }
        });
    }

    @JavascriptInterface
    public void setActionBarRightIcon(final String rightIconName, final String rightJsFunc) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Sends an icon name instead of text, with the JavaScript function name, to
                // loadRightActionImage.
                if (activity instanceof BaseBrowserActivity) {
                    ((BaseBrowserActivity) activity).loadRightActionImage(rightIconName, rightJsFunc);
                }
            }
        });
    }

    @JavascriptInterface
    public void setActionBarRightIconWithCallBack(final String rightIconName, final String rightJsFunc) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Same inputs as setActionBarRightIcon, routed to
                // loadRightActionImageWithCallback.
                if (activity instanceof BaseBrowserActivity) {
                    ((BaseBrowserActivity) activity).loadRightActionImageWithCallback(rightIconName, rightJsFunc);
                }
            }
        });
    }

    @JavascriptInterface
    public String getToken() {
        // Returns the token straight to the page.
        return TokenManager.getToken();
    }

    private void getPostTask(long postId) {
        // The dialog is shown before the request, and onPostExecute dismisses it on both the
        // success and the error path.
        activity.showProgressDialog("加载中..");
        NetworkManager2.getInstance().getPost(postId, new PostCallback());
    }

    protected void onPostExecute(String json) {
        activity.dismissProgress();
        // Null is what PostCallback passes on a network error.
        if (json == null) {
            ToastUtils2.showToast("拉取数据出现问题咯");
            return;
        } else {
            try {
                JSONArray jsonArray = new JSONArray(json);
                // The response is an array whose element 0 is decoded by ResponseDecoder into a
                // status. With status 0, element 1 is the post object; for example ["s",{...}]
                // with status 0 opens the discussion screen carrying that Post.
                int status = ResponseDecoder.getStatus(jsonArray.getString(0));
                // Any non-zero status only leaves the dismissed dialog; the user sees no message.
                if (status == 0) {
                    final JSONObject result = jsonArray.getJSONObject(1);
                    final Post sPost = new Post(result);

                    Intent post_intent = new Intent(activity, QuestionDiscusBoardActivity.class)
                            .putExtra("POST", sPost);
                    activity.startActivity(post_intent);
                }
            } catch (JSONException e) {
                // A malformed response is printed only, with no toast.
                e.printStackTrace();
            }

        }
    }

    /**
     * An inner class, so its callbacks reach the enclosing bridge's onPostExecute. Errors become
     * null and successes pass the raw body.
     */
    class PostCallback extends GenericVolleyListener<String> {
        @Override
        public void onError(VolleyError error) {
            onPostExecute(null);
        }

        @Override
        public void onSuccess(String response) {
            onPostExecute(response);
        }
    }

    @JavascriptInterface
    public void myShare(final String shareString) {

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The raw share string is handed to shareFromJson without parsing here.
                if (activity instanceof BaseBrowserActivity) {
                    ((BaseBrowserActivity) activity).shareFromJson(shareString);
                }
            }
        });
    }

}
