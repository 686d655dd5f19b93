/*
 * Base for popups that inflate getLayoutId() in the constructor, set it as content, then call
 * setupView and initData. These hooks run before subclass constructors and field initializers, and
 * subclasses must override getLayoutId because 0 names no layout.
 */
package unnamed;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.PopupWindow;

public class BasePopup extends PopupWindow implements View.OnClickListener {
    protected Context context;

    public BasePopup(Context context) {
        super(context);
        this.context = context;
        View view = LayoutInflater.from(context).inflate(getLayoutId(), null);
        setContentView(view);
        setupView(view);
        initData();
    }

    protected int getLayoutId() {
        return 0;
    }

    protected void setupView(View view) {
        setFocusable(true);
        setOutsideTouchable(false);
    }

    protected void initData() {
    }

    @Override
    public void onClick(View view) {

    }
}
