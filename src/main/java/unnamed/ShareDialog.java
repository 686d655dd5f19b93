/*
 * A Dialog whose content comes from the dialog_main_share layout, set in onCreate. The constructor
 * also keeps the passed Context in its own field.
 */
package unnamed;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;

import com.obtezo.toptutor.R;

public class ShareDialog extends Dialog {
    private Context context;

    public ShareDialog(Context context) {
        super(context);
        this.context = context;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set in onCreate, so the layout is inflated when the dialog is first created.
        setContentView(R.layout.dialog_main_share);
    }
}
