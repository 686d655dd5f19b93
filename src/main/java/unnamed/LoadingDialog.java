/*
 * Builds a dialog with the app's dialog style and the loading layout.
 */
package unnamed;

import android.app.Dialog;
import android.content.Context;
import android.widget.TextView;

import com.obtezo.toptutor.R;

/**
 * A small spinner dialog with a message.
 */
public class LoadingDialog extends Dialog {

    public LoadingDialog(Context context) {
        super(context, R.style.CustomDialog);
        setContentView(R.layout.dialog_loading);
    }

    /**
     * Touches outside do not close it; the back key still can, since a Dialog stays cancelable by
     * default.
     */
    public static LoadingDialog createLoadingDialog(Context context) {
        LoadingDialog dialog = new LoadingDialog(context);
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }

    /**
     * Looks the message view up on each call; it exists because the constructor set the content
     * view.
     */
    public void setMessage(String message) {
        ((TextView) findViewById(R.id.loading_message)).setText(message);
    }
}
