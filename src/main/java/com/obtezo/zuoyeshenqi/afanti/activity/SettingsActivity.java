/*
 * Builds the settings list from preference-backed switches plus plain rows, and offers sign-out.
 * Each switch's state is read once at start (true when never written) and written back on every
 * change under its row's key. Taps on rows 3 and 4 clear the stored questions or open the about
 * page. Sign-out asks the server first and clears the local user whatever the answer.
 */
package com.obtezo.zuoyeshenqi.afanti.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.obtezo.toptutor.R;
import com.obtezo.zuoyeshenqi.afanti.application.LeshangxueApplication;
import com.obtezo.zuoyeshenqi.afanti.utils.ObtezoUtils;
import com.obtezo.zuoyeshenqi.afanti.utils.UserInfo;

import unnamed.AppDatabaseHelper;
import unnamed.AppPreferences;
import unnamed.GenericVolleyListener;
import unnamed.NetworkManager2;
import unnamed.SettingsAdapter;
import unnamed.ToastUtil;

/**
 * 设置: opened from the "me" tab. Its list (SettingsAdapter) holds the vibration, ring and
 * auto-recommend switches, clearing the stored questions and the about page; a signed-in user
 * can sign out (ending the server session and clearing the stored user the same way the server
 * switch does).
 */
public class SettingsActivity extends BackActionBarActivity {

    /**
     * The preference each switch row writes, by row. SETTING_AUTO_RECOMMAND is what the tutoring
     * screens read; nothing in the app reads the vibration and ring settings.
     */
    private static final String[] SWITCH_KEYS = {"SETTING_VIBRATE", "SETTING_RING", "SETTING_AUTO_RECOMMAND"};

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_settings;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setActionBarAsBack("设置");
        // Both arrays are sized by the adapter's switch count and filled by row index. SWITCH_KEYS
        // gives row i its key, so its order must match the adapter's switch rows.
        CompoundButton.OnCheckedChangeListener[] listeners = new CompoundButton.OnCheckedChangeListener[SettingsAdapter.SWITCH_ITEM_COUNT];
        boolean[] states = new boolean[SettingsAdapter.SWITCH_ITEM_COUNT];
        for (int i = 0; i < SettingsAdapter.SWITCH_ITEM_COUNT; i++) {
            // Copied into a final local so that each listener writes its own row's key.
            final String key = SWITCH_KEYS[i];
            // The default of true means a setting never written shows as on.
            states[i] = AppPreferences.getInstance().getBoolean(key, true);
            listeners[i] = new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton button, boolean isChecked) {
                    AppPreferences.getInstance().putBoolean(key, isChecked).applyChanges();
                }
            };
        }
        ListView list = (ListView) findViewById(R.id.settings_list);
        list.setAdapter(new SettingsAdapter(this, listeners, states));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Rows 3 and 4 are handled here; taps on any other row do nothing in this
                // listener.
                if (position == 3) {
                    // 清空缓存: all of the user's questions (searches and posts) are marked deleted
                    AppDatabaseHelper dao = AppDatabaseHelper.getInstance(getApplicationContext(), "video_storage",
                            UserInfo.getInstance().userID);
                    dao.markQuestionsDeleted(null, true);
                    dao.markPostsDeleted(null, true);
                    ToastUtil.showLong("删除成功");
                } else if (position == 4) {
                    startActivity(new Intent(SettingsActivity.this, AboutActivity.class));
                }
            }
        });
        TextView logoutView = (TextView) findViewById(R.id.settings_logout);
        final LeshangxueApplication app = LeshangxueApplication.getGlobalContext();
        // Shown only for a full account login; other login states never see the sign-out row.
        logoutView.setVisibility(app.getLoginStatus() == ObtezoUtils.LoginStatus.ACCOUNT_LOGIN_SUCCESS_S
                ? View.VISIBLE : View.GONE);
        logoutView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // the server ends the session first (it needs the token), then the user is cleared
                NetworkManager2.getInstance().logout(new GenericVolleyListener() {
                    @Override
                    public void onResponse(Object response) {
                        // Runs on success and on error alike, so the local sign-out happens even
                        // when the server cannot be reached.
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
        // Ends in ANONYMOUS_USER_S. The next time this screen opens, onCreate hides the sign-out
        // row, since it shows it only for ACCOUNT_LOGIN_SUCCESS_S.
        app.setLoginStatus(ObtezoUtils.LoginStatus.ANONYMOUS_USER_S);
        finish();
    }
}
