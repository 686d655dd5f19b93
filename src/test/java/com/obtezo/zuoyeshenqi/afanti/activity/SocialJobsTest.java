/*
 * Follows another user from their profile screen, then finds that user in my follows list and
 * opens their page, all against StubServer. setUp signs in a server user, saves that user's info
 * and password in the application and runs onLoginSuccess, so every screen starts out logged in.
 * Waiting uses AccountJobsTest.waitFor, and row text is matched through MessageJobsTest.texts. The
 * follows list is only expected to include the user because the follow made on the first screen
 * was recorded by the server.
 */
package com.obtezo.zuoyeshenqi.afanti.activity;

import static com.obtezo.zuoyeshenqi.afanti.activity.AccountJobsTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.obtezo.toptutor.R;
import com.obtezo.zuoyeshenqi.afanti.application.LeshangxueApplication;
import com.obtezo.zuoyeshenqi.afanti.basicclass.User;
import com.obtezo.zuoyeshenqi.afanti.fragment.ViewFriendsFragment;
import com.obtezo.zuoyeshenqi.afanti.utils.UserInfo;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubserver.Json;
import stubserver.StubServer;
import unnamed.TokenManager;

/** Another user's page: following them, then finding them among the people I follow, whose page lists their questions. */
@RunWith(RobolectricTestRunner.class)
public class SocialJobsTest {
    /**
     * Kept so the test can query StubServer's request log while screens load.
     */
    private StubServer server;

    @Before
    public void setUp() throws Exception {
        server = StubServer.start();
        server.reset();
        UserInfo.getInstance().checkInstallId(RuntimeEnvironment.getApplication());
        stubserver.User me = server.users().byPhone("13800000001");
        TokenManager.saveToken(server.users().signIn(me));
        LeshangxueApplication.getGlobalContext().saveUserInfo(new JSONObject(Json.write(me.toJson())), me.password, "aishangxue");
        LeshangxueApplication.getGlobalContext().onLoginSuccess();
    }

    @Test
    public void followAnotherUserThenTheyAreListedAmongMyFollows() throws Exception {
        PersonalityOthersActivity other = Robolectric.buildActivity(PersonalityOthersActivity.class,
                new Intent().putExtra("USER", new User(100002, "小红", "", 0, 0))).setup().get();
        TextView fans = other.findViewById(R.id.tvPersonalityOthersFansNum);
        // The wait requires both the server call and a label reading 0.
        waitFor(() -> server.called("/get_other_user_info/") && "0".equals(String.valueOf(fans.getText())));
        assertEquals("0", fans.getText().toString());

        other.findViewById(R.id.ibPersonalityRelationFollow).performClick();
        // The attention request must have reached the server before the follows list is loaded
        // below, or the list would not include this user.
        waitFor(() -> server.called("/attention/") && other.findViewById(R.id.ibPersonalityRelationFollow).isEnabled());
        assertTrue(other.findViewById(R.id.ibPersonalityRelationFollow).isEnabled());

        ViewFriendsActivity friends = Robolectric.buildActivity(ViewFriendsActivity.class).setup().get();
        // A one-slot holder lets the lambda keep the found list from one poll to the next.
        ListView[] list = new ListView[1];
        waitFor(() -> {
            for (Fragment f : friends.getSupportFragmentManager().getFragments()) {
                if (f instanceof ViewFriendsFragment && f.getView() != null && list[0] == null) {
                    list[0] = ((PullToRefreshListView) f.getView().findViewById(R.id.lvFragmentViewFriends)).getRefreshableView();
                }
            }
            // The list only counts as shown once its adapter has more items than header views,
            // because the pull-to-refresh list's adapter counts its header rows.
            boolean shown = list[0] != null && list[0].getAdapter() != null && list[0].getAdapter().getCount() > list[0].getHeaderViewsCount();
            // Clearing the holder when the list is not yet shown makes the next poll fetch the
            // list from the fragment again.
            list[0] = shown ? list[0] : null;
            return shown;
        });
        // On failure, the message is the server's request log.
        assertTrue(server.log().toString(), list[0] != null);
        int row = -1;
        for (int i = 0; i < list[0].getAdapter().getCount(); i++) {
            // The index counts header rows as well, which makes it the adapter position that
            // performItemClick needs.
            if (MessageJobsTest.texts(list[0].getAdapter().getView(i, null, list[0])).contains("小红")) row = i;
        }
        assertTrue(row >= 0);

        // tapping her opens her page, which lists her questions
        list[0].performItemClick(list[0].getAdapter().getView(row, null, list[0]), row, row);
        Intent page = org.robolectric.Shadows.shadowOf(friends).getNextStartedActivity();
        assertEquals(PersonalityOthersActivity.class.getName(), page.getComponent().getClassName());
        PersonalityOthersActivity her = Robolectric.buildActivity(PersonalityOthersActivity.class, page).setup().get();
        ListView posts = her.findViewById(R.id.lvPersonalityOthersPosts);
        waitFor(() -> posts.getAdapter() != null);
        // This user has exactly one question in the server's data.
        assertEquals(1, posts.getAdapter().getCount());
        assertTrue(MessageJobsTest.texts(posts.getAdapter().getView(0, null, posts)).contains("匀速直线运动的速度怎么求"));
    }
}
