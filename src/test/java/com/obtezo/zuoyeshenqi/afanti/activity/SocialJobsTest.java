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

/** Another user's page: following them, then finding them among the people I follow. */
@RunWith(RobolectricTestRunner.class)
public class SocialJobsTest {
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
        waitFor(() -> server.called("/get_other_user_info/") && "0".equals(String.valueOf(fans.getText())));
        assertEquals("0", fans.getText().toString());

        other.findViewById(R.id.ibPersonalityRelationFollow).performClick();
        waitFor(() -> server.called("/attention/") && other.findViewById(R.id.ibPersonalityRelationFollow).isEnabled());
        assertTrue(other.findViewById(R.id.ibPersonalityRelationFollow).isEnabled());

        ViewFriendsActivity friends = Robolectric.buildActivity(ViewFriendsActivity.class).setup().get();
        ListView[] list = new ListView[1];
        waitFor(() -> {
            for (Fragment f : friends.getSupportFragmentManager().getFragments()) {
                if (f instanceof ViewFriendsFragment && f.getView() != null && list[0] == null) {
                    list[0] = ((PullToRefreshListView) f.getView().findViewById(R.id.lvFragmentViewFriends)).getRefreshableView();
                }
            }
            boolean shown = list[0] != null && list[0].getAdapter() != null && list[0].getAdapter().getCount() > 0;
            list[0] = shown ? list[0] : null;
            return shown;
        });
        assertTrue(server.log().toString(), list[0] != null);
        String shown = "";
        for (int i = 0; i < list[0].getAdapter().getCount(); i++) {
            shown += MessageJobsTest.texts(list[0].getAdapter().getView(i, null, list[0]));
        }
        assertTrue(shown, shown.contains("小红"));
    }
}
