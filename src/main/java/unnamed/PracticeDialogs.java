/*
 * Two confirmation dialogs for a practice screen, one for submitting and one for going back, built
 * the same way. A Dialog is created with a custom style, and show() inflates a layout whose cancel
 * and submit buttons forward to an optional listener. Both are non-cancelable, so they close only
 * when the caller reacts to the listener and calls dismiss(). They differ only in layout and in
 * width: 80% versus 74% of the screen.
 */
package unnamed;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.obtezo.toptutor.R;

public class PracticeDialogs {

    public static class SubmitDialog {

        private Context context;
        private Dialog dialog;
        private Dialogs.BackDialog.BackDialogListener listener;

        public SubmitDialog(Context context) {
            this.context = context;
            // The Dialog is created once here; each show() inflates a new view and sets fresh
            // click handlers on it.
            dialog = new Dialog(context, R.style.CustomDialog);
        }

        public void show() {
            View view = LayoutInflater.from(context).inflate(R.layout.dialog_practice_submit, null);
            TextView cancelButton = (TextView) view.findViewById(R.id.dialog_cancel);
            TextView submitButton = (TextView) view.findViewById(R.id.dialog_submit);
            cancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Clicks do nothing while no listener is set, and neither button dismisses the
                    // dialog on its own.
                    if (listener != null) {
                        listener.onCancel();
                    }
                }
            });
            submitButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onSubmit();
                    }
                }
            });
            // Back presses are ignored, so closing depends on the listener path.
            dialog.setCancelable(false);
            dialog.setContentView(view);
            dialog.show();
            int width = ScreenUtils.getScreenWidth(context);
            // Width uses integer math on the screen width, so 1080 px gives 1080 * 80 / 100 = 864;
            // height wraps the content. It is set on the window after show().
            dialog.getWindow().setLayout(width * 80 / 100, ViewGroup.LayoutParams.WRAP_CONTENT);
        }

        public void dismiss() {
            if (dialog != null) {
                dialog.dismiss();
            }
        }

        /**
         * Can be called before or after show(), since the click handlers read the field at click
         * time.
         */
        public void setListener(Dialogs.BackDialog.BackDialogListener listener) {
            this.listener = listener;
        }

        public interface SubmitListener {
            public void onSubmit();

            public void onCancel();
        }
    }

    public static class BackDialog {

        private Context context;
        private Dialog dialog;
        private Dialogs.BackDialog.BackDialogListener listener;

        public BackDialog(Context context) {
            this.context = context;
            dialog = new Dialog(context, R.style.CustomDialog);
        }

        public void show() {
            View view = LayoutInflater.from(context).inflate(R.layout.dialog_practice_back, null);
            TextView cancelButton = (TextView) view.findViewById(R.id.dialog_cancel);
            TextView submitButton = (TextView) view.findViewById(R.id.dialog_submit);
            cancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onCancel();
                    }
                }
            });
            submitButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onSubmit();
                    }
                }
            });
            dialog.setCancelable(false);
            dialog.setContentView(view);
            dialog.show();
            int width = ScreenUtils.getScreenWidth(context);
            // Same sizing at 74%: 1080 px gives 79920 / 100 = 799 after integer truncation.
            dialog.getWindow().setLayout(width * 74 / 100, ViewGroup.LayoutParams.WRAP_CONTENT);
        }

        public void dismiss() {
            if (dialog != null) {
                dialog.dismiss();
            }
        }

        public void setListener(Dialogs.BackDialog.BackDialogListener listener) {
            this.listener = listener;
        }

        public interface BackListener {
            public void onSubmit();

            public void onCancel();
        }
    }
}
