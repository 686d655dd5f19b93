/*
 * Checks the Chinese composition collection flow and the special composition lists against the
 * stub server. setUp marks the app as logged out, so collecting first routes to RegisterActivity.
 * The test then saves a signed-in token, switches the login status and feeds the login result back
 * to the detail screen. await idles the main looper until a condition holds. assertTitles reads
 * the special list's titles, and pick drives its condition popup.
 */
package com.obtezo.zuoyeshenqi.afanti.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.obtezo.toptutor.R;
import com.obtezo.zuoyeshenqi.afanti.application.LeshangxueApplication;
import com.obtezo.zuoyeshenqi.afanti.utils.ObtezoUtils;
import com.obtezo.zuoyeshenqi.afanti.utils.UserInfo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;

import stubserver.StubServer;
import unnamed.Paper;
import unnamed.TokenManager;

/**
 * Collecting a Chinese composition asks for login first; once signed in the composition is
 * collected and listed in the collection book.
 */
@RunWith(RobolectricTestRunner.class)
public class CompositionCollectTest {

    /**
     * Kept so the tests can sign users in and ask which paths were called.
     */
    private StubServer server;

    @Before
    public void setUp() {
        server = StubServer.start();
        server.reset();
        UserInfo.getInstance().checkInstallId(RuntimeEnvironment.getApplication());
        // Starting logged out is what makes the collect icon go to login instead of calling the
        // server.
        LeshangxueApplication.getGlobalContext().setLoginStatus(ObtezoUtils.LoginStatus.ACCOUNT_LOGIN_FAILED_S);
    }

    /**
     * Polls the condition, idling the main looper and sleeping 20 ms between checks, for at most
     * ten seconds. It never fails on its own, so every call is followed by an assert that reports
     * the real state.
     */
    private static void await(Callable<Boolean> done) throws Exception {
        long deadline = System.currentTimeMillis() + 10000;
        while (!done.call() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    @Test
    public void collectingAsksForLoginThenListsTheComposition() throws Exception {
        ChineseCompositionDetailActivity detail = Robolectric.buildActivity(ChineseCompositionDetailActivity.class,
                new Intent().putExtra("composition_id", "zh1")
                        .putExtra("composition_url", ObtezoUtils.afantiBaseUrl + "/composition/detail/zh1/"))
                .setup().get();
        // Tapping the collect icon while logged out starts RegisterActivity and sends no collect
        // request.
        detail.findViewById(R.id.ivRightIcon).performClick();
        Intent login = shadowOf(detail).getNextStartedActivity();
        assertEquals(RegisterActivity.class.getName(), login.getComponent().getClassName());
        assertFalse(server.called("/composition/collect/"));

        // signed in on the login screen, which then returns
        TokenManager.saveToken(server.users().signIn(server.users().byPhone("13800000001")));
        LeshangxueApplication.getGlobalContext().setLoginStatus(ObtezoUtils.LoginStatus.ACCOUNT_LOGIN_SUCCESS_S);
        // Hands the login intent back as RESULT_OK, which carries out the pending collect. The
        // toast is polled because the request is asynchronous.
        shadowOf(detail).receiveResult(login, Activity.RESULT_OK, null);
        await(() -> "收藏成功".equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
        assertEquals("收藏成功", ShadowToast.getTextOfLatestToast());

        final ChineseCompositionCollectionBookActivity book =
                Robolectric.buildActivity(ChineseCompositionCollectionBookActivity.class).setup().get();
        // The adapter can still be null before the list's first load, hence the null check inside
        // the wait.
        await(() -> adapter(book) != null && adapter(book).getCount() > 0);
        assertEquals(1, adapter(book).getCount());
        assertEquals("我的妈妈", ((Paper) adapter(book).getItem(0)).title);
    }

    /** Waits for the special list to show these titles (in order), then checks it does. */
    private static void assertTitles(ChineseSpecialCompositionActivity special, String... expected) throws Exception {
        // Items that are not Paper are skipped, so only composition titles are compared.
        final android.widget.ListView list = ((PullToRefreshListView) special.findViewById(R.id.ptr_composition_main_list))
                .getRefreshableView();
        Callable<java.util.List<String>> titles = () -> {
            java.util.List<String> shown = new java.util.ArrayList<>();
            for (int i = 0; i < list.getAdapter().getCount(); i++) {
                Object item = list.getAdapter().getItem(i);
                if (item instanceof Paper) shown.add(((Paper) item).title);
            }
            return shown;
        };
        // Waits for an exact ordered match, so a list still showing the old rows keeps waiting.
        // The final assert then reports the titles actually shown.
        await(() -> titles.call().equals(java.util.Arrays.asList(expected)));
        assertEquals(java.util.Arrays.asList(expected), titles.call());
    }

    /** Picks the option of the condition bar's condition (its 年级, 体裁, 字数 ... in order). */
    private static void pick(ChineseSpecialCompositionActivity special, int condition, int option) {
        ((android.view.ViewGroup) special.findViewById(R.id.layout_condition)).getChildAt(2 * condition).performClick();
        ((android.widget.GridView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
                .findViewById(R.id.gv_condition)).performItemClick(null, option, 0);
    }

    @Test
    public void specialListsShowTheirTypeFilteredByTheirConditions() throws Exception {
        // 中考满分作文 (the main screen's third tag): 体裁, 字数
        ChineseSpecialCompositionActivity zhongkao = Robolectric.buildActivity(ChineseSpecialCompositionActivity.class,
                new Intent().putExtra("composition_type", 2)).setup().get();
        // composition_type 2 lists two compositions before any filter.
        assertTitles(zhongkao, "难忘的一件事", "我的好朋友");
        // pick clicks child 2 × condition of the bar, so condition 1 is child 2. The option is the
        // popup grid position, here 3.
        pick(zhongkao, 1, 3); // 字数 400-600
        assertTitles(zhongkao, "我的好朋友");

        // 优质美文 (the first tag): 年级 is the stage, 小学 / 初中 / 高中
        ChineseSpecialCompositionActivity meiwen = Robolectric.buildActivity(ChineseSpecialCompositionActivity.class,
                new Intent().putExtra("composition_type", 4)).setup().get();
        // composition_type 4 starts with three compositions.
        assertTitles(meiwen, "春天的校园", "妈妈的生日", "青春的答卷");
        pick(meiwen, 0, 2); // 初中
        assertTitles(meiwen, "春天的校园");
        // Conditions combine: with 初中 already picked, 写人 leaves nothing, and assertTitles with no
        // titles waits for an empty list.
        pick(meiwen, 1, 1); // and 写人: none
        assertTitles(meiwen);
        android.widget.TextView empty = (android.widget.TextView) meiwen.findViewById(R.id.tv_empty);
        // An empty result shows tv_empty with its placeholder text.
        assertTrue(empty.isShown());
        assertEquals("暂无作文", empty.getText().toString());
    }

    /**
     * Unwraps the collection list's HeaderViewListAdapter, so counts and items cover only its data
     * rows.
     */
    private static ListAdapter adapter(Activity a) {
        return ((HeaderViewListAdapter) ((PullToRefreshListView) a.findViewById(R.id.ptr_composition_collection)).getRefreshableView().getAdapter()).getWrappedAdapter();
    }
}
