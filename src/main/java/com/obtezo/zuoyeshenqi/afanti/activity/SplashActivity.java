/*
 * Entry screen that decides where the app goes next and starts the app's startup work. onCreate
 * first checks for a deep link. If one is found, it saves the target to ActivityPrefs and jumps at
 * once to the guide or the main screen, depending on whether a token exists. Otherwise, unless
 * this activity is not its task's root, it shows the cached loading page and posts a delayed
 * message that makes the same token-based jump after 1.5 seconds. It also starts app services,
 * connects the HMS agent for one channel, and fetches configuration and ad data. Those results are
 * only written to preferences and static fields for later screens.
 */
package com.obtezo.zuoyeshenqi.afanti.activity;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.huawei.android.hms.agent.HMSAgent;
import com.obtezo.toptutor.R;
import com.obtezo.zuoyeshenqi.afanti.entity.ADEntity;
import com.obtezo.zuoyeshenqi.afanti.pojo.ActivityPojo;
import com.obtezo.zuoyeshenqi.afanti.pojo.StudentConfigure;
import com.obtezo.zuoyeshenqi.afanti.utils.ObtezoUtils;
import com.obtezo.zuoyeshenqi.afanti.utils.UserInfo;

import java.lang.reflect.Type;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.ActivityPrefs;
import unnamed.FormRequest;
import unnamed.ApiResponse;
import unnamed.AppPreferences;
import unnamed.AppStartupManager;
import unnamed.ConnectCallback;
import unnamed.EventBus;
import unnamed.JsonHelper;
import unnamed.JsonParser;
import unnamed.LoadingPageHelper;
import unnamed.Logger;
import unnamed.FileHasher;
import unnamed.NetworkManager;
import unnamed.NetworkUtils;
import unnamed.PayResponseUtils;
import unnamed.PersonalityRefreshEvent;
import unnamed.ReportUploader;
import unnamed.ResponseListener;
import unnamed.ScreenOrientation;
import unnamed.TokenManager;
import com.google.gson.reflect.TypeToken;
import unnamed.WBNetWorkManager;

public class SplashActivity extends Activity {
    /**
     * Kept only to call startServices on the shared AppStartupManager instance.
     */
    private AppStartupManager appManager;
    //use handler to send delay message tell the activity jump to different activity.
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                // Message 1 is the only one handled; scheduleSplashJump posts it once. It starts
                // the next screen by the same token rule as a deep link, then finishes this
                // activity.
                case 1:
                    if (TextUtils.isEmpty(TokenManager.getToken())) {
                        startActivity(new Intent(SplashActivity.this, GuideActivity.class));
                    } else {
                        startActivity(new Intent(SplashActivity.this, MainActivity.class));
                    }
                    finish();
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Clears any target saved on an earlier launch before handleDeepLink may store a new one.
        ActivityPrefs.clear(this);
        if (handleDeepLink()) {
            if (TextUtils.isEmpty(TokenManager.getToken())) {
                startActivity(new Intent(this, GuideActivity.class));
            } else {
                startActivity(new Intent(this, MainActivity.class));
            }
            finish();
            return;
        }
        // When this activity is not the root of its task it closes at once, so the screens already
        // running are shown instead of a second splash.
        if (!isTaskRoot()) {
            finish();
            return;
        }
        // Orientation is locked before the layout is inflated.
        ScreenOrientation.lockOrientationBySize(this);
        setContentView(R.layout.activity_splash);
        // the loading page fetched on an earlier start, if its images are all in
        LoadingPageHelper.getInstance().showLoadingPage((LinearLayout) findViewById(R.id.llLoadingPage),
                (LinearLayout) findViewById(R.id.llLoadingPageBg), (ImageView) findViewById(R.id.ivLoadingPageAd),
                (ImageView) findViewById(R.id.ivLoadingPageZhiYe), (LinearLayout) findViewById(R.id.llLoadingPageBrand),
                (ImageView) findViewById(R.id.ivLoadingPageBrand));
        // The jump is queued before the other startup work, so the 1.5 second delay does not wait
        // for any network call. A response arriving after the jump is still stored.
        scheduleSplashJump();
        appManager = AppStartupManager.getInstance();
        appManager.startServices();
        //HMS初始化
        if ("cn_afanti_huawei".equalsIgnoreCase(ObtezoUtils.getChannel())) {

            // Connects only when the channel matches that one value; once connected it asks the
            // agent to check for updates and logs the result code.
            HMSAgent.connect(this, new ConnectCallback() {
                @Override
                public void onConnect(int result) {
                    HMSAgent.checkUpdate(SplashActivity.this);
                    Logger.logVerbose("TAG", "HMS connect end:" + result);
                }
            });
        }
        loadAdInfo();
    }

    private void scheduleSplashJump() {
        // Configuration is requested only when a network is available; the jump is scheduled
        // either way.
        if (NetworkUtils.isNetworkAvailable()) {
            loadConfigure();
        }
        //jump after 1.5 seconds
        handler.sendEmptyMessageDelayed(1, 1500);
    }

    //send request to WBNetwork to get configure data
    public void loadConfigure() {
        // Handles the global-parameter response only when the meta status is 0 and the data
        // parses. Each URL and the contact number are stored under their own preference keys, and
        // the raw data string is kept as "configure_personality_json". Listeners are then told
        // through a PersonalityRefreshEvent. Errors are ignored, so values stored on an earlier
        // start stay in place.
        WBNetWorkManager.getInstance().getGlobalParam(new ResponseListener<String>() {
            @Override
            public void onResponse(String json) {
                ApiResponse parsedResponse = PayResponseUtils.parseMeta(json);
                if (parsedResponse != null && parsedResponse.getStatus() == 0) {
                    String data = PayResponseUtils.getData(json);
                    StudentConfigure configure = JsonHelper.fromJson(data, StudentConfigure.class);
                    if (configure != null) {
                        AppPreferences.getInstance().putString("configure_contact_number", configure.getMobile()).applyChanges();
                        AppPreferences.getInstance().putString("configure_index_url", configure.getIndexUrl()).applyChanges();
                        AppPreferences.getInstance().putString("configure_appointment_url", configure.getAppointmentUrl()).applyChanges();
                        AppPreferences.getInstance().putString("configure_period_url", configure.getPeriodUrl()).applyChanges();
                        AppPreferences.getInstance().putString("configure_purchase_url", configure.getPurchaseUrl()).applyChanges();
                        AppPreferences.getInstance().putString("configure_help_url", configure.getHelpUrl()).applyChanges();
                        AppPreferences.getInstance().putString("configure_tutored_period_url", configure.getTutoredPeriodUrl()).applyChanges();
                        AppPreferences.getInstance().putString("configure_not_tutored_period_url", configure.getNotTutoredPeriodUrl()).applyChanges();
                        AppPreferences.getInstance().putString("configure_personality_json", data).applyChanges();
                        if (configure.getEventTracking() != null) {
                            // A count that is not positive falls back to 10: count 0 gives a
                            // threshold of 10, and count 25 gives 25. With no event-tracking
                            // block, the threshold keeps its current value.
                            ReportUploader.uploadThreshold = configure.getEventTracking().count > 0 ?
                                    configure.getEventTracking().count : 10;
                        }
                        // The static field is set before the event is posted, so receivers of
                        // PersonalityRefreshEvent read the new groups.
                        AppStartupManager.personalityGroups = configure.getAppData();
                        EventBus.getInstance().post(new PersonalityRefreshEvent());
                    }
                }
            }

            @Override
            public void onError(VolleyError volleyError) {
            }
        });
    }

    /**
     * Requests ads for the home_feed location with this install's id as a GET; AdInfoCallback
     * hands the body to parseAdInfo.
     */
    private void loadAdInfo() {
        // 获取 广告信息
        StringBuilder builder = new StringBuilder(ObtezoUtils.apiBaseUrl + "/system/get_ad_info/")
                .append("?install_id=").append(UserInfo.getInstance().installId)
                .append("&platform=a")
                .append("&location=home_feed");
        FormRequest request = new FormRequest.Builder()
                .setUrl(builder.toString()).setMethod(Request.Method.GET)
                .setListeners(new AdInfoCallback()).build();
        NetworkManager.getInstance().addRequest(request);
    }

    /**
     * Keeps the latest home_feed ad as JSON under "SP_ADINFO_HOME_FEED" and sets
     * "SP_ADINFO_ANIMATE" when that ad changes. An empty or missing list clears the stored ad and
     * turns the flag off. A nonzero status leaves both untouched.
     */
    private void parseAdInfo(String response) {
        try {
            JSONObject jsonResponse = new JSONObject(response);
            ApiResponse parsedResponse = PayResponseUtils.parseMeta(response);
            if (parsedResponse != null && parsedResponse.getStatus() == 0) {
                JSONArray jsonArray = jsonResponse.getJSONArray("data");
                String jsonArrayString = jsonArray.toString();
                Type type = new TypeToken<List<ADEntity>>() {
                }.getType();
                JsonParser parser = new JsonParser();
                List<ADEntity> beans = (List<ADEntity>) parser.fromJson(jsonArrayString, type);
                if (beans != null && beans.size() != 0) {
                    for (ADEntity bean : beans) {
                        if (!TextUtils.equals("home_feed", bean.getLocation())) {
                            continue;
                        }
                        String fullResponse = parser.toJson(bean);
                        // The stored string is read again on every pass, so when several entries
                        // are home_feed, each is compared with what the previous one wrote, and
                        // the last differing entry wins. An equal MD5 means the same ad: nothing
                        // is written and the animate flag keeps its value.
                        String preMd5 = FileHasher.md5(AppPreferences.getInstance().getString("SP_ADINFO_HOME_FEED", ""));
                        String curMd5 = FileHasher.md5(fullResponse);
                        if (TextUtils.equals(preMd5, curMd5)) {
                            continue;
                        }
                        AppPreferences.getInstance().putString("SP_ADINFO_HOME_FEED", fullResponse).putBoolean("SP_ADINFO_ANIMATE", true).applyChanges();
                    }
                } else {
                    // The two keys are written in separate commits here, unlike the changed-ad
                    // case, which writes both in one.
                    AppPreferences.getInstance().putString("SP_ADINFO_HOME_FEED", "").applyChanges();
                    AppPreferences.getInstance().putBoolean("SP_ADINFO_ANIMATE", false).applyChanges();
                }
            }
        } catch (JSONException e) {
            Log.e("TAG", "" + e);
        }
    }

    /**
     * Returns true for any VIEW intent whose "action" query parameter is goto_page, even when
     * "params" fails to parse; in that case nothing is saved. target_activity_id 27 also copies
     * the target URL, the share fields and need_login (1 means true) into the ActivityPojo. Other
     * ids save only the id, and a missing id reads as 0 through optInt.
     */
    private boolean handleDeepLink() {
        boolean isDeepLink = false;
        Intent intent = getIntent();
        if (intent != null && TextUtils.equals(intent.getAction(), Intent.ACTION_VIEW)) {
            Uri data = intent.getData();
            String action = data.getQueryParameter("action");
            String params = data.getQueryParameter("params");
            if ("goto_page".equalsIgnoreCase(action)) {
                try {
                    JSONObject jsonObject = new JSONObject(params);
                    int targetActivityId = jsonObject.optInt("target_activity_id");
                    ActivityPojo activityPojo = new ActivityPojo();
                    activityPojo.setActivityId(targetActivityId);
                    switch (targetActivityId) {
                        case 27:
                            String targetUrl = jsonObject.optString("target_url");
                            int isShare = jsonObject.optInt("share");
                            String shareTitle = jsonObject.optString("share_title");
                            String shareContent = jsonObject.optString("share_content");
                            String shareTargetUrl = jsonObject.optString("share_target_url");
                            String shareImage = jsonObject.optString("share_image");
                            String shareOriginImage = jsonObject.optString("share_origin_image");
                            int needLogin = jsonObject.optInt("need_login");
                            activityPojo.setTargetUrl(targetUrl);
                            activityPojo.setShare(isShare);
                            activityPojo.setShareTitle(shareTitle);
                            activityPojo.setShareContent(shareContent);
                            activityPojo.setShareTargetUrl(shareTargetUrl);
                            activityPojo.setShareImg(shareImage);
                            activityPojo.setShareOriginImage(shareOriginImage);
                            activityPojo.setNeedLogin(needLogin == 1);
                    }
                    ActivityPrefs.save(this, activityPojo);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                isDeepLink = true;
            }
        }
        return isDeepLink;
    }

    /**
     * Routes the ad response to parseAdInfo. Failures are ignored, so the stored ad stays as it
     * was.
     */
    class AdInfoCallback extends ResponseListener<String> {
        @Override
        public void onResponse(String response) {
            parseAdInfo(response);
        }

        @Override
        public void onError(VolleyError volleyError) {
        }
    }
}
