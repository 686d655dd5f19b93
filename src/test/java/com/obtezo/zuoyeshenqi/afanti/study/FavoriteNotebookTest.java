package com.obtezo.zuoyeshenqi.afanti.study;

import static com.obtezo.zuoyeshenqi.afanti.study.TextbookAnswerFlowTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import com.obtezo.toptutor.R;
import com.obtezo.zuoyeshenqi.afanti.activity.AddNewFavoriteActivity;
import com.obtezo.zuoyeshenqi.afanti.activity.NewFavoriteGuideActivity;
import com.obtezo.zuoyeshenqi.afanti.activity.NewFavoriteListActivity;
import com.obtezo.zuoyeshenqi.afanti.activity.ProcessPictrueMultiPartActivity;
import com.obtezo.zuoyeshenqi.afanti.activity.ShowNewFavoriteActivity;
import com.obtezo.zuoyeshenqi.afanti.utils.UserInfo;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;
import unnamed.TokenManager;

/** Mistake notebook: guide -> list -> a note made from a cropped photo, uploaded to the server, shown and reviewed. */
@RunWith(RobolectricTestRunner.class)
public class FavoriteNotebookTest {

    @Before
    public void setUp() {
        StubServer server = StubServer.start();
        server.reset();
        UserInfo.getInstance().checkInstallId(RuntimeEnvironment.getApplication());
        TokenManager.saveToken(server.users().signIn(server.users().byPhone("13800000001")));
    }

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

    private static NewFavoriteListActivity openList() {
        NewFavoriteGuideActivity guide = Robolectric.buildActivity(NewFavoriteGuideActivity.class).setup().get();
        guide.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        return Robolectric.buildActivity(NewFavoriteListActivity.class, shadowOf(guide).getNextStartedActivity()).setup().get();
    }

    @Test
    public void syncIsAskedUntilConfirmedThenBringsTheNotesKeptOnTheServer() throws Exception {
        // A note the user made on another device.
        java.net.HttpURLConnection other = (java.net.HttpURLConnection) new java.net.URL(
                "http://127.0.0.1:18000/my_notebook/submit_note/").openConnection();
        other.setDoOutput(true);
        other.setRequestProperty("Authorization", TokenManager.getToken());
        other.getOutputStream().write(("note_source=1&grade=7&subject=" + java.net.URLEncoder.encode("数学", "UTF-8")
                + "&note_question_description=x%2B1%3D4").getBytes("UTF-8"));
        assertEquals(200, other.getResponseCode());

        openList();
        Dialog ask = ShadowDialog.getLatestDialog();
        assertEquals("同步历史所有收藏？", ((TextView) ask.findViewById(R.id.dialog_title)).getText().toString());
        ask.findViewById(R.id.dialog_negative).performClick();
        assertFalse(ask.isShowing());
        assertFalse(StubServer.get().called("/my_notebook/sync_notebook/"));

        NewFavoriteListActivity list = openList();
        ask = ShadowDialog.getLatestDialog();
        ask.findViewById(R.id.dialog_positive).performClick();
        assertFalse(ask.isShowing());
        ListView notes = (ListView) list.findViewById(R.id.lvMyFavorite);
        // The empty list's placeholder row gives way to the server's note.
        TextView[] subject = {null};
        assertTrue(waitFor(() -> (subject[0] = (TextView) notes.getAdapter().getView(notes.getHeaderViewsCount(), null, notes)
                .findViewById(R.id.tvNewFavoriteItemGradeSubject)) != null));
        assertEquals(notes.getHeaderViewsCount() + 1, notes.getAdapter().getCount());
        assertTrue(subject[0].getText().toString(), subject[0].getText().toString().endsWith("数学"));

        // Once confirmed, the list syncs without asking.
        ShadowDialog.reset();
        openList();
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void photoNoteIsUploadedShownAndReviewed() throws Exception {
        NewFavoriteGuideActivity guide = Robolectric.buildActivity(NewFavoriteGuideActivity.class).setup().get();
        guide.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        Intent list = shadowOf(guide).getNextStartedActivity();
        assertEquals(NewFavoriteListActivity.class.getName(), list.getComponent().getClassName());

        AddNewFavoriteActivity add = Robolectric.buildActivity(AddNewFavoriteActivity.class).setup().get();
        add.findViewById(R.id.tvRightText).performClick();
        assertEquals("请选择年级学科", ShadowToast.getTextOfLatestToast());
        add.findViewById(R.id.tvNewFavoriteAddGrage).performClick();
        Dialog picker = ShadowDialog.getLatestDialog();
        ListView grades = find(picker.getWindow().getDecorView(), ListView.class);
        ListView subjects = (ListView) ((ViewGroup) grades.getParent()).getChildAt(1);
        grades.performItemClick(null, 1, 0);
        subjects.performItemClick(null, 1, 0);
        find(picker.getWindow().getDecorView(), android.widget.Button.class).performClick();
        add.findViewById(R.id.tvRightText).performClick();
        assertEquals("请添加题目照片或文字", ShadowToast.getTextOfLatestToast());

        // A photo from the album, cropped as the question part.
        ExpandableListView parts = (ExpandableListView) add.findViewById(R.id.lvNewFavoriteEdit);
        find(parts.getExpandableListAdapter().getGroupView(0, true, null, parts), android.widget.Button.class).performClick();
        Intent pick = shadowOf(add).getNextStartedActivity();
        File photo = new File(RuntimeEnvironment.getApplication().getCacheDir(), "note_sc.jpg");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            Bitmap.createBitmap(200, 300, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        shadowOf(add).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(android.net.Uri.fromFile(photo)));
        Intent cropIntent = shadowOf(add).getNextStartedActivity();
        ProcessPictrueMultiPartActivity crop = Robolectric.buildActivity(ProcessPictrueMultiPartActivity.class, cropIntent).setup().get();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        crop.findViewById(R.id.imbUploadProcessPicture).performClick();
        assertTrue(waitFor(crop::isFinishing));
        shadowOf(add).receiveResult(cropIntent, Activity.RESULT_OK, shadowOf(crop).getResultIntent());

        View answerGroup = parts.getExpandableListAdapter().getGroupView(1, true, null, parts);
        find(answerGroup, EditText.class).setText("x = 3");
        add.findViewById(R.id.tvRightText).performClick();
        final Intent[] shown = {null};
        assertTrue(waitFor(() -> (shown[0] = shadowOf(add).getNextStartedActivity()) != null));
        assertTrue(StubServer.get().log().toString(), StubServer.get().called("/upload/upload_image/"));
        assertTrue(StubServer.get().called("/my_notebook/submit_note/"));

        ShowNewFavoriteActivity show = Robolectric.buildActivity(ShowNewFavoriteActivity.class, shown[0]).setup().get();
        String gradeSubject = ((TextView) show.findViewById(R.id.tvShowFavoriteGradeSubject)).getText().toString();
        assertTrue(gradeSubject, gradeSubject.length() > 1);

        // Review: subject and mastery chosen, the photos fetched, then a countdown into the practice.
        com.obtezo.zuoyeshenqi.afanti.activity.IntoReviewActivity into = Robolectric.buildActivity(
                com.obtezo.zuoyeshenqi.afanti.activity.IntoReviewActivity.class).setup().get();
        into.findViewById(R.id.btIsOk).performClick();
        assertEquals("筛选条件不完整", ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.title_tv)).getText().toString());
        String subject = gradeSubject.substring(gradeSubject.length() - 2);
        ((android.widget.Spinner) into.findViewById(R.id.spSubject)).setSelection(1 + java.util.Arrays.asList(
                "数学", "英语", "语文", "历史", "政治", "地理", "物理", "化学", "生物", "其他").indexOf(subject));
        ((android.widget.Spinner) into.findViewById(R.id.spMasteryDegree)).setSelection(3); // 全部
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals("1", ((TextView) into.findViewById(R.id.tvRubricCount)).getText().toString());
        into.findViewById(R.id.btIsOk).performClick();
        final Intent[] countdown = {null};
        assertTrue(waitFor(() -> (countdown[0] = shadowOf(into).getNextStartedActivity()) != null));
        com.obtezo.zuoyeshenqi.afanti.activity.CountdownActivity count = Robolectric.buildActivity(
                com.obtezo.zuoyeshenqi.afanti.activity.CountdownActivity.class, countdown[0]).setup().get();
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(6));
        Intent practice = shadowOf(count).getNextStartedActivity();
        assertTrue(count.isFinishing());
        com.obtezo.zuoyeshenqi.afanti.activity.PracticeActivity review = Robolectric.buildActivity(
                com.obtezo.zuoyeshenqi.afanti.activity.PracticeActivity.class, practice).setup().get();
        assertEquals("0/1", ((TextView) review.findViewById(R.id.tvPracticeCount)).getText().toString());
        review.findViewById(R.id.capable).performClick();
        Intent report = shadowOf(review).getNextStartedActivity();
        assertEquals(1, report.getIntExtra("CAPABLE", 0));
        assertTrue(waitFor(() -> StubServer.get().called("/my_notebook/submit_exercise_result/")));
        unnamed.AppDatabaseHelper db = unnamed.AppDatabaseHelper.getInstance(review,
                review.getString(R.string.db_name), UserInfo.getInstance().getUserId());
        assertTrue(waitFor(() -> db.loadExercises().isEmpty())); // the reply marked it uploaded
        Robolectric.buildActivity(com.obtezo.zuoyeshenqi.afanti.activity.ResultOfReportActivity.class, report).setup();
    }
}
