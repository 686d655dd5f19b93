/*
 * Exercises mistake diagnosis against the stub server, with a user signed in during setUp. upload
 * works through the camera hand-off by hand: it taps the + cell, writes a small JPEG to the cache
 * directory, builds the upload screen with that path, and passes the upload screen's result to the
 * diagnosis screen as the camera's result. pick opens a wheel from a grid cell, sets its position
 * and confirms it. The tests check the order in which submit refuses missing input, read the
 * report page, and filter two reports in the history by year and month.
 */
package com.obtezo.zuoyeshenqi.afanti.study;

import static com.obtezo.zuoyeshenqi.afanti.study.TextbookAnswerFlowTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.contrarywind.view.WheelView;
import com.obtezo.toptutor.R;
import com.obtezo.toptutor.UserTaps;
import com.obtezo.zuoyeshenqi.afanti.activity.CameraActivity;
import com.obtezo.zuoyeshenqi.afanti.diagnosis.DiagnosisActivity;
import com.obtezo.zuoyeshenqi.afanti.diagnosis.DiagnosisHistoryActivity;
import com.obtezo.zuoyeshenqi.afanti.diagnosis.DiagnosisStatisticsActivity;
import com.obtezo.zuoyeshenqi.afanti.diagnosis.UploadImageActivity;
import com.obtezo.zuoyeshenqi.afanti.utils.UserInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.Calendar;
import java.util.Scanner;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;
import unnamed.TokenManager;

/** Mistake diagnosis: a photo uploaded, grade and subject chosen, the server's report page opened; the reports of a month. */
@RunWith(RobolectricTestRunner.class)
public class DiagnosisFlowTest {

    @Before
    public void setUp() {
        // Only the saved token is needed after setUp, so the server stays a local variable.
        StubServer server = StubServer.start();
        server.reset();
        UserInfo.getInstance().checkInstallId(RuntimeEnvironment.getApplication());
        TokenManager.saveToken(server.users().signIn(server.users().byPhone("13800000001")));
    }

    private static String toast() {
        // Reads the latest toast's text from its title_tv view; this throws when no toast has been
        // shown.
        return ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.title_tv)).getText().toString();
    }

    /** A view of the grid's cells, header or footer. */
    private static View cell(Activity a, int id) {
        // Cells are built through the adapter, and only a visible match counts, because each
        // cell's layout holds views that are hidden where they don't apply; the result is null
        // when no cell shows the id.
        GridView grid = (GridView) a.findViewById(R.id.diagnosis_upload_imgs);
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            View found = grid.getAdapter().getView(i, null, grid).findViewById(id);
            if (found != null && found.getVisibility() == View.VISIBLE) return found;
        }
        return null;
    }


    private static void pick(Activity a, int selectId, int wheelId, int index) {
        // The select cell opens the wheel, its position is set directly, and diagnosis_wheel_ok
        // confirms it; index is a wheel position.
        cell(a, selectId).performClick();
        ((WheelView) a.findViewById(wheelId)).setCurrentItem(index);
        a.findViewById(R.id.diagnosis_wheel_ok).performClick();
    }

    /** Takes a mistake photo from the diagnosis screen's upload cell and hands back the uploaded image (the server's id). */
    private static void upload(DiagnosisActivity diagnosis, String imageId) throws Exception {
        View add = UserTaps.shown((ViewGroup) diagnosis.findViewById(R.id.diagnosis_upload_imgs), R.id.item_diagnosis_upload);
        // the + cell shows no photo and no × of its own
        assertFalse(((View) add.getParent()).findViewById(R.id.item_diagnosis_state).isShown());
        UserTaps.tap(add);
        Intent camera = shadowOf(diagnosis).getNextStartedActivity();
        // The extra is read with a default of 0, so a missing FROM_WHERE fails the check.
        assertEquals(CameraActivity.FROM_UPLOAD_IMAGE, camera.getIntExtra("FROM_WHERE", 0));

        // What the camera hands on: the saved photo's path.
        File photo = new File(RuntimeEnvironment.getApplication().getCacheDir(), "mistake_sc.jpg");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            // Writes a blank 120×160 JPEG at quality 90, so that the upload screen has a real file
            // to read.
            Bitmap.createBitmap(120, 160, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        UploadImageActivity upload = Robolectric.buildActivity(UploadImageActivity.class, new Intent()
                .putExtra("PATH", photo.getPath()).putExtra("ORIENTATION", 0).putExtra("FROM_WHERE", 18)).setup().get();
        // Idles so the screen has loaded the photo before its upload button is pressed.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        upload.findViewById(R.id.imbUploadProcessPicture).performClick();
        // The screen finishes itself after the upload, and its result intent carries the server's
        // image id.
        assertTrue(waitFor(upload::isFinishing));
        Intent uploaded = shadowOf(upload).getResultIntent();
        assertEquals(imageId, uploaded.getStringExtra("IMAGE_ID"));
        // The result is delivered against the camera intent, which ties it to that request.
        shadowOf(diagnosis).receiveResult(camera, Activity.RESULT_OK, uploaded);
    }

    @Test
    public void uploadedMistakeGivesReportPage() throws Exception {
        DiagnosisActivity diagnosis = Robolectric.buildActivity(DiagnosisActivity.class).setup().get();
        // With nothing chosen, submit is refused with a toast naming the photo; after the upload,
        // the next refusal names the grade.
        diagnosis.findViewById(R.id.diagnosis_submit).performClick();
        assertEquals("请上传错题图片", toast());

        upload(diagnosis, "1");

        diagnosis.findViewById(R.id.diagnosis_submit).performClick();
        assertEquals("请选择年级", toast());
        pick(diagnosis, R.id.select_grade, R.id.grade_wheelview, 8);
        pick(diagnosis, R.id.select_subject, R.id.subject_wheelview, 0);
        diagnosis.findViewById(R.id.diagnosis_submit).performClick();
        // A one-element array lets the lambda keep the intent it found, because lambdas cannot
        // assign locals.
        final Intent[] report = {null};
        assertTrue(waitFor(() -> (report[0] = shadowOf(diagnosis).getNextStartedActivity()) != null));
        assertEquals(DiagnosisStatisticsActivity.class.getName(), report[0].getComponent().getClassName());
        // Fetches the report page from the URL in TARGET_URL; the \\A delimiter makes Scanner
        // return the whole stream as one token.
        try (InputStream page = new URL(report[0].getStringExtra("TARGET_URL")).openStream()) {
            String html = new Scanner(page, "UTF-8").useDelimiter("\\A").next();
            assertTrue(html, html.contains("<p>"));
        }
        // After a successful submit the grade cell is blank again.
        assertEquals("", ((TextView) cell(diagnosis, R.id.grade_selected_value)).getText().toString());
    }

    @Test
    public void historyListsTheReportsOfTheChosenMonth() throws Exception {
        DiagnosisActivity diagnosis = Robolectric.buildActivity(DiagnosisActivity.class).setup().get();
        // Two submissions with different subjects; each pass expects the next image id, 1 and then
        // 2.
        for (int subject = 0; subject < 2; subject++) {
            upload(diagnosis, String.valueOf(subject + 1));
            pick(diagnosis, R.id.select_grade, R.id.grade_wheelview, 8);
            pick(diagnosis, R.id.select_subject, R.id.subject_wheelview, subject);
            diagnosis.findViewById(R.id.diagnosis_submit).performClick();
            assertTrue(waitFor(() -> shadowOf(diagnosis).getNextStartedActivity() != null));
        }
        // Called directly with a null view; the history screen is built from the intent this
        // starts.
        diagnosis.onClickGotoHistory(null);
        Activity history = Robolectric.buildActivity(DiagnosisHistoryActivity.class, shadowOf(diagnosis).getNextStartedActivity())
                .setup().get();
        ListView reports = (ListView) history.findViewById(R.id.diagnosis_history_list);
        assertTrue(waitFor(() -> reports.getAdapter().getCount() == 2));
        // a row opens its report
        UserTaps.tap(UserTaps.shown(reports, R.id.item_layout));
        assertEquals(DiagnosisStatisticsActivity.class.getName(), shadowOf(history).getNextStartedActivity().getComponent().getClassName());

        // the current month a year back: none
        Calendar now = Calendar.getInstance();
        // Calendar.MONTH counts from 0, so thisMonth is also the month's cell position; in March
        // it is 2, and this year's grid then holds 3 cells.
        int thisMonth = now.get(Calendar.MONTH);
        TextView year = (TextView) history.findViewById(R.id.diagnosis_history_year);
        assertEquals(now.get(Calendar.YEAR) + "年", year.getText().toString());
        history.findViewById(R.id.diagnosis_history_prev_year).performClick();
        assertEquals((now.get(Calendar.YEAR) - 1) + "年", year.getText().toString());
        // A past year lists all 12 months.
        assertEquals(12, ((GridView) history.findViewById(R.id.diagnosis_history_months)).getAdapter().getCount());
        month(history, thisMonth).performClick();
        View empty = history.findViewById(R.id.diagnosis_history_empty);
        assertTrue(waitFor(() -> reports.getAdapter().getCount() == 0 && empty.getVisibility() == View.VISIBLE));

        // this year's: both reports
        history.findViewById(R.id.diagnosis_history_next_year).performClick();
        // The current year lists only the months up to the current one.
        assertEquals(thisMonth + 1, ((GridView) history.findViewById(R.id.diagnosis_history_months)).getAdapter().getCount());
        // Coming back to this year leaves the month unselected until it is tapped.
        assertTrue(!month(history, thisMonth).isSelected());
        month(history, thisMonth).performClick();
        assertTrue(waitFor(() -> reports.getAdapter().getCount() == 2 && empty.getVisibility() == View.GONE));
        assertTrue(month(history, thisMonth).isSelected());
    }

    /** The month cell at this position of the history's filter. */
    private static View month(Activity history, int position) {
        // Returns the filter_value view of a cell built through the adapter, whose selected state
        // the test reads.
        GridView months = (GridView) history.findViewById(R.id.diagnosis_history_months);
        return months.getAdapter().getView(position, null, months).findViewById(R.id.filter_value);
    }
}
