/*
 * Drives the action button for each skin in a list. It works out the skin's state (download,
 * downloading, update, use, using, purchase, insufficient coins), shows the matching label, and
 * reacts to clicks by downloading, buying or applying the skin. States are cached per download URL
 * in a static map shared by every button, and are recomputed from the saved skin name, local
 * files, payment fields and login status whenever they are not downloading. Downloads go to a
 * temporary file, are renamed once their length matches the expected size, and are then applied
 * through SkinManager. Because buttons get rebound, every asynchronous callback first checks that
 * the button's tag still holds a skin with the same download URL.
 */
package unnamed;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.obtezo.zuoyeshenqi.afanti.application.LeshangxueApplication;
import com.obtezo.zuoyeshenqi.afanti.utils.ObtezoUtils;
import com.obtezo.zuoyeshenqi.afanti.utils.UserInfo;
import com.obtezo.zuoyeshenqi.afanti.view.AnimDownloadProgressButton;

import java.io.File;
import java.util.concurrent.ConcurrentHashMap;

import okio.BufferedSink;
import okio.Okio;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Skin download manager
 */

public class SkinDownloader {

    private static final String LOG_TAG = "SkinDownloader";

    /**
     * Keyed by download URL, so SkinInfo objects with the same URL share one state. Entries are
     * added only by getDownloadState and are never removed, so states outlive any single button or
     * adapter binding.
     */
    private static ConcurrentHashMap<String, DownloadState> downloadStates = new ConcurrentHashMap<>();

    /**
     * The label is set from the resolved state right away. The tag set next is what later
     * callbacks compare against to tell whether the view now shows another skin.
     */
    public static void bindSkinButton(
            final SkinInfo skinInfo,
            final AnimDownloadProgressButton skinButton,
            final SkinAdapter adapter) {
        refreshButton(skinInfo, skinButton);

        // bind skin info to download button
        skinButton.setTag(skinInfo);

        // bind click listener
        skinButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final AnimDownloadProgressButton button = (AnimDownloadProgressButton) v;
                // The action depends on the state the button currently shows, not on a freshly
                // resolved one. A click while downloading or while already in use does nothing.
                int onStateChangeFrom = button.getState();
                final SkinInfo info = (SkinInfo) button.getTag();
                // Resolving here refreshes the cached state from disk and preferences, unless a
                // download for this URL is running.
                final DownloadState downloadState = getDownloadState(skinInfo);

                // The event name carries the skin name and the numeric starting state; for
                // example, a purchase click on skin blue logs change_skin_blue_4.
                Analytics.logEvent("change_skin_" + info.getName() + "_" + onStateChangeFrom, null);

                // when click, state maybe changed
                switch (onStateChangeFrom) {
                    case DownloadState.STATE_DOWNLOAD:
                    case DownloadState.STATE_UPDATE:
                        // The cached state becomes downloading after the request is queued, and
                        // the refresh at the end of onClick shows it. The progress listener only
                        // updates the button while it is in that state.
                        startDownload(info, button, adapter);
                        downloadState.setState(DownloadState.STATE_DOWNLOADING);
                        break;

                    case DownloadState.STATE_DOWNLOADING:
                        break;

                    case DownloadState.STATE_USE:
                        // The skin is marked as using before the asynchronous load ends, so the
                        // label changes at once. A failed load later refreshes the button from a
                        // newly resolved state.
                        AppPreferences.getInstance().putBoolean("SKIN_HOME_TIPS", true);
                        downloadState.setState(DownloadState.STATE_USING);
                        applySkin(info, button, adapter);
                        break;

                    case DownloadState.STATE_USING:
                        break;

                    case DownloadState.STATE_PURCHASE:
                        startPurchase(skinInfo, skinButton, adapter);
                        break;

                    case DownloadState.STATE_INSUFFICIENT_COINS:

                        break;
                }

                // Runs after every branch, so the button always ends up showing the cached state.
                // For purchase and insufficient-coins clicks, that state is unchanged.
                updateButtonText(button, downloadState, skinInfo);
            }
        });

    }

    private static void startDownload(
            final SkinInfo skinInfo,
            final AnimDownloadProgressButton skinButton,
            final SkinAdapter adapter) {

        // Progress updates are posted through this main-looper handler, so the button is only
        // touched on the main thread.
        final Handler mainHandler = new Handler(Looper.getMainLooper());

        final String skinUrl = skinInfo.getDownloadUrl();
        ByteArrayRequest.Builder builder = new ByteArrayRequest.Builder();
        builder.setUrl(skinUrl);
        builder.setMethod(Request.Method.GET);
        builder.setListener(new VolleyCallbacks.ResponseListener<byte[]>() {
            @Override
            public void onResponse(byte[] response) {
                try {
                    // A null path means the repository directory is missing or the name leads
                    // outside it. The download is then handled as failed, and the state and label
                    // go back to download.
                    String resolved = resolveSkinPath(skinInfo.getDownloadUrl(), skinInfo.getName());
                    if (resolved == null) {
                        ToastUtils2.showShort("下载失败");
                        updateProgress(skinInfo.getDownloadUrl(), DownloadState.STATE_DOWNLOAD, 0);

                        final SkinInfo info = (SkinInfo) skinButton.getTag();
                        if (info != null && skinInfo != null && TextUtils.equals(info.getDownloadUrl(), skinInfo.getDownloadUrl())) {
                            skinButton.setState(DownloadState.STATE_DOWNLOAD);
                            skinButton.setCurrentText("下载");
                        }
                    } else {
                        // The bytes are written to a _dld file first. isDownloaded only checks the
                        // final name, so a half-written skin is never taken as ready.
                        File repoFile = new File(resolved + "_dld");

                        BufferedSink sink = Okio.buffer(Okio.sink(repoFile));
                        sink.write(response);
                        sink.close();

                        final SkinInfo info = (SkinInfo) skinButton.getTag();
                        AppLog.logDebug(LOG_TAG, "download completed, size is " + repoFile.length());
                        // Only a file whose length equals the expected size is renamed into place
                        // and applied. Otherwise the temporary file stays, and no state or label
                        // changes here.
                        if (repoFile.length() == skinInfo.getSize()) {
                            // download complete, rename the file
                            repoFile.renameTo(new File(resolved));

                            updateProgress(skinInfo.getDownloadUrl(), DownloadState.STATE_USE, 100);

                            if (info != null && skinInfo != null && TextUtils.equals(info.getDownloadUrl(), skinInfo.getDownloadUrl())) {
                                skinButton.setState(DownloadState.STATE_USE);
                                skinButton.setCurrentText("使用");

                                // set skin to be using
                                applySkin(skinInfo, skinButton, adapter);
                            }
                        }
                    }
                } catch (Throwable e) {
                    // Errors from writing or renaming are printed and otherwise swallowed; no
                    // state or label is reset in this path.
                    e.printStackTrace();
                }
            }
        });
        builder.setErrorListener(new VolleyCallbacks.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                ToastUtils2.showShort("下载失败");

                final SkinInfo info = (SkinInfo) skinButton.getTag();
                // The cached state goes back to download even if the button now shows another
                // skin, so the next binding of this URL sees it.
                updateProgress(skinInfo.getDownloadUrl(), DownloadState.STATE_DOWNLOAD, 0);
                if (info != null && skinInfo != null && TextUtils.equals(info.getDownloadUrl(), skinInfo.getDownloadUrl())) {
                    skinButton.setState(DownloadState.STATE_DOWNLOAD);
                    skinButton.setCurrentText("下载");
                }
            }
        });
        builder.setProgressListener(new DownloadProgressListener() {
            @Override
            public void onProgress(final long total, final long progress) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // apply progress to button, unless the download has already ended
                        final SkinInfo info = (SkinInfo) skinButton.getTag();
                        // Skipped when the view was rebound to another skin, or when the button
                        // has already left the downloading state.
                        if (info != null && skinInfo != null && TextUtils.equals(info.getDownloadUrl(), skinInfo.getDownloadUrl())
                                && skinButton.getState() == DownloadState.STATE_DOWNLOADING) {
                            // Example: 370000 of 741882 bytes gives 49.87, which is truncated to
                            // 49 for both the bar and the cached progress.
                            float percent = progress * 100.0f / total;
                            skinButton.setProgress((int) percent);
                            updateProgress(skinInfo.getDownloadUrl(), DownloadState.STATE_DOWNLOADING, (int) percent);
                        }
                    }
                });
            }
        });

        NetworkManager.getInstance().addRequest(builder.build());
    }

    private static void startPurchase(
            final SkinInfo skinInfo,
            final AnimDownloadProgressButton skinButton,
            final SkinAdapter adapter) {

        // Only pay type 1 is acted on. Type 2 and any other value return without doing anything.
        int payType = skinInfo.getPayType();
        switch (payType) {
            case 1: {
                // coin purchase

                LeshangxueApplication app = LeshangxueApplication.getGlobalContext();
                ObtezoUtils.LoginStatus loginStatus = app.getLoginStatus();
                // A user who is not logged in is handed to the adapter through onPurchaseDone, and
                // no request is sent.
                if (loginStatus != ObtezoUtils.LoginStatus.ACCOUNT_LOGIN_SUCCESS_S) {
                    // not logged in
                    adapter.onPurchaseDone();
                } else {
                    // logged in, send purchase request

                    // check network
                    if (CurrentNetworkState.checkNetworkOrToast()) {
                        // The buy request is built and queued only after the user confirms the
                        // dialog showing the price.
                        adapter.showBuyConfirm(skinInfo.getPrice() + "学币", new SkinAdapter.ConfirmListener() {
                            @Override
                            public void onConfirm() {
                                FormRequest.Builder formBuilder = new FormRequest.Builder();
                                // Method 1 is Volley's Request.Method.POST constant.
                                formBuilder.setMethod(1);
                                formBuilder.setUrl(ObtezoUtils.apiBaseUrl + "/app_skin/buy_app_skin/");
                                formBuilder.addCommonParams();
                                formBuilder.putIntParam("pay_type", skinInfo.getPayType());
                                formBuilder.putLongParam("skin_info_id", skinInfo.getSkinInfoId());
                                formBuilder.setListener(new VolleyCallbacks.ResponseListener<String>() {
                                    @Override
                                    public void onResponse(String response) {
                                        // An empty body is ignored, and unparsable JSON is only
                                        // logged; neither shows a message. A missing status field
                                        // reads as 0 through optInt, which handlePurchaseResult
                                        // handles as success.
                                        if (!TextUtils.isEmpty(response)) {
                                            try {
                                                JSONObject json = new JSONObject(response);
                                                int status = json.optInt("status");
                                                handlePurchaseResult(status, skinInfo, skinButton, adapter);
                                            } catch (JSONException e) {
                                                AppLog.logVerbose("ResponseParseError", e.toString());
                                            }
                                        }
                                    }
                                });
                                formBuilder.setErrorListener(new VolleyCallbacks.ErrorListener() {
                                    @Override
                                    public void onErrorResponse(VolleyError error) {
                                        ToastUtils2.showLong("购买失败！");
                                    }
                                });

                                NetworkManager.getInstance().addRequest(formBuilder.build());

                            }
                        });
                    }
                }
                break;
            }

            case 2: {
                break;
            }
        }
    }

    private static void applySkin(
            final SkinInfo skinInfo,
            final AnimDownloadProgressButton skinButton,
            final SkinAdapter adapter) {
        // Only null is treated as a failure here. For the default skin, resolveSkinPath returns a
        // non-null value without building a file path, and the branch below restores the default.
        String resolved = resolveSkinPath(skinInfo.getDownloadUrl(), skinInfo.getName());
        if (resolved == null) {
            ToastUtils2.showShort("设置失败");

            adapter.notifyDataSetChanged();
        } else {
            if (isDefaultSkin(skinInfo.getDownloadUrl())) {

                // apply default
                SkinManager.getInstance().restoreDefault(new SkinManager.SkinLoadCallback() {
                    @Override
                    public void onStart() {

                    }

                    @Override
                    public void onSuccess() {
                        // Every other skin still marked as using drops back to use. This skin's
                        // own cached object is skipped by identity and keeps the using state the
                        // click set.
                        resetUsingStates(getDownloadState(skinInfo));

                        // set default skin to be not charged
                        SkinConfig.setSkinCharged(false);

                        adapter.notifyDataSetChanged();
                    }

                    @Override
                    public void onFail() {
                        ToastUtils2.showShort("设置失败");

                        adapter.notifyDataSetChanged();
                    }
                });

            } else {
                // apply new skin
                SkinManager.getInstance().loadSkin(skinInfo, new SkinManager.SkinLoadCallback() {
                    @Override
                    public void onStart() {

                    }

                    @Override
                    public void onSuccess() {
                        // After the other using states are cleared, any non-zero pay type is saved
                        // as charged, and free skins as not charged.
                        resetUsingStates(getDownloadState(skinInfo));

                        // skins that are not free are marked as charged
                        SkinConfig.setSkinCharged(skinInfo.getPayType() != 0);

                        adapter.notifyDataSetChanged();
                    }

                    @Override
                    public void onFail() {
                        ToastUtils2.showShort("设置失败");

                        final SkinInfo info = (SkinInfo) skinButton.getTag();
                        // Only a button still bound to this skin is refreshed. Its state is
                        // resolved again from disk and preferences, replacing the using label set
                        // on click.
                        if (info != null && skinInfo != null && TextUtils.equals(info.getDownloadUrl(), skinInfo.getDownloadUrl())) {
                            refreshButton(skinInfo, skinButton);
                        }
                    }
                });
            }
        }
    }

    private static void refreshButton(SkinInfo skinInfo, AnimDownloadProgressButton button) {
        updateButtonText(button, getDownloadState(skinInfo), skinInfo);
    }

    /**
     * Maps the status from the buy response to a toast: 0 success, 1 login needed, 2 bad
     * parameters, 3 system error, 4 skin missing, 6 balance too low. Any other value, including 5,
     * shows nothing.
     */
    private static void handlePurchaseResult(
            int status,
            SkinInfo skinInfo,
            AnimDownloadProgressButton skinButton,
            SkinAdapter adapter) {
        switch (status) {
            case 0: {
                ToastUtils2.showShort("购买成功！");
                // A pay result of 1 makes isFreeSkin true, so later state resolution treats the
                // skin like a free one.
                skinInfo.setPayResult(1);

                if (isDownloaded(skinInfo)) {
                    // A fresh DownloadState is used only to drive the label; the cached entry in
                    // the map is not changed here.
                    DownloadState state = new DownloadState();
                    state.setState(DownloadState.STATE_USE);
                    updateButtonText(skinButton, state, skinInfo);

                    // set skin to be using
                    applySkin(skinInfo, skinButton, adapter);
                } else {
                    DownloadState state = new DownloadState();
                    state.setState(DownloadState.STATE_DOWNLOAD);
                    updateButtonText(skinButton, state, skinInfo);
                    // The label goes from download to downloading around queuing the request. It
                    // ends in the state the progress listener requires before it updates the bar.
                    startDownload(skinInfo, skinButton, adapter);
                    state.setState(DownloadState.STATE_DOWNLOADING);
                    updateButtonText(skinButton, state, skinInfo);
                }
                break;
            }
            case 1:
                ToastUtils2.showShort("需要登录！");
                break;
            case 2:
                ToastUtils2.showShort("参数错误！");
                break;
            case 3:
                ToastUtils2.showShort("系统错误！");
                break;
            case 4:
                ToastUtils2.showShort("皮肤不存在！");
                break;
            case 6:
                ToastUtils2.showShort("余额不足！");
                break;
        }
    }

    /**
     * Compares by identity, so only the exact cached object passed in is skipped.
     */
    private static void resetUsingStates(DownloadState excluded) {
        for(DownloadState state : downloadStates.values()) {
            if (state != excluded) {
                if (state.getState() == DownloadState.STATE_USING) {
                    state.setState(DownloadState.STATE_USE);
                }
            }
        }
    }

    /**
     * The default skin is recognised by its download URL equalling the localhost marker, not by
     * its name.
     */
    private static boolean isDefaultSkin(String url) {
        return TextUtils.equals(url, SkinConfig.DEFAULT_HOST);
    }

    private static boolean isCurrentSkin(SkinInfo skinInfo) {
        if (skinInfo == null) {
            return false;
        } else {
            return TextUtils.equals(SkinConfig.getSkinName(), skinInfo.getName());
        }
    }

    private static boolean isPaidSkin(SkinInfo skinInfo) {
        return skinInfo.getPayType() != 0;
    }

    /**
     * A skin counts as free when its pay type is 0 or its pay result is 1, meaning it has already
     * been bought.
     */
    private static boolean isFreeSkin(SkinInfo skinInfo) {
        return !isPaidSkin(skinInfo) || skinInfo.getPayResult() == 1;
    }

    /**
     * Needs the final file at the built path with exactly the expected size; the temporary _dld
     * file does not count. An exception while checking is logged and reported as not downloaded.
     */
    private static boolean isDownloaded(SkinInfo skinInfo) {
        boolean downloaded = false;
        if (skinInfo != null && skinInfo.getDownloadUrl() != null) {
            try {
                String resolved = resolveSkinPath(skinInfo.getDownloadUrl(), skinInfo.getName());
                if (resolved != null) {
                    File file = new File(resolved);
                    downloaded = file.exists() && file.length() == skinInfo.getSize();
                }
            } catch (Exception e) {
                AppLog.logVerbose(LOG_TAG, "isNew ? " + skinInfo.getDownloadUrl() + e);
            }
        }
        return downloaded;
    }

    /**
     * Only coin skins (pay type 1) qualify, and only when the price does not exceed the user's
     * account balance.
     */
    private static boolean isExchangeable(SkinInfo skinInfo) {
        return skinInfo != null && skinInfo.getPayType() == 1 &&
                skinInfo.getPrice() <= UserInfo.getInstance().getAccount_balance();
    }

    private static boolean hasLocalSkinFile(SkinInfo skinInfo) {
        return skinInfo != null && SkinConfig.hasSkinFile(skinInfo.getName());
    }

    private static boolean isLoggedIn() {
        return LeshangxueApplication.getGlobalContext().getLoginStatus() == ObtezoUtils.LoginStatus.ACCOUNT_LOGIN_SUCCESS_S;
    }

    /**
     * A cached downloading state is returned unchanged, so progress survives rebinding. Any other
     * cached state is recomputed in place, keeping the same object that resetUsingStates and
     * updateProgress work on.
     */
    private static DownloadState getDownloadState(SkinInfo skinInfo) {
        String downloadUrl = skinInfo.getDownloadUrl();
        DownloadState state = downloadStates.get(downloadUrl);
        if (state != null) {
            if (state.getState() == DownloadState.STATE_DOWNLOADING) {
                return state;
            }
            return resolveState(state, skinInfo);
        } else {
            state = new DownloadState();
            state = resolveState(state, skinInfo);
            downloadStates.put(downloadUrl, state);
            return state;
        }
    }

    /**
     * The checks run in order: default skin first, then free or already bought skins, then paid
     * ones. A current skin shows using before any file is checked.
     */
    private static DownloadState resolveState(DownloadState downloadState, SkinInfo skinInfo) {

        if (isDefaultSkin(skinInfo.getDownloadUrl())) {
            // resolve default skin
            if (isCurrentSkin(skinInfo)) {
                downloadState.setState(DownloadState.STATE_USING);
            } else {
                downloadState.setState(DownloadState.STATE_USE);
            }
        } else if (isFreeSkin(skinInfo)) {
            // skin is free or already paid

            if (isCurrentSkin(skinInfo)) {

                // check if currently using this skin
                downloadState.setState(DownloadState.STATE_USING);
            } else if (hasLocalSkinFile(skinInfo)) {
                // check if skin is already download

                if (isDownloaded(skinInfo)) {
                    // Example: a free skin whose name appears only in a leftover _dld file, or
                    // whose final file has the wrong size, fails isDownloaded and resolves to
                    // update.
                    downloadState.setState(DownloadState.STATE_USE);
                } else {
                    // skin is not new any more, resolve it's state
                    downloadState.setState(DownloadState.STATE_UPDATE);
                }
            } else {
                // skin not downloaded
                downloadState.setState(DownloadState.STATE_DOWNLOAD);
            }
        } else {
            // skin need purchase

            if (isExchangeable(skinInfo)) {
                downloadState.setState(DownloadState.STATE_PURCHASE);
            } else {
                // A paid skin the user cannot afford shows insufficient coins only when logged in.
                // Logged-out users see purchase, and their click ends in onPurchaseDone.
                if (isLoggedIn()) {
                    downloadState.setState(DownloadState.STATE_INSUFFICIENT_COINS);
                } else {
                    downloadState.setState(DownloadState.STATE_PURCHASE);
                }
            }
        }

        return downloadState;
    }

    /**
     * The button state is always set first, because later clicks and the progress check read it. A
     * purchase state with a pay type other than 1 or 2 keeps the previous text.
     */
    private static void updateButtonText(AnimDownloadProgressButton skinButton, DownloadState downloadState, SkinInfo skinInfo) {
        skinButton.setState(downloadState.getState());
        switch (downloadState.getState()) {
            case DownloadState.STATE_DOWNLOAD:
                skinButton.setCurrentText("下载");
                break;
            case DownloadState.STATE_DOWNLOADING:
                skinButton.setCurrentText("下载中");
                break;
            case DownloadState.STATE_USE:
                skinButton.setCurrentText("使用");
                break;
            case DownloadState.STATE_USING:
                skinButton.setCurrentText("使用中");
                break;
            case DownloadState.STATE_PURCHASE:
                if (skinInfo.getPayType() == 1) {
                    skinButton.setCurrentText("兑换");
                } else if (skinInfo.getPayType() == 2) {
                    skinButton.setCurrentText("购买");
                }
                break;
            case DownloadState.STATE_INSUFFICIENT_COINS:
                skinButton.setCurrentText("学币不足");
                break;
            case DownloadState.STATE_UPDATE:
                skinButton.setCurrentText("更新");
                break;
        }
    }

    /**
     * Records state and progress on the cached entry for the URL, so a later binding of that URL
     * picks them up through getDownloadState.
     */
    private static void updateProgress(String skinUrl, int newState, int newProgress) {
        DownloadState downloadState = downloadStates.get(skinUrl);
        if (downloadState == null) {
            downloadState = new DownloadState();
        }

        downloadState.setState(newState);
        downloadState.setProgress(newProgress);
    }

    /**
     * Returns null when either input is null. The default skin gets a non-null result because it
     * has nothing to download. Other skins get the path from SkinConfig.buildSkinPath, which may
     * itself be null.
     */
    private static String resolveSkinPath(String downloadUrl, String skinName) {
        String path;

        if (downloadUrl == null || skinName == null) {
            path = null;
        } else if (isDefaultSkin(downloadUrl)) {
            // default skin no need to download
            path = "";
        } else {
            // found skin in located directory
            path = SkinConfig.buildSkinPath(downloadUrl, skinName);
        }

        return path;
    }

    /**
     * Mutable per-URL state. The same int codes are also stored on the button through setState,
     * and both sides are matched in the switches above.
     */
    public static class DownloadState {
        public static final int STATE_DOWNLOAD = 0;
        public static final int STATE_DOWNLOADING = 1;
        public static final int STATE_USE = 2;
        public static final int STATE_USING = 3;
        public static final int STATE_PURCHASE = 4;
        public static final int STATE_UPDATE = 5;
        public static final int STATE_INSUFFICIENT_COINS = 6;

        private int state;
        /**
         * A whole percentage from 0 to 100, as written by updateProgress.
         */
        private int progress;

        public int getState() {
            return state;
        }

        public void setState(int state) {
            this.state = state;
        }

        public int getProgress() {
            return progress;
        }

        public void setProgress(int progress) {
            this.progress = progress;
        }
    }

}
