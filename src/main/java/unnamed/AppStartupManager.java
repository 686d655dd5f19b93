/*
 * Runs the app's start-up work and keeps the global switches sent by the server. startServices
 * makes sure an install id exists before any request, then starts the services and the background
 * checks. fetchGlobalParams asks the server asynchronously, and saveGlobalParams writes the
 * switches into AppPreferences, where isWhiteboardShown later reads them. The whiteboard answer
 * therefore combines a device check fixed when the class loads with whatever the last successful
 * fetch stored.
 */
package unnamed;

import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.obtezo.zuoyeshenqi.afanti.application.LeshangxueApplication;
import com.obtezo.zuoyeshenqi.afanti.utils.UserInfo;
import com.obtezo.zuoyeshenqi.afanti.pojo.PersonalityGroup;
import com.obtezo.zuoyeshenqi.afanti.utils.ObtezoUtils;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Starts the background services after start-up or login, and keeps the global switches the
 * server sends (/get_global_param/) and the personality groups of the student configuration.
 */
public class AppStartupManager {
    private static final String TAG = "AppStartupManager";

    /**
     * The live-class and whiteboard SDKs ship native libraries for ARM only.
     */
    public static boolean whiteboardSupported = isArmDevice();

    /**
     * Groups of the "my" page, from the student configuration (SplashActivity.loadConfigure).
     */
    public static List<PersonalityGroup> personalityGroups;

    private static AppStartupManager instance;

    /**
     * Lazily creates the one shared instance; it is synchronized so that two threads calling at
     * once cannot both create one.
     */
    public static synchronized AppStartupManager getInstance() {
        if (instance == null) {
            instance = new AppStartupManager();
        }
        return instance;
    }

    private static boolean isArmDevice() {
        // Any listed ABI that starts with arm counts, so armeabi-v7a or arm64-v8a pass and a
        // device that lists only x86 ABIs fails.
        for (String abi : Build.SUPPORTED_ABIS) {
            if (abi != null && abi.startsWith("arm")) {
                return true;
            }
        }
        return false;
    }

    /**
     * Push, the crash reporter and the answer service; the loading pages, the live courses'
     * minimum version and the uninstall watch.
     */
    public void startServices() {
        Context context = LeshangxueApplication.getGlobalContext();
        // A fresh install has no install id yet, and every request carries it.
        UserInfo.getInstance().checkInstallId(context);
        AppBootstrap.initServices(context);
        Intent intent = new Intent();
        intent.setClassName(context, "com.obtezo.zuoyeshenqi.afanti.service.ObtezoService");
        context.startService(intent);
        // the loading pages the launcher shows on a later start
        new LoadingPageChecker().start();
        new LoadingPagesInflater();
        AppUpdateHelper.fetchMinVersion();
        UninstallTracker.listenUninstall();
    }

    public void scheduleAlarm() {
        UserCallbackScheduler.getInstance().scheduleAlarm();
    }

    /**
     * The tutoring (whiteboard) entries show when the device can run the whiteboard and the
     * server has switched them on.
     */
    public boolean isWhiteboardShown() {
        // Defaults to false when no fetch has ever stored the key, and stays false on a non-ARM
        // device whatever the server says.
        return whiteboardSupported
                && AppPreferences.getInstance().getBoolean(ObtezoUtils.KEY_SHOW_WHITEBOARD, false);
    }

    /**
     * Loads the global switches: the response is [{"status":0,...}, {"show_whiteboard":1,...}].
     */
    public void fetchGlobalParams() {
        NetworkManager2.getInstance().getGlobalParam(new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                saveGlobalParams(response);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                AppLog.error(TAG, "global params: " + error);
            }
        });
    }

    static void saveGlobalParams(String response) {
        try {
            JSONArray array = new JSONArray(response);
            // The first object must carry status 0 and a second object must exist. An empty array
            // throws from getJSONObject(0) and lands in the catch, so the stored switches stay as
            // they were.
            if (array.getJSONObject(0).optInt("status", -1) != 0 || array.length() < 2) {
                return;
            }
            JSONObject data = array.getJSONObject(1);
            // show_whiteboard 1 becomes true and any other value false. show_crop_picture is
            // stored under a different key, and is_show_question_entry defaults to 1 when absent
            // while the other ints default to 0. All values are written in one applyChanges call.
            AppPreferences.getInstance()
                    .putBoolean(ObtezoUtils.KEY_SHOW_WHITEBOARD, data.optInt("show_whiteboard") == 1)
                    .putInt("show_online_remind", data.optInt("show_online_remind"))
                    .putInt("whiteboard_is_show_crop_picture", data.optInt("show_crop_picture"))
                    .putInt("is_show_question_entry", data.optInt("is_show_question_entry", 1))
                    .applyChanges();
        } catch (Exception e) {
            AppLog.error(TAG, "bad global params: " + e);
        }
    }
}
