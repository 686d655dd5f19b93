/*
 * Fetches the daily study history once on creation and lists it. loadHistory posts a form request
 * through the shared NetworkManager, and its listener passes the raw answer to parseHistory, which
 * returns display lines or null. The adapter and the empty-text view set up in onCreate are what
 * the listener writes to, so they must exist before loadHistory runs. Any failure, whether network
 * or parsing, ends in the same short toast and leaves the list as it was.
 */
package com.obtezo.zuoyeshenqi.afanti.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.obtezo.toptutor.R;
import com.obtezo.zuoyeshenqi.afanti.utils.ObtezoUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import unnamed.FormRequest;
import unnamed.GenericVolleyListener;
import unnamed.NetworkManager;
import unnamed.StudyClockManager;
import unnamed.ToastUtil;

/**
 * Study clock history (ppuc channel): one line per day, newest first, from /tools/study_history/
 * (answer [{"status":0}, {"history":[{"date":"20261213","duration":seconds}, ...]}]).
 */
public class StudyClockHistoryActivity extends BackActionBarActivity {
    private ArrayAdapter<String> adapter;
    private TextView emptyText;

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_study_clock_history;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setActionBarAsBack("学习记录");
        ListView list = (ListView) findViewById(R.id.study_clock_history_list);
        emptyText = (TextView) findViewById(R.id.study_clock_history_empty);
        // Backed by a mutable empty list so that clear and addAll in the listener can change it.
        adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, new ArrayList<String>());
        list.setAdapter(adapter);
        loadHistory();
    }

    private void loadHistory() {
        GenericVolleyListener<String> listener = new GenericVolleyListener<String>() {
            @Override
            public void onResponse(String response) {
                List<String> lines = parseHistory(response);
                // A null result means a bad status or an unreadable body; in that case the list
                // and the empty view stay as they were.
                if (lines == null) {
                    ToastUtil.showShort("加载失败");
                    return;
                }
                adapter.clear();
                adapter.addAll(lines);
                // Only a successful answer with no days makes the empty text visible here.
                emptyText.setVisibility(lines.isEmpty() ? View.VISIBLE : View.GONE);
            }

            @Override
            public void onError(VolleyError error) {
                ToastUtil.showShort("加载失败");
            }
        };
        FormRequest request = new FormRequest.Builder()
                .setUrl(ObtezoUtils.apiBaseUrl + ObtezoUtils.PATH_TOOLS_STUDY_HISTORY)
                .setMethod(Request.Method.POST)
                .addCommonParams()
                .setListener(listener)
                .setErrorListener(listener)
                .build();
        NetworkManager.getInstance().addRequest(request);
    }

    /** "date  hh:mm:ss" per entry, or null when the status is not 0 or the answer is unreadable. */
    private List<String> parseHistory(String response) {
        try {
            JSONArray array = new JSONArray(response);
            // The first array element carries the status; a missing key reads as -1 and so counts
            // as failure.
            if (array.getJSONObject(0).optInt("status", -1) != 0) {
                return null;
            }
            // A missing index or key, or a wrong type, throws, and the catch below turns that into
            // null instead of a partial list.
            JSONArray history = array.getJSONObject(1).getJSONArray("history");
            List<String> lines = new ArrayList<>();
            StudyClockManager clock = StudyClockManager.getInstance(this);
            for (int i = 0; i < history.length(); i++) {
                JSONObject day = history.getJSONObject(i);
                // Each line is the date string exactly as sent, two spaces, then the duration in
                // seconds formatted by StudyClockManager.
                lines.add(day.getString("date") + "  " + clock.formatDuration(day.getInt("duration")));
            }
            return lines;
        } catch (Exception e) {
            return null;
        }
    }
}
