/*
 * Shows the outcome of the practice held in PracticeSession: a summary line with the number of
 * questions and the right and wrong counts, and a grid with one cell per question. Tapping a cell
 * stores that position as the session's current index and closes this screen, so control returns
 * to the screen that started it.
 */
package com.obtezo.zuoyeshenqi.afanti.practice;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;

import com.obtezo.toptutor.R;
import com.obtezo.zuoyeshenqi.afanti.activity.BackActionBarActivity;

import unnamed.PracticeResultAdapter;
import unnamed.PracticeSession;

/**
 * The result of a submitted practice: how many questions were right and wrong, and one cell per
 * question; a cell goes back to the practice screen on that question, with its answer shown.
 */
public class PracticeResultActivity extends BackActionBarActivity {

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_practice_result_new;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setActionBarAsBack(getString(R.string.practice_result_title));
        TextView summary = (TextView) findViewById(R.id.practice_result_summary);
        // The format string gets three arguments in this order: total items, correct count, wrong
        // count; for example, 10 questions with 7 right and 3 wrong give 10, 7, 3.
        summary.setText(getString(R.string.practice_result_summary, PracticeSession.getItems().size(),
                PracticeSession.countCorrect(), PracticeSession.countWrong()));
        GridView grid = (GridView) findViewById(R.id.practice_result_grid);
        // The summary and the adapter read the same session list, so grid position i is item i of
        // PracticeSession.getItems().
        grid.setAdapter(new PracticeResultAdapter(this, PracticeSession.getItems()));
        grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // PracticeNewActivity moves to this question when it resumes.
                PracticeSession.setCurrentIndex(position);
                // The index is set before finish, so it is already in place when the earlier
                // screen resumes.
                finish();
            }
        });
    }
}
