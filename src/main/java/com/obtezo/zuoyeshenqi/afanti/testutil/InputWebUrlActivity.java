/*
 * Opens a URL typed by the user in BrowserNewActivity and then closes this screen. Empty or blank
 * input shows a toast instead.
 */
package com.obtezo.zuoyeshenqi.afanti.testutil;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import com.obtezo.toptutor.R;
import com.obtezo.zuoyeshenqi.afanti.activity.BackActionBarActivity;
import com.obtezo.zuoyeshenqi.afanti.activity.BrowserNewActivity;

import unnamed.ToastUtils2;

public class InputWebUrlActivity extends BackActionBarActivity {
    EditText urlInput;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setActionBarAsBack("");
        urlInput = (EditText) findViewById(R.id.edit_input);
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_inputurl;
    }

    public void gotoActivity(View view) {
        String url = urlInput.getText().toString().trim();
        if (!TextUtils.isEmpty(url)) {
            Intent target = new Intent(this, BrowserNewActivity.class);
            Bundle bundle = new Bundle();
            if (url.indexOf("://") <= 0) {
                url = "http://" + url;
            }
            bundle.putString("TARGET_URL", url);
            target.putExtras(bundle);
            startActivity(target);
            finish();
        } else {
            ToastUtils2.showLong("");
        }
    }

    public void clear(View view) {
        urlInput.setText("");
    }
}
