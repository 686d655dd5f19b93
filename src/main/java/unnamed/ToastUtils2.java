/*
 * Shows toasts through the application context. showShort and showLong share one cached Toast, so
 * a new message replaces the text of the one already shown instead of queueing another. Null or
 * empty messages are ignored. showWithTag always builds a fresh toast, and the remaining methods
 * pass the message to ToastUtils.
 */
package unnamed;

import android.text.TextUtils;
import android.widget.Toast;

import com.obtezo.zuoyeshenqi.afanti.application.LeshangxueApplication;

public class ToastUtils2 {

    private static final String APP_TAG = "afanti";
    private static Toast toast;

    /**
     * The duration is fixed when the shared toast is first created, with LENGTH_LONG here. Later
     * calls of either method only change the text, so whichever method ran first sets the duration
     * for both.
     */
    public static void showShort(String message) {
        if (!TextUtils.isEmpty(message)) {
            if (toast == null) {
                toast = Toast.makeText(LeshangxueApplication.getGlobalContext(), message, Toast.LENGTH_LONG);
            } else {
                toast.setText(message);
            }
            toast.show();
        }
    }

    public static void showLong(String message) {
        if (!TextUtils.isEmpty(message)) {
            if (toast == null) {
                toast = Toast.makeText(LeshangxueApplication.getGlobalContext(), message, Toast.LENGTH_SHORT);
            } else {
                toast.setText(message);
            }
            toast.show();
        }
    }

    /**
     * Creates a new toast every time, with APP_TAG on its own first line above the message.
     */
    public static void showWithTag(String message) {
        Toast.makeText(LeshangxueApplication.getGlobalContext(), APP_TAG + "\n" + message, Toast.LENGTH_SHORT).show();
    }

    public static void showToast(String message) {
        ToastUtils.showToast(message);
    }

    public static void showMessage(String message) {
        ToastUtils.showToast(message);
    }

    public static void showFailure(String message) {
        ToastUtils.showToast(message);
    }
}
