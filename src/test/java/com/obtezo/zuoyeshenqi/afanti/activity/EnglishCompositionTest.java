/*
 * Covers the English composition screens against the stub server with a signed-in user. setUp
 * saves a token and sets the success login status, so collecting goes straight to the server. The
 * first test walks the home, search, detail and collection screens, building each activity from
 * the intent the previous one started. The others check that templates are cached after the first
 * fetch and that a starred proverb stays starred. ChineseCompositionSearchTest shares fromHomeTab,
 * and await polls the main looper until a condition holds or ten seconds pass.
 */
package com.obtezo.zuoyeshenqi.afanti.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.obtezo.toptutor.R;
import com.obtezo.zuoyeshenqi.afanti.application.LeshangxueApplication;
import com.obtezo.zuoyeshenqi.afanti.utils.ObtezoUtils;
import com.obtezo.zuoyeshenqi.afanti.utils.UserInfo;
import com.obtezo.zuoyeshenqi.afanti.view.SearchBar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;

import stubserver.StubServer;
import unnamed.TokenManager;

/** English compositions: a search opens a composition that a signed-in user collects; templates are cached. */
@RunWith(RobolectricTestRunner.class)
public class EnglishCompositionTest {

    /**
     * Kept so the tests can reset the server and ask which paths were called.
     */
    private StubServer server;

    @Before
    public void setUp() {
        server = StubServer.start();
        server.reset();
        UserInfo.getInstance().checkInstallId(RuntimeEnvironment.getApplication());
        // Signing in here lets the detail screen collect without a trip to the login screen.
        TokenManager.saveToken(server.users().signIn(server.users().byPhone("13800000001")));
        LeshangxueApplication.getGlobalContext().setLoginStatus(ObtezoUtils.LoginStatus.ACCOUNT_LOGIN_SUCCESS_S);
    }

    /**
     * Polls with 20 ms looper idles for at most ten seconds and never fails on its own; the
     * asserts after each call do the checking.
     */
    private static void await(Callable<Boolean> done) throws Exception {
        long deadline = System.currentTimeMillis() + 10000;
        while (!done.call() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    /** The home tab's 作文 entry, then its English paper. */
    static Intent fromHomeTab(int paper) {
        // Builds MainActivity, opens the 作文 tab and taps the given paper entry. The returned
        // intent is the one MainActivity started, not yet launched.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.tab_composition).performClick();
        main.findViewById(paper).performClick();
        return shadowOf(main).getNextStartedActivity();
    }

    @Test
    public void searchedCompositionOpensAndIsCollected() throws Exception {
        EnglishCompositionMainActivity home = Robolectric.buildActivity(EnglishCompositionMainActivity.class,
                fromHomeTab(R.id.index_english_paper)).setup().get();
        final ListView hot = (ListView) home.findViewById(R.id.list_view_hot_composition);
        // More than one row means the hot list has arrived from the server.
        await(() -> hot.getAdapter().getCount() > 1);
        assertEquals(View.VISIBLE, home.findViewById(R.id.layout_normal).getVisibility());
        ((SearchBar) home.findViewById(com.gensee.rtlib.R.id.search_bar)).getEditText().performClick();
        Intent toSearch = shadowOf(home).getNextStartedActivity();
        // The hot queries are handed to the search screen, and the first one is the keyword
        // searched below.
        assertEquals("family", toSearch.getStringArrayExtra("hot_query_list")[0]);
        EnglishCompositionSearchActivity search = Robolectric.buildActivity(EnglishCompositionSearchActivity.class,
                toSearch).setup().get();
        assertFalse(search.findViewById(R.id.ptr_composition_main_list).isShown());
        EditText input = ((SearchBar) search.findViewById(com.gensee.rtlib.R.id.search_bar)).getEditText();
        input.setText("family");
        input.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        final ListView results = ((PullToRefreshListView) search.findViewById(R.id.ptr_composition_main_list))
                .getRefreshableView();
        // The raw adapter's count includes the pull-to-refresh header and footer rows. More than
        // two therefore means results are present, and the search call must also have been made.
        await(() -> server.called("/composition/search/") && results.getAdapter().getCount() > 2);
        assertFalse(search.findViewById(R.id.layout_hot_search).isShown());
        assertTrue(results.isShown());
        // Positions include the list's header rows; position 1 is expected to open en1.
        results.performItemClick(null, 1, 1);
        Intent open = shadowOf(search).getNextStartedActivity();
        assertEquals(EnglishCompositionDetailActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("en1", open.getStringExtra("composition_id"));

        EnglishCompositionDetailActivity detail = Robolectric.buildActivity(EnglishCompositionDetailActivity.class, open)
                .setup().get();
        // The tap waits for the collect-status request, so the detail screen has its starting
        // state before collecting.
        await(() -> server.called("/composition/collect_status/"));
        detail.findViewById(R.id.ivRightIcon).performClick();
        await(() -> "收藏成功".equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
        assertEquals("收藏成功", ShadowToast.getTextOfLatestToast());

        // the composition home's 我的收藏
        home.findViewById(R.id.tvRightTextC).performClick();
        final ListView saved = ((PullToRefreshListView) Robolectric.buildActivity(EnglishCompositionCollectionActivity.class,
                shadowOf(home).getNextStartedActivity()).setup().get().findViewById(R.id.ptr_composition_collection)).getRefreshableView();
        await(() -> rows(saved) > 0);
        assertEquals(1, rows(saved));
    }

    /**
     * ListView.getCount includes header and footer views, so they are subtracted to leave data
     * rows only.
     */
    private static int rows(ListView list) {
        return list.getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount();
    }

    @Test
    public void templatesComeFromGlobalParamsOnceThenFromTheCache() throws Exception {
        final ListView first = (ListView) Robolectric.buildActivity(EnglishTemplateListActivity.class).setup().get()
                .findViewById(R.id.list_view);
        // The first template screen fetches from the server and shows five templates.
        await(() -> first.getAdapter().getCount() > 0);
        assertEquals(5, first.getAdapter().getCount());

        // After the reset the server has recorded no calls. A second screen showing five templates
        // without a get_global_param call shows they came from the cache.
        server.reset();
        ListView again = (ListView) Robolectric.buildActivity(EnglishTemplateListActivity.class).setup().get()
                .findViewById(R.id.list_view);
        assertEquals(5, again.getAdapter().getCount());
        assertFalse(server.called("/get_global_param/"));

        // Template type_id 1 (paper_type 5, sub_type 1) lists the one letter template; proverbs are paper_type 6.
        again.performItemClick(null, 0, 0);
        final ListView letters = ((PullToRefreshListView) Robolectric.buildActivity(EnglishSpecialCompositionActivity.class,
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).setup().get()
                .findViewById(R.id.ptr_list_view)).getRefreshableView();
        await(() -> rows(letters) > 0);
        assertEquals(1, rows(letters));
        // Proverb cards are added as children of layout_proverb_container; two are expected.
        final android.view.ViewGroup proverbs = (android.view.ViewGroup) Robolectric.buildActivity(EnglishProverbActivity.class)
                .setup().get().findViewById(R.id.layout_proverb_container);
        await(() -> proverbs.getChildCount() > 0);
        assertEquals(2, proverbs.getChildCount());
    }
    /** The star of the first proverb card the proverb screen shows. */
    private static android.widget.ImageView firstStar() throws Exception {
        // Builds a new proverb screen on every call, so a second call shows whether the star state
        // survives reopening.
        final android.view.ViewGroup cards = (android.view.ViewGroup) Robolectric.buildActivity(EnglishProverbActivity.class)
                .setup().get().findViewById(R.id.layout_proverb_container);
        await(() -> cards.getChildCount() > 0);
        android.view.ViewGroup card = (android.view.ViewGroup) cards.getChildAt(0);
        // Breadth-first walk of the first card: the first ImageView met in level order is taken as
        // the star, and null is returned if there is none.
        java.util.ArrayDeque<android.view.View> views = new java.util.ArrayDeque<>(java.util.Collections.singleton(card));
        while (!views.isEmpty()) {
            android.view.View v = views.poll();
            if (v instanceof android.widget.ImageView) return (android.widget.ImageView) v;
            if (v instanceof android.view.ViewGroup) {
                for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) views.add(((android.view.ViewGroup) v).getChildAt(i));
            }
        }
        return null;
    }

    @Test
    public void starredProverbIsStillStarredWhenReopened() throws Exception {
        android.widget.ImageView star = firstStar();
        assertFalse(star.isSelected());
        star.performClick();
        // Starring is confirmed by the success toast, which is polled because the request is
        // asynchronous.
        await(() -> "收藏成功".equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
        assertTrue(star.isSelected());
        // firstStar builds a fresh screen here, so its star must be selected from saved state, not
        // from the view just clicked.
        assertTrue(firstStar().isSelected());
    }
}
