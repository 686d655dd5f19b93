/*
 * Keeps the stored loading pages and the home-feed ad info in step with the server. The
 * constructor restores the current page from preferences and the database, resumes its missing
 * downloads on a new thread, marks it shown if it has never been shown, loads the ids of stored
 * pages, and then fires the page and ad requests. A pages response is hashed and parsed on its own
 * thread only when the hash has changed; each page is then updated or inserted and its images
 * fetched, and the next current page is saved for the next start. Expired pages and their files
 * are removed on every pages response, success or error.
 */
package unnamed;

import android.text.TextUtils;
import android.util.Log;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.google.gson.reflect.TypeToken;
import com.obtezo.zuoyeshenqi.afanti.entity.ADEntity;
import com.obtezo.zuoyeshenqi.afanti.entity.LoadingPage;
import com.obtezo.zuoyeshenqi.afanti.utils.ObtezoUtils;
import com.obtezo.zuoyeshenqi.afanti.utils.UserInfo;

import java.lang.reflect.Type;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Requests, parses and stores loading pages and ad info
 */
public class LoadingPagesInflater {
    private static final String TAG = "LoadingPagesInflater";

    private ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Read from the CURRENT_PAGE preference, defaulting to 0 when nothing has been saved.
     */
    private long currentPageId;
    private LoadingPage currentPage;
    private List<Long> shownPageIds;
    private long lastRequestTime;

    public LoadingPagesInflater() {
        currentPageId = AppPreferences.getInstance().getLong("CURRENT_PAGE", 0L);
        // Null when the database has no page with that id, and the null checks below then skip all
        // page work.
        currentPage = AppDatabaseHelper.getDefaultInstance().findLoadingPage(currentPageId);

        // The download blocks on the network, so it runs on a plain thread that shares this page
        // object.
        if (currentPage != null && !currentPage.isCompleted()) { // download missing images
            new Thread(new Runnable() {
                @Override
                public void run() {
                    new LoadingPageInflater(currentPage).downloadMissingImages();
                }
            }).start();
        }

        // Only a page whose show count is still 0 is marked.
        markUnshownPageShown();
        // Any page whose id is in this list is later treated as known and updated rather than
        // inserted.
        shownPageIds = AppDatabaseHelper.getDefaultInstance().loadLoadingPageIds();

        // Both requests are queued from the constructor, so every new instance goes to the
        // network.
        requestLoadingPages();
        requestAds();
    }

    private void markUnshownPageShown() {
        if (currentPage != null && currentPage.getShowTimes() == 0) {
            AppDatabaseHelper.getDefaultInstance().markLoadingPageShown(currentPage);
        }
    }

    public LoadingPage getCurrentPage() {
        return currentPage;
    }

    private void requestLoadingPages() {
        String url = ObtezoUtils.apiBaseUrl + "/system/get_loading_pages/";
        FormRequest request = new FormRequest.Builder()
                .setUrl(url)
                .putParam("platform", "a")
                .putParam("device_pixel", ObtezoUtils.getScreenHeight() + "x" + ObtezoUtils.getScreenWidth())
                .setListener(new LoadingPagesSuccessListener())
                .setErrorListener(new LoadingPagesErrorListener())
                .build();
        NetworkManager.getInstance().addRequest(request);
    }

    private void requestAds() {
        // The GET query is built by hand, and install_id is appended without encoding.
        StringBuilder urlBuilder = new StringBuilder(ObtezoUtils.apiBaseUrl + "/system/get_ad_info/");
        urlBuilder.append("?install_id=").append(UserInfo.getInstance().installId);
        urlBuilder.append("&platform=a");
        urlBuilder.append("&location=home_feed");

        FormRequest request = new FormRequest.Builder()
                .setUrl(urlBuilder.toString())
                .setMethod(Request.Method.GET)
                .setListeners(new AdInfoCallback())
                .build();
        NetworkManager.getInstance().addRequest(request);
    }

    /**
     * Only a meta status of 0 goes further. getJSONArray throws when data is missing, which lands
     * in the catch and leaves the stored ad info unchanged.
     */
    private void parseAds(String responseData) {
        try {
            JSONObject jsonObject = new JSONObject(responseData);
            ApiResult meta = ResponseDecoder.parseMeta(responseData); // 解析meta元素

            if (meta != null && meta.getStatus() == 0) {
                String adInfoArrayStr = jsonObject.getJSONArray("data").toString();

                Type listType = new TypeToken<List<ADEntity>>() {
                }.getType();
                final JsonParser parser = new JsonParser();
                List<ADEntity> adEntityList = parser.fromJson(adInfoArrayStr, listType);
                // An empty or null list clears the stored home-feed ad and turns the animate flag
                // off.
                if(adEntityList == null || adEntityList.size() == 0) {
                    AppPreferences.getInstance().putString("SP_ADINFO_HOME_FEED", "").applyChanges();
                    AppPreferences.getInstance().putBoolean("SP_ADINFO_ANIMATE", false).applyChanges();
                } else {
                    for (ADEntity adEntity : adEntityList) {
                        if (TextUtils.equals("home_feed", adEntity.getLocation())) {
                            String adEntityStr = parser.toJson(adEntity);
                            // The stored string and the freshly serialized entry are compared by
                            // hash. Only a change rewrites the preference and sets
                            // SP_ADINFO_ANIMATE true, so an unchanged ad does not re-trigger the
                            // flag. When several home_feed entries differ, the last one written
                            // wins.
                            if (!TextUtils.equals(FileHasher.md5(AppPreferences.getInstance().getString("SP_ADINFO_HOME_FEED", "")), FileHasher.md5(adEntityStr))) {
                                AppPreferences.getInstance().putString("SP_ADINFO_HOME_FEED", adEntityStr).putBoolean("SP_ADINFO_ANIMATE", true).applyChanges();
                            }
                        }
                    }
                }
            }

        } catch (JSONException e) {
            Log.e(TAG, e + "");
        }
    }

    private void parseLoadingPages(String string) {
        try {
            JSONObject object = new JSONObject(string);
            if (ResponseDecoder.getStatus(object.getString("meta")) == 0) {
                object = new JSONObject(object.getString("data"));
                int pageType = object.getInt("page_type");
                // Only page_type 1 is handled; any other type skips saveCurrentPage as well.
                if (pageType == 1) {
                    JSONArray array = new JSONArray(object.getString("pages"));
                    final JsonParser parser = new JsonParser();
                    for (int i = 0; i < array.length(); i++) {
                        JSONObject pageObject = new JSONObject(array.getString(i));
                        String pageInfo = pageObject.getString("page_info");
                        String activityInfo = pageObject.getString("activity_info");

                        LoadingPage page;
                        // A non-empty activity_info is merged into page_info by turning every } of
                        // page_info into a comma and dropping every { of activity_info. For
                        // example, {"id":1} and {"url":"x"} become {"id":1,"url":"x"}. This relies
                        // on both being flat objects.
                        if (TextUtils.isEmpty(activityInfo) || activityInfo.equals("{}")) {
                            page = parser.fromJson(pageInfo, LoadingPage.class);
                        } else {
                            page = parser.fromJson(pageInfo.replace("}", ",") +
                                    activityInfo.replace("{", ""), LoadingPage.class);
                        }
                        // This runs on the parsing thread and downloads synchronously, so each
                        // page's images are fetched before the next page is handled.
                        handlePage(page);
                    }
                    // The next page is chosen only after every page in the response has been
                    // stored.
                    saveCurrentPage();
                }
            }
        } catch (JSONException e) {
            // A JSON error partway through keeps the pages already handled but skips
            // saveCurrentPage.
            Log.e(TAG, "Exception " + e);
        }
    }

    /**
     * The new hash is saved before any parsing. If parsing then fails, the same response counts as
     * unchanged next time and is not parsed again.
     */
    private boolean isMd5Unchanged(String string) {
        String oldMd5 = AppPreferences.getInstance().getString("LOADING_PAGE_MD5", "");
        String newMd5 = FileHasher.md5(string);
        if (newMd5.equals(oldMd5)) {
            // String object matched, don't have to parse again
            return true;
        }
        AppPreferences.getInstance().putString("LOADING_PAGE_MD5", newMd5).applyChanges();
        return false;
    }

    private void saveCurrentPage() {
        // Asks the database for the page that follows currentPage and saves its id as
        // CURRENT_PAGE, which the next constructor loads.
        long pageId = AppDatabaseHelper.getDefaultInstance().getNextLoadingPage(currentPage);

        AppPreferences.getInstance().putLong("CURRENT_PAGE", pageId).applyChanges();
    }

    private void handlePage(LoadingPage page) {
        if (isKnownPage(page))
            applyKnownPage(page);
        else
            applyNewPage(page);
    }

    private boolean isKnownPage(LoadingPage page) {
        // This is a linear scan over the ids loaded in the constructor; pages inserted since then
        // are not in the list.
        for (Long id : shownPageIds) {
            if (id.longValue() == page.getId())
                return true;
        }
        return false;
    }

    private void applyKnownPage(LoadingPage page) {
        AppDatabaseHelper.getDefaultInstance().updateLoadingPage(page);
        // Images are rechecked after every update, not only for new pages.
        new LoadingPageInflater(page).downloadMissingImages();
    }

    // 保存新页面
    private void applyNewPage(LoadingPage page) {
        // RequestPlus.lastDate is parsed with Date(String), and expiry, which is in seconds, is
        // compared with that time / 1000. For example, expiry 1000 against a last request at
        // 1000500 ms gives 1000 <= 1000, so the page is dropped. With no date, the page is always
        // stored.
        String lastRequest = RequestPlus.lastDate;
        if (!TextUtils.isEmpty(lastRequest)) {
            long lastRequestTime = new Date(lastRequest).getTime();
            if (page.getExpiry() <= lastRequestTime / 1000) {
                return;
            }
        }
        // only store non-expired pages
        AppDatabaseHelper.getDefaultInstance().insertLoadingPage(page);
        // download images according to local paths
        new LoadingPageInflater(page).downloadMissingImages();
    }

    private void cleanExpiredPages() {
        // Clean expired pages
        String lastRequest = RequestPlus.lastDate;
        // Falls back to the device clock when no server date is known.
        long lastRequestTime = System.currentTimeMillis();
        if (!TextUtils.isEmpty(lastRequest)) {
            lastRequestTime = new Date(lastRequest).getTime();
        }
        // Paths are collected before the rows are deleted, because the database can no longer list
        // them afterwards.
        List<String> expiredFiles = AppDatabaseHelper.getDefaultInstance().getExpiredLocalPaths(lastRequestTime / 1000);
        AppDatabaseHelper.getDefaultInstance().deleteExpiredLoadingPages(lastRequestTime / 1000);
        if (expiredFiles != null) {
            for (String path : expiredFiles) {
                ObtezoUtils.deleteFile(path);
            }
        }
    }

    class LoadingPagesErrorListener implements NetworkCallbacks.ErrorListener {
        @Override
        public void onErrorResponse(VolleyError error) {
            cleanExpiredPages();
            // Even on failure CURRENT_PAGE still advances.
            saveCurrentPage();
        }
    }

    class LoadingPagesSuccessListener implements NetworkCallbacks.SuccessListener<String> {
        @Override
        public void onResponse(final String response) {
            // Cleanup runs before the unchanged check, so expiry is enforced even when nothing new
            // arrived.
            cleanExpiredPages();

            if (isMd5Unchanged(response)) {
                saveCurrentPage();
            } else {
                // Parsing moves to a new thread because handlePage downloads images synchronously.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        parseLoadingPages(response);
                    }
                }).start();
            }
        }
    }

    class AdInfoCallback extends GenericVolleyListener<String> {
        @Override
        public void onResponse(String response) {
            parseAds(response);
        }


        /**
         * Ad request failures are ignored, and the stored ad info stays as it was.
         */
        @Override
        public void onError(VolleyError error) {

        }
    }
}
