/*
 * Exercises the quality-course screens against the stub server's lessons 9001, 9002 and 9003.
 * setUp marks the app signed in, saves a token and makes one signed-in balance request, so the
 * server ties the device to the user before any course request. The list test finds lesson rows by
 * id through row, opens a lesson's courseware and starts a lesson. The other test runs
 * TrainingAvailableTask directly for lessons outside their time and opens the preview for a lesson
 * with no courseware. await polls each asynchronous answer.
 */
package com.obtezo.zuoyeshenqi.afanti.activity;

import static com.obtezo.zuoyeshenqi.afanti.activity.LiveClassroomTest.await;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.obtezo.toptutor.R;
import com.obtezo.zuoyeshenqi.afanti.application.LeshangxueApplication;
import com.obtezo.zuoyeshenqi.afanti.pojo.QualityCourse;
import com.obtezo.zuoyeshenqi.afanti.utils.ObtezoUtils;
import com.obtezo.zuoyeshenqi.afanti.utils.UserInfo;
import com.obtezo.zuoyeshenqi.afanti.whiteboard.WhiteBoardConnectInfo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubserver.StubServer;
import unnamed.PayRequester;
import unnamed.ResponseListener;
import unnamed.TokenManager;
import unnamed.TrainingAvailableTask;

/** Quality-course lessons: the day-grouped list, a lesson's courseware, and starting a lesson. */
@RunWith(RobolectricTestRunner.class)
public class QualityCourseTest {

    @Before
    public void setUp() throws Exception {
        StubServer server = StubServer.start();
        server.reset();
        UserInfo.getInstance().checkInstallId(RuntimeEnvironment.getApplication());
        LeshangxueApplication.getGlobalContext().setLoginStatus(ObtezoUtils.LoginStatus.ACCOUNT_LOGIN_SUCCESS_S);
        TokenManager.saveToken(server.users().signIn(server.users().byPhone("13800000001")));
        // ConnectionManager's requests carry only the install id: the server knows the device from
        // a signed-in request made on it, as the main screen makes at start
        PayRequester.getInstance().getRemainBalance(new ResponseListener<String>() {
            @Override
            public void onResponse(String response) {
            }

            @Override
            public void onError(VolleyError error) {
            }
        });
        // Only the server having seen the request matters, which is why both listener methods are
        // empty.
        await(() -> StubServer.get().called("/pay_interface/get_remain_balance/"));
    }

    /**
     * Walks the adapter for the item whose id equals lessonId and builds a fresh row view at that
     * position. It returns null when no item matches, so a caller then fails on its first
     * findViewById.
     */
    private static View row(ListView list, String lessonId) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            QualityCourse c = (QualityCourse) list.getAdapter().getItem(i);
            if (lessonId.equals(c.id)) return list.getAdapter().getView(i, null, list);
        }
        return null;
    }

    @Test
    public void lessonsCoursewareAndStart() throws Exception {
        QualityCourseActivity activity = Robolectric.buildActivity(QualityCourseActivity.class).setup().get();
        ListView list = (ListView) activity.findViewById(R.id.quality_course_list);
        // The list is filled asynchronously, so wait for any item before counting.
        await(() -> list.getAdapter().getCount() > 0);
        // three lessons under their days: each day opens with a title row
        int titles = 0;
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (((QualityCourse) list.getAdapter().getItem(i)).type == QualityCourse.IS_TITLE) titles++;
        }
        // Lessons are the items that are not title rows: for example 5 items with 2 titles leave 3
        // lessons.
        assertEquals(3, list.getAdapter().getCount() - titles);
        assertEquals(QualityCourse.IS_TITLE, ((QualityCourse) list.getAdapter().getItem(0)).type);

        View waiting = row(list, "9001");
        Button start = (Button) waiting.findViewById(R.id.course_botom_right_btn);
        // 9001 is the lesson that the task in the other test refuses as not yet open, so its start
        // button is disabled.
        assertEquals(false, start.isEnabled());
        // 9003, refused in the other test as over, offers 课程回顾 on its left button.
        assertEquals("课程回顾", ((Button) row(list, "9003").findViewById(R.id.course_botom_left_btn)).getText().toString());

        // courseware of the lesson
        waiting.findViewById(R.id.course_botom_left_btn).performClick();
        // The left button starts the preview screen, which is built from the recorded intent.
        Intent preview = shadowOf(activity).getNextStartedActivity();
        Activity courseware = Robolectric.buildActivity(PreviewCoursewareActivity.class, preview).setup().get();
        TextView progress = (TextView) courseware.findViewById(R.id.preview_process);
        await(() -> progress.getText().length() > 0);
        // The progress text reads current page over total, starting on the first of three.
        assertEquals("1/3", progress.getText().toString());

        // the lesson about to begin opens the whiteboard with its teacher
        row(list, "9002").findViewById(R.id.course_botom_right_btn).performClick();
        // The lesson start waits on a server check before the whiteboard opens. peek waits without
        // consuming the intent, so the next line can still read it.
        await(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent board = shadowOf(activity).getNextStartedActivity();
        assertEquals(AFTWhiteBoardActivity.class.getName(), board.getComponent().getClassName());
        WhiteBoardConnectInfo info = board.getExtras().getParcelable("connectInfo");
        // The connect info in the extras carries the lesson's teacher, user 200005 in the stub
        // data.
        assertEquals(200005, info.teacherInfo.userId);
    }

    @Test
    public void lessonStartRefusedOutsideItsTimeAndLessonWithoutCourseware() throws Exception {
        // A one-element array lets the anonymous callback store a result the test can read. null
        // means no answer yet.
        final String[] error = new String[1];
        TrainingAvailableTask.TrainingCallback callback = new TrainingAvailableTask.TrainingCallback() {
            @Override
            public void onStatus(int status, String statusMsg, WhiteBoardConnectInfo connectInfo) {
                // A status answer is written as text too, so an unexpected go-ahead fails the
                // equality check and shows its status code.
                error[0] = "status " + status;
            }

            @Override
            public void onError(String e) {
                error[0] = e;
            }
        };
        new TrainingAvailableTask(RuntimeEnvironment.getApplication(), "9001", callback).execute();
        await(() -> error[0] != null);
        assertEquals("课程还未开始，请在开课前10分钟进入", error[0]);
        // Cleared before the second task so await waits for that task's own answer.
        error[0] = null;
        new TrainingAvailableTask(RuntimeEnvironment.getApplication(), "9003", callback).execute();
        await(() -> error[0] != null);
        assertEquals("课程已结束", error[0]);

        // Only the extras the preview screen reads, here for lesson 9003, which has no courseware.
        Intent none = new Intent().putExtra("title", "英语阅读理解(赵老师)").putExtra("class_record_id", "9003");
        Activity courseware = Robolectric.buildActivity(PreviewCoursewareActivity.class, none).setup().get();
        View retry = courseware.findViewById(R.id.no_network);
        // The no_network view turning visible is how the screen shows that no courseware came
        // back.
        await(() -> retry.getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, retry.getVisibility());
    }
}
