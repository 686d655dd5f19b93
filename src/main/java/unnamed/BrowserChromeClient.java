/*
 * Full-screen video, file picking, JavaScript dialogs, load progress and page titles of one
 * WebView are handled here for the hosting browser activity. onShowCustomView swaps the WebView
 * out of the activity's helpLayout for the supplied view, forces landscape, hides the action bar
 * and sets the full-screen flag, and onHideCustomView undoes each step. File requests store the
 * WebView's ValueCallback and launch a chooser for result, so the activity's result handling must
 * fetch it through getUploadMessage. setFileType should run before a chooser opens, because each
 * chooser intent reads that type.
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

import com.obtezo.zuoyeshenqi.afanti.activity.BaseBrowserActivity;

public class BrowserChromeClient extends WebChromeClient {

    /**
     * Request code for the chooser launched by openFileChooser; the activity's result handling
     * must compare against this value to route the picked file back.
     */
    public static final int FILECHOOSER_RESULTCODE = 3;
    private View customView = null;
    private CustomViewCallback customViewCallback = null;
    /**
     * Callback from the latest chooser request; each new request overwrites it, and it is handed
     * out only through getUploadMessage.
     */
    private ValueCallback<Uri> mUploadMessage;
    private WebView webView;
    private BaseBrowserActivity activity;
    private String fileType;

    public BrowserChromeClient(BaseBrowserActivity activity, WebView webView) {
        super();
        this.activity = activity;
        this.webView = webView;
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
        // Ignores hide requests when nothing is shown; inside this block customViewCallback is
        // non-null too, since both are set together.
        if (customView != null) {
            activity.helpLayout.removeView(customView);
            activity.helpLayout.addView(webView);
            customView = null;
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            activity.showActionBar();
            this.fullScreen(false);
            customViewCallback.onCustomViewHidden();
        }
    }

    @Override
    public void onShowCustomView(View view, CustomViewCallback callback) {
        // Only one custom view at a time: a second request is refused by immediately telling its
        // callback the view is hidden.
        if (customView != null) {
            callback.onCustomViewHidden();
            return;
        }

        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        activity.hideActionBar();
        this.fullScreen(true);
        // Removing the WebView before adding the custom view keeps helpLayout holding just one of
        // the two; onHideCustomView swaps them back.
        activity.helpLayout.removeView(webView);
        activity.helpLayout.addView(view);
        customView = view;
        customViewCallback = callback;
    }

    /**
     * This older overload with a requested orientation goes to the default WebChromeClient
     * handling, not through the swap above.
     */
    @Override
    @Deprecated
    public void onShowCustomView(View view, int requestedOrientation, CustomViewCallback callback) {
        super.onShowCustomView(view, requestedOrientation, callback);

    }


    /**
     * Stores the callback before launching, because the picked file arrives later in the
     * activity's result and is answered through getUploadMessage. The intent asks for openable
     * content of fileType, wrapped in a system chooser.
     */
    public void openFileChooser(ValueCallback<Uri> uploadMsg) {
        mUploadMessage = uploadMsg;
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType(fileType);
        activity.startActivityForResult(Intent.createChooser(intent, "选择文件"), FILECHOOSER_RESULTCODE);
    }

    public void openFileChooser(ValueCallback<Uri> uploadMsg,
                                String acceptType) {
        mUploadMessage = uploadMsg;
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType(fileType);
        activity.startActivityForResult(Intent.createChooser(intent, "选择文件"), FILECHOOSER_RESULTCODE);
    }


    public void openFileChooser(ValueCallback<Uri> uploadMsg,
                                String acceptType, String capture) {
        mUploadMessage = uploadMsg;
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType(fileType);
        activity.startActivityForResult(Intent.createChooser(intent, "选择文件"), FILECHOOSER_RESULTCODE);
    }
    @Override
    public boolean onJsBeforeUnload(WebView view, String url, String message,
                                    JsResult result) {
        return super.onJsBeforeUnload(view, url, message, result);
    }

    /**
     * Shows the page's alert message in an app dialog
     */
    @Override
    public boolean onJsAlert(WebView view, String url, String message,
                             JsResult result) {

        // Only shows and confirms while the activity exists and is not destroyed.
        if (activity != null && !activity.isDestroyed()) {
            PlainMessageDialog dialog = new PlainMessageDialog(activity);
            dialog.showMessage(message);
            // Confirms right after showing, so the page script continues without waiting for the
            // dialog to close.
            result.confirm();
        }
        // Returning true tells WebView the alert is handled here, so it shows no dialog of its
        // own.
        return true;
    }

    @Override
    public void onProgressChanged(WebView view, int newProgress) {
        super.onProgressChanged(view, newProgress);
        activity.updateProgress(newProgress);
    }

    @Override
    public boolean onJsConfirm(WebView view, String url, String message,
                               JsResult result) {

        // The page script stays blocked until one of the two buttons, or cancelling the dialog,
        // cancels or confirms result.
        SimpleDialog dialog = new SimpleDialog(activity);
        dialog.setTitle(message);
        final AlertDialog alertDialog = dialog.createDialog();
        alertDialog.setCanceledOnTouchOutside(true);
        alertDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface d) {
                result.cancel();
            }
        });
        alertDialog.show();
        // The buttons are attached after show(); each one settles result and then dismisses the
        // dialog.
        dialog.setNegativeButton("取消", new SimpleDialog.DialogButtonListener() {
            @Override
            public void onClick(Dialog dialog) {
                result.cancel();
                alertDialog.dismiss();
            }
        });
        dialog.setPositiveButton("确定", new SimpleDialog.DialogButtonListener() {
            @Override
            public void onClick(Dialog dialog) {
                result.confirm();
                alertDialog.dismiss();
            }
        });
        return true;
    }

    @Override
    public void onReceivedTitle(WebView view, String title) {
        // With no network the title becomes a fixed error caption and the activity shows its error
        // view; otherwise the page title is shown.
        if (!NetworkUtils.isNetworkAvailable()) {
            activity.showNetworkError();
            activity.setActionBarAsBack("网页无法打开");
        } else {
            // Concatenating with an empty string turns a null title into the text null rather than
            // passing null on.
            activity.setActionBarAsBack("" + title);
        }
    }

    /**
     * Sets or clears FLAG_FULLSCREEN in the window attributes, leaving other flags untouched; the
     * change takes effect when setAttributes writes them back.
     */
    public void fullScreen(boolean fullScreen) {

        WindowManager.LayoutParams params = activity.getWindow()
                .getAttributes();
        if (fullScreen) {
            params.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN; // 设置全屏

        } else {
            params.flags &= ~WindowManager.LayoutParams.FLAG_FULLSCREEN;

        }

        activity.getWindow().setAttributes(params);
    }

    public boolean isInHideView() {

        return customView != null;
    }

    public ValueCallback<Uri> getUploadMessage() {
        return mUploadMessage;
    }

    public void setFileType(String fileType) {
        this.fileType = fileType;
    }

}
