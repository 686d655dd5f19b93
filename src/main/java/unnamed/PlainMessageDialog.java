/*
 * Wraps an AlertDialog whose view is inflated once from dialog_plain in the constructor.
 * showMessage writes the text into that view's TextView, then builds and shows a new dialog from
 * the same builder.
 */
package unnamed;

import android.app.AlertDialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.obtezo.toptutor.R;

public class PlainMessageDialog {
    private AlertDialog.Builder dialogBuilder;
    private AlertDialog dialog;
    private TextView messageView;

    private Context context;

    public PlainMessageDialog(Context context) {
        this.context = context;
        initViews();
    }

    private void initViews() {
        dialogBuilder = new AlertDialog.Builder(context);

        View dialogLayout = LayoutInflater.from(context).inflate(R.layout.dialog_plain, null);
        dialogBuilder.setView(dialogLayout);

        messageView = (TextView) dialogLayout.findViewById(R.id.tvDialogPlainMessage);
    }

    private AlertDialog createDialog() {
        // Each call replaces the field, so only the most recent dialog stays referenced.
        dialog = dialogBuilder.create();
        return dialog;
    }

    public void showMessage(String message) {
        setMessageText(message);
        createDialog().show();
    }

    private void setMessageText(String message) {
        // A null message keeps whatever text the view already shows.
        if(message != null) {
            messageView.setText(message);
        }
    }

}
