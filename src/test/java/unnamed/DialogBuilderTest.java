package unnamed;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.obtezo.toptutor.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class DialogBuilderTest {

    @Test
    public void buttonsSetAfterShowingCallTheirListenerWithTheDialog() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        DialogBuilder builder = new DialogBuilder(activity);
        builder.setTitle("同步历史所有收藏？");
        AlertDialog dialog = builder.createDialog();
        dialog.show();
        final Dialog[] clicked = new Dialog[1];
        // As NewFavoriteListActivity does: the buttons are set once the dialog is showing.
        builder.setPositiveButton("确定", new DialogBuilder.DialogClickListener() {
            @Override
            public void onClick(Dialog d) {
                clicked[0] = d;
            }
        });
        builder.setNegativeButton("取消", null);

        TextView title = (TextView) dialog.findViewById(R.id.dialog_title);
        assertTrue(title.getText().toString().contains("同步"));
        Button positive = (Button) dialog.findViewById(R.id.dialog_positive);
        assertTrue(positive.getVisibility() == View.VISIBLE);
        positive.performClick();
        assertSame(dialog, clicked[0]);
        assertTrue(dialog.isShowing());

        // A button without a listener just closes the dialog.
        dialog.findViewById(R.id.dialog_negative).performClick();
        assertFalse(dialog.isShowing());
    }
}
