package com.obtezo.zuoyeshenqi.afanti.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.obtezo.toptutor.R;
import com.obtezo.toptutor.UserTaps;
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
import unnamed.SearchResult;

/**
 * Search history: the rows of the local searches, a failed upload retried from its row, an answer
 * arriving while it is open, the stored search reopened, deleting, back.
 */
@RunWith(RobolectricTestRunner.class)
public class QuestionHistoryTest {

    private StubServer server;

    @Before
    public void setUp() {
        server = StubServer.start();
        server.reset();
        UserInfo.getInstance().checkInstallId(RuntimeEnvironment.getApplication());
    }

    @Test
    public void answerArrivesInTheListAndASelectedSearchIsDeleted() throws Exception {
        Question answered = QuestionHelper.createQuestion(photo("q1.png"));
        Question failed = QuestionHelper.createQuestion(photo("x1.png"));
        QuestionHistoryActivity activity = Robolectric.buildActivity(QuestionHistoryActivity.class).setup().get();
        final ListView list = (ListView) activity.findViewById(R.id.question_history_listview);
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2);

        // offline, an upload fails at once; back online, its row retries it
        ConnectivityManager network = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = network.getActiveNetworkInfo();
        shadowOf(network).setActiveNetworkInfo(null);
        QuestionHelper.submitQuestion(failed);
        waitFor(() -> status(list, failed) == -1);
        shadowOf(network).setActiveNetworkInfo(online);
        UserTaps.tap(UserTaps.shownRow(list, position(list, failed)).findViewById(R.id.llItemQuestionHistoryStatus));
        waitFor(() -> server.called("/image_search/submit_image_and_get_result/v1/") && status(list, failed) >= 0);
        assertTrue(status(list, failed) >= 0);

        // the answer arrives while the list is open: the search's row becomes an answered one
        QuestionHelper.submitQuestion(answered);
        waitFor(() -> answeredRow(list) != null);

        // opened again, the list reads the stored search: the question's text, and its answer
        QuestionHistoryActivity again = Robolectric.buildActivity(QuestionHistoryActivity.class).setup().get();
        final ListView stored = (ListView) again.findViewById(R.id.question_history_listview);
        waitFor(() -> stored.getAdapter() != null && answeredRow(stored) != null);
        View row = answeredRow(stored);
        assertTrue(MessageJobsTest.texts(row), MessageJobsTest.texts(row).contains("计算 (-3)+5-(-2) 的值"));
        UserTaps.tap(row.findViewById(R.id.btnItemQuestionHistorySuccessBackground));
        QuestionDetailActivity detail = Robolectric.buildActivity(QuestionDetailActivity.class,
                shadowOf(again).getNextStartedActivityForResult().intent).setup().get();
        // scrolled down to the answer, below the photo
        ((com.handmark.pulltorefresh.library.PullToRefreshListView) detail.findViewById(R.id.lvQuestionDetail))
                .getRefreshableView().setSelection(1);
        String shown = PhotoSearchTest.answerShown(detail);
        assertTrue(shown, shown.contains("答案：4"));

        // the edit panel shows only in edit mode
        View editPanel = activity.findViewById(R.id.rlEditPanel);
        assertEquals(View.GONE, editPanel.getVisibility());
        UserTaps.tap(activity.findViewById(R.id.ivDel));
        UserTaps.tap(activity.findViewById(R.id.btDelete));
        assertEquals("没有要删除的题", toast());

        UserTaps.tap(answeredRow(list).findViewById(R.id.btnItemQuestionHistorySuccessBackground));
        UserTaps.tap(activity.findViewById(R.id.btDelete));
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_positive).performClick();
        waitFor(() -> "删除成功".equals(toast()));
        assertEquals(1, list.getAdapter().getCount());
        assertEquals(null, answeredRow(list));
        assertEquals(View.GONE, editPanel.getVisibility());

        UserTaps.tap(activity.findViewById(R.id.back));
        assertTrue(activity.isFinishing());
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

    /** The row of the first answered search (the adapter's answered type) as the list shows it, or null. */
    private static View answeredRow(ListView list) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (list.getAdapter().getItemViewType(i) == 0) return UserTaps.shownRow(list, i);
        }
        return null;
    }

    /** The row of this search, or -1. */
    private static int position(ListView list, Question search) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            if (item instanceof Question && search.getTitle().equals(((Question) item).getTitle())) return i;
        }
        return -1;
    }

    /** The status its row shows for this search (-1 failed, -2 uploading, 0 and up once the server has it). */
    private static int status(ListView list, Question search) {
        return ((SearchResult) list.getAdapter().getItem(position(list, search))).getStatus().questionStatus;
    }

    /** The row at this position as the list shows it, scrolled into view. */
}
