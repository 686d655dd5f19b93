/*
 * Walks one practice set through four screens, each built by Robolectric from the Intent the
 * previous screen started. The question list loads knowledge points from the stub server, and the
 * first point opens PracticeNewActivity, whose questions are read through PracticeSession's static
 * item list. Answers go in through the same PracticeJsBridge the web page calls. Submitting leads
 * to PracticeResultActivity, and PracticeRecordActivity then lists the finished set.
 * TextbookAnswerFlowTest.waitFor covers every asynchronous load.
 */
package com.obtezo.zuoyeshenqi.afanti.study;

import static com.obtezo.zuoyeshenqi.afanti.study.TextbookAnswerFlowTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.obtezo.toptutor.R;
import com.obtezo.zuoyeshenqi.afanti.practice.PracticeNewActivity;
import com.obtezo.zuoyeshenqi.afanti.practice.PracticeQuestionListActivity;
import com.obtezo.zuoyeshenqi.afanti.practice.PracticeRecordActivity;
import com.obtezo.zuoyeshenqi.afanti.practice.PracticeResultActivity;
import com.obtezo.zuoyeshenqi.afanti.practice.pojo.PracticeItemPojo;
import com.obtezo.zuoyeshenqi.afanti.practice.pojo.PracticeRecordPojo;
import com.obtezo.zuoyeshenqi.afanti.utils.UserInfo;

import java.io.InputStream;
import java.net.URL;
import java.util.List;
import java.util.Scanner;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import stubserver.StubServer;
import unnamed.PracticeRecordAdapter;
import unnamed.PracticeSession;

/** Practice tab: knowledge point -> a set of questions -> answers graded by the server -> result and history. */
@RunWith(RobolectricTestRunner.class)
public class PracticeFlowTest {

    @Before
    public void setUp() {
        // Each test starts from a reset stub server, so the three points and three questions below
        // come from its fresh data.
        StubServer.start().reset();
        UserInfo.getInstance().checkInstallId(RuntimeEnvironment.getApplication());
    }

    @Test
    public void knowledgePointSetIsAnsweredSubmittedAndListedInHistory() throws Exception {
        // PracticeGradeAdapter passes the grade index and the subject's name.
        PracticeQuestionListActivity list = Robolectric.buildActivity(PracticeQuestionListActivity.class,
                new Intent().putExtra("grade_index", 6).putExtra("subject", "数学")).setup().get();
        final ListView points = (ListView) list.findViewById(R.id.question_result);
        // The points arrive asynchronously; the stub server holds three for grade index 6 and this
        // subject.
        assertTrue(waitFor(() -> points.getAdapter().getCount() == 3));
        // The view argument is null and both position and id are 0, which is enough to fire the
        // list's item-click listener for the first point.
        points.performItemClick(null, 0, 0);
        Intent open = shadowOf(list).getNextStartedActivity();
        assertEquals("有理数", open.getStringExtra("knowledge_name"));

        PracticeNewActivity practice = Robolectric.buildActivity(PracticeNewActivity.class, open).setup().get();
        // PracticeSession.getItems() is static and filled once the questions arrive, so the test
        // reads the same list the activity grades.
        assertTrue(waitFor(() -> PracticeSession.getItems().size() == 3));
        // each question shows on the web host's practice page, which the app fills through its script
        ViewPager pages = (ViewPager) practice.findViewById(R.id.practice_questions);
        assertTrue(waitFor(() -> pages.getChildCount() > 0));
        // Fetches the page the first WebView last loaded and reads it whole; the "\A" delimiter
        // makes Scanner return the entire stream as one token. The HTML must carry the practice
        // title and the aftPracticeInit function that the app's script fills.
        try (InputStream page = new URL(shadowOf((WebView) pages.getChildAt(0)).getLastLoadedUrl()).openStream()) {
            String html = new Scanner(page, "UTF-8").useDelimiter("\\A").next();
            assertTrue(html, html.contains("<title>练习</title>") && html.contains("function aftPracticeInit"));
        }
        List<PracticeItemPojo> items = PracticeSession.getItems();
        // An inner-class instance bound to this activity, so its calls land exactly as the page's
        // calls would.
        PracticeNewActivity.PracticeJsBridge page = practice.new PracticeJsBridge();
        page.doExercises(String.valueOf(items.get(0).question_id), items.get(0).answer_option);
        // The second answer is lowercased, so the "2 right" summary below holds only if a
        // lowercased option is still graded right.
        page.doExercises(String.valueOf(items.get(1).question_id), items.get(1).answer_option.toLowerCase());

        // One question left: submitting asks first.
        practice.findViewById(R.id.practice_submit).performClick();
        // With two of three answered, submitting shows a confirmation dialog instead of sending;
        // dismissing it leaves the set open.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        ShadowDialog.getLatestDialog().dismiss();

        // Chooses an option that differs from the correct one: "B" when the answer is "A",
        // otherwise "A".
        String wrong = "A".equals(items.get(2).answer_option) ? "B" : "A";
        page.doExercises(String.valueOf(items.get(2).question_id), wrong);
        practice.findViewById(R.id.practice_submit).performClick();
        final Intent[] next = {null};
        // getNextStartedActivity removes the Intent it returns, so it is kept in a one-element
        // array, the form a lambda can write to.
        assertTrue(waitFor(() -> (next[0] = shadowOf(practice).getNextStartedActivity()) != null));
        assertEquals(PracticeResultActivity.class.getName(), next[0].getComponent().getClassName());
        PracticeResultActivity result = Robolectric.buildActivity(PracticeResultActivity.class, next[0]).setup().get();
        // Three questions: two right (exact and lowercased) and one deliberately wrong.
        assertEquals("共3题，答对2题，答错1题",
                ((TextView) result.findViewById(R.id.practice_result_summary)).getText().toString());

        PracticeRecordActivity records = Robolectric.buildActivity(PracticeRecordActivity.class).setup().get();
        final PracticeRecordAdapter[] adapter = {null};
        // Waits for the first fragment, its adapter field and at least one record; the array
        // carries the adapter out of the lambda.
        assertTrue(waitFor(() -> records.getSupportFragmentManager().getFragments().size() > 0
                && (adapter[0] = ((unnamed.PracticeRecordsFragment) records.getSupportFragmentManager().getFragments().get(0)).adapter) != null
                && adapter[0].getRecords().size() > 0));
        // The last record is the one checked, so records already in the list do not affect the
        // test.
        PracticeRecordPojo last = adapter[0].getRecords().get(adapter[0].getRecords().size() - 1);
        assertEquals("有理数 2/3", last.point + " " + last.right_count + "/" + last.total_count);
    }
}
