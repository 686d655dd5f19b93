/*
 * Dialog with an upgrade button and a close icon, built in setupWindow during the base constructor
 * and widened to 93% of the screen. The upgrade button dismisses the dialog and then calls the
 * listener; the close icon only dismisses.
 */
package unnamed;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;

import com.obtezo.toptutor.R;

public class UpgradeDialog extends BaseDialog {
    ImageView closeButton;
    Button upgradeButton;
    private UpgradeListener listener;

    public UpgradeDialog(Context context) {
        super(context);
    }

    /**
     * The listener is set after the base constructor. This works because it is read only when the
     * upgrade button is tapped.
     */
    public UpgradeDialog(Context context, UpgradeListener listener) {
        super(context);
        setListener(listener);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        WindowManager.LayoutParams params = getWindow().getAttributes();
        // Replaces any tablet width from the base onCreate. A 1080px screen gives 1080*0.93 =
        // 1004.4, which is truncated to 1004px.
        params.width = (int) ((ScreenUtils2.getScreenWidth()) * 0.93f);
        getWindow().setAttributes(params);
    }

    @Override
    protected void setupWindow(Context context) {
        super.setupWindow(context);

        View view = getLayoutInflater().inflate(R.layout.dialog_live_upgrade, null);
        upgradeButton = (Button) view.findViewById(R.id.btn_upgrade);
        closeButton = (ImageView) view.findViewById(R.id.iv_update_close);

        upgradeButton.setOnClickListener(this);
        closeButton.setOnClickListener(this);

        super.setContentView(view);
    }

    public void setListener(UpgradeListener listener) {
        this.listener = listener;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_upgrade:
                handleUpgrade();
                break;
            case R.id.iv_update_close:
                dismiss();
                break;
        }
    }

    /**
     * Being public, this can also be called directly; with no listener it only dismisses.
     */
    public void handleUpgrade() {
        dismiss();
        if (listener != null) {
            listener.onClick();
        }
    }

    public interface UpgradeListener {
        void onClick();
    }
}
