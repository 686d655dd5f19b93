/*
 * Drives the splash screen. It decides from stored preferences whether to show a downloaded
 * loading page, loads that page's images from local storage and puts them into views the caller
 * passes in. An image file is used only when its size matches a length saved with it. When the
 * images are missing, a "last_showing" preference chooses a fallback layout. The class also reads
 * the splash delay and the activity info that is saved as JSON.
 */
package unnamed;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obtezo.toptutor.R;
import com.obtezo.zuoyeshenqi.afanti.entity.LoadingPage;

import java.io.File;

public class LoadingPageHelper {

    private static LoadingPageHelper instance;
    private LoadingPage loadingPage;

    public static LoadingPageHelper getInstance() {
        if (instance == null) {
            instance = new LoadingPageHelper();
        }
        return instance;
    }

    public void release() {

    }

    public void showAd(LinearLayout llLoadingPage, ImageView imageViewAdBg, TextView adTextView) {
        LoadingPagesInflater loadingPagesInflater = new LoadingPagesInflater();
        // The page is kept in a field and replaces whatever an earlier call stored there.
        loadingPage = loadingPagesInflater.getCurrentPage();

        // When the page is absent or not complete, resetView runs and the views get no new images.
        if (loadingPage == null || !loadingPage.isCompleted()) {
            resetView();
        } else {
            Bitmap backgroundBitmap = BitmapUtil
                    .loadFileBitmap(loadingPage.getAdBackground());
            llLoadingPage.setBackgroundDrawable(new BitmapDrawable(backgroundBitmap));
            Bitmap adBitmap = BitmapUtil.loadFileBitmap(loadingPage
                    .getAdContent());
            imageViewAdBg.setImageBitmap(adBitmap);
        }
    }

    private void resetView() {

    }

    /**
     * @return true if the Loading page is applied. false otherwise.
     */
    public boolean showLoadingPage(LinearLayout llLoadingPage,
                               LinearLayout loadingPageBg,
                               ImageView imageViewAdBg,
                               ImageView imageViewZhiYe,
                               LinearLayout loadingPageBrand,
                               ImageView imageViewBrand) {
        boolean loadingPageApplied = false;
        boolean needShowLoadingPage = AppPreferences.getInstance().getBoolean("show_loading", false);
        AppLog.logDebug("LoadingPageUtil", "need show " + needShowLoadingPage);
        if (needShowLoadingPage) {
            Bitmap bgBitmap = loadBitmap("SP_LOADINGPAGE_ADBG", "SP_LOADINGPAGE_ADBG_LENGTH");
            Bitmap adBitmap = loadBitmap("SP_LOADINGPAGE_AD", "SP_LOADINGPAGE_AD_LENGTH");
            Bitmap brandBitmap = loadBitmap("SP_LOADINGPAGE_BRAND", "SP_LOADINGPAGE_BRAND_LENGTH");
            // All three images must decode and must not be recycled; if any one fails, none are
            // set and the method returns false.
            if (isBitmapValid(bgBitmap) && isBitmapValid(adBitmap) && isBitmapValid(brandBitmap)) {
                loadingPageBg.setBackgroundDrawable(new BitmapDrawable(bgBitmap));
                imageViewAdBg.setImageBitmap(adBitmap);
                imageViewBrand.setImageBitmap(brandBitmap);
                AppLog.logDebug("LoadingPageUtil", "bitmap set success.");
                loadingPageApplied = true;
            } else {
                // An unset "last_showing" reads as 3 and is written back as 3; any other value
                // leads to the fallback layout below and is then set to 2.
                if (AppPreferences.getInstance().getInt("last_showing", 3) == 3) {
                    AppPreferences.getInstance().putInt("last_showing", 3).applyChanges();
                } else {
                    int userType = AppPreferences.getInstance().getInt("USER_TYPE", 10);
                    // User types 16 and 26 get a different splash image, and the background and
                    // brand views are hidden.
                    if(userType == 16 || userType == 26) {
                        imageViewZhiYe.setImageResource(R.drawable.loading_page_zy);
                        loadingPageBg.setVisibility(View.GONE);
                        loadingPageBrand.setVisibility(View.GONE);
                    }
                    AppPreferences.getInstance().putInt("last_showing", 2).applyChanges();
                }
            }
        } else {
            // Uses the same "last_showing" handling as above, but here the background and brand
            // views stay visible.
            if (AppPreferences.getInstance().getInt("last_showing", 3) == 3) {
                AppPreferences.getInstance().putInt("last_showing", 3).applyChanges();
            } else {
                int userType = AppPreferences.getInstance().getInt("USER_TYPE", 10);
                if(userType == 16 || userType == 26) {
                    imageViewZhiYe.setImageResource(R.drawable.loading_page_zy);
                }
                AppPreferences.getInstance().putInt("last_showing", 2).applyChanges();
            }
        }
        return loadingPageApplied;
    }

    /**
     * Reads the file name stored under the first key and the expected byte length stored under the
     * second. Returns null when the name gives an empty path, when the file is absent, or when its
     * size differs from the stored length. An unset length reads as 0, so only an empty file would
     * match it.
     */
    public Bitmap loadBitmap(String spKeyImageName, String spKeyLoadingPageLength) {
        Bitmap result = null;
        String imageName = AppPreferences.getInstance().getString(spKeyImageName, "");
        String loadingPagePath = StorageUtils.getLoadingPagePath(imageName);
        AppLog.logDebug("LoadingPageUtil", "iamgeName " + imageName + " loadingPagePath " + loadingPagePath);
        File file = null;
        if (!TextUtils.isEmpty(loadingPagePath)) {
            file = new File(loadingPagePath);
        }
        if (file != null && file.exists()
                && file.length() == AppPreferences.getInstance().getLong(spKeyLoadingPageLength, 0L)) {
            AppLog.logDebug("LoadingPageUtil", "Path " + file.getAbsolutePath());
            result = BitmapUtil.loadFileBitmap(file.getAbsolutePath());
        }
        return result;
    }

    public long getLoadingDelay() {
        long delay = 0;
        // The flag starts true, so only the first call reads "loading_time_first"; it is cleared
        // right away, so every later call reads "loading_time_next". Both delays default to 0.
        if (AppPreferences.getInstance().getBoolean("loading_is_first_show", true)) {
            AppPreferences.getInstance().putBoolean("loading_is_first_show", false).applyChanges();
            delay = AppPreferences.getInstance().getLong("loading_time_first", 0L);
        } else {
            delay = AppPreferences.getInstance().getLong("loading_time_next", 0L);
        }
        return delay;
    }

    public MainPageInfo getActivityInfo() {
        MainPageInfo mainPageInfo = new MainPageInfo();
        String activityInfo = AppPreferences.getInstance().getString("loading_activity_info", "");
        // Returns null rather than a half-filled object whenever parseJson reports failure.
        if (!mainPageInfo.parseJson(activityInfo)) {
            mainPageInfo = null;
        }
        return mainPageInfo;
    }

    private boolean isBitmapValid(Bitmap bitmap) {
        return bitmap != null && !bitmap.isRecycled();
    }
}
