/*
 * Keeps a record of the app's minimum version and runs the upgrade from it. fetchMinVersion asks
 * the server for that version. When the reply's meta status is 0 and its data parses, it stores
 * the raw data JSON under the preference key live_version. hasNewVersion and startUpdate both read
 * that stored JSON back and compare it with the build's internal_version integer resource, so they
 * find nothing until a fetch has succeeded. showUpdatePrompt opens an upgrade dialog whose click
 * calls startUpdate. startUpdate either installs a package that is already downloaded or starts a
 * download, with a progress dialog as its listener.
 */
package unnamed;

import android.text.TextUtils;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.obtezo.toptutor.R;
import com.obtezo.zuoyeshenqi.afanti.activity.BackActionBarActivity;
import com.obtezo.zuoyeshenqi.afanti.pojo.LiveVersion;
import com.obtezo.zuoyeshenqi.afanti.utils.ObtezoUtils;

public class AppUpdateHelper {

    /**
     * 通过网络，获取min_version信息，存入preference
     */
    public static void fetchMinVersion(){

        // The request is a GET with the common parameters added, and it is queued on the shared
        // NetworkManager at the end.
        FormRequest request = new FormRequest.Builder()
                .setUrl(ObtezoUtils.BASE_URL + "/api/live/v1/versions/min")
                .setMethod(Request.Method.GET)
                .addCommonParams()
                .setListeners(new VolleyCallbacks.ResponseListener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            ApiResult apiResult = ResponseDecoder.parseMeta(response);
                            // A null result means the reply was empty, was not JSON, or had no
                            // meta object, so only a readable status 0 goes on.
                            if (apiResult != null && apiResult.getStatus() == 0) {
                                String dataJsonStr = ResponseDecoder.getData(response);
                                if(!TextUtils.isEmpty(dataJsonStr)){
                                    LiveVersion liveVersion = JsonHelper.fromJson(dataJsonStr, LiveVersion.class);
                                    // The data string is stored, not the parsed object, so
                                    // hasNewVersion and startUpdate parse it again themselves.
                                    if(liveVersion != null){//获取成功，存入preference
                                        AppPreferences.getInstance().putString("live_version", dataJsonStr).applyChanges();
                                    }

                                }
                            }
                        }catch (Exception e){
                            // A parsing failure only prints the trace and leaves any version
                            // stored earlier in place.
                            e.printStackTrace();
                        }

                    }
                })
                .setErrorListener(new VolleyCallbacks.ErrorListener() {
                    // Network errors are ignored, so the stored version stays as it was.
                    @Override
                    public void onErrorResponse(VolleyError error) {

                    }
                })
                .build();
        NetworkManager.getInstance().addRequest(request);
    }

    public static void showUpdatePrompt(final BackActionBarActivity activity) {
        UpgradeDialog dialog = new UpgradeDialog(activity, new UpgradeDialog.UpgradeListener() {
            @Override
            public void onClick() {
                startUpdate(activity);
            }
        });
        dialog.show();
    }

    /**
     * 检查是否有新版本
     * @return 是否
     */
    public static boolean hasNewVersion() {
        // Returns false when nothing is stored, when the JSON fails to parse, or when the build is
        // at or above the stored version. For example, internal version 40 against app version 42
        // gives true, and 42 against 42 gives false.
        boolean hasNewVersion = false;
        String liveVersionJson = AppPreferences.getInstance().getString("live_version", "");
        if (!TextUtils.isEmpty(liveVersionJson)) {
            LiveVersion minLiveVersion = JsonConverter.fromJson(liveVersionJson, LiveVersion.class);
            if (minLiveVersion != null) {
                int internalVersion = ResourceUtils.getInteger(R.integer.internal_version);
                if (internalVersion < minLiveVersion.getAppVersion()) {//更新
                    hasNewVersion = true;
                }
            }
        }
        return hasNewVersion;
    }

    /**
     * 开始更新
     */
    public static void startUpdate(final BackActionBarActivity activity){
        // Repeats the checks of hasNewVersion, so calling this when no update is needed does
        // nothing.
        String liveVersionJson = AppPreferences.getInstance().getString("live_version", "");

        //获取数据成功
        if (!TextUtils.isEmpty(liveVersionJson)) {

            LiveVersion minLiveVersion = JsonConverter.fromJson(liveVersionJson, LiveVersion.class);
            if (minLiveVersion != null) {
                int internalVersion = ResourceUtils.getInteger(R.integer.internal_version);
                if (internalVersion < minLiveVersion.getAppVersion()) {//更新
                    final DialogFactory.DownloadDialog downloadDialog = new DialogFactory.DownloadDialog(activity);

                    UpdateDownloader downloader = UpdateDownloader.getInstance();
                    //新版本
                    downloader.setVersion("1.0.0.0", minLiveVersion.getAppVersion());//设置为需要下载的版本
                    // The version and the download path are set on the shared downloader before
                    // the isDownloaded check below.
                    downloader.updateFilePath(minLiveVersion.getDownLoadUrl());

                    // When the package is already present, it is installed at once and no dialog
                    // appears. The analytics page name records which of the two paths ran.
                    if (UpdateDownloader.isDownloaded()) { //已下载
                        Analytics.startPageByName("install_apk_without_download", activity);
                        downloader.installApk();
                    } else {
                        //弹出下载对话框
                        downloadDialog.show();
                        downloader.startDownload(1, minLiveVersion.getDownLoadUrl());
                        downloader.setListener(downloadDialog);
                        Analytics.startPageByName("download_the_new_apk", activity);
                    }


                }

            }

        }
    }

}
