/*
 * Checks the rating screen that follows a session, and the cost screen it opens. setUp signs a
 * user in and has the stub server open and at once end a session with the first fixture teacher,
 * which leaves a finished record. The test opens the rating screen on that record and checks that
 * a bare one-star rating is refused before any request. It then sends five stars and builds the
 * cost screen from the intent the rating screen started.
 */
package com.obtezo.zuoyeshenqi.afanti.tutor;

import static com.obtezo.zuoyeshenqi.afanti.tutor.FindTutorTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.RatingBar;
import android.widget.TextView;

import com.obtezo.toptutor.R;
import com.obtezo.zuoyeshenqi.afanti.activity.ConsumptionDetailsActivity;
import com.obtezo.zuoyeshenqi.afanti.activity.EvaluationTeacherActivity;
import com.obtezo.zuoyeshenqi.afanti.application.LeshangxueApplication;
import com.obtezo.zuoyeshenqi.afanti.utils.UserInfo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.Map;

import stubserver.Data;
import stubserver.Sessions;
import stubserver.StubServer;
import stubserver.User;
import unnamed.TokenManager;

/** After a session the student rates the teacher and sees what the session cost. */
@RunWith(RobolectricTestRunner.class)
public class EvaluationTest {

    private StubServer server;
    private Sessions.Record record;

    @Before
    @SuppressWarnings("unchecked")
    public void setUp() {
        server = StubServer.start();
        server.reset();
        UserInfo.getInstance().checkInstallId(RuntimeEnvironment.getApplication());
        User user = server.users().byPhone("13800000001");
        TokenManager.saveToken(server.users().signIn(user));
        LeshangxueApplication.getGlobalContext().onLoginSuccess();
        // The first teacher in teachers.json; the session with them is opened and ended here so
        // that the record exists, is finished and can be rated.
        Map<String, Object> zhang = (Map<String, Object>) ((List<Object>) Data.object("teachers.json").get("teachers")).get(0);
        record = server.sessions().open(user, zhang, null);
        server.sessions().end(record.id);
    }

    /**
     * The app's toasts carry a custom view, so the text is read from its title_tv; callers must
     * have made a toast appear first.
     */
    private static String toast() {
        return ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.title_tv)).getText().toString();
    }

    @Test
    public void ratingIsSentThenTheCostIsShown() throws Exception {
        // record.id is narrowed to int for the extra; teacher_id 200001 is the fixture teacher
        // whose name the screen then loads.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), EvaluationTeacherActivity.class)
                .putExtra("intent_what", 2).putExtra("tutor_record_id", (int) record.id).putExtra("teacher_id", 200001);
        final EvaluationTeacherActivity activity = Robolectric.buildActivity(EvaluationTeacherActivity.class, intent).setup().get();
        final TextView name = (TextView) activity.findViewById(R.id.item_teachers_tv_name);
        // The name arrives asynchronously, so nothing is pressed until it shows.
        waitFor(() -> "张老师".contentEquals(name.getText()));
        assertEquals("张老师", name.getText().toString());

        // one star with neither a tag nor a comment is refused before anything is sent
        RatingBar stars = (RatingBar) activity.findViewById(R.id.evaluation_teacher_rb_star);
        stars.setRating(1);
        activity.findViewById(R.id.evaluation_teacher_btn_send).performClick();
        // Checked right after the click with no wait, together with the untouched server, so the
        // refusal happens before any request is made.
        assertEquals("请选择标签或填写评价", toast());
        assertFalse(server.called("/white_board/wb_submit_tutor_comment/"));

        // Five stars with still no tag or comment is accepted, so the tag-or-comment rule does not
        // hold at this rating.
        stars.setRating(5);
        activity.findViewById(R.id.evaluation_teacher_btn_send).performClick();
        // The record is checked once the next screen has started, so the server must have stored
        // the comment and stars by then.
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        assertTrue(record.commented);
        assertEquals(5, record.studentStars);
        Intent details = shadowOf(activity).getNextStartedActivity();
        assertEquals(ConsumptionDetailsActivity.class.getName(), details.getComponent().getClassName());

        // The started intent is used as it is, so the cost screen loads from whatever extras the
        // rating screen put in it.
        ConsumptionDetailsActivity cost = Robolectric.buildActivity(ConsumptionDetailsActivity.class, details).setup().get();
        final TextView text = (TextView) cost.findViewById(R.id.consumption_details_text);
        waitFor(() -> text.getText().length() > 0);
        // The whole text is the assertion message, so a failure shows what was displayed.
        assertTrue(text.getText().toString(), text.getText().toString().contains("张老师"));
    }
}
