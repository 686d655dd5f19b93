/*
 * Lists the knowledge points for one grade and subject, and opens PracticeNewActivity for the
 * point that is tapped. The title joins the grade name at grade_index with the subject. The list
 * starts empty and is filled when the request returns, with the children of the first returned
 * item. A tap passes id type 0 with the grade index, subject, knowledge id and name.
 */
package com.obtezo.zuoyeshenqi.afanti.practice;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.android.volley.VolleyError;
import com.obtezo.toptutor.R;
import com.obtezo.zuoyeshenqi.afanti.activity.BackActionBarActivity;
import com.obtezo.zuoyeshenqi.afanti.practice.pojo.PracticeKnowledgePojo;
import com.obtezo.zuoyeshenqi.afanti.practice.pojo.PracticeKnowledgesPojo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import unnamed.ResponseDecoder;
import unnamed.ApiResult;
import unnamed.GenericVolleyListener;
import unnamed.WBNetWorkManager;
import unnamed.PracticeKnowledgeAdapter;
import unnamed.PracticeSession;
import unnamed.JsonHelper;
import unnamed.ToastUtils2;

public class PracticeQuestionListActivity extends BackActionBarActivity {
    private String subject;
    private int gradeIndex;
    private ListView listView;
    private PracticeKnowledgeAdapter adapter;

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_practice_question_list;
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        subject = getIntent().getStringExtra("subject");
        gradeIndex = getIntent().getIntExtra("grade_index", 0);
        // grade_index must be a valid position in practice_grades, or get throws; the default is
        // 0.
        List<String> grades = Arrays.asList(getResources().getStringArray(R.array.practice_grades));
        setActionBarAsBack(grades.get(gradeIndex) + subject);
        bindViews();
        setupList();
    }

    private void bindViews() {
        listView = (ListView) findViewById(R.id.question_result);
    }

    private void setupList() {
        // The adapter starts empty, so the list shows nothing until loadKnowledge's response
        // arrives.
        adapter = new PracticeKnowledgeAdapter(this, new ArrayList());
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                PracticeKnowledgePojo item = adapter.getItemAt(position);
                Intent intent = new Intent(PracticeQuestionListActivity.this, PracticeNewActivity.class);
                // 0 matches PracticeNewActivity.ID_TYPE_KNOWLEDGE.
                intent.putExtra("id_type", 0);
                intent.putExtra("grade_index", gradeIndex);
                intent.putExtra("subject", subject);
                intent.putExtra("knowledge_id", item.id);
                intent.putExtra("knowledge_name", item.name);
                startActivity(intent);
            }
        });
        loadKnowledge();
    }

    private void loadKnowledge() {
        // The stage name for the grade index and the subject are joined into one key, which
        // subjectIdOf maps to the id sent with the request.
        String stage = PracticeSession.stageName(this.gradeIndex);
        stage = stage + this.subject;
        GenericVolleyListener<String> listener = new GenericVolleyListener<String>() {
            @Override
            public void onResponse(String response) {
                if (!TextUtils.isEmpty(response)) {
                    ApiResult apiResult = ResponseDecoder.parseMeta(response);
                    if (apiResult == null) {
                        ToastUtils2.showLong("请检查网络!");
                    } else if (apiResult.getStatus() == 0) {
                        PracticeKnowledgesPojo knowledges = JsonHelper.fromJson(ResponseDecoder.getData(response), PracticeKnowledgesPojo.class);
                        if (knowledges != null && knowledges.items != null && knowledges.items.size() > 0) {
                            // Only the first top-level item's children are shown; a null or empty
                            // result leaves the list unchanged.
                            PracticeQuestionListActivity.this.adapter.setItems(knowledges.items.get(0).children);
                        }
                    }
                }
            }

            @Override
            public void onError(VolleyError error) {
            }
        };
        WBNetWorkManager.getInstance().getKnowledgeHandouts(PracticeSession.subjectIdOf(stage), listener);
    }
}
