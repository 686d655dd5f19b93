/*
 * Shows a prompt to clear the question history once when the merged history holds exactly 30
 * items, and once more at exactly 60. Flags in AppPreferences keep each prompt to a single
 * showing. A count of 60 or more sets a permanent flag that makes every later call return at once.
 * No dialog appears when the disk cache size rounds to zero.
 */
package unnamed;

import android.app.Dialog;
import android.content.Intent;

import com.obtezo.toptutor.R;
import com.obtezo.zuoyeshenqi.afanti.activity.BackActionBarActivity;
import com.obtezo.zuoyeshenqi.afanti.activity.QuestionHistoryActivity;
import com.obtezo.zuoyeshenqi.afanti.utils.ObtezoUtils;

import java.util.ArrayList;

public class DeleteHintDialog {

    private static final int FIRST_THRESHOLD = 30;
    private static final int SECOND_THRESHOLD = 60;

    public static void showDeleteHint(final BackActionBarActivity activity) {
        if (activity == null || AppPreferences.getInstance().getBoolean("SHOW_DELETE_DIALOG_TWICE", false)) {
            return;
        }

        ArrayList<Object> history = QuestionManager.getInstance().getMergedHistory(activity);
        // A null history counts as zero items.
        final int count = (null != history) ? history.size() : 0;
        // The flag is written before the dialog, but only the check at the top reads it, so a
        // count of exactly 60 still shows this prompt.
        if (count >= SECOND_THRESHOLD) {
            AppPreferences.getInstance().putBoolean("SHOW_DELETE_DIALOG_TWICE", true).applyChanges();
        }
        if (count != FIRST_THRESHOLD && count != SECOND_THRESHOLD) {
            return;
        }
        if (count == FIRST_THRESHOLD) {
            if (AppPreferences.getInstance().getBoolean("SHOW_DELTE_DIALOG_ONECE", false)) {
                return;
            }
            AppPreferences.getInstance().putBoolean("SHOW_DELTE_DIALOG_ONECE", true).applyChanges();
        }
        if (count <= 0) {
            return;
        }
        long dataSize = ObtezoUtils.getDiskCacheSize();
        long megabytes = dataSize / 1024/ 1024;
        // The two digits after the point are the leftover kilobytes divided by ten. For example,
        // 1,572,864 bytes is 1536 KB, giving 1 MB and (1536 % 1024) / 10 = 51, shown as 1.51.
        long megabyteFraction = (dataSize/1024 % 1024)/10;
        if (megabytes == 0 && megabyteFraction == 0) {
            return;
        }
        final SimpleDialog deleteDialog = new SimpleDialog(activity);
        deleteDialog.setMessage(String.format(activity.getResources().getString(R.string.delete_my_question), "" + count, megabytes + "." + megabyteFraction));
        deleteDialog.createDialog().show();

        deleteDialog.setNegativeButton("下次吧", new SimpleDialog.DialogButtonListener() {
            @Override
            public void onClick(Dialog dialog) {
                dialog.dismiss();
            }
        });
        // The positive button closes the dialog and opens the question history screen.
        deleteDialog.setPositiveButton("去清理", new SimpleDialog.DialogButtonListener() {
            @Override
            public void onClick(Dialog dialog) {
                dialog.dismiss();
                activity.startActivity(new Intent(activity, QuestionHistoryActivity.class));
            }
        });
    }
}
