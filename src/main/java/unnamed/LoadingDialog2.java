/*
 * A modal dialog in the EditDialogStyle theme that shows loading_layout, keeps the soft keyboard
 * hidden, and cannot be dismissed by touching outside it.
 */
package unnamed;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.WindowManager;

import com.obtezo.toptutor.R;

public class LoadingDialog2 extends Dialog {

    protected Context context;

    public LoadingDialog2(Context context) {
        super(context, R.style.EditDialogStyle);
        this.context = context;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps the keyboard hidden when the dialog opens and resizes the window if the keyboard
        // appears.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN
                | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        initView();

    }

    private void initView() {
        setContentView(R.layout.loading_layout); // 设置窗口的内容页面

        setCanceledOnTouchOutside(false);  //禁止点击其他部分后消失对话框
    }

}
