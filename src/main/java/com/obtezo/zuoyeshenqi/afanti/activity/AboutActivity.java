/*
 * Builds the About screen: a rounded-corner list showing the customer service phone and the
 * parents' public account, plus a link to the user agreement. Tapping the phone row opens a
 * confirmation dialog whose positive button opens the dialer with the number from resources. The
 * class also resolves an APK folder under public Downloads and can open a mail composer addressed
 * to the service address.
 */
package com.obtezo.zuoyeshenqi.afanti.activity;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import com.obtezo.toptutor.R;
import com.obtezo.zuoyeshenqi.afanti.view.LightCornerListView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import unnamed.SimpleCornerAdapter;
import unnamed.AppLog;
import unnamed.SimpleDialog;

public class AboutActivity extends BackActionBarActivity {
    private static final String TAG = "AboutActivity";
    private String serviceEmail = "service@company.example";
    private int position = 0;
    private String customerServiceTel;
    private String appName;
    private TextView agreementView;
    private ImageView aboutImage;

    class  TestException extends NullPointerException{

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setActionBarAsBack("关于");
        appName = getString(R.string.app_name);
        customerServiceTel = getResources().getString(R.string.customer_service_tel);
        LightCornerListView lvAbout = (LightCornerListView) findViewById(R.id.lvAbout);
        // Row order matters: index 0 is the phone entry the click handler below reacts to, index 1
        // is the account entry.
        List<String> aboutList = new ArrayList<>();
        aboutList.add("客服电话：" + customerServiceTel);
        aboutList.add("家长公众号：示例辅导号");
        SimpleCornerAdapter aboutAdapter = new SimpleCornerAdapter(aboutList, this);
        lvAbout.setAdapter(aboutAdapter);
        lvAbout.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Only row 0 does anything; taps on the account row fall to default and are
                // ignored.
                switch (position) {
                    case 0:
                        final SimpleDialog dialog = new SimpleDialog(AboutActivity.this);
                        // The title text is fixed, while the dial action below uses the number
                        // read from resources into customerServiceTel.
                        dialog.setTitle("客服热线400-000-0000");
                        dialog.setMessage("周一至周六 10:00-19:00 免费咨询");
                        dialog.setPositiveButton("立即拨打", new SimpleDialog.DialogButtonListener() {
                            @Override
                            public void onClick(Dialog diag) {
                                // ACTION_DIAL opens the dialer with the number filled in and
                                // needs no permission; the user places the call there.
                                Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + customerServiceTel));
                                startActivity(intent);
                                // Dismissing after starting the dialer keeps the dialog from
                                // remaining on screen when the user comes back.
                                diag.dismiss();
                            }
                        });
                        dialog.setNegativeButton(getResources().getString(R.string.dialog_negative), new SimpleDialog.DialogButtonListener() {
                            @Override
                            public void onClick(Dialog diag) {
                                diag.dismiss();
                            }
                        });
                        dialog.createDialog().show();
                        break;

                    default:
                        break;
                }
            }
        });
        agreementView = (TextView) findViewById(R.id.tv_agreement);
        agreementView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(AboutActivity.this, AgreementActivity.class));
            }
        });
        aboutImage = (ImageView) findViewById(R.id.ivAbout);

    }

    public File getApkDirectory()
    {
        // APK folder inside the public Downloads directory.
        File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS),
                "APK");
        // mkdirs returns false both when creation fails and when the folder already exists, so
        // this only logs and the File is returned either way; callers must not assume the folder
        // exists.
        if (!file.mkdirs())
        {
            AppLog.logVerbose(TAG, "Directory not created");
        }
        return file;
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_about;
    }

    /**
     * 给客服写邮件
     */
    private void composeFeedbackEmail() {
        // ACTION_SENDTO with a mailto URI targets only mail apps; if none is installed,
        // startActivity throws ActivityNotFoundException, which is not caught here.
        startActivity(new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + serviceEmail)));
    }

}
