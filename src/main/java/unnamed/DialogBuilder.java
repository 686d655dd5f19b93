/*
 * Adds no behaviour to SimpleDialog, so this class and its listener type act exactly like
 * SimpleDialog's own.
 */
package unnamed;

import android.content.Context;

/**
 * The two-button dialog under the name most tutoring screens use; it is SimpleDialog.
 */
public class DialogBuilder extends SimpleDialog {

    public interface DialogClickListener extends SimpleDialog.DialogButtonListener {
    }

    public DialogBuilder(Context context) {
        super(context);
    }
}
