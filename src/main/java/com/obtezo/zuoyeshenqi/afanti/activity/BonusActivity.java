/*
 * Loads the user's red packets once, when the screen opens, and lists them. onCreate hands the
 * bonuses list to the adapter and then calls loadBonuses, which sends a GET with the default
 * params while a progress dialog shows. The response callback closes the dialog and passes the raw
 * body to showBonuses. showBonuses checks the status, parses the data array into Bonus objects,
 * refills the same list in place and shows or hides the empty view. A network error only closes
 * the dialog and shows a toast, so the list stays as it was.
 */
package com.obtezo.zuoyeshenqi.afanti.activity;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.obtezo.toptutor.R;
import com.obtezo.zuoyeshenqi.afanti.basicclass.Bonus;
import com.obtezo.zuoyeshenqi.afanti.utils.ObtezoUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.ApiResult;
import unnamed.AppLog;
import unnamed.FormRequest;
import unnamed.JsonHelper;
import unnamed.NetworkManager;
import unnamed.RedPacketAdapter;
import unnamed.ResponseDecoder;
import unnamed.ToastUtils2;

/**
 * My red packets (bonuses): GET /pay_interface/red_packets/, whose data is a list of bonuses,
 * shown with the red packet rows.
 */
public class BonusActivity extends BackActionBarActivity {
    private ListView listView;
    private TextView emptyView;
    /**
     * Given to the adapter in onCreate and refilled in place by showBonuses, which then only
     * notifies the adapter; it is never replaced by a new list.
     */
    private final List<Bonus> bonuses = new ArrayList<>();
    private RedPacketAdapter adapter;

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_bonus;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setActionBarAsBack(getString(R.string.tutoring_bonus_title));
        listView = (ListView) findViewById(R.id.bonus_list);
        emptyView = (TextView) findViewById(R.id.bonus_empty);
        adapter = new RedPacketAdapter(this, bonuses);
        listView.setAdapter(adapter);
        loadBonuses();
    }

    private void loadBonuses() {
        // Both callbacks close this dialog, so the request ends it whether it succeeds or fails.
        showProgressDialog(getString(R.string.mytraing_loading));
        FormRequest request = new FormRequest.Builder()
                .setUrl(ObtezoUtils.apiHost + ObtezoUtils.PATH_RED_PACKETS)
                .setMethod(Request.Method.GET)
                .addDefaultParams()
                .setListener(new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        dismissProgress();
                        showBonuses(response);
                    }
                })
                .setErrorListener(new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        dismissProgress();
                        ToastUtils2.showShort("请检查网络!");
                    }
                }).build();
        NetworkManager.getInstance().addRequest(request);
    }

    private void showBonuses(String response) {
        // A null meta means the body could not be read as an API answer and is handled like a
        // network failure. A nonzero status shows the server's message. In both cases the list
        // keeps its old rows.
        ApiResult meta = ResponseDecoder.parseMeta(response);
        if (meta == null) {
            ToastUtils2.showShort("请检查网络!");
            return;
        }
        if (meta.getStatus() != 0) {
            ToastUtils2.showShort(meta.getMessage());
            return;
        }
        // "data" is the list of red packets itself.
        JSONArray list = null;
        // If the body is not a JSON object, this only logs; list stays null and the screen shows
        // as empty.
        try {
            list = new JSONObject(response).optJSONArray("data");
        } catch (JSONException e) {
            AppLog.logVerbose("BonusActivity", e.toString());
        }
        String data = list == null ? null : list.toString();
        // Cleared before parsing so that a reload replaces the rows instead of adding to them. For
        // example, a data of [] turns into the text "[]", parses to a zero-length array, and
        // leaves the list empty with the empty view shown.
        bonuses.clear();
        if (!TextUtils.isEmpty(data)) {
            Bonus[] items = JsonHelper.fromJson(data, Bonus[].class);
            if (items != null) {
                bonuses.addAll(Arrays.asList(items));
            }
        }
        adapter.notifyDataSetChanged();
        emptyView.setVisibility(bonuses.isEmpty() ? View.VISIBLE : View.GONE);
    }
}
