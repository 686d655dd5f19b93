/*
 * Shows a confirmation dialog with the customer service number read from string resources and
 * fixed service hours. The positive button opens the dialer with that number, and the negative
 * button only dismisses the dialog.
 */
package unnamed;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import com.obtezo.toptutor.R;

public class CustomerServiceDialog {

    public static void showCallDialog(final Activity activity) {
        final String phone = activity.getResources().getString(R.string.customer_service_tel);
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle("拨打客服电话");
        builder.setMessage("客服热点" + phone + "\n周一至周六 10:00-19:00");
        builder.setPositiveButton("拨打", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // ACTION_DIAL opens the dialer with the number filled in but does not place the
                // call, so the user still confirms the call there.
                Intent intent = new Intent(Intent.ACTION_DIAL, Uri
                        .parse("tel:" + phone));
                activity.startActivity(intent);
            }
        });
        builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.show();
    }
}
