/*
 * Exercises wrong-answer reporting on a real search result. The test copies a sample image into
 * app storage, submits it as a question, and polls the app database for up to 60 s until the
 * stored question has a search result id. It then opens the feedback screen twice with that id.
 * The first report must succeed and finish the screen with RESULT_OK. The second report of the
 * same kind must be refused and leave the screen open.
 */
package com.obtezo.zuoyeshenqi.afanti.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.obtezo.toptutor.R;
import com.obtezo.zuoyeshenqi.afanti.basicclass.Question;
import com.obtezo.zuoyeshenqi.afanti.utils.UserInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

import stubserver.StubServer;
import unnamed.AppDatabaseHelper;
import unnamed.QuestionHelper;

/** Reporting a wrong answer of a photo search: nothing chosen can't be sent; one report a kind. */
@RunWith(RobolectricTestRunner.class)
public class AnswerFeedbackTest {

    @Test
    public void wrongAnswerIsReportedOnce() throws Exception {
        StubServer.start().reset();
        UserInfo.getInstance().checkInstallId(RuntimeEnvironment.getApplication());
        File photo = new File(RuntimeEnvironment.getApplication().getFilesDir(), "1_cropped.png");
        // The copy lives in the app's files directory under the path that the database lookup
        // below searches by.
        Files.write(photo.toPath(), Files.readAllBytes(Paths.get("stubs/server/data/question_images/q1.png")));
        Question question = QuestionHelper.createQuestion(photo.getPath());
        QuestionHelper.submitQuestion(question);
        long deadline = System.currentTimeMillis() + 60000;
        Question stored = null;
        // Both a missing row and an id of 0 or less keep the loop polling.
        while ((stored == null || stored.getSearchResultQuestionId() <= 0) && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
            stored = AppDatabaseHelper.getDefaultInstance().findQuestionByImageName(photo.getPath());
        }
        // The search id travels as a string extra; answer_id is a fixed value.
        Intent intent = new Intent().putExtra("image_search_id", String.valueOf(stored.getSearchResultQuestionId()))
                .putExtra("answer_id", "Q1001");

        AnswerFeedbackActivity first = Robolectric.buildActivity(AnswerFeedbackActivity.class, intent).setup().get();
        // Submit starts disabled because no kind of problem is chosen yet.
        assertFalse(first.findViewById(R.id.submit).isEnabled());
        first.findViewById(R.id.answer_wrong).performClick();
        assertTrue(first.findViewById(R.id.submit).isEnabled());
        first.findViewById(R.id.submit).performClick();
        assertEquals("反馈成功", waitForToast());
        assertEquals(Activity.RESULT_OK, shadowOf(first).getResultCode());
        assertTrue(first.isFinishing());

        // Cleared so that waitForToast, which returns on any toast, can't return the first
        // screen's text.
        ShadowToast.reset();
        AnswerFeedbackActivity again = Robolectric.buildActivity(AnswerFeedbackActivity.class, intent).setup().get();
        again.findViewById(R.id.answer_wrong).performClick();
        again.findViewById(R.id.submit).performClick();
        assertEquals("此题已反馈", waitForToast());
        // A refused report leaves the screen open.
        assertFalse(again.isFinishing());
    }

    private static String waitForToast() throws Exception {
        long deadline = System.currentTimeMillis() + 30000;
        // Returns null if no toast appears within 30 s, and the caller's equality check then
        // fails.
        while (ShadowToast.getTextOfLatestToast() == null && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        return ShadowToast.getTextOfLatestToast();
    }
}
