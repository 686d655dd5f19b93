/*
 * Makes a button download the card's URL when clicked. Any null argument leaves the button
 * untouched, and an empty URL makes the click do nothing.
 */
package unnamed;

import android.app.Activity;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;

public class CopyButtonBinder {
    public static void bindCopyButton(final Activity activity, Button button, final ShareCard card) {
        if (activity == null || button == null || card == null) {
            return;
        }
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Read at click time rather than bind time, so later changes to the card take
                // effect.
                String downloadUrl = card.getDownloadUrl();
                if (!TextUtils.isEmpty(downloadUrl)) {
                    DownloadHelper.download(activity, downloadUrl);
                }
            }
        });
    }
}
