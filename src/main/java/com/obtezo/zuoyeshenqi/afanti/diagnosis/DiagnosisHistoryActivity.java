package com.obtezo.zuoyeshenqi.afanti.diagnosis;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.obtezo.toptutor.R;
import com.obtezo.zuoyeshenqi.afanti.activity.BackActionBarActivity;
import com.obtezo.zuoyeshenqi.afanti.diagnosis.pojo.ReportPojo;
import com.obtezo.zuoyeshenqi.afanti.diagnosis.pojo.ReportResultPojo;

import java.util.ArrayList;
import java.util.List;

import unnamed.ApiResponse;
import unnamed.DiagnosisHistoryAdapter;
import unnamed.JsonHelper;
import unnamed.PayResponseUtils;
import unnamed.ResponseListener;
import unnamed.ToastUtil;
import unnamed.WBNetWorkManager;

/**
 * The user's earlier diagnosis reports (GET /api/mistake/reports, no filter); a row opens the
 * report page.
 */
public class DiagnosisHistoryActivity extends BackActionBarActivity {

    private ListView listView;
    private TextView emptyView;
    private final List<ReportPojo> reports = new ArrayList<ReportPojo>();
    private DiagnosisHistoryAdapter adapter;

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_diagnosis_history;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setActionBarAsBack(getString(R.string.diagnosis_history_title));
        listView = (ListView) findViewById(R.id.diagnosis_history_list);
        emptyView = (TextView) findViewById(R.id.diagnosis_history_empty);
        adapter = new DiagnosisHistoryAdapter(this, reports);
        listView.setAdapter(adapter);
        loadReports();
    }

    private void loadReports() {
        WBNetWorkManager.getInstance().getMistakeReports(0, 0, 0, 0, 0, 0, new ResponseListener<String>() {
            @Override
            public void onSuccess(String result) {
                ApiResponse apiResponse = TextUtils.isEmpty(result) ? null : PayResponseUtils.parseMeta(result);
                if (apiResponse == null) {
                    ToastUtil.showLong("请检查网络!");
                } else if (apiResponse.getStatus() != 0) {
                    ToastUtil.showShort(apiResponse.getMessage());
                } else {
                    ReportResultPojo pojo = JsonHelper.fromJson(PayResponseUtils.getData(result), ReportResultPojo.class);
                    reports.clear();
                    if (pojo != null && pojo.reports != null) {
                        reports.addAll(pojo.reports);
                    }
                    adapter.notifyDataSetChanged();
                }
                emptyView.setVisibility(reports.isEmpty() ? View.VISIBLE : View.GONE);
            }

            @Override
            public void onError(VolleyError error) {
                ToastUtil.showLong("请检查网络!");
                emptyView.setVisibility(reports.isEmpty() ? View.VISIBLE : View.GONE);
            }
        });
    }
}
