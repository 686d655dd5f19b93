/*
 * Picks which followed users to ask for help. onCreate reads an earlier choice, binds the adapter
 * to two parallel lists (the users and their checked flags) and starts loadFriends. showFriends
 * refills both lists from the answer. The confirm button returns the users whose flag is true.
 * showFriends keeps index i of selections paired with index i of users by clearing and appending
 * them together, and the confirm loop relies on that.
 */
package com.obtezo.zuoyeshenqi.afanti.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.obtezo.toptutor.R;
import com.obtezo.zuoyeshenqi.afanti.basicclass.User;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;

import unnamed.AppLog;
import unnamed.GenericVolleyListener;
import unnamed.NetworkManager2;
import unnamed.ResponseDecoder;
import unnamed.SeekHelpAdapter;
import unnamed.ToastUtils2;

/**
 * 求助好友: lists the users the current user follows and returns the checked ones (at most 3, as
 * SeekHelpAdapter enforces) as the "USERS" extra. "SELECTED_USERS" preselects an earlier choice.
 */
public class SeekHelpActivity extends BackActionBarActivity {
    private static final String TAG = "SeekHelpActivity";
    /** relationship_type of /get_related_users/ for the users one follows. */
    private static final int RELATION_FOLLOWING = 1;

    private final ArrayList<User> users = new ArrayList<>();
    private final ArrayList<Boolean> selections = new ArrayList<>();
    /**
     * Null when the caller sent no earlier choice; then no user starts checked.
     */
    private ArrayList<User> selectedUsers;
    private SeekHelpAdapter adapter;
    private TextView emptyView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setActionBarAsBack("求助好友");
        selectedUsers = getIntent().getParcelableArrayListExtra("SELECTED_USERS");

        ListView listView = (ListView) findViewById(R.id.lvSeekHelpFriends);
        emptyView = (TextView) findViewById(R.id.tvSeekHelpEmpty);
        adapter = new SeekHelpAdapter(users, this, selections);
        listView.setAdapter(adapter);

        Button confirmButton = (Button) findViewById(R.id.btSeekHelpConfirm);
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Collected in list order. If nothing is loaded the result is an empty list, still
                // returned with RESULT_OK.
                ArrayList<User> checked = new ArrayList<>();
                for (int i = 0; i < users.size(); i++) {
                    if (selections.get(i)) {
                        checked.add(users.get(i));
                    }
                }
                setResult(RESULT_OK, new Intent().putParcelableArrayListExtra("USERS", checked));
                finish();
            }
        });

        loadFriends();
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_seek_help;
    }

    private void loadFriends() {
        NetworkManager2.getInstance().getRelatedUsers(RELATION_FOLLOWING, 0, 0, 0L, new GenericVolleyListener<String>() {
            @Override
            public void onResponse(String response) {
                showFriends(response);
            }

            @Override
            public void onErrorResponse(VolleyError error) {
                ToastUtils2.showShort("网络链接失败，请检查网络");
                // The lists keep whatever they held; only the empty view is shown.
                emptyView.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * The answer is [status, [user, ...]]; a user chosen before stays checked.
     */
    private void showFriends(String response) {
        // Both lists are cleared first, so a nonzero status leaves an empty screen rather than
        // stale rows.
        users.clear();
        selections.clear();
        if (ResponseDecoder.getFirstStatus(response) == 0) {
            try {
                JSONArray array = new JSONArray(new JSONArray(response).getString(1));
                for (int i = 0; i < array.length(); i++) {
                    User user = new User();
                    user.initFromFriendsListJson(new JSONObject(array.getString(i)));
                    users.add(user);
                    // Matched with List.contains, which compares with User.equals, against the
                    // earlier choice.
                    selections.add(selectedUsers != null && selectedUsers.contains(user));
                }
            } catch (Exception e) {
                AppLog.logVerbose(TAG, "showFriends, error: " + e);
            }
        }
        emptyView.setVisibility(users.isEmpty() ? View.VISIBLE : View.GONE);
        adapter.notifyDataSetChanged();
    }
}
