/*
 * Covers the textbook-answer search against the stub server: bar-code lookup, the manual grade,
 * subject and publisher filter, the answer pages and a problem report. search() types a bar code
 * and builds the result screen from the Intent that main started. shownBook finds a book row that
 * has been laid out. waitFor is the shared polling helper that the other study tests import
 * statically.
 */
package com.obtezo.zuoyeshenqi.afanti.study;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.view.View;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.obtezo.toptutor.R;
import com.obtezo.toptutor.UserTaps;
import com.obtezo.zuoyeshenqi.afanti.activity.HomeworkAnswerDetailActivity;
import com.obtezo.zuoyeshenqi.afanti.activity.HomeworkFeedbackActivity;
import com.obtezo.zuoyeshenqi.afanti.activity.HomeworkManualSearchActivity;
import com.obtezo.zuoyeshenqi.afanti.activity.HomeworkSearchMainActivity;
import com.obtezo.zuoyeshenqi.afanti.activity.HomeworkSearchResultActivity;
import com.obtezo.zuoyeshenqi.afanti.entity.HomeworkEntity;

import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubserver.StubServer;
import com.obtezo.zuoyeshenqi.afanti.utils.UserInfo;

/** Textbook answers: bar code -> found books -> answer pages -> a problem report to the server. */
@RunWith(RobolectricTestRunner.class)
public class TextbookAnswerFlowTest {

    @Before
    public void setUp() {
        // Every test starts from a reset stub server, so called(...) and log() reflect only this
        // test's requests.
        StubServer.start().reset();
        UserInfo.getInstance().checkInstallId(RuntimeEnvironment.getApplication());
    }

    /**
     * Polls done until it returns true or about 5 seconds of wall time have passed, idling the
     * main looper and sleeping 20 ms between calls. It returns the last value instead of failing,
     * so callers wrap it in assertTrue; any exception from done propagates.
     */
    static boolean waitFor(Callable<Boolean> done) throws Exception {
        long deadline = System.currentTimeMillis() + 5000;
        boolean ok;
        // done is called before any idling, so a condition that already holds returns at once;
        // after the deadline it is called one last time.
        while (!(ok = done.call()) && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        return ok;
    }

    private HomeworkSearchResultActivity search(String barCode) {
        HomeworkSearchMainActivity main = Robolectric.buildActivity(HomeworkSearchMainActivity.class).setup().get();
        ((EditText) main.findViewById(R.id.et_bar_code)).setText(barCode);
        // The search button is enabled for this 13-digit code; the 5-digit code in
        // shortOrUnknownBarCodeFindsNothing leaves it disabled.
        assertTrue(main.findViewById(R.id.bt_search).isEnabled());
        main.findViewById(R.id.bt_search).performClick();
        Intent next = shadowOf(main).getNextStartedActivity();
        return Robolectric.buildActivity(HomeworkSearchResultActivity.class, next).setup().get();
    }

    @Test
    public void barCodeFindsBookWhosePagesAndFeedbackReachTheServer() throws Exception {
        HomeworkSearchResultActivity result = search("9787107001011");
        final ListView list = ((PullToRefreshListView) result.findViewById(R.id.lv_homework)).getRefreshableView();
        // The list loads asynchronously, so the test polls until a book row is laid out, then
        // fetches that row again to use it.
        assertTrue(waitFor(() -> shownBook(list) != null));
        View row = shownBook(list);
        assertEquals("数学 三年级上册", ((TextView) row.findViewById(R.id.tv_book_title)).getText().toString());
        UserTaps.tap(row.findViewById(R.id.rl_book_main));
        Intent open = shadowOf(result).getNextStartedActivity();

        HomeworkAnswerDetailActivity detail = Robolectric.buildActivity(HomeworkAnswerDetailActivity.class, open).setup().get();
        // The answer index shows six tabs for this book.
        assertEquals(6, ((TabLayout) detail.findViewById(R.id.tl_answer_index)).getTabCount());
        // The server log goes into the failure message, so a missing page request shows every
        // request that did arrive.
        assertTrue(StubServer.get().log().toString(), waitFor(() -> StubServer.get().called("/homework/answers/101/1.png"))); // 0 is the cover, maybe cached

        // The book id for the report comes from the parcelable the result list put into the detail
        // screen's Intent.
        HomeworkEntity book = open.getParcelableExtra("HOMEWORK_ENTITY");
        final Activity feedback = Robolectric.buildActivity(HomeworkFeedbackActivity.class,
                new Intent().putExtra("book_id", book.getBookId())).setup().get();
        // Submit stays disabled until a problem type is chosen; bt_blurred supplies one, and the
        // typed suggestion is sent with it.
        assertFalse(feedback.findViewById(R.id.bt_submit).isEnabled());
        feedback.findViewById(R.id.bt_blurred).performClick();
        ((EditText) feedback.findViewById(R.id.et_suggestions)).setText("第3页看不清");
        feedback.findViewById(R.id.bt_submit).performClick();
        // The screen finishes only after the report is sent, so waiting for isFinishing also
        // orders the log check after the request.
        assertTrue(waitFor(feedback::isFinishing));
        assertTrue(StubServer.get().log().toString(), StubServer.get().called("/homework/feedback/"));
    }

    /** The first book row the result list shows on screen (null before one is laid out). */
    private static View shownBook(ListView list) {
        // Only children currently on screen are scanned; rows without rl_book_main, such as list
        // headers, are skipped.
        for (int i = 0; i < list.getChildCount(); i++) {
            if (list.getChildAt(i).findViewById(R.id.rl_book_main) != null) return list.getChildAt(i);
        }
        return null;
    }

    @Test
    public void shortOrUnknownBarCodeFindsNothing() throws Exception {
        HomeworkSearchMainActivity main = Robolectric.buildActivity(HomeworkSearchMainActivity.class).setup().get();
        ((EditText) main.findViewById(R.id.et_bar_code)).setText("97871");
        assertFalse(main.findViewById(R.id.bt_search).isEnabled());

        // An unknown 13-digit code is still searchable, but the result screen shows its failure
        // view and lists no books.
        HomeworkSearchResultActivity result = search("9780000000000");
        final View failure = result.findViewById(R.id.ll_homework_search_failure);
        assertTrue(waitFor(() -> failure.getVisibility() == View.VISIBLE));
        // PullToRefreshListView wraps the adapter in a HeaderViewListAdapter, so the count comes
        // from the wrapped adapter to leave headers out.
        assertEquals(0, ((HeaderViewListAdapter) ((PullToRefreshListView) result.findViewById(R.id.lv_homework)).getRefreshableView().getAdapter()).getWrappedAdapter().getCount());
    }

    @Test
    public void manualSearchByGradeSubjectAndPublisher() throws Exception {
        HomeworkSearchMainActivity main = Robolectric.buildActivity(HomeworkSearchMainActivity.class).setup().get();
        main.findViewById(R.id.tv_manual_search).performClick();
        HomeworkManualSearchActivity manual = Robolectric.buildActivity(HomeworkManualSearchActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        // Subject at index 3 and grade at index 2 form an invalid pair, so searching shows a toast
        // and starts nothing.
        com.obtezo.toptutor.UserTaps.tap(((android.view.ViewGroup) manual.findViewById(R.id.gv_subject)).getChildAt(3).findViewById(R.id.filter_item_main)); // 生物
        com.obtezo.toptutor.UserTaps.tap(((android.view.ViewGroup) manual.findViewById(R.id.gv_grade)).getChildAt(2).findViewById(R.id.filter_item_main)); // 三年级 has no 生物
        manual.findViewById(R.id.bt_homework_manual_search).performClick();
        assertEquals("请选择学科", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        assertEquals(null, shadowOf(manual).getNextStartedActivity());
        // Choosing the subject at index 0 makes the pair valid; the publisher is typed with
        // surrounding spaces, which must arrive trimmed.
        com.obtezo.toptutor.UserTaps.tap(((android.view.ViewGroup) manual.findViewById(R.id.gv_subject)).getChildAt(0).findViewById(R.id.filter_item_main)); // 数学
        ((EditText) manual.findViewById(R.id.et_publish)).setText(" 人民教育 ");
        manual.findViewById(R.id.bt_homework_manual_search).performClick();
        Intent next = shadowOf(manual).getNextStartedActivity();
        assertEquals("人民教育", next.getStringExtra("publish_name"));
        HomeworkSearchResultActivity result = Robolectric.buildActivity(HomeworkSearchResultActivity.class, next).setup().get();
        final ListAdapter books = ((HeaderViewListAdapter) ((PullToRefreshListView) result.findViewById(R.id.lv_homework)).getRefreshableView().getAdapter()).getWrappedAdapter();
        assertTrue(waitFor(() -> books.getCount() > 0));
        // Exactly one book matches this grade, subject and publisher.
        assertEquals(1, books.getCount());
        // getView with no recycled view builds a fresh row just to read its title.
        assertEquals("数学 三年级上册", ((TextView) books.getView(0, null, null).findViewById(R.id.tv_book_title)).getText().toString());
    }
}
