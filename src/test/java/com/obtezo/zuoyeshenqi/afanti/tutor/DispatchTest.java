/*
 * Drives the dispatch fragment, which asks the server for any free teacher of a grade, subject and
 * type, inside a minimal host activity. setUp signs in a user with coins on a reset stub server.
 * The test writes the grade, subject and type preferences before adding the fragment, waits for
 * the type label and price to load, and then submits twice. The first submit finds nobody and
 * shows a dialog without opening a session. The second, after the static tutorType changes, starts
 * the whiteboard screen and the server has a session with the expected teacher.
 */
package com.obtezo.zuoyeshenqi.afanti.tutor;

import static com.obtezo.zuoyeshenqi.afanti.tutor.FindTutorTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.widget.TextView;

import com.obtezo.toptutor.R;
import com.obtezo.zuoyeshenqi.afanti.activity.AFTWhiteBoardActivity;
import com.obtezo.zuoyeshenqi.afanti.activity.BackActionBarActivity;
import com.obtezo.zuoyeshenqi.afanti.application.LeshangxueApplication;
import com.obtezo.zuoyeshenqi.afanti.fragment.WhiteBoardDispatchFragment;
import com.obtezo.zuoyeshenqi.afanti.utils.UserInfo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import stubserver.StubServer;
import stubserver.User;
import unnamed.PreferenceStore;
import unnamed.TokenManager;

/** Asking for any free teacher of a grade, subject and level (the dispatch page; no screen hosts it yet). */
@RunWith(RobolectricTestRunner.class)
public class DispatchTest {

    /**
     * A bare activity that gives the fragment a window: its layout comes from getLayoutResId, and
     * the test adds the fragment over android.R.id.content itself.
     */
    public static class Host extends BackActionBarActivity {
        @Override
        protected int getLayoutResId() {
            return R.layout.activity_teachers_discovery;
        }
    }

    private StubServer server;
    private User user;

    @Before
    public void setUp() {
        server = StubServer.start();
        // reset runs on every test, so the user lookup, coins and sessions below begin from the
        // server's initial data.
        server.reset();
        UserInfo.getInstance().checkInstallId(RuntimeEnvironment.getApplication());
        user = server.users().byPhone("13800000001");
        user.coins = 300; // a session needs coins for its first minutes
        TokenManager.saveToken(server.users().signIn(user));
        LeshangxueApplication.getGlobalContext().onLoginSuccess();
    }

    @Test
    public void dispatchFindsAFreeTeacherOfTheLevelOrSaysNone() throws Exception {
        UserInfo.getInstance().setGrade("高一");
        // Written before the fragment is added, because the label checks below expect the fragment
        // to show these choices as soon as it loads; type 1 must come out as 中级教师.
        PreferenceStore.getInstance().putBoolean("FIRST_CLICK_TEACHER", false).putString("assign_tutor_subject", "数学")
                .putInt("assign_tutor_type", 1).applyChanges();
        Host host = Robolectric.buildActivity(Host.class, new Intent(RuntimeEnvironment.getApplication(), Host.class)).setup().get();
        // commitNow adds the fragment synchronously, so its views can be found on the next line.
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, new WhiteBoardDispatchFragment()).commitNow();
        final TextView type = (TextView) host.findViewById(R.id.fragment_select_type);
        // Waits until the label holds a real type, past both empty text and the placeholder.
        waitFor(() -> type.getText().length() > 0 && !"选择老师类型".equals(type.getText().toString()));
        assertEquals("中级教师", type.getText().toString());
        assertEquals("1学币/分钟起", ((TextView) host.findViewById(R.id.fragment_select_teaecher_price)).getText().toString());

        // no free 中级教师 teaches 高中 数学: the no-result dialog
        host.findViewById(R.id.seek_help_submit).performClick();
        // Both conditions must hold: the request has reached the server and a dialog has appeared;
        // the session check after it proves none was opened.
        waitFor(() -> server.called("/white_board/wb_assign_tutor/") && ShadowDialog.getLatestDialog() != null);
        Dialog none = ShadowDialog.getLatestDialog();
        assertTrue(none.isShowing());
        assertTrue(server.sessions().activeOf(user.id) == null);
        none.dismiss();

        // 金牌教师 (as the type popup sets it): 陈老师 is free
        WhiteBoardDispatchFragment.tutorType = 3;
        host.findViewById(R.id.seek_help_submit).performClick();
        waitFor(() -> shadowOf(host).peekNextStartedActivity() != null);
        Intent next = shadowOf(host).getNextStartedActivity();
        assertEquals(AFTWhiteBoardActivity.class.getName(), next.getComponent().getClassName());
        // The server's session for this user is with teacher 200005, so the dispatch picked that
        // teacher.
        assertEquals(200005L, server.sessions().activeOf(user.id).teacherId());
    }
}
