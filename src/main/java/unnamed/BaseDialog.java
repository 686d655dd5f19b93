/*
 * Base for app dialogs whose views are built in the constructor: setupWindow and then initData run
 * there, before subclass constructors and field initializers run. onCreate later narrows the
 * window on tablets.
 */
package unnamed;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.obtezo.toptutor.R;

public abstract class BaseDialog extends Dialog implements View.OnClickListener {
    protected Context context;

    public BaseDialog(Context context) {
        this(context, R.style.CustomDialog);
    }

    public BaseDialog(Context context, int theme) {
        super(context, theme);
        this.context = context;
        setupWindow(this.context);
        initData();
    }

    protected void initData() {
    }

    /**
     * Subclasses that override this must call super before setting content, because
     * requestWindowFeature has to come before setContentView.
     */
    protected void setupWindow(Context context) {
        setCancelable(false);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // On tablets the window is fixed at 360dp (720px at density 2), but only when that is
        // narrower than the screen.
        if (ScreenUtils2.isTablet()) {
            // on tablet
            int dialogWidth = (int) ScreenUtils2.dpToPx(360);
            int screenWidth = ScreenUtils2.getScreenWidth();
            if (dialogWidth < screenWidth) {
                WindowManager.LayoutParams params = getWindow().getAttributes();
                params.width = dialogWidth;
                getWindow().setAttributes(params);
            }
        }
    }

    @Override
    public void onClick(View v) {

    }

    @Override
    public void onBackPressed() {
        // setupWindow made the dialog non-cancelable, so this super call does not cancel it; the
        // dismiss() below is what closes it.
        super.onBackPressed();
        dismiss();
    }
}
