/*
 * Checks the screen that adds details to an existing question. setUp signs in a seeded user with
 * 10 coins, loads that user into UserInfo, marks the app as signed in, and posts a question
 * through MessageJobsTest.post so that a real post id exists. The test then submits an empty form,
 * which must be refused without any server call. Next it fills in a description and a 3-coin
 * reward, and checks the returned post and the user's remaining coins.
 */
package com.obtezo.zuoyeshenqi.afanti.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.SeekBar;

import com.obtezo.toptutor.R;
import com.obtezo.zuoyeshenqi.afanti.application.LeshangxueApplication;
import com.obtezo.zuoyeshenqi.afanti.basicclass.Post;
import com.obtezo.zuoyeshenqi.afanti.utils.ObtezoUtils;
import com.obtezo.zuoyeshenqi.afanti.utils.UserInfo;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

import stubserver.Json;
import stubserver.StubServer;
import stubserver.User;
import unnamed.TokenManager;

/** The asker adds a description and a reward to a posted question; an empty form is refused. */
@RunWith(RobolectricTestRunner.class)
public class AddPostInformationTest {

    private User user;
    private Post post;

    @Before
    public void setUp() throws Exception {
        StubServer server = StubServer.start();
        server.reset();
        user = server.users().byPhone("13800000001");
        // 10 coins, so that a reward of 3 can be paid and the balance ends at 7.
        user.coins = 10;
        TokenManager.saveToken(server.users().signIn(user));
        UserInfo.getInstance().checkInstallId(RuntimeEnvironment.getApplication());
        // UserInfo is filled from the server's own JSON for this user rather than from a request.
        UserInfo.getInstance().initWithJSONObject(new JSONObject(Json.write(user.toJson())));
        LeshangxueApplication.getGlobalContext().setLoginStatus(ObtezoUtils.LoginStatus.ACCOUNT_LOGIN_SUCCESS_S);

        Map<String, String> form = new HashMap<>();
        form.put("title", "这题怎么做");
        form.put("grade", "七年级");
        form.put("subject", "数学");
        // The question starts with no reward, so the 3 set later is the whole reward.
        form.put("reward", "0");
        form.put("target", "1");
        long postId = MessageJobsTest.post("q1.png", form);
        post = new Post();
        // Only the id and the question text are set; the screen receives this Post as the POST
        // extra.
        post.setPostId(postId);
        post.setQuestionInformation("这题怎么做");
    }

    private static void await(Callable<Boolean> done) throws Exception {
        // A 10 s cap: on timeout the loop just ends, and the assertion after the wait fails.
        long deadline = System.currentTimeMillis() + 10000;
        while (!done.call() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    @Test
    public void emptyFormIsRefusedThenDescriptionAndRewardAreAdded() throws Exception {
        final AddPostInformationActivity activity = Robolectric.buildActivity(AddPostInformationActivity.class,
                new Intent().putExtra("POST", post)).setup().get();
        activity.findViewById(R.id.btAddPostInfoSubmit).performClick();
        assertEquals("请补充问题描述、悬赏或求助好友", ShadowToast.getTextOfLatestToast());
        // Refused on the device: no call to the modify path reached the server.
        assertFalse(StubServer.get().called("/image_search/modify_post/"));

        ((EditText) activity.findViewById(R.id.etAddPostInfo)).setText("是一元一次方程");
        ((SeekBar) activity.findViewById(R.id.sbAddPostInfoReward)).setProgress(3);
        activity.findViewById(R.id.btAddPostInfoSubmit).performClick();
        // Finishing is the sign that the server replied and the result was set.
        await(() -> activity.isFinishing());
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        Post updated = shadowOf(activity).getResultIntent().getParcelableExtra("POST");
        assertEquals(3, updated.getRewards());
        // endsWith allows other text before the description, such as the original question text.
        assertTrue(updated.getQuestionInformation().endsWith("是一元一次方程"));
        // 10 starting coins minus the reward of 3 leaves 7.
        assertEquals(7, user.coins);
    }
}
