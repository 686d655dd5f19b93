/*
 * Dialog with a fixed width that shows a countdown and a confirm button that closes it. Its views
 * are built in setupWindow, which the base constructor calls.
 */
package unnamed;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.obtezo.toptutor.R;

import java.text.SimpleDateFormat;
import java.util.Date;

public class KickoutDialog extends BaseDialog {
    /**
     * This field and confirmButton are assigned during the base constructor, before this class's
     * field initializers run. They must stay without initializers, or those initializers would
     * reset them.
     */
    private TextView countdownView;

    private Button confirmButton;

    public KickoutDialog(Context context) {
        super(context);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        WindowManager.LayoutParams params = getWindow().getAttributes();
        // Runs after the base onCreate, so the 280dp width replaces any tablet width set there.
        params.width = (int) ScreenUtils2.dpToPx(280);
        getWindow().setAttributes(params);
    }

    @Override
    protected void setupWindow(Context context) {
        super.setupWindow(context);

        View view = getLayoutInflater().inflate(R.layout.dialog_live_kickout, null);
        countdownView = (TextView) view.findViewById(R.id.countdown_time);
        confirmButton = (Button) view.findViewById(R.id.btn_confirm);
        confirmButton.setOnClickListener(this);

        super.setContentView(view);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_confirm:
                dismiss();
                break;
        }
    }

    /**
     * The value goes to Date, which reads it as milliseconds, and is shown in the mm:ss pattern.
     * For example, 90000 shows 01:30 in a zone with a whole-hour offset.
     */
    public void setCountdown(long seconds) {
        SimpleDateFormat dateFormat = new SimpleDateFormat("mm:ss");
        if (countdownView != null)
            countdownView.setText(dateFormat.format(new Date(seconds)));
    }
}
