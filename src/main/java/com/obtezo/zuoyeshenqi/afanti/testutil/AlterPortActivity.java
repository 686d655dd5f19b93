/*
 * Lets a user point the app at a different API server (scheme, host, port) and change the stored
 * channel, all kept in the "FIRST_PREFERENCES_2_0_0" shared preferences. onCreate loads the
 * current settings and the address history, then checks the radio buttons that match them. On
 * confirm, onClick builds pending values from the radios and text fields. If nothing differs it
 * just finishes. Otherwise a manually typed address is added to a three-entry history, a signed-in
 * user is logged out over the network, and saveAndExit persists the new config, clears local user
 * state and closes the screen.
 */
package com.obtezo.zuoyeshenqi.afanti.testutil;

import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.obtezo.toptutor.R;
import com.obtezo.zuoyeshenqi.afanti.activity.BackActionBarActivity;
import com.obtezo.zuoyeshenqi.afanti.application.LeshangxueApplication;
import com.obtezo.zuoyeshenqi.afanti.utils.ObtezoUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

import unnamed.BasePopup;
import unnamed.UserAgentManager;
import unnamed.GenericVolleyListener;
import unnamed.NetworkManager2;
import unnamed.ToastUtils2;

public class AlterPortActivity extends BackActionBarActivity implements View.OnClickListener {
    RadioGroup schemeGroup;

    RadioGroup portGroup;

    Button sureButton;

    EditText portEdit;

    EditText othersEdit;

    TextView curPortText;

    EditText channelEdit;

    LinearLayout otherLayout;

    ViewGroup historyLayout;

    TextView historyItem1;

    TextView historyItem2;

    TextView historyItem3;

    ProgressDialog progressDialog6;

    SharedPreferences preferences;

    private static final int MSG_APPLY_DONE = 35191;
    public int mode = -1;

    /**
     * Settings in effect when the screen opened. onClick compares the new* fields below against
     * these to decide whether anything changed.
     */
    private String apiScheme;
    private String apiHost;
    private String apiPort;
    private boolean apiFormatIp;
    private boolean apiIsUat;
    private String channel;

    /**
     * Manually entered addresses, newest first, at most three after a save. Each is "host" or
     * "host:port".
     */
    private ArrayList<String> history = new ArrayList<>();

    /**
     * Pending values. The load methods seed them with the current ones, so any choice onClick
     * leaves untouched counts as unchanged.
     */
    private String newScheme;
    private String newHost;
    private String newPort;
    private boolean newFormatIp;
    private boolean newIsUat;
    private String newChannel;

    static class ContextStub extends BasePopup {
        public ContextStub(Context context) {
            super(context);
        }
    }

    private Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_APPLY_DONE:
                    progressDialog6.dismiss();
                    try {
                        if (mode == 0) {
                            saveAndExit();
                        } else {
                            saveAndExit();
                        }
                    } catch (Exception e) {
                    }
                    saveAndExit();
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must be assigned before loadChannel and loadHistory, which read from it.
        preferences = getSharedPreferences("FIRST_PREFERENCES_2_0_0", MODE_PRIVATE);
        setActionBarAsBack("");
        loadChannel();
        loadApiSettings();
        loadHistory();
        schemeGroup = (RadioGroup) findViewById(R.id.alter_port_scheme_group);
        portGroup = (RadioGroup) findViewById(R.id.alterport_radiogroup);
        sureButton = (Button) findViewById(R.id.alterport_sure);
        portEdit = (EditText) findViewById(R.id.alterport_port);
        othersEdit = (EditText) findViewById(R.id.alterport_others);
        channelEdit = (EditText) findViewById(R.id.alterport_channel);
        otherLayout = (LinearLayout) findViewById(R.id.alter_port_other_layout);
        historyLayout = (ViewGroup) findViewById(R.id.alter_port_history_layout);
        historyItem1 = (TextView) findViewById(R.id.alter_port_history_item1);
        historyItem2 = (TextView) findViewById(R.id.alter_port_history_item2);
        historyItem3 = (TextView) findViewById(R.id.alter_port_history_item3);
        curPortText = (TextView) findViewById(R.id.alterport_curport);
        // Shows the live values held in ObtezoUtils rather than the api fields loaded above.
        String curPort = "" + ObtezoUtils.apiScheme
                + "" + ObtezoUtils.apiHost
                + "" + ObtezoUtils.apiPort
                + "" + ObtezoUtils.imageHost
                + "" + ObtezoUtils.imagePort
                + "" + (ObtezoUtils.BaiduPushConfig.baiduPushApiKey.equals(getString(R.string.baidu_push_api_key)) ? "" : "");
        curPortText.setText(curPort);
        channelEdit.setText(channel);
        sureButton.setOnClickListener(this);
        progressDialog6 = new ProgressDialog(this);
        progressDialog6.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog6.setCanceledOnTouchOutside(false);
        // Registered before selectPortRadio, so its programmatic check() already fires this
        // listener and sets the manual-entry and history visibility.
        portGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Only the manual-input choice shows the host/port fields and the history. Any
                // preset hides both.
                if (checkedId == R.id.alter_port_input) {
                    otherLayout.setVisibility(View.VISIBLE);
                    refreshHistoryViews();
                } else {
                    otherLayout.setVisibility(View.GONE);
                    historyLayout.setVisibility(View.GONE);
                }
            }
        });
        selectSchemeRadio();
        selectPortRadio();
    }

    private void loadChannel() {
        channel = preferences.getString("channel", ObtezoUtils.getChannelName());
        newChannel = channel;
    }

    private void loadHistory() {
        // A missing key yields "[]", an empty list. Empty strings in the array are dropped. If the
        // JSON is malformed, the exception is only printed, so the entries read before the bad one
        // stay loaded.
        String json = preferences.getString("alter_port_history", "[]");
        try {
            JSONArray array = new JSONArray(json);
            history.clear();
            for (int i = 0; i < array.length(); i++) {
                String item = array.getString(i);
                if (!TextUtils.isEmpty(item)) {
                    history.add(item);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void loadApiSettings() {
        // Resource values are the defaults. A value stored in the preferences overrides each one.
        String defaultScheme = LeshangxueApplication.getGlobalContext().getResources().getString(R.string.api_scheme);
        String defaultHost = LeshangxueApplication.getGlobalContext().getResources().getString(R.string.api_host_base);
        String defaultPort = LeshangxueApplication.getGlobalContext().getResources().getString(R.string.api_port);
        boolean defaultFormatIp = LeshangxueApplication.getGlobalContext().getResources().getBoolean(R.bool.api_format_ip);
        boolean defaultIsUat = LeshangxueApplication.getGlobalContext().getResources().getBoolean(R.bool.api_is_uat);
        SharedPreferences pref = LeshangxueApplication.getGlobalContext().getSharedPreferences(
                "FIRST_PREFERENCES_2_0_0", MODE_PRIVATE);
        apiScheme = pref.getString("api_scheme", defaultScheme);
        apiHost = pref.getString("api_host_base", defaultHost);
        apiPort = pref.getString("api_port", defaultPort);
        apiFormatIp = pref.getBoolean("api_format_ip", defaultFormatIp);
        apiIsUat = pref.getBoolean("", defaultIsUat);
        newScheme = apiScheme;
        newHost = apiHost;
        newPort = apiPort;
        newFormatIp = apiFormatIp;
        newIsUat = apiIsUat;
    }

    private void refreshHistoryViews() {
        // Shows only as many rows as there are entries. For example, two entries show rows 1 and 2
        // and hide row 3.
        if (history.size() == 0) {
            historyLayout.setVisibility(View.GONE);
        } else {
            historyLayout.setVisibility(View.VISIBLE);
            historyItem1.setText(history.get(0));
            if (history.size() >= 2) {
                historyItem2.setVisibility(View.VISIBLE);
                historyItem2.setText(history.get(1));
            } else {
                historyItem2.setVisibility(View.GONE);
            }
            if (history.size() >= 3) {
                historyItem3.setVisibility(View.VISIBLE);
                historyItem3.setText(history.get(2));
            } else {
                historyItem3.setVisibility(View.GONE);
            }
        }
    }

    private void selectSchemeRadio() {
        // A scheme other than "http" or "https" leaves both radios unchecked. onClick then keeps
        // newScheme at its loaded value.
        if (apiScheme.compareTo("http") == 0) {
            schemeGroup.check(R.id.scheme_http);
        } else if (apiScheme.compareTo("https") == 0) {
            schemeGroup.check(R.id.scheme_https);
        }
    }

    private void selectPortRadio() {
        // Picks the radio that reproduces the stored config. With "cloud.example" and an empty
        // port, the choice is uat or prd depending on the UAT flag. "staging.example" with an
        // empty port selects sit. Any other host, or any non-empty port, selects manual input.
        if (apiHost.compareTo("cloud.example") == 0) {
            if (TextUtils.isEmpty(apiPort)) {
                if (apiIsUat) {
                    portGroup.check(R.id.alter_port_uat);
                } else {
                    portGroup.check(R.id.alter_port_prd);
                }
            } else {
                portGroup.check(R.id.alter_port_input);
            }
        } else if (apiHost.compareTo("staging.example") == 0 && TextUtils.isEmpty(apiPort)) {
            portGroup.check(R.id.alter_port_sit);
        } else {
            portGroup.check(R.id.alter_port_input);
        }
        // The fields are filled whichever radio is chosen, so switching to manual input starts
        // from the current host and port.
        othersEdit.setText(apiHost);
        portEdit.setText(apiPort);
    }

    public void saveAndExit() {
        // the new server is set only now, after the logout has reached the one signed in to
        ObtezoUtils.saveApiConfig(newScheme, newHost, newPort, newFormatIp, newIsUat);
        clearAppState();
        ToastUtils2.showShort("" + ObtezoUtils.apiScheme);
        // An empty channel field leaves the stored channel as it was.
        if (!TextUtils.isEmpty(channelEdit.getText().toString())) {
            preferences.edit().putString("channel", channelEdit.getText().toString()).apply();
        }
        UserAgentManager.refreshUserAgent();
        finish();
    }

    /**
     * Resets the app to an anonymous, logged-out state and cancels every notification this app
     * posted.
     */
    private void clearAppState() {
        LeshangxueApplication.getGlobalContext().clearUserInfo();
        LeshangxueApplication.getGlobalContext().clearUserPreferences();
        LeshangxueApplication.getGlobalContext().setLogoutFlag(true);
        LeshangxueApplication.getGlobalContext().setLoginStatus(ObtezoUtils.LoginStatus.ANONYMOUS_USER_S);
        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        manager.cancelAll();
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_alterport_old;
    }

    @Override
    public void onClick(View V) {
        switch (V.getId()) {
            case R.id.alter_port_history_item1:
            case R.id.alter_port_history_item2:
            case R.id.alter_port_history_item3: {
                String text = ((TextView) V).getText().toString();
                int pos = text.indexOf(':');
                if (pos < 0) {
                    othersEdit.setText(text);
                    portEdit.setText("");
                } else if (pos == 0 || pos == text.length() - 1) {
                    othersEdit.setText(text);
                    portEdit.setText("");
                } else {
                    String ip = text.substring(0, pos);
                    String port = text.substring(pos + 1, text.length());
                    othersEdit.setText(ip);
                    portEdit.setText(port);
                }
                break;
            }
            case R.id.alterport_sure:
                // Neither scheme radio checked leaves newScheme as loaded.
                if (schemeGroup.getCheckedRadioButtonId() == R.id.scheme_http) {
                    newScheme = "http";
                } else if (schemeGroup.getCheckedRadioButtonId() == R.id.scheme_https) {
                    newScheme = "https";
                }
                // Every preset clears host and port and turns off the IP format. Only uat sets the
                // UAT flag. If no radio is checked, the pending host values stay as loaded.
                switch (portGroup.getCheckedRadioButtonId()) {
                    case R.id.alter_port_1v1:
                        newHost = "";
                        newPort = "";
                        newFormatIp = false;
                        newIsUat = false;
                        break;
                    case R.id.alter_port_prd:
                        newHost = "";
                        newPort = "";
                        newFormatIp = false;
                        newIsUat = false;
                        break;
                    case R.id.alter_port_uat:
                        newHost = "";
                        newPort = "";
                        newFormatIp = false;
                        newIsUat = true;
                        break;
                    case R.id.alter_port_sit:
                        newHost = "";
                        newPort = "";
                        newFormatIp = false;
                        newIsUat = false;
                        break;
                    case R.id.alter_port_input:
                        newHost = othersEdit.getText().toString();
                        newPort = portEdit.getText().toString();
                        newFormatIp = isIpAddress(newHost);
                        newIsUat = false;
                        break;
                }
                newChannel = channelEdit.getText().toString();
                // An empty field falls back to the current channel, so clearing it alone is not a
                // change.
                if (TextUtils.isEmpty(newChannel)) {
                    newChannel = channel;
                }
                // All six values equal to the current ones means nothing to apply. The screen
                // closes without logging out or clearing state.
                if (apiScheme.compareTo(newScheme) == 0
                        && apiHost.compareTo(newHost) == 0
                        && apiPort.compareTo(newPort) == 0
                        && apiFormatIp == newFormatIp
                        && channel.compareTo(newChannel) == 0
                        && apiIsUat == newIsUat) {
                    finish();
                    break;
                }
                // Only manual addresses are recorded. The port is appended after a colon when
                // present, matching the split done when a history row is tapped.
                if (portGroup.getCheckedRadioButtonId() == R.id.alter_port_input) {
                    String address = newHost;
                    if (!TextUtils.isEmpty(newPort)) {
                        address += ":" + newPort;
                    }
                    // An address already in the list keeps its position. A new one goes to the
                    // front, and anything pushed to index 3 is dropped. For example, ["a","b","c"]
                    // plus "d" becomes ["d","a","b"].
                    int historyPos = history.indexOf(address);
                    if (historyPos < 0) {
                        history.add(0, address);
                    }
                    if (history.size() > 3) {
                        history.remove(3);
                    }
                    // Store the history as a JSON array of strings
                    StringBuilder sb = new StringBuilder();
                    sb.append('[');
                    // Empty entries are skipped. A comma goes before every entry except the first
                    // one written, giving for example ["d","a","b"].
                    for (int i = 0; i < history.size(); i++) {
                        String NextAddress = history.get(i);
                        if (!TextUtils.isEmpty(NextAddress)) {
                            if (sb.length() > 1) {
                                sb.append(',');
                            }
                            sb.append('"');
                            sb.append(NextAddress);
                            sb.append('"');
                        }
                    }
                    sb.append(']');
                    String historyJson = sb.toString();
                    // commit() writes synchronously, so the history is stored before any logout or
                    // finish that follows.
                    preferences.edit().putString("alter_port_history", historyJson).commit();
                }
                // Signed-in users are logged out first. saveAndExit runs on success and on error
                // alike, so a failed logout still applies the new server. Anonymous users skip
                // straight to saving.
                if (LeshangxueApplication.getGlobalContext()
                        .getLoginStatus() != ObtezoUtils.LoginStatus.ANONYMOUS_USER_S) {
                    progressDialog6.setMessage("");
                    progressDialog6.show();
                    NetworkManager2.getInstance().logout(new GenericVolleyListener() {
                        @Override
                        public void onResponse(Object response) {
                            progressDialog6.dismiss();
                            saveAndExit();
                        }

                        @Override
                        public void onErrorResponse(VolleyError error) {
                            progressDialog6.dismiss();
                            saveAndExit();
                        }
                    });
                } else {
                    saveAndExit();
                }
                break;
            default:
                break;
        }
    }

    // True when the string consists only of digits, dots and a port's colon ("127.0.0.1:18000")
    private static boolean isIpAddress(String str) {
        // Checks only the characters, not the structure. The loop returns false at the first
        // character that is not a digit, '.' or ':'. So "1.2" and "::" pass, and an empty string
        // also returns true.
        boolean ipAddress = false;
        char c;
        for (int i = 0; i < str.length(); i++) {
            c = str.charAt(i);
            if (c != '.' && c != ':') {
                if (c < '0' || c > '9') {
                    return ipAddress;
                }
            }
        }
        ipAddress = true;
        return ipAddress;
    }
}
