package com.obtezo.zuoyeshenqi.afanti.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.obtezo.toptutor.R;
import com.obtezo.zuoyeshenqi.afanti.basicclass.Question;
import com.obtezo.zuoyeshenqi.afanti.utils.UserInfo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.Callable;

import stubserver.StubServer;
import unnamed.QuestionHelper;

/**
 * Search history: the rows of the local searches, an answer arriving while it is open, the stored
 * search reopened, deleting.
 */
@RunWith(RobolectricTestRunner.class)
public class QuestionHistoryTest {

    @Before
    public void setUp() {
        StubServer.start().reset();
        UserInfo.getInstance().checkInstallId(RuntimeEnvironment.getApplication());
    }

    @Test
    public void answerArrivesInTheListAndASelectedSearchIsDeleted() throws Exception {
        Question answered = QuestionHelper.createQuestion(photo("q1.png"));
        QuestionHelper.createQuestion(photo("x1.png"));
        QuestionHistoryActivity activity = Robolectric.buildActivity(QuestionHistoryActivity.class).setup().get();
        final ListView list = (ListView) activity.findViewById(R.id.question_history_listview);
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2);

        // the answer arrives while the list is open: the search's row becomes an answered one
        QuestionHelper.submitQuestion(answered);
        waitFor(() -> answeredRow(list) != null);

        // opened again, the list reads the stored search: the question's text, and its answer
        QuestionHistoryActivity again = Robolectric.buildActivity(QuestionHistoryActivity.class).setup().get();
        final ListView stored = (ListView) again.findViewById(R.id.question_history_listview);
        waitFor(() -> stored.getAdapter() != null && answeredRow(stored) != null);
        View row = answeredRow(stored);
        assertTrue(MessageJobsTest.texts(row), MessageJobsTest.texts(row).contains("计算 (-3)+5-(-2) 的值"));
        row.findViewById(R.id.btnItemQuestionHistorySuccessBackground).performClick();
        QuestionDetailActivity detail = Robolectric.buildActivity(QuestionDetailActivity.class,
                shadowOf(again).getNextStartedActivityForResult().intent).setup().get();
        // scrolled down to the answer, below the photo
        ((com.handmark.pulltorefresh.library.PullToRefreshListView) detail.findViewById(R.id.lvQuestionDetail))
                .getRefreshableView().setSelection(1);
        String shown = PhotoSearchTest.answerShown(detail);
        assertTrue(shown, shown.contains("答案：4"));

        activity.findViewById(R.id.ivDel).performClick();
        activity.findViewById(R.id.btDelete).performClick();
        assertEquals("没有要删除的题", toast());

        answeredRow(list).findViewById(R.id.btnItemQuestionHistorySuccessBackground).performClick();
        activity.findViewById(R.id.btDelete).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_positive).performClick();
        waitFor(() -> "删除成功".equals(toast()));
        assertEquals(1, list.getAdapter().getCount());
        assertEquals(null, answeredRow(list));
    }

    private static String photo(String name) throws Exception {
        // named like the crop screen's output, <time>_cropped
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), name.replace(".", "_cropped."));
        Files.write(file.toPath(), Files.readAllBytes(Paths.get("stubs/server/data/question_images/" + name)));
        return file.getPath();
    }

    private static String toast() {
        if (ShadowToast.getLatestToast() == null) return null;
        return ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.title_tv)).getText().toString();
    }

    private static void waitFor(Callable<Boolean> done) throws Exception {
        long deadline = System.currentTimeMillis() + 60000;
        while (!done.call() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue("timed out", done.call());
    }

    /** The row of the first answered search (the adapter's answered type), or null. */
    private static View answeredRow(ListView list) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (list.getAdapter().getItemViewType(i) == 0) return list.getAdapter().getView(i, null, list);
        }
        return null;
    }
}
