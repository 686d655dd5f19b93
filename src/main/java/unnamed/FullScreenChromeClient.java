/*
 * Handles a WebView's chrome events for an activity: HTML5 full-screen video, page file uploads,
 * JavaScript alert and confirm dialogs, and progress and title reports. To show full-screen video
 * it places the view in the FullScreenProvider's container, turns the activity to landscape, hides
 * the action bar and sets the window full-screen flag; hiding reverses each step. File choosers
 * keep the page's upload callback, which the owner fetches through getUploadMessage when the
 * chooser returns. Progress and titles go to the StatusHandler when one was given.
 */
package unnamed;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.view.WindowManager;
import android.webkit.JsResult;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.obtezo.zuoyeshenqi.afanti.activity.BackActionBarActivity;
import com.obtezo.zuoyeshenqi.afanti.activity.BaseBrowserActivity;

public class FullScreenChromeClient extends WebChromeClient {
    /**
     * The view shown in full screen. It is non-null exactly while full-screen video is on, and
     * isInHideView and both custom-view callbacks depend on it.
     */
    private View customView = null;
    private CustomViewCallback customViewCallback = null;
    /**
     * Request code for the file chooser activity; the owner's onActivityResult must match it to
     * route the result back.
     */
    public static final int FILECHOOSER_RESULTCODE = 3;
    private ValueCallback<Uri> mUploadMessage;
    private BackActionBarActivity activity;
    private WebViewManager.FullScreenProvider fullScreenProvider;
    private WebViewManager.StatusHandler statusHandler;
    private WebView webView;
    /**
     * MIME type used for every chooser intent, set through setFileType.
     */
    private String fileType;


    /**
     * Leaves fullScreenProvider and statusHandler null, so full-screen video is always refused and
     * progress and title reports are dropped.
     */
    public FullScreenChromeClient(BaseBrowserActivity activity, WebView webView) {
        this.activity = activity;
        this.webView = webView;
    }

    public FullScreenChromeClient(BackActionBarActivity activity, WebView webView, WebViewManager.FullScreenProvider fullScreenProvider, WebViewManager.StatusHandler statusHandler) {
        this.activity = activity;
        this.webView = webView;
        this.fullScreenProvider = fullScreenProvider;
        this.statusHandler = statusHandler;
    }

    @Override
    public Bitmap getDefaultVideoPoster() {
        return super.getDefaultVideoPoster();
    }

    @Override
    public View getVideoLoadingProgressView() {
        return super.getVideoLoadingProgressView();
    }

    @Override
    public void onHideCustomView() {
        // There is nothing to undo unless a view is showing and a container is available.
        if (customView == null || fullScreenProvider == null || fullScreenProvider.getContainer() == null) {
            return;
        }

        FrameLayout container = fullScreenProvider.getContainer();
        container.removeView(customView);
        customView = null;
        // Runs the steps of onShowCustomView in reverse order. The WebView is told the view is
        // gone only after the window is restored, and exitFullScreen comes last.
        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        activity.showActionBar();
        fullScreen(false);
        customViewCallback.onCustomViewHidden();

        fullScreenProvider.exitFullScreen();
    }

    @Override
    public void onShowCustomView(View view, CustomViewCallback callback) {
        if (customView != null || fullScreenProvider == null || fullScreenProvider.getContainer() == null) {// 已有全屏视图或没有容器时，直接通知隐藏
            callback.onCustomViewHidden();
            return;
        }

        // The provider is told first; orientation, action bar and window flag then change before
        // the view is added to the container.
        fullScreenProvider.enterFullScreen();
        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        activity.hideActionBar();
        fullScreen(true);

        FrameLayout container = fullScreenProvider.getContainer();
        container.addView(view);
        customView = view;
        customViewCallback = callback;
    }

    @Override
    @Deprecated
    public void onShowCustomView(View view, int requestedOrientation, CustomViewCallback callback) {
        super.onShowCustomView(view, requestedOrientation, callback);
    }

    public void openFileChooser(ValueCallback<Uri> uploadMsg) {
        mUploadMessage = uploadMsg;
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        // Every openFileChooser variant uses the stored fileType; acceptType and capture are not
        // read.
        intent.setType(fileType);
        // The callback is held until the chooser returns with FILECHOOSER_RESULTCODE and the owner
        // delivers the chosen Uri to it.
        activity.startActivityForResult(
                Intent.createChooser(intent, "选择文件"),
                FILECHOOSER_RESULTCODE);
    }

    public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType) {
        mUploadMessage = uploadMsg;
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType(fileType);
        activity.startActivityForResult(
                Intent.createChooser(intent, "选择文件"),
                FILECHOOSER_RESULTCODE);
    }

    @Override
    public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType,
                                String capture) {
        mUploadMessage = uploadMsg;
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType(fileType);
        activity.startActivityForResult(
                Intent.createChooser(intent, "选择文件"),
                FILECHOOSER_RESULTCODE);

    }

    @Override
    public boolean onJsBeforeUnload(WebView view, String url, String message, JsResult result) {
        return super.onJsBeforeUnload(view, url, message, result);
    }

    @Override
    public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
        // The dialog is shown and the result confirmed at once, so the script continues without
        // waiting for the user. Returning true stops the WebView from showing its own alert.
        if (activity != null && !activity.isDestroyed()) {
            new PlainMessageDialog(activity).showMessage(message);
            result.confirm();
        }
        return true;
    }

    @Override
    public void onProgressChanged(WebView view, int newProgress) {
        super.onProgressChanged(view, newProgress);

        if (this.statusHandler != null) {
            statusHandler.onProgress(newProgress);
        }
    }

    @Override
    public boolean onJsConfirm(WebView view, String url, String message, final JsResult result) {
        final SimpleDialog simpleDialog = new SimpleDialog(activity);
        simpleDialog.setTitle(message);
        final AlertDialog alertDialog = simpleDialog.createDialog();
        // Touching outside the dialog cancels it, and the listener maps that to result.cancel, so
        // closing the dialog without a button still answers the script with cancel.
        alertDialog.setCanceledOnTouchOutside(true);
        alertDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                result.cancel();
            }
        });
        alertDialog.show();

        // Buttons are wired after show. The negative button cancels and the positive button
        // confirms, and each then dismisses the dialog.
        simpleDialog.setNegativeButton("取消", new SimpleDialog.DialogButtonListener() {
            @Override
            public void onClick(Dialog dialog) {
                result.cancel();
                alertDialog.dismiss();
            }
        });
        simpleDialog.setPositiveButton("确定", new SimpleDialog.DialogButtonListener() {
            @Override
            public void onClick(Dialog dialog) {
                result.confirm();
                alertDialog.dismiss();
            }
        });

        // Returning true tells the WebView that this client answers the JsResult.
        return true;
    }

    @Override
    public void onReceivedTitle(WebView view, String title) {
        if (statusHandler != null) {
            statusHandler.onReceivedTitle(view, title);
        }
    }

    /**
     * Sets or clears only the FLAG_FULLSCREEN bit and leaves the other window flags untouched. The
     * change takes effect once the attributes are written back.
     */
    public void fullScreen(boolean enable) {
        WindowManager.LayoutParams attrs = activity.getWindow().getAttributes();
        if (enable) {
            attrs.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
        } else {
            attrs.flags &= ~WindowManager.LayoutParams.FLAG_FULLSCREEN;
        }
        activity.getWindow().setAttributes(attrs);
    }

    public boolean isInHideView() {
        return customView != null;
    }

    /**
     * Returns the callback stored by the most recent openFileChooser call, or null if no chooser
     * was opened.
     */
    public ValueCallback<Uri> getUploadMessage() {
        return mUploadMessage;
    }

    public void setFileType(String fileType) {
        this.fileType = fileType;
    }
}
