/*
 * Robolectric tests drive the question history screen against a local stub server and check what
 * its rows show. The first test adds two local searches, makes one fail offline and retries it
 * from its row, lets the other be answered, reopens the list to read the stored result and detail,
 * then deletes the answered row in edit mode. The second test signs a user in, turns an answered
 * search into a square post, has a second user answer it, and adopts that answer from the post's
 * detail. Throughout, a history activity left open is checked against freshly built ones to show
 * that both see the same state. The private helpers find rows by item class, view type or title,
 * and waitFor pumps the main looper until a condition holds.
 */
package com.obtezo.zuoyeshenqi.afanti.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.obtezo.toptutor.R;
import com.obtezo.toptutor.UserTaps;
import com.obtezo.zuoyeshenqi.afanti.application.LeshangxueApplication;
import com.obtezo.zuoyeshenqi.afanti.basicclass.Post;
import com.obtezo.zuoyeshenqi.afanti.basicclass.Question;
import com.obtezo.zuoyeshenqi.afanti.utils.UserInfo;

import org.json.JSONObject;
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

import stubserver.Json;
import stubserver.StubServer;
import stubserver.User;
import unnamed.PreferenceStore;
import unnamed.QuestionHelper;
import unnamed.SearchResult;
import unnamed.TokenManager;

/**
 * Search history: the rows of the local searches, a failed upload retried from its row, an answer
 * arriving while it is open, the stored search reopened, deleting, back.
 */
@RunWith(RobolectricTestRunner.class)
public class QuestionHistoryTest {

    /**
     * Started and reset before every test, so each test sees the same users and no earlier calls;
     * tests also ask it which endpoints were hit.
     */
    private StubServer server;

    @Before
    public void setUp() {
        server = StubServer.start();
        server.reset();
        // Runs before any screen is built, since the history and upload code expect an install id
        // to exist.
        UserInfo.getInstance().checkInstallId(RuntimeEnvironment.getApplication());
    }

    @Test
    public void answerArrivesInTheListAndASelectedSearchIsDeleted() throws Exception {
        Question answered = QuestionHelper.createQuestion(photo("q1.png"));
        Question failed = QuestionHelper.createQuestion(photo("x1.png"));
        // setup() takes the activity through create, start and resume, so the list begins loading
        // its rows here.
        QuestionHistoryActivity activity = Robolectric.buildActivity(QuestionHistoryActivity.class).setup().get();
        final ListView list = (ListView) activity.findViewById(R.id.question_history_listview);
        // Two searches were created above, so a count of 2 means both local rows have loaded.
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2);

        // offline, an upload fails at once; back online, its row retries it
        ConnectivityManager network = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // Kept so the same network info can be restored after the offline step.
        NetworkInfo online = network.getActiveNetworkInfo();
        // A null active network makes the device look offline, so the submit below fails at once
        // and does not reach the server.
        shadowOf(network).setActiveNetworkInfo(null);
        QuestionHelper.submitQuestion(failed);
        // A status of -1 marks a failed upload.
        waitFor(() -> status(list, failed) == -1);
        shadowOf(network).setActiveNetworkInfo(online);
        // The status area of the failed row is what starts the retry; the row is scrolled into
        // view first so its views exist.
        UserTaps.tap(UserTaps.shownRow(list, position(list, failed)).findViewById(R.id.llItemQuestionHistoryStatus));
        // Both conditions are needed: the retry must reach the submit endpoint and the row must
        // take the status the server gives it.
        waitFor(() -> server.called("/image_search/submit_image_and_get_result/v1/") && status(list, failed) >= 0);
        assertTrue(status(list, failed) >= 0);

        // the answer arrives while the list is open: the search's row becomes an answered one
        QuestionHelper.submitQuestion(answered);
        // View type 0 is the answered layout, so a non-null row means the list updated while it
        // stayed open.
        waitFor(() -> answeredRow(list) != null);

        // opened again, the list reads the stored search: the question's text, and its answer
        QuestionHistoryActivity again = Robolectric.buildActivity(QuestionHistoryActivity.class).setup().get();
        final ListView stored = (ListView) again.findViewById(R.id.question_history_listview);
        waitFor(() -> stored.getAdapter() != null && answeredRow(stored) != null);
        View row = answeredRow(stored);
        assertTrue(MessageJobsTest.texts(row), MessageJobsTest.texts(row).contains("计算 (-3)+5-(-2) 的值"));
        UserTaps.tap(row.findViewById(R.id.btnItemQuestionHistorySuccessBackground));
        // The detail screen is built from the intent the history started for a result, the same
        // way the system would launch it.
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
        // ivDel enters edit mode, and with nothing selected btDelete only shows a toast and
        // deletes nothing.
        UserTaps.tap(activity.findViewById(R.id.ivDel));
        UserTaps.tap(activity.findViewById(R.id.btDelete));
        assertEquals("没有要删除的题", toast());

        // In edit mode a tap on the answered row selects it for deletion instead of opening it.
        UserTaps.tap(answeredRow(list).findViewById(R.id.btnItemQuestionHistorySuccessBackground));
        UserTaps.tap(activity.findViewById(R.id.btDelete));
        // The delete asks for confirmation first, and only the positive button goes on with it.
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_positive).performClick();
        waitFor(() -> "删除成功".equals(toast()));
        // Only the failed search is left, so the count goes from 2 to 1 and no answered row
        // remains.
        assertEquals(1, list.getAdapter().getCount());
        assertEquals(null, answeredRow(list));
        // After a successful delete the list leaves edit mode and hides the panel again.
        assertEquals(View.GONE, editPanel.getVisibility());

        UserTaps.tap(activity.findViewById(R.id.back));
        // The back button finishes the activity; isFinishing is true as soon as finish() has been
        // called.
        assertTrue(activity.isFinishing());
    }

    /**
     * My photo search sent to the square (求助同学), answered there by another user: after the message
     * pull, 我的问题 (the one left open and the one opened then) lists the post as a post and the
     * search as an answered question; opening the post keeps the search's row; adopting the answer
     * from the post shows the post solved.
     */
    @Test
    public void myAnsweredPostIsListedOpenedAndAdopted() throws Exception {
        // The token, the saved user info and onLoginSuccess together put the app into the
        // signed-in state the square requires.
        User me = server.users().byPhone("13800000001");
        TokenManager.saveToken(server.users().signIn(me));
        LeshangxueApplication.getGlobalContext().saveUserInfo(new JSONObject(Json.write(me.toJson())), me.password, "aishangxue");
        LeshangxueApplication.getGlobalContext().onLoginSuccess();
        Question search = QuestionHelper.createQuestion(photo("q1.png")); // as the crop screen sends it
        // Submitted while signed in, so the answered search belongs to this user and can later be
        // sent to the square.
        QuestionHelper.submitQuestion(search);
        // 我的问题, opened (with no extras, as its callers open it) and left open under the others
        QuestionHistoryActivity open = Robolectric.buildActivity(QuestionHistoryActivity.class).setup().get();
        ListView openList = (ListView) open.findViewById(R.id.question_history_listview);
        // Waiting for the answered row means the search can be passed to the ask screen as an
        // already answered question.
        waitFor(() -> openList.getAdapter() != null && answeredRow(openList) != null);

        // 求助同学 (the free ask screen, which no screen of this build opens: given the extras its
        // caller passes) with the answered search, its grade and subject picked before
        PreferenceStore.getInstance().putString("GRADE", "七年级").putString("FILTERED_SUBJECT", "数学").applyChanges();
        // The Question passed in is the adapter's own item for this search, found by its title.
        SeekTeacherActivity ask = Robolectric.buildActivity(SeekTeacherActivity.class, new Intent()
                .putExtra("question", (Question) openList.getAdapter().getItem(position(openList, search)))
                .putExtra("isFree", 1)).setup().get();
        UserTaps.tap(ask.findViewById(R.id.seek_help_free_submit));
        // The ask screen finishes only after its submit completes, so the post exists on the
        // server after this line.
        waitFor(ask::isFinishing);
        // The list built earlier, and never rebuilt, must pick up the new post on its own.
        waitFor(() -> postRow(openList) >= 0);
        long postId = ((Post) openList.getAdapter().getItem(postRow(openList))).getPostId();
        // Answered by a second user, since the answer has to come from someone other than the
        // asker.
        MessageJobsTest.answer(postId, server.users().signIn(server.users().byPhone("13800000002")), "等于4");
        // The message pull is what brings the answer into the app, so the open list can show it
        // afterwards.
        MessageJobsTest.pull();
        assertPostShown(openList);

        QuestionHistoryActivity again = Robolectric.buildActivity(QuestionHistoryActivity.class).setup().get();
        ListView rows = (ListView) again.findViewById(R.id.question_history_listview);
        assertPostShown(rows);
        assertSearchShown(rows);
        // llBackground is the clickable body of a post row, and tapping it starts the post's
        // detail for a result.
        UserTaps.tap(UserTaps.shownRow(rows, postRow(rows)).findViewById(R.id.llBackground));
        Intent opened = shadowOf(again).getNextStartedActivityForResult().intent;
        // opened once more, after the post's row was opened
        assertSearchShown((ListView) Robolectric.buildActivity(QuestionHistoryActivity.class).setup().get()
                .findViewById(R.id.question_history_listview));

        // 采纳 on the opened post's answer; the 我的问题 left open takes the post's new state
        QuestionDetailActivity detail = Robolectric.buildActivity(QuestionDetailActivity.class, opened).setup().get();
        ListView answers = ((PullToRefreshListView) detail.findViewById(R.id.lvQuestionDetail)).getRefreshableView();
        // A one-element array because the lambda below cannot assign to a local variable.
        View[] accept = new View[1];
        waitFor(() -> {
            // Rows are built with shownRow, which scrolls each one into view; the loop stops at
            // the first row that shows the answer.
            for (int i = 0; i < answers.getCount() && accept[0] == null; i++) {
                View row = UserTaps.shownRow(answers, i);
                if (MessageJobsTest.texts(row).contains("等于4")) {
                    accept[0] = row.findViewById(R.id.btnItemQuestionDiscusBoardWithPictureAccept);
                }
            }
            return accept[0] != null;
        });
        // The current item object is kept so the wait below can tell when the list replaces it
        // with a new one.
        Object listed = openList.getAdapter().getItem(postRow(openList));
        UserTaps.tap(accept[0]);
        // This compares object identity: the list has taken the post's new state once the item at
        // the post's position is a different object.
        waitFor(() -> openList.getAdapter().getItem(postRow(openList)) != listed);

        ListView solved = (ListView) Robolectric.buildActivity(QuestionHistoryActivity.class).setup().get()
                .findViewById(R.id.question_history_listview);
        // A freshly built list reads the post as it now stands, so it should show the solved
        // marker.
        View marker = UserTaps.shownRow(solved, postRow(solved)).findViewById(R.id.ivItemQuestionHistoryPostSolvedMarker);
        // isShown alone is not enough; a zero width or height would mean the marker is not
        // actually visible.
        assertTrue("no solved marker", marker.isShown() && marker.getWidth() > 0 && marker.getHeight() > 0);
        assertSearchShown(solved);
    }

    /** The post's row is laid out as a post row. */
    private static void assertPostShown(ListView list) {
        // If no post is listed, postRow returns -1 and the row lookup fails before this assertion
        // is reached.
        View post = UserTaps.shownRow(list, postRow(list)).findViewById(R.id.llBackground);
        assertTrue("no post row", post != null && post.isShown());
    }

    /** The search's row is an answered one showing its text, grade and subject. */
    private static void assertSearchShown(ListView list) {
        View row = answeredRow(list);
        // The failure message is either this text or the row's text, so a failing assertion shows
        // what the row really held.
        String shown = row == null ? "no answered row" : MessageJobsTest.texts(row);
        // The grade and subject come from the preferences stored before the ask screen was opened.
        assertTrue(shown, shown.contains("计算 (-3)+5-(-2) 的值") && shown.contains("七年级 数学"));
    }

    /** The position of the first post in the list, or -1. */
    private static int postRow(ListView list) {
        // The first Post wins; the adapter can also hold Question items, which are skipped.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (list.getAdapter().getItem(i) instanceof Post) return i;
        }
        return -1;
    }

    private static String photo(String name) throws Exception {
        // named like the crop screen's output, <time>_cropped
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), name.replace(".", "_cropped."));
        // The source path is resolved against the working directory, so the tests must run from
        // the project root.
        Files.write(file.toPath(), Files.readAllBytes(Paths.get("stubs/server/data/question_images/" + name)));
        return file.getPath();
    }

    private static String toast() {
        // Null when no toast has been shown at all.
        if (ShadowToast.getLatestToast() == null) return null;
        // The app's toasts use a custom view, so the text is read from its title_tv and not from
        // the toast's own message.
        return ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.title_tv)).getText().toString();
    }

    /**
     * Polls every 20 ms and runs the main looper's pending work between checks, so posted
     * callbacks can move the UI forward.
     */
    private static void waitFor(Callable<Boolean> done) throws Exception {
        // A 60 s limit, about 3000 polls at 20 ms, leaves room for slow uploads and responses.
        long deadline = System.currentTimeMillis() + 60000;
        while (!done.call() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        // The condition is checked again after the loop, so a timeout fails the test instead of
        // returning quietly.
        assertTrue("timed out", done.call());
    }

    /** The row of the first answered search (the adapter's answered type) as the list shows it, or null. */
    private static View answeredRow(ListView list) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // View type 0 is the answered layout; the first such row is returned after being
            // scrolled into view.
            if (list.getAdapter().getItemViewType(i) == 0) return UserTaps.shownRow(list, i);
        }
        return null;
    }

    /** The row of this search, or -1. */
    private static int position(ListView list, Question search) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            // Matched by title, so two searches with the same title would both resolve to the
            // first one.
            if (item instanceof Question && search.getTitle().equals(((Question) item).getTitle())) return i;
        }
        return -1;
    }

    /** The status its row shows for this search (-1 failed, -2 uploading, 0 and up once the server has it). */
    private static int status(ListView list, Question search) {
        // Expects the search to be listed; if it is not, position returns -1 and getItem is called
        // with that.
        return ((SearchResult) list.getAdapter().getItem(position(list, search))).getStatus().questionStatus;
    }

    /** The row at this position as the list shows it, scrolled into view. */
}
