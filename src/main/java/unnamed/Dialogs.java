/*
 * Two fixed-layout dialogs that wrap a plain Dialog in the CustomDialog style. One has cancel and
 * submit buttons that report to a listener, and one only shows its layout until dismissed. Both
 * are non-cancelable and are sized to 74% of screen width after being shown.
 */
package unnamed;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.obtezo.toptutor.R;

public class Dialogs {

    public static class BackDialog {
        private Context context;
        private Dialog dialog;

        private BackDialogListener listener;

        public BackDialog(Context context) {
            this.context = context;
            dialog = new Dialog(this.context, R.style.CustomDialog);
        }

        /**
         * Each call inflates a fresh layout and rebinds the buttons. Neither button dismisses the
         * dialog, so the listener has to call dismiss() itself.
         */
        public void show() {
            View layout = LayoutInflater.from(context).inflate(R.layout.dialog_diagnosis_back, null);
            TextView cancel = (TextView) layout.findViewById(R.id.dialog_cancel);
            TextView submit = (TextView) layout.findViewById(R.id.dialog_submit);
            cancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Taps made before setListener, or with a null listener, are ignored.
                    if (listener != null) {
                        listener.onCancel();
                    }
                }
            });
            submit.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onSubmit();
                    }
                }
            });
            dialog.setCancelable(false);
            dialog.setContentView(layout);
            dialog.show();
            // Multiplying before dividing keeps integer precision: 1080px gives 1080*74/100 =
            // 799px. The height wraps the content.
            int width = ScreenUtils.getScreenWidth(context) * 74 / 100;
            Window window = dialog.getWindow();
            window.setLayout(width, RadioGroup.LayoutParams.WRAP_CONTENT);
        }

        public void dismiss() {
            if (dialog != null) {
                dialog.dismiss();
            }
        }

        public void setListener(BackDialogListener listener) {
            this.listener = listener;
        }

        public interface BackDialogListener {
            void onSubmit();
            void onCancel();
        }

    }

    public static class SubmitDialog {
        private Context context;
        private Dialog dialog;

        public SubmitDialog(Context context) {
            this.context = context;
            dialog = new Dialog(this.context, R.style.CustomDialog);
        }

        /**
         * Has no buttons and cannot be cancelled by back or outside touches, so it stays until
         * dismiss() is called.
         */
        public void show() {
            View layout = LayoutInflater.from(context).inflate(R.layout.dialog_diagnosis_submit, null);
            dialog.setContentView(layout);
            dialog.setCancelable(false);
            dialog.show();
            int width = ScreenUtils.getScreenWidth(context) * 74 / 100;
            Window window = dialog.getWindow();
            window.setLayout(width, RadioGroup.LayoutParams.WRAP_CONTENT);
        }

        public void dismiss() {
            if (dialog != null) {
                dialog.dismiss();
            }
        }

        /**
         * Reads the underlying Dialog, which exists from construction on, so this also works
         * before show().
         */
        public boolean isShowing() {
            return dialog.isShowing();
        }
    }
}
