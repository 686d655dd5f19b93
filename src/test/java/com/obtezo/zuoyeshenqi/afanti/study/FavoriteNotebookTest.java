/*
 * Walks the mistake notebook from end to end against StubServer, signed in as a StubServer user in
 * setUp. Tests open the notebook through the history star and its guide, add notes by text or by
 * an album photo that is cropped and uploaded, and check the list rows. They run reviews through
 * countdown and practice to the result, and sync notes down. Helpers chain screens by taking each
 * started intent from Robolectric's queue and building the next activity from it, so they must run
 * in the app's order. Other tests cover refused notes and their retry tip, text kept across
 * recreation, and the review's wait for photos that are slow, offline or unreachable.
 */
package com.obtezo.zuoyeshenqi.afanti.study;

import static com.obtezo.zuoyeshenqi.afanti.study.TextbookAnswerFlowTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.obtezo.toptutor.R;
import com.obtezo.toptutor.UserTaps;
import com.obtezo.zuoyeshenqi.afanti.activity.AddNewFavoriteActivity;
import com.obtezo.zuoyeshenqi.afanti.activity.CountdownActivity;
import com.obtezo.zuoyeshenqi.afanti.activity.IntoReviewActivity;
import com.obtezo.zuoyeshenqi.afanti.activity.NewFavoriteGuideActivity;
import com.obtezo.zuoyeshenqi.afanti.activity.NewFavoriteListActivity;
import com.obtezo.zuoyeshenqi.afanti.activity.PracticeActivity;
import com.obtezo.zuoyeshenqi.afanti.activity.ProcessPictrueMultiPartActivity;
import com.obtezo.zuoyeshenqi.afanti.activity.QuestionHistoryActivity;
import com.obtezo.zuoyeshenqi.afanti.activity.ResultOfReportActivity;
import com.obtezo.zuoyeshenqi.afanti.application.LeshangxueApplication;
import com.obtezo.zuoyeshenqi.afanti.basicclass.Post;
import com.obtezo.zuoyeshenqi.afanti.utils.ObtezoUtils;
import com.obtezo.zuoyeshenqi.afanti.utils.UserInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.Scanner;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;
import unnamed.CollectionSynchronizer;
import unnamed.ConnectionManager;
import unnamed.TokenManager;

/**
 * Mistake notebook, from the search history's star: notes made from text and from a cropped photo,
 * uploaded and listed with their grade and time, reviewed (a text-only note shows its text) to the
 * result, the review's 会/不会 filter, and a sync that ends once every note has come down.
 */
@RunWith(RobolectricTestRunner.class)
public class FavoriteNotebookTest {
    /**
     * Shared StubServer, reset before each test; its log feeds syncs().
     */
    private StubServer server;
    /**
     * Session token of the signed-in user. Tests swap in a bad token to force a refusal, then put
     * this one back.
     */
    private String token;

    @Before
    public void setUp() {
        server = StubServer.start();
        server.reset();
        UserInfo.getInstance().checkInstallId(RuntimeEnvironment.getApplication());
        // Signs in the StubServer user found by phone and saves its token; the app's login status
        // is set as well.
        token = server.users().signIn(server.users().byPhone("13800000001"));
        TokenManager.saveToken(token);
        LeshangxueApplication.getGlobalContext().setLoginStatus(ObtezoUtils.LoginStatus.ACCOUNT_LOGIN_SUCCESS_S);
    }

    /**
     * Depth-first search for the first view of the given type, the root itself included; null when
     * none is under root. Used where views have no id to look up, such as the picker dialog's
     * lists and buttons and the note parts' editors.
     */
    private static <T extends View> T find(View root, Class<T> type) {
        if (type.isInstance(root)) return type.cast(root);
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T found = find(((ViewGroup) root).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** The search history's star opens the guide, whose back key goes on to the notebook. */
    private static ActivityController<NewFavoriteListActivity> openNotebook() {
        // The history screen is built on its own; its star starts the guide, whose intent is read
        // from the queue.
        QuestionHistoryActivity history = Robolectric.buildActivity(QuestionHistoryActivity.class).setup().get();
        UserTaps.tap(history.findViewById(R.id.ivStar));
        NewFavoriteGuideActivity guide = Robolectric.buildActivity(NewFavoriteGuideActivity.class,
                shadowOf(history).getNextStartedActivity()).setup().get();
        // The back key is sent straight to onKeyDown, and the guide then starts the notebook
        // instead of only closing.
        guide.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        // The controller is returned, not the activity, so callers can pause and resume the
        // notebook to make it reload.
        return Robolectric.buildActivity(NewFavoriteListActivity.class, shadowOf(guide).getNextStartedActivity()).setup();
    }

    /** Taps the button of the latest dialog (the notebook's first start asks whether to sync). */
    private static void answerDialog(int button) {
        // Takes the latest dialog from ShadowDialog and clicks the view with that id; a dialog
        // must be showing, or this fails with a null dialog.
        ShadowDialog.getLatestDialog().findViewById(button).performClick();
    }

    /** The note screen from the notebook's add button, with 初二 数学 picked and the question and answer typed. */
    private static AddNewFavoriteActivity newNote(NewFavoriteListActivity list, String question, String answer) {
        list.findViewById(R.id.ibAddANewFavorite).performClick();
        AddNewFavoriteActivity add = Robolectric.buildActivity(AddNewFavoriteActivity.class,
                shadowOf(list).getNextStartedActivity()).setup().get();
        // The grade field opens a picker dialog whose two ListViews share a parent. The subject
        // list is taken as the second child of that parent.
        add.findViewById(R.id.tvNewFavoriteAddGrage).performClick();
        Dialog picker = ShadowDialog.getLatestDialog();
        ListView grades = find(picker.getWindow().getDecorView(), ListView.class);
        ListView subjects = (ListView) ((ViewGroup) grades.getParent()).getChildAt(1);
        // Items are picked by position, not by text, so a change in the lists' order changes the
        // chosen grade and subject.
        grades.performItemClick(null, 7, 0); // 初二
        subjects.performItemClick(null, 0, 0); // 数学
        // The dialog's first Button confirms both picks and closes the picker.
        find(picker.getWindow().getDecorView(), android.widget.Button.class).performClick();
        ExpandableListView parts = (ExpandableListView) add.findViewById(R.id.lvNewFavoriteEdit);
        // A null question leaves group 0 empty, as the photo note and the missing-question check
        // need.
        if (question != null) {
            // Group 0 holds the question part and group 1 the answer part, each reached through
            // getGroupView with no view to reuse.
            find(parts.getExpandableListAdapter().getGroupView(0, true, null, parts), EditText.class).setText(question);
        }
        find(parts.getExpandableListAdapter().getGroupView(1, true, null, parts), EditText.class).setText(answer);
        return add;
    }

    private static void submit(AddNewFavoriteActivity add) throws Exception {
        // Cleared first so a 提交成功 toast left by an earlier submit cannot end the wait.
        ShadowToast.reset();
        add.findViewById(R.id.tvRightText).performClick();
        assertTrue(waitFor(() -> "提交成功".equals(ShadowToast.getTextOfLatestToast())));
    }

    /** "grade subject | time" of each note the notebook lists. */
    private static List<String> rows(NewFavoriteListActivity list) {
        ListView view = (ListView) list.findViewById(R.id.lvMyFavorite);
        ListAdapter adapter = view.getAdapter();
        List<String> rows = new ArrayList<>();
        // Only positions between the header and footer views are read, so each entry is one note.
        // Each row is a fresh view from the adapter.
        for (int i = view.getHeaderViewsCount(); i < adapter.getCount() - view.getFooterViewsCount(); i++) {
            View row = adapter.getView(i, null, view);
            rows.add(((TextView) row.findViewById(R.id.tvNewFavoriteItemGradeSubject)).getText() + " | "
                    + ((TextView) row.findViewById(R.id.tvNewFavoriteItemTime)).getText());
        }
        return rows;
    }

    /** The review screen from the notebook's header, with 数学 and the mastery (1 会, 2 不会, 3 全部) chosen. */
    private static IntoReviewActivity review(NewFavoriteListActivity list, int mastery) {
        ListView view = (ListView) list.findViewById(R.id.lvMyFavorite);
        // Idled so the list is laid out. Child 0 is the header, found among on-screen children
        // only while the list sits at the top.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue("the notebook's list shows no rows", view.getChildCount() > 0);
        UserTaps.tap(view.getChildAt(0).findViewById(R.id.start_review)); // the header, on screen
        IntoReviewActivity into = Robolectric.buildActivity(IntoReviewActivity.class,
                shadowOf(list).getNextStartedActivity()).setup().get();
        ((Spinner) into.findViewById(R.id.spSubject)).setSelection(1); // 数学
        ((Spinner) into.findViewById(R.id.spMasteryDegree)).setSelection(mastery);
        // Idled so the spinners' selection callbacks run and the rubric count is recomputed before
        // count() reads it.
        shadowOf(Looper.getMainLooper()).idle();
        return into;
    }

    private static String count(IntoReviewActivity into) {
        return ((TextView) into.findViewById(R.id.tvRubricCount)).getText().toString();
    }

    /** A new note whose question part is a photo from the album, cropped and uploaded. */
    private AddNewFavoriteActivity photoNote(NewFavoriteListActivity list) throws Exception {
        // The answer part is filled and the question left empty, for the photo to fill.
        AddNewFavoriteActivity photo = newNote(list, null, "12");
        ExpandableListView parts = (ExpandableListView) photo.findViewById(R.id.lvNewFavoriteEdit);
        // The Button in group 0 asks for an album picture. Its request is answered below with a
        // file written here, not through a real picker.
        find(parts.getExpandableListAdapter().getGroupView(0, true, null, parts), android.widget.Button.class).performClick();
        Intent pick = shadowOf(photo).getNextStartedActivity();
        // A blank 200x300 bitmap, written as a JPEG into the cache directory, serves as the chosen
        // picture.
        File picture = new File(RuntimeEnvironment.getApplication().getCacheDir(), "note_sc.jpg");
        try (FileOutputStream out = new FileOutputStream(picture)) {
            Bitmap.createBitmap(200, 300, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        shadowOf(photo).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(android.net.Uri.fromFile(picture)));
        // Receiving the picture starts the crop screen, whose intent is read next and built as an
        // activity.
        Intent cropIntent = shadowOf(photo).getNextStartedActivity();
        ProcessPictrueMultiPartActivity crop = Robolectric.buildActivity(ProcessPictrueMultiPartActivity.class, cropIntent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // The upload button sends the cropped picture, and the crop screen finishes itself once
        // the upload returns.
        crop.findViewById(R.id.imbUploadProcessPicture).performClick();
        assertTrue(waitFor(crop::isFinishing));
        // The crop screen's result is handed back to the note screen, which takes it as the
        // question photo.
        shadowOf(photo).receiveResult(cropIntent, Activity.RESULT_OK, shadowOf(crop).getResultIntent());
        return photo;
    }

    /**
     * Counts sync requests in the server log. A sync that gets notes and then an empty page logs
     * two.
     */
    private int syncs() {
        int n = 0;
        for (String request : server.log()) if (request.contains("/my_notebook/sync_notebook/")) n++;
        return n;
    }

    @Test
    public void textAndPhotoNotesAreListedReviewedFilteredAndSynced() throws Exception {
        ActivityController<NewFavoriteListActivity> controller = openNotebook();
        NewFavoriteListActivity list = controller.get();
        // The first open asks whether to sync; declining must send no sync request.
        answerDialog(R.id.dialog_negative); // no sync yet
        assertFalse(server.called("/my_notebook/sync_notebook/"));

        // the filter (全部) opens the range/subject picker
        UserTaps.tap(list.findViewById(R.id.llFilter));
        // The filter shows a PopupWindow, found through the application's shadow as the latest
        // one.
        android.widget.PopupWindow filter = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(filter.isShowing());
        assertTrue(filter.getContentView().findViewById(R.id.pop_filter_gv_grade).isShown());
        filter.dismiss();

        // a note needs a grade and a question first
        AddNewFavoriteActivity text = newNote(list, null, "x = 3");
        // With a grade and an answer but no question, the submit is refused with a toast.
        text.findViewById(R.id.tvRightText).performClick();
        assertEquals("请添加题目照片或文字", ShadowToast.getTextOfLatestToast());
        ExpandableListView textParts = (ExpandableListView) text.findViewById(R.id.lvNewFavoriteEdit);
        find(textParts.getExpandableListAdapter().getGroupView(0, true, null, textParts), EditText.class).setText("解方程 2x+1=7");
        submit(text);

        // a photo from the album, cropped as the question part
        AddNewFavoriteActivity photo = photoNote(list);
        submit(photo);
        // Submitting the photo note logs an image upload before the note itself.
        assertTrue(server.called("/upload/upload_image/"));

        // back on the notebook: both notes with the grade picked and the time they were made
        controller.pause().resume();
        // Both rows show the picked grade and subject, and the relative time for a note made
        // moments ago.
        assertEquals(List.of("初二 数学 | 刚刚", "初二 数学 | 刚刚"), rows(list));

        // review all: the photo note (newest first), then the text-only one shows its text
        IntoReviewActivity into = review(list, 3);
        // Mastery position 3 takes every note, so both count.
        assertEquals("2", count(into));
        // 起始时间 slides the date panel in; its 确定 takes the date
        View picker = into.findViewById(R.id.dpSelectDate);
        assertFalse(picker.isShown());
        com.obtezo.toptutor.UserTaps.tap(into.findViewById(R.id.tvTimeBegin));
        // One second of looper time lets the date panel's slide-in finish before isShown is
        // checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(picker.isShown());
        assertEquals("请选择开始时间", ((TextView) into.findViewById(R.id.tvSelectTips)).getText().toString());
        com.obtezo.toptutor.UserTaps.tap(into.findViewById(R.id.ibSelectOk));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // The begin field shows the date the panel held when its 确定 was tapped.
        assertEquals("起始时间 2015-03-01", ((TextView) into.findViewById(R.id.tvTimeBegin)).getText().toString());
        com.obtezo.toptutor.UserTaps.tap(into.findViewById(R.id.btIsOk));
        // A one-element array lets the lambda hand the started intent out.
        final Intent[] countdown = {null};
        assertTrue(waitFor(() -> (countdown[0] = shadowOf(into).getNextStartedActivity()) != null));
        CountdownActivity count = Robolectric.buildActivity(CountdownActivity.class, countdown[0]).setup().get();
        // Six seconds of looper time let the countdown run out and start the practice screen.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        PracticeActivity practice = Robolectric.buildActivity(PracticeActivity.class,
                shadowOf(count).getNextStartedActivity()).setup().get();
        // 0/2 means neither of the two notes has been answered yet.
        assertEquals("0/2", ((TextView) practice.findViewById(R.id.tvPracticeCount)).getText().toString());
        // The first note, the photo one, is marked as known. Next comes the text-only note, whose
        // question text must be visible.
        practice.findViewById(R.id.capable).performClick();
        TextView question = (TextView) practice.findViewById(R.id.questionDescription);
        assertEquals(View.VISIBLE, question.getVisibility());
        assertEquals("解方程 2x+1=7", question.getText().toString());
        // Marking the second note as not known ends the practice and starts the result screen.
        practice.findViewById(R.id.incapable).performClick();
        ResultOfReportActivity result = Robolectric.buildActivity(ResultOfReportActivity.class,
                shadowOf(practice).getNextStartedActivity()).setup().get();
        assertEquals("2", ((TextView) result.findViewById(R.id.tvCount)).getText().toString());
        assertEquals("数学练习", ((TextView) result.findViewById(R.id.tvSubject)).getText().toString());
        // One known note out of two gives 50.0%.
        assertEquals("50.0%哦！继续努力！", ((TextView) result.findViewById(R.id.tvShowResult)).getText().toString());
        // The practice's outcome is sent to the server; the mastery filters below depend on it.
        assertTrue(waitFor(() -> server.called("/my_notebook/submit_exercise_result/")));

        // the mastery the review recorded filters the next review
        assertEquals("1", count(review(list, 1))); // 会
        assertEquals("1", count(review(list, 2))); // 不会

        // syncing the notebook brings each note down once, then an empty page ends it
        NewFavoriteListActivity again = openNotebook().get();
        // Accepting the sync: the first request brings both notes and the second gets an empty
        // page. That ends the sync with exactly two requests and two rows, none doubled.
        answerDialog(R.id.dialog_positive);
        assertTrue(waitFor(() -> syncs() >= 2 && !CollectionSynchronizer.getInstance().isSynchronizing()));
        assertEquals(2, syncs());
        assertEquals(2, rows(again).size());
        // once confirmed, the notebook syncs without asking
        ShadowDialog.reset();
        openNotebook();
        assertNull(ShadowDialog.getLatestDialog());
    }

    /** A note typed before the screen turns keeps its text on the rebuilt screen. */
    @Test
    public void typedNoteSurvivesTurningTheScreen() {
        NewFavoriteListActivity list = openNotebook().get();
        answerDialog(R.id.dialog_negative);
        list.findViewById(R.id.ibAddANewFavorite).performClick();
        ActivityController<AddNewFavoriteActivity> add = Robolectric.buildActivity(AddNewFavoriteActivity.class,
                shadowOf(list).getNextStartedActivity()).setup();
        ExpandableListView parts = (ExpandableListView) add.get().findViewById(R.id.lvNewFavoriteEdit);
        find(parts.getExpandableListAdapter().getGroupView(0, true, null, parts), EditText.class).setText("解方程 2x+1=7");

        // recreate destroys and rebuilds the activity through its saved state, as turning the
        // screen does.
        add.recreate();
        // The view tree is looked up again, because the old one belonged to the destroyed
        // instance.
        parts = (ExpandableListView) add.get().findViewById(R.id.lvNewFavoriteEdit);
        assertEquals("解方程 2x+1=7", find(parts.getExpandableListAdapter().getGroupView(0, true, null, parts),
                EditText.class).getText().toString());
    }

    /** A photo note reaches the server with the address of its uploaded photo. */
    @Test
    public void photoNoteIsSentWithItsUploadedPhoto() throws Exception {
        NewFavoriteListActivity list = openNotebook().get();
        answerDialog(R.id.dialog_negative);
        AddNewFavoriteActivity photo = photoNote(list);
        submit(photo);

        // the note as the server keeps it
        HttpURLConnection sync = (HttpURLConnection) new URL(StubServer.BASE_URL
                + "/my_notebook/sync_notebook/?last_notebook_sync_time=0").openConnection();
        sync.setRequestMethod("POST");
        sync.setRequestProperty("Authorization", token);
        String reply = new Scanner(sync.getInputStream(), "UTF-8").useDelimiter("\\A").next();
        // The reply is a JSON array whose element 1 is a JSON string holding sync_note_list. Its
        // first note is the photo note, the only one stored here.
        JSONObject note = new JSONObject(new JSONArray(reply).getString(1)).getJSONArray("sync_note_list").getJSONObject(0);
        String urls = note.getString("note_question_image_urls");
        // The photo field must start with the server's upload images path, so the note carried the
        // address of the uploaded photo.
        assertTrue(urls, urls.startsWith(StubServer.BASE_URL + "/upload/images/"));
    }

    /** A note the server refused (the session had run out) is offered on the notebook's tip, whose tap uploads it. */
    @Test
    public void aRefusedNoteIsOfferedOnTheTipAndUploadedFromIt() throws Exception {
        ActivityController<NewFavoriteListActivity> controller = openNotebook();
        NewFavoriteListActivity list = controller.get();
        answerDialog(R.id.dialog_negative);
        AddNewFavoriteActivity add = newNote(list, "解方程 2x+1=7", "x = 3");
        // An unknown token makes the server refuse the submit. The real one is restored right
        // after so the retry can pass.
        TokenManager.saveToken("expired");
        add.findViewById(R.id.tvRightText).performClick();
        assertTrue(waitFor(() -> "提交失败".equals(ShadowToast.getTextOfLatestToast())));
        TokenManager.saveToken(token);

        // Pause and resume bring the notebook back, and it then offers the refused note on its
        // tip.
        controller.pause().resume();
        ListView view = (ListView) list.findViewById(R.id.lvMyFavorite);
        TextView tip = (TextView) list.findViewById(R.id.tvItemTopTipStates);
        assertTrue(waitFor(() -> "有1道错题没有上传, 点击重新上传".equals(tip.getText().toString())));
        // Position 1 comes right after the header and carries the tip; clicking it uploads the
        // kept note.
        view.performItemClick(view.getAdapter().getView(1, null, view), 1, 0);
        assertTrue(waitFor(() -> "上传成功".equals(tip.getText().toString())));
    }

    /** A note sent while the session has run out: refused, then offered on the tip once the notebook is back. */
    private void refusedNote(ActivityController<NewFavoriteListActivity> controller, String question) throws Exception {
        // Same refusal path as the test above, folded into one helper so it can run twice on one
        // notebook.
        AddNewFavoriteActivity add = newNote(controller.get(), question, "x = 3");
        TokenManager.saveToken("expired");
        // Cleared so a failure toast from an earlier refusal cannot end the wait.
        ShadowToast.reset();
        add.findViewById(R.id.tvRightText).performClick();
        assertTrue(waitFor(() -> "提交失败".equals(ShadowToast.getTextOfLatestToast())));
        TokenManager.saveToken(token);
        controller.pause().resume();
        TextView tip = (TextView) controller.get().findViewById(R.id.tvItemTopTipStates);
        assertTrue(waitFor(() -> "有1道错题没有上传, 点击重新上传".equals(tip.getText().toString())));
    }

    /** A note refused within a second of an upload's success keeps its tip after the success tip has slid away. */
    @Test
    public void aTipRightAfterAnUploadsSuccessStaysShown() throws Exception {
        ActivityController<NewFavoriteListActivity> controller = openNotebook();
        NewFavoriteListActivity list = controller.get();
        answerDialog(R.id.dialog_negative);
        refusedNote(controller, "解方程 2x+1=7");
        ListView view = (ListView) list.findViewById(R.id.lvMyFavorite);
        // The first refused note is uploaded from the tip, which then shows its success text.
        view.performItemClick(view.getAdapter().getView(1, null, view), 1, 0);
        TextView tip = (TextView) list.findViewById(R.id.tvItemTopTipStates);
        assertTrue(waitFor(() -> "上传成功".equals(tip.getText().toString())));

        // A second refusal follows at once. Two seconds of looper time let the success tip's
        // slide-out run, and the new tip must still be visible afterwards.
        refusedNote(controller, "解方程 3x=9");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2)); // the success tip's slide-out ends
        assertEquals(View.VISIBLE, list.findViewById(R.id.llItemTopTipContent).getVisibility());
    }

    @Test
    public void backDuringTheCountdownOpensNoPractice() throws Exception {
        ActivityController<NewFavoriteListActivity> controller = openNotebook();
        NewFavoriteListActivity list = controller.get();
        answerDialog(R.id.dialog_negative);
        submit(newNote(list, "解方程 2x+1=7", "x = 3"));
        controller.pause().resume();
        IntoReviewActivity into = review(list, 3);
        assertEquals("1", count(into));
        com.obtezo.toptutor.UserTaps.tap(into.findViewById(R.id.btIsOk));
        final Intent[] countdown = {null};
        assertTrue(waitFor(() -> (countdown[0] = shadowOf(into).getNextStartedActivity()) != null));
        assertEquals(CountdownActivity.class.getName(), countdown[0].getComponent().getClassName());
        while (shadowOf(into).getNextStartedActivity() != null) ; // screens opened before the countdown
        // back while the ring still runs (Robolectric's visible() plays the whole animation)
        ActivityController<CountdownActivity> count = Robolectric.buildActivity(CountdownActivity.class, countdown[0])
                .create().start().postCreate(null).resume();
        count.get().onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        count.visible();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        // After the full countdown time, the screen is finishing and has started no practice.
        assertTrue(count.get().isFinishing());
        assertNull(shadowOf(count.get()).getNextStartedActivity());
    }

    /** A filter that matches no note closes the wait and says so; with 全部 a text note's review goes on without it. */
    @Test
    public void reviewWaitClosesOverAnEmptyFilterAndWhenNothingIsToCome() throws Exception {
        ActivityController<NewFavoriteListActivity> controller = openNotebook();
        NewFavoriteListActivity list = controller.get();
        answerDialog(R.id.dialog_negative);
        submit(newNote(list, "解方程 2x+1=7", "x = 3"));
        controller.pause().resume();
        IntoReviewActivity into = review(list, 1); // 会: the new note is not mastered yet
        assertEquals("0", count(into));
        UserTaps.tap(into.findViewById(R.id.btIsOk));
        // Idled so the click's handling completes. The wait dialog must be closed and the
        // custom-view toast must say no note matched.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals("没有找到符合条件的题目,重置筛选条件",
                ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.title_tv)).getText().toString());

        ((Spinner) into.findViewById(R.id.spMasteryDegree)).setSelection(3); // 全部
        shadowOf(Looper.getMainLooper()).idle();
        UserTaps.tap(into.findViewById(R.id.btIsOk));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(CountdownActivity.class.getName(), shadowOf(into).getNextStartedActivity().getComponent().getClassName());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void collectingASquarePostReachesTheNotebook() {
        Post post = new Post();
        post.setPostId(5001);
        // A Post carrying only its id is collected through ConnectionManager with the other
        // arguments null or 0. The non-null reply and the logged submit_note request both show the
        // note was sent.
        String answer = ConnectionManager.getInstance().collectQuestionOrPost(null, post, null, 0);
        assertTrue(answer != null && server.called("/my_notebook/submit_note/"));
    }

    /** A note from another device with two question photos, synced down: the review goes on once both have come. */
    @Test
    public void reviewWaitsForEveryPhotoOfASyncedNote() throws Exception {
        // The same PNG bytes from the stub data are served for every path.
        byte[] png = Files.readAllBytes(Paths.get("stubs/server/data/question_images/q1.png"));
        // Holds back /2.png until released, for up to 20 seconds, so the second photo arrives
        // late.
        CountDownLatch second = new CountDownLatch(1);
        HttpServer photos = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        photos.createContext("/", ex -> {
            try {
                if (ex.getRequestURI().getPath().equals("/2.png")) second.await(20, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                // The interrupt flag is restored, and the photo is still served.
                Thread.currentThread().interrupt();
            }
            ex.sendResponseHeaders(200, png.length);
            ex.getResponseBody().write(png);
            ex.close();
        });
        // A cached pool lets /1.png be served while the /2.png handler is still waiting.
        photos.setExecutor(Executors.newCachedThreadPool());
        photos.start();
        String base = "http://127.0.0.1:" + photos.getAddress().getPort();
        // The note's photo field joins two addresses with #, giving two question photos.
        IntoReviewActivity into = reviewOfASyncedNote(base + "/1.png#" + base + "/2.png");
        UserTaps.tap(into.findViewById(R.id.btIsOk));
        // waitFor must time out here: nothing may start while the second photo is held back.
        assertFalse("the review went on before the second photo came", waitFor(() -> shadowOf(into).peekNextStartedActivity() != null));
        // Releasing the latch lets the second photo arrive, after which the countdown must start.
        second.countDown();
        assertTrue(waitFor(() -> shadowOf(into).peekNextStartedActivity() != null));
        assertEquals(CountdownActivity.class.getName(), shadowOf(into).getNextStartedActivity().getComponent().getClassName());
        photos.stop(0);
    }

    /** The review screen of one note with a photo, made on another device and synced down. */
    private IntoReviewActivity reviewOfASyncedNote(String photoUrl) throws Exception {
        // Posts the note straight to StubServer, as another device would, with grade, subject and
        // photo address URL-encoded as query parameters.
        HttpURLConnection note = (HttpURLConnection) new URL(StubServer.BASE_URL + "/my_notebook/submit_note/?grade="
                + URLEncoder.encode("初二", "UTF-8") + "&subject=" + URLEncoder.encode("数学", "UTF-8")
                + "&note_question_image_urls=" + URLEncoder.encode(photoUrl, "UTF-8")).openConnection();
        note.setRequestMethod("POST");
        note.setRequestProperty("Authorization", token);
        // Reading the input stream sends the request and waits for the reply; closing it frees the
        // connection.
        note.getInputStream().close();
        NewFavoriteListActivity list = openNotebook().get();
        // Accepting the sync brings the note down. The wait needs two sync requests and an idle
        // synchronizer.
        answerDialog(R.id.dialog_positive);
        assertTrue(waitFor(() -> syncs() >= 2 && !CollectionSynchronizer.getInstance().isSynchronizing()));
        // All masteries are chosen, so the synced note is the one counted.
        IntoReviewActivity into = review(list, 3);
        assertEquals("1", count(into));
        return into;
    }

    /** Offline with a photo still to come, 确定 closes the wait and says to check the network. */
    @Test
    public void reviewOfflineWithAPhotoToComeSaysSo() throws Exception {
        IntoReviewActivity into = reviewOfASyncedNote(StubServer.BASE_URL + "/home/images/feed.png");
        ConnectivityManager network = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network makes the device look offline to the app.
        shadowOf(network).setActiveNetworkInfo(null);
        UserTaps.tap(into.findViewById(R.id.btIsOk));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals("请检查网络!", ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.title_tv)).getText().toString());
        // peek leaves the queue untouched; nothing may have been started.
        assertNull(shadowOf(into).peekNextStartedActivity());
    }

    /** A synced note's photo whose server can't be reached closes the wait instead of keeping it up. */
    @Test
    public void reviewWhosePhotoFailsClosesTheWait() throws Exception {
        // With no listener on loopback port 1, the photo fetch fails.
        IntoReviewActivity into = reviewOfASyncedNote("http://127.0.0.1:1/gone.png");
        UserTaps.tap(into.findViewById(R.id.btIsOk));
        final Dialog wait = ShadowDialog.getLatestDialog();
        // The wait dialog must close by itself after the failure, and no review screen may follow.
        assertTrue(waitFor(() -> !wait.isShowing()));
        assertNull(shadowOf(into).peekNextStartedActivity());
    }
}
