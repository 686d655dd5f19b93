/*
 * Setters only store values until createDialog inflates the layout and builds the AlertDialog;
 * after that, each setter also calls bindViews, which rewrites the whole layout from the stored
 * fields. Setters can therefore be called before or after creation, in any order. Button taps go
 * through click, which hands the dialog to the listener or dismisses it.
 */
package unnamed;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.obtezo.toptutor.R;

/**
 * The app's two-button dialog: a title, a message (or a custom view or image) and up to two buttons.
 * Buttons may be set before or after the dialog is created; a button without a listener just closes
 * the dialog, and a button without text is hidden.
 */
public class SimpleDialog {

    public interface DialogButtonListener {
        void onClick(Dialog dialog);
    }

    /**
     * Adds nothing, so any DialogClickListener can be passed wherever a DialogButtonListener is
     * expected.
     */
    public interface DialogClickListener extends DialogButtonListener {
    }

    private final Context context;
    /**
     * Both stay null until createDialog; bindViews and the show, dismiss and cancel helpers check
     * for that.
     */
    private AlertDialog dialog;
    private View root;

    private CharSequence title;
    private CharSequence message;
    private View contentView;
    /**
     * 0 means no image; once a non-zero id has been shown, the image stays visible.
     */
    private int imageResId;
    /**
     * Boxed so that null can mean "keep the layout's own colour"; negativeTextColor works the same
     * way.
     */
    private Integer backgroundColor;
    private Integer negativeTextColor;
    /**
     * Read by createDialog(); createDialog(boolean) overwrites it with its argument.
     */
    private boolean cancelable = true;

    private String positiveText;
    private DialogButtonListener positiveListener;
    private String negativeText;
    private DialogButtonListener negativeListener;

    public SimpleDialog(Context context) {
        this.context = context;
    }

    public SimpleDialog setTitle(CharSequence title) {
        this.title = title;
        bindViews();
        return this;
    }

    public SimpleDialog setTitle(int titleResId) {
        return setTitle(context.getString(titleResId));
    }

    public SimpleDialog setMessage(CharSequence message) {
        this.message = message;
        bindViews();
        return this;
    }

    public SimpleDialog setMessage(int messageResId) {
        return setMessage(context.getString(messageResId));
    }

    public SimpleDialog setView(View view) {
        this.contentView = view;
        bindViews();
        return this;
    }

    public SimpleDialog setImageResource(int resId) {
        this.imageResId = resId;
        bindViews();
        return this;
    }

    public SimpleDialog setBackgroundColor(int color) {
        this.backgroundColor = color;
        bindViews();
        return this;
    }

    /** The colour resource of the negative button's text. */
    public SimpleDialog setNegativeTextColor(int colorResId) {
        this.negativeTextColor = colorResId;
        bindViews();
        return this;
    }

    public SimpleDialog setCancelable(boolean cancelable) {
        this.cancelable = cancelable;
        // After creation the flag is also pushed to the live dialog, since createDialog reads it
        // only once.
        if (dialog != null) {
            dialog.setCancelable(cancelable);
        }
        return this;
    }

    public SimpleDialog setPositiveButton(String text, DialogButtonListener listener) {
        this.positiveText = text;
        this.positiveListener = listener;
        bindViews();
        return this;
    }

    public SimpleDialog setNegativeButton(String text, DialogButtonListener listener) {
        this.negativeText = text;
        this.negativeListener = listener;
        bindViews();
        return this;
    }

    public AlertDialog createDialog() {
        return createDialog(cancelable);
    }

    public AlertDialog createDialog(boolean cancelable) {
        this.cancelable = cancelable;
        // Each call inflates a fresh layout and builds a new dialog, replacing the earlier
        // references; an old dialog that is showing stays on screen.
        root = LayoutInflater.from(context).inflate(R.layout.dialog_simple, null);
        dialog = new AlertDialog.Builder(context).setView(root).setCancelable(cancelable).create();
        // The listeners read the fields when tapped, so a button set after creation uses its new
        // listener.
        root.findViewById(R.id.dialog_positive).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                click(positiveListener);
            }
        });
        root.findViewById(R.id.dialog_negative).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                click(negativeListener);
            }
        });
        // Binds everything stored so far; setters called before creation found no root and changed
        // nothing visible.
        bindViews();
        return dialog;
    }

    public AlertDialog create() {
        return createDialog();
    }

    public AlertDialog create(boolean cancelable) {
        return createDialog(cancelable);
    }

    public AlertDialog build() {
        return createDialog();
    }

    public AlertDialog build(boolean cancelable) {
        return createDialog(cancelable);
    }

    public AlertDialog show() {
        // Creates the dialog only on the first call, so later calls reuse it with its current
        // content.
        if (dialog == null) {
            createDialog();
        }
        dialog.show();
        return dialog;
    }

    public boolean isShowing() {
        return dialog != null && dialog.isShowing();
    }

    public void dismiss() {
        if (dialog != null) {
            dialog.dismiss();
        }
    }

    public void cancel() {
        if (dialog != null) {
            dialog.cancel();
        }
    }

    public void setCanceledOnTouchOutside(boolean cancel) {
        // The flag belongs to the dialog object, so a dialog is created first when none exists.
        if (dialog == null) {
            createDialog();
        }
        dialog.setCanceledOnTouchOutside(cancel);
    }

    private void click(DialogButtonListener listener) {
        // The listener receives the dialog, and closing it is then up to the listener.
        if (listener != null) {
            listener.onClick(dialog);
        } else {
            dialog.dismiss();
        }
    }

    private void bindViews() {
        if (root == null) {
            return;
        }
        TextView titleView = (TextView) root.findViewById(R.id.dialog_title);
        titleView.setText(title);
        // An empty or null title hides its view with GONE, so the layout leaves no gap.
        titleView.setVisibility(TextUtils.isEmpty(title) ? View.GONE : View.VISIBLE);
        TextView messageView = (TextView) root.findViewById(R.id.dialog_message);
        messageView.setText(message);
        messageView.setVisibility(TextUtils.isEmpty(message) ? View.GONE : View.VISIBLE);
        ImageView imageView = (ImageView) root.findViewById(R.id.dialog_image);
        if (imageResId != 0) {
            imageView.setImageResource(imageResId);
            imageView.setVisibility(View.VISIBLE);
        }
        FrameLayout content = (FrameLayout) root.findViewById(R.id.dialog_content);
        // A view that already has a parent is skipped: on later rebinds it is already inside
        // content and is not added twice, and a view held by another layout is never moved here.
        if (contentView != null && contentView.getParent() == null) {
            content.removeAllViews();
            content.addView(contentView);
            content.setVisibility(View.VISIBLE);
        }
        if (backgroundColor != null) {
            root.setBackgroundColor(backgroundColor);
        }
        bindButton((Button) root.findViewById(R.id.dialog_positive), positiveText);
        Button negative = (Button) root.findViewById(R.id.dialog_negative);
        bindButton(negative, negativeText);
        if (negativeTextColor != null) {
            negative.setTextColor(context.getResources().getColor(negativeTextColor));
        }
    }

    private static void bindButton(Button button, String text) {
        button.setText(text);
        // GONE rather than INVISIBLE, so a hidden button takes no room and a one-button dialog
        // needs only one setter.
        button.setVisibility(TextUtils.isEmpty(text) ? View.GONE : View.VISIBLE);
    }
}
