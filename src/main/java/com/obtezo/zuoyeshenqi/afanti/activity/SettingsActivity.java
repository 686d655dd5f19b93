package com.obtezo.zuoyeshenqi.afanti.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.obtezo.toptutor.R;
import com.obtezo.zuoyeshenqi.afanti.application.LeshangxueApplication;
import com.obtezo.zuoyeshenqi.afanti.utils.ObtezoUtils;

import unnamed.GenericVolleyListener;
import unnamed.NetworkManager2;

/**
 * 设置: opened from the "me" tab. It leads to the about page and, for a signed-in user, signs
 * out (ending the server session and clearing the stored user the same way the server switch does).
 */
public class SettingsActivity extends BackActionBarActivity {

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_settings;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setActionBarAsBack("设置");
        findViewById(R.id.settings_about).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(SettingsActivity.this, AboutActivity.class));
            }
        });
        TextView logoutView = (TextView) findViewById(R.id.settings_logout);
        final LeshangxueApplication app = LeshangxueApplication.getGlobalContext();
        logoutView.setVisibility(app.getLoginStatus() == ObtezoUtils.LoginStatus.ACCOUNT_LOGIN_SUCCESS_S
                ? View.VISIBLE : View.GONE);
        logoutView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // the server ends the session first (it needs the token), then the user is cleared
                NetworkManager2.getInstance().logout(new GenericVolleyListener() {
                    @Override
                    public void onResponse(Object response) {
                        signOut(app);
                    }

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        signOut(app);
                    }
                });
            }
        });
    }

    private void signOut(LeshangxueApplication app) {
        app.clearUserInfo();
        app.clearUserPreferences();
        app.setLogoutFlag(true);
        app.setLoginStatus(ObtezoUtils.LoginStatus.ANONYMOUS_USER_S);
        finish();
    }
}
