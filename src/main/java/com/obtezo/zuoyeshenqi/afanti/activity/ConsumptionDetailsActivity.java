/*
 * Shows what one tutoring session cost, as plain "key: value" lines. onCreate works out the record
 * id and loads only when an id was found. loadConsumeInfo sends the GET with the default params
 * and the IMEI. showConsumeInfo checks the status, reads the data object and writes each field
 * into one text view. Every failure ends in a toast or a blank view; nothing is retried.
 */
package com.obtezo.zuoyeshenqi.afanti.activity;

import android.os.Bundle;
import android.text.TextUtils;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.obtezo.toptutor.R;
import com.obtezo.zuoyeshenqi.afanti.utils.ObtezoUtils;
import com.obtezo.zuoyeshenqi.afanti.whiteboard.WhiteBoardConnectInfo;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

import unnamed.ApiResult;
import unnamed.FormRequest;
import unnamed.NetworkManager;
import unnamed.ResponseDecoder;
import unnamed.ToastUtils2;

/**
 * The cost of one finished tutoring session: GET /white_board/tutor_records/{id}/consume_info/.
 * The record comes as TUTOR_ID, or inside the session's CONNECT_INFO; each item
 * of the answer's data is shown as one line.
 */
public class ConsumptionDetailsActivity extends BackActionBarActivity {
    private TextView detailsView;
    /**
     * Stays -1 when no id arrives. Any negative value means there is no record: no request is made
     * and the text stays blank.
     */
    private int tutorRecordId;

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_consumption_details;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setActionBarAsBack(getString(R.string.tutoring_consumption_title));
        detailsView = (TextView) findViewById(R.id.consumption_details_text);
        tutorRecordId = getIntent().getIntExtra("TUTOR_ID", -1);
        // Read after TUTOR_ID, so a connect info that carries tutor info wins. For example,
        // TUTOR_ID 12 with a tutorRecordId of 30 loads record 30.
        WhiteBoardConnectInfo connectInfo = getIntent().getParcelableExtra("CONNECT_INFO");
        if (connectInfo != null && connectInfo.tutorInfo != null) {
            tutorRecordId = connectInfo.tutorInfo.tutorRecordId;
        }
        if (tutorRecordId >= 0) {
            loadConsumeInfo();
        }
    }

    private void loadConsumeInfo() {
        showProgressDialog(getString(R.string.mytraing_loading));
        // The id is part of the path, so it must be set before this runs; onCreate calls this only
        // for ids of 0 or more.
        FormRequest request = new FormRequest.Builder()
                .setUrl(ObtezoUtils.apiHost + "/white_board/tutor_records/" + tutorRecordId + "/consume_info/")
                .setMethod(Request.Method.GET)
                .addDefaultParams()
                .addImei()
                .setListener(new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        dismissProgress();
                        showConsumeInfo(response);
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

    private void showConsumeInfo(String response) {
        ApiResult meta = ResponseDecoder.parseMeta(response);
        if (meta == null) {
            ToastUtils2.showShort("请检查网络!");
            return;
        }
        if (meta.getStatus() != 0) {
            ToastUtils2.showShort(meta.getMessage());
            return;
        }
        // Empty data returns silently, without the toast that the status checks above show.
        String data = ResponseDecoder.getData(response);
        if (TextUtils.isEmpty(data)) {
            return;
        }
        try {
            JSONObject info = new JSONObject(data);
            StringBuilder text = new StringBuilder();
            // Every key of the data object becomes one line. opt returns the raw value, so a
            // nested object or array shows as JSON text and a JSON null shows as null.
            Iterator<String> keys = info.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                text.append(key).append(": ").append(info.opt(key)).append('\n');
            }
            // trim drops the final newline. For example, {"a":1,"b":2} gives "a: 1\nb: 2".
            detailsView.setText(text.toString().trim());
        } catch (JSONException e) {
            // Reached when data is not a JSON object, for example an array; the text keeps
            // whatever it showed before.
            ToastUtils2.showShort("获取数据错误!");
        }
    }
}
