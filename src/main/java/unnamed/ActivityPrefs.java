/*
 * Persists one ActivityPojo in a private SharedPreferences file and turns a pojo into a Bundle of
 * extras. save writes every field in one editor commit. load builds a new pojo from the same keys,
 * using empty or zero defaults for missing keys. clear wipes the file, so a later load yields an
 * all-default pojo. toBundle works on any pojo, saved or not, and uses its own upper-case extra
 * keys rather than the preference keys.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.obtezo.zuoyeshenqi.afanti.pojo.ActivityPojo;

public class ActivityPrefs {

    /**
     * Name of the preferences file. load, save and clear all open this same file, so renaming it
     * orphans data already stored.
     */
    private static final String PREFS_NAME = "activity";

    /**
     * load and save must use the same key and the same value type for each field, because reading
     * a key with a different getter than it was written with throws ClassCastException.
     */
    private static final String KEY_TARGET_URL = "target_url";
    private static final String KEY_SHARE_TITLE = "share_title";
    private static final String KEY_SHARE_CONTENT = "share_content";
    private static final String KEY_SHARE_TARGET_URL = "share_target_url";
    private static final String KEY_SHARE_IMG = "share_img";
    private static final String KEY_SHARE = "share";
    private static final String KEY_ACTIVITY_ID = "activity_id";
    private static final String KEY_SHARE_ORIGIN_IMAGE = "share_origin_image";
    private static final String KEY_SHARE_FROM = "share_from";
    private static final String KEY_AD_REF = "ad_ref";
    private static final String KEY_NEED_LOGIN = "need_login";


    public static ActivityPojo load(Context context) {

        // Mode 0 is Context.MODE_PRIVATE, so only this app can read the file.
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, 0);
        ActivityPojo activityPojo = new ActivityPojo();

        // A key that was cleared or never written falls back to the default given here, so strings
        // come back as empty rather than null and numbers as 0.
        activityPojo.targetUrl = prefs.getString(KEY_TARGET_URL, "");
        activityPojo.shareTitle = prefs.getString(KEY_SHARE_TITLE, "");
        activityPojo.shareContent = prefs.getString(KEY_SHARE_CONTENT, "");
        activityPojo.shareTargetUrl = prefs.getString(KEY_SHARE_TARGET_URL, "");
        activityPojo.shareImg = prefs.getString(KEY_SHARE_IMG, "");
        activityPojo.share = prefs.getInt(KEY_SHARE, 0);
        activityPojo.shareOriginImage = prefs.getString(KEY_SHARE_ORIGIN_IMAGE, "");
        activityPojo.activityId = prefs.getInt(KEY_ACTIVITY_ID, 0);
        activityPojo.shareFrom = prefs.getInt(KEY_SHARE_FROM, 0);
        activityPojo.ad_ref = prefs.getInt(KEY_AD_REF, 0);
        activityPojo.needLogin = prefs.getBoolean(KEY_NEED_LOGIN, false);
        return activityPojo;

    }

    public static void save(Context context, ActivityPojo activityPojo) {

        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, 0);
        SharedPreferences.Editor editor = prefs.edit();
        // SharedPreferences treats a null string as removing its key, so a null field reads back
        // as the empty-string default on the next load.
        editor.putString(KEY_TARGET_URL, activityPojo.targetUrl);
        editor.putString(KEY_SHARE_TITLE, activityPojo.shareTitle);
        editor.putString(KEY_SHARE_CONTENT, activityPojo.shareContent);
        editor.putString(KEY_SHARE_TARGET_URL, activityPojo.shareTargetUrl);
        editor.putString(KEY_SHARE_IMG, activityPojo.shareImg);
        editor.putString(KEY_SHARE_ORIGIN_IMAGE, activityPojo.shareOriginImage);
        editor.putInt(KEY_SHARE, activityPojo.share);
        editor.putInt(KEY_ACTIVITY_ID, activityPojo.activityId);
        editor.putInt(KEY_SHARE_FROM, activityPojo.shareFrom);
        editor.putInt(KEY_AD_REF, activityPojo.ad_ref);
        editor.putBoolean(KEY_NEED_LOGIN, activityPojo.needLogin);
        // commit writes to disk synchronously on the calling thread before it returns.
        editor.commit();
    }

    public static void clear(Context context) {

        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, 0);
        SharedPreferences.Editor editor = prefs.edit();
        editor.clear();
        editor.commit();
    }

    public static Bundle toBundle(ActivityPojo activityPojo) {

        Bundle bundle = new Bundle();
        bundle.putInt("ACTIVITY_ID", activityPojo.getActivityId());
        bundle.putString("TARGET_URL", activityPojo.getTargetUrl());
        bundle.putBoolean("NEED_LOGIN", activityPojo.isNeedLogin());

        // Only share == 1 makes SHARE_ABLE true; 0, 2 or any other value gives false.
        bundle.putBoolean("SHARE_ABLE", activityPojo.getShare() == 1);
        bundle.putString("SHARE_TITLE", activityPojo.getShareTitle());
        bundle.putString("SHARE_CONTENT", activityPojo.getShareContent());
        bundle.putString("SHARE_TARGET_URL", activityPojo.getShareTargetUrl());
        bundle.putString("SHARE_IMAGE", activityPojo.getShareImg());
        bundle.putString("SHARE_ORIGIN_IMAGE", activityPojo.getShareOriginImage());
        bundle.putInt("SHARE_FROM", activityPojo.getShareFrom());
        bundle.putInt(ReportKeys.adRefKey, activityPojo.getAd_ref());
        return bundle;
    }

}
