/*
 * Extends SimpleDialog without adding behaviour. Its two nested listener interfaces declare no
 * methods, so any listener of either type is also a SimpleDialog.DialogButtonListener and can be
 * passed wherever that type is expected.
 */
package unnamed;

import android.content.Context;

/**
 * The two-button dialog under the name the whiteboard screens use; it is SimpleDialog.
 */
public class AlertDialogBuilder extends SimpleDialog {

    public interface DialogButtonListener extends SimpleDialog.DialogButtonListener {
    }

    public interface OnButtonClickListener extends SimpleDialog.DialogButtonListener {
    }

    public AlertDialogBuilder(Context context) {
        super(context);
    }
}
