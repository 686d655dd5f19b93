/*
 * Shows the answer sheet for the current practice as a grid built from the items held by
 * PracticeSession, and lets the user either jump to one item or submit every answer. Tapping a
 * cell hands the cell's position back to the launching screen as "click_item" with RESULT_OK and
 * closes the sheet. Submitting first asks for confirmation when PracticeSession reports unanswered
 * questions. It then turns every item into JSON and posts it together with the practice id taken
 * from the launching intent. When the server returns status 0, it broadcasts a
 * FinishedRefreshEvent, sets result code 10000 and closes.
 */
package com.obtezo.zuoyeshenqi.afanti.practice;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;

import com.android.volley.VolleyError;
import com.obtezo.toptutor.R;
import com.obtezo.zuoyeshenqi.afanti.activity.BackActionBarActivity;
import com.obtezo.zuoyeshenqi.afanti.diagnosis.widget.GridViewWithHeaderAndFooter;
import com.obtezo.zuoyeshenqi.afanti.practice.pojo.PracticeItemPojo;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.Dialogs;
import unnamed.ApiResult;
import unnamed.ResponseDecoder;
import unnamed.GenericVolleyListener;
import unnamed.WBNetWorkManager;
import unnamed.PracticeAnswerAdapter;
import unnamed.FinishedRefreshEvent;
import unnamed.PracticeSession;
import unnamed.PracticeDialogs;
import unnamed.ToastUtils2;
import unnamed.EventBus;

public class PracticeAnswerActivity extends BackActionBarActivity {

    private GridViewWithHeaderAndFooter resultGrid;
    private PracticeAnswerAdapter adapter;
    private int practiceId;
    private boolean isDraft;

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_practice_answer;
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setActionBarAsBack("答题卡");
        // initGridView must run before initData, because the header has to be attached before
        // initData gives the grid its adapter.
        initGridView();
        initData();
    }

    private void initGridView() {
        // The header is inflated with no parent, so it takes no layout params from a container;
        // the grid places it as a header row.
        View header = ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE)).
                inflate(R.layout.item_practice_answer_header, null);
        resultGrid = (GridViewWithHeaderAndFooter) findViewById(R.id.practice_answer_result);
        // A fully transparent selector means a tapped cell shows no highlight.
        resultGrid.setSelector(new ColorDrawable(0));
        resultGrid.addHeaderView(header);
    }

    private void initData() {
        // If the intent has no "practice_id" extra, this falls back to 0, and that 0 is then sent
        // on submit.
        practiceId = getIntent().getIntExtra("practice_id", 0);
        isDraft = getIntent().getBooleanExtra("is_tmp", false);
        adapter = new PracticeAnswerAdapter(this, PracticeSession.getItems());
        resultGrid.setAdapter(adapter);
        resultGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent result = new Intent();
                // The position is passed on exactly as the grid reports it, so the caller must
                // read it in the same index space.
                result.putExtra("click_item", position);
                setResult(RESULT_OK, result);
                finish();
            }
        });
    }

    @Override
    public void onActionBarBackClick() {
        finish();
    }

    /**
     * The View parameter gives this method the click-handler signature; the view itself is never
     * read.
     */
    public void onClickSubmit(View v) {
        // 有未答题目时先弹框确认
        if (PracticeSession.hasUnanswered()) {
            final PracticeDialogs.SubmitDialog dialog = new PracticeDialogs.SubmitDialog(this);
            dialog.setListener(new Dialogs.BackDialog.BackDialogListener() {

                @Override
                public void onSubmit() {
                    dialog.dismiss();
                    submitAnswers();
                }

                @Override
                public void onCancel() {
                    dialog.dismiss();
                }
            });
            dialog.show();
        } else {
            submitAnswers();
        }
    }

    private void submitAnswers() {
        JSONArray questionWithStatus = new JSONArray();
        // Each item becomes {question_id, status, submit_answer}, with a null answer sent as "".
        // If a put throws, that item is only logged and left out, so the array can be shorter than
        // the item list.
        for (PracticeItemPojo questioninfo : PracticeSession.getItems()) {
            JSONObject questionDetail = new JSONObject();
            try {
                questionDetail.put("question_id", questioninfo.question_id);
                questionDetail.put("status", questioninfo.status);
                questionDetail.put("submit_answer", questioninfo.submit_answer == null ? "" : questioninfo.submit_answer);
                questionWithStatus.put(questionDetail);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // The whole array goes over the network as one JSON string.
        WBNetWorkManager.getInstance().submitPractice(practiceId, questionWithStatus.toString(), new GenericVolleyListener<String>() {
            @Override
            public void onSuccess(String response) {
                // For an empty response nothing happens, and the sheet stays open.
                if (!TextUtils.isEmpty(response)) {
                    ApiResult apiResult = ResponseDecoder.parseMeta(response);
                    // When the meta block cannot be parsed, a long toast is shown and the sheet
                    // stays open.
                    if (apiResult == null) {
                        ToastUtils2.showLong("请检查网络!");
                        return;
                    }
                    // Only status 0 counts as success. Any other status shows the server's message
                    // in a short toast and keeps the sheet open.
                    if (apiResult.getStatus() == 0) {
                        EventBus.getDefault().post(new FinishedRefreshEvent());
                        setResult(10000);
                        finish();
                    } else {
                        ToastUtils2.showShort(apiResult.getMessage());
                    }
                }
            }

            @Override
            public void onError(VolleyError error) {
            }
        });

    }

}
