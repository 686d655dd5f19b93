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

    private StubServer server;

    @Before
    public void setUp() {
        server = StubServer.start();
        server.reset();
        UserInfo.getInstance().checkInstallId(RuntimeEnvironment.getApplication());
        LeshangxueApplication.getGlobalContext().setLoginStatus(ObtezoUtils.LoginStatus.ACCOUNT_LOGIN_FAILED_S);
    }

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
        detail.findViewById(R.id.ivRightIcon).performClick();
        Intent login = shadowOf(detail).getNextStartedActivity();
        assertEquals(RegisterActivity.class.getName(), login.getComponent().getClassName());
        assertFalse(server.called("/composition/collect/"));

        // signed in on the login screen, which then returns
        TokenManager.saveToken(server.users().signIn(server.users().byPhone("13800000001")));
        LeshangxueApplication.getGlobalContext().setLoginStatus(ObtezoUtils.LoginStatus.ACCOUNT_LOGIN_SUCCESS_S);
        shadowOf(detail).receiveResult(login, Activity.RESULT_OK, null);
        await(() -> "收藏成功".equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
        assertEquals("收藏成功", ShadowToast.getTextOfLatestToast());

        final ChineseCompositionCollectionBookActivity book =
                Robolectric.buildActivity(ChineseCompositionCollectionBookActivity.class).setup().get();
        await(() -> adapter(book) != null && adapter(book).getCount() > 0);
        assertEquals(1, adapter(book).getCount());
        assertEquals("我的妈妈", ((Paper) adapter(book).getItem(0)).title);
    }

    @Test
    public void specialListShowsOnlyItsType() throws Exception {
        ChineseSpecialCompositionActivity special = Robolectric.buildActivity(ChineseSpecialCompositionActivity.class,
                new Intent().putExtra("composition_type", 2)).setup().get();
        final android.widget.ListView list = ((PullToRefreshListView) special.findViewById(R.id.ptr_composition_main_list))
                .getRefreshableView();
        await(() -> server.called("/composition/special_paper/") && list.getAdapter().getCount() > list.getHeaderViewsCount());
        java.util.List<String> titles = new java.util.ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            if (item instanceof Paper) titles.add(((Paper) item).title);
        }
        assertTrue(titles.contains("难忘的一件事"));
        assertFalse(titles.contains("我的妈妈")); // paper type 1
    }

    private static ListAdapter adapter(Activity a) {
        return ((HeaderViewListAdapter) ((PullToRefreshListView) a.findViewById(R.id.ptr_composition_collection)).getRefreshableView().getAdapter()).getWrappedAdapter();
    }
}
