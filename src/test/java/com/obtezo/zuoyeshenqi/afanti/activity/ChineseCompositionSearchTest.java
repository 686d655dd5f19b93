/*
 * Opens ChineseCompositionSearchActivity the way a user reaches it: main tab, Chinese paper, then
 * the search bar. It checks that keyword, hot-search and grade searches fill the result list from
 * the stub server. setUp builds the search screen from the intent that fromCompositionHome
 * captures, so each test starts on the history and hot-search view. Results are read through the
 * list's wrapped adapter. Because the server answers asynchronously, every wait idles the main
 * looper in 20 ms steps for up to ten seconds before asserting.
 */
package com.obtezo.zuoyeshenqi.afanti.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.obtezo.toptutor.R;
import com.obtezo.toptutor.UserTaps;
import com.obtezo.zuoyeshenqi.afanti.utils.UserInfo;
import com.obtezo.zuoyeshenqi.afanti.view.SearchBar;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubserver.StubServer;
import unnamed.Paper;

/** A Chinese composition search lists the compositions the server finds for the keyword. */
@RunWith(RobolectricTestRunner.class)
public class ChineseCompositionSearchTest {

    /**
     * Rebuilt by setUp for each test from the intent captured on the composition home.
     */
    private ChineseCompositionSearchActivity activity;

    @Before
    public void setUp() throws Exception {
        StubServer.start().reset();
        // MainActivity makes the install id before any screen can open the search.
        UserInfo.getInstance().checkInstallId(RuntimeEnvironment.getApplication());
        // The install id is created first because the search screen is built right after it.
        activity = Robolectric.buildActivity(ChineseCompositionSearchActivity.class, fromCompositionHome()).setup().get();
    }

    /** The home tab's 作文 entry, its Chinese paper, then the search bar once the hot list is in. */
    private static Intent fromCompositionHome() throws Exception {
        // Reuses EnglishCompositionTest.fromHomeTab with the Chinese paper's id to get the intent
        // the home tab starts.
        ChineseCompositionMainActivity home = Robolectric.buildActivity(ChineseCompositionMainActivity.class,
                EnglishCompositionTest.fromHomeTab(R.id.index_chinese_paper)).setup().get();
        ListView hot = (ListView) home.findViewById(R.id.list_view_hot_composition);
        // The hot list is filled from the server, so the looper is idled until two rows arrive or
        // ten seconds pass. The deadline keeps a silent server from hanging the test, and the
        // asserts that follow report the failure.
        long deadline = System.currentTimeMillis() + 10000;
        while (hot.getAdapter().getCount() < 2 && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertEquals(View.VISIBLE, home.findViewById(R.id.layout_normal).getVisibility());
        // Tapping tag_4 starts a typed list with composition_type 1. That intent is consumed here
        // so the next one read is the search screen's.
        home.findViewById(R.id.tag_4).performClick();
        assertEquals(1, shadowOf(home).getNextStartedActivity().getIntExtra("composition_type", 0));
        ((SearchBar) home.findViewById(com.gensee.rtlib.R.id.search_bar)).getEditText().performClick();
        Intent toSearch = shadowOf(home).getNextStartedActivity();
        // The hot queries travel to the search screen as a string array. Its first entry is the
        // keyword the first test taps.
        assertEquals("妈妈", toSearch.getStringArrayExtra("hot_query_list")[0]);
        return toSearch;
    }

    /**
     * Types the key and fires IME_ACTION_SEARCH, as the keyboard's search key would. Any request
     * it triggers completes asynchronously.
     */
    private void search(String key) {
        EditText input = ((SearchBar) activity.findViewById(com.gensee.rtlib.R.id.search_bar)).getEditText();
        input.setText(key);
        input.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
    }

    /**
     * The pull-to-refresh list wraps its adapter in a HeaderViewListAdapter. Counts and items are
     * read from the wrapped adapter, whose items the tests cast to Paper.
     */
    private ListAdapter results() {
        return ((HeaderViewListAdapter) ((PullToRefreshListView) activity.findViewById(R.id.ptr_composition_main_list))
                .getRefreshableView().getAdapter()).getWrappedAdapter();
    }

    @Test
    public void keywordSearchListsMatchingCompositions() throws Exception {
        ViewGroup hot = (ViewGroup) activity.findViewById(R.id.layout_hot_search);
        // Before any search, the hot keywords show and the result list is hidden.
        assertTrue(hot.isShown());
        assertFalse(activity.findViewById(R.id.ptr_composition_main_list).isShown());
        UserTaps.tap(hot.getChildAt(0)); // 妈妈
        long deadline = System.currentTimeMillis() + 10000;
        // Waits for at least two results; the exact count is asserted after the loop.
        while (results().getCount() < 2 && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertEquals(2, results().getCount());
        assertEquals("我的妈妈", ((Paper) results().getItem(0)).title);
        assertEquals("妈妈的生日", ((Paper) results().getItem(1)).title);
        // the history and hot searches give way to the condition bar and the list
        assertFalse(activity.findViewById(R.id.layout_prepare).isShown());
        assertFalse(hot.isShown());
        assertTrue(activity.findViewById(R.id.condition_grade).isShown());
        assertTrue(activity.findViewById(R.id.ptr_composition_main_list).isShown());
    }

    @Test
    public void gradeConditionKeepsTheCompositionsOfThatStage() throws Exception {
        // The single-character keyword matches many titles, so ten results are expected before
        // filtering.
        search("的");
        waitForResults(10);
        // The grade condition opens a popup grid. Its position 2 is the 初中 option, which leaves
        // three of the ten results.
        UserTaps.tap(activity.findViewById(R.id.condition_grade));
        ((GridView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
                .findViewById(R.id.gv_condition)).performItemClick(null, 2, 0); // 初中
        waitForResults(3);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < results().getCount(); i++) titles.add(((Paper) results().getItem(i)).title);
        assertEquals(Arrays.asList("难忘的一件事", "我的好朋友", "春天的校园"), titles);
    }

    /**
     * Waits for an exact count rather than a minimum, so it also waits out a list that has not yet
     * shrunk after a filter. After ten seconds the assert reports the real count.
     */
    private void waitForResults(int count) throws Exception {
        long deadline = System.currentTimeMillis() + 10000;
        while (results().getCount() != count && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertEquals(count, results().getCount());
    }

    @Test
    public void cancelLeavesTheSearch() {
        TextView cancel = (TextView) activity.findViewById(R.id.tvCancel);
        // Cancel finishes the screen; its label is checked as well.
        UserTaps.tap(cancel);
        assertTrue(activity.isFinishing());
        assertEquals("取消", cancel.getText().toString());
    }

    @Test
    public void blankKeywordSendsNoRequest() throws Exception {
        // Whitespace-only input counts as blank. After idling, the stub server has recorded no
        // search call.
        search("   ");
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(StubServer.get().called("/composition/search/"));
    }

    @Test
    public void resultsTakeTheLoadingViewsPlace() throws Exception {
        // Once results arrive, the loading view is hidden and the list takes its place.
        search("妈妈");
        waitForResults(2);
        assertFalse(activity.findViewById(R.id.layout_loading).isShown());
        assertTrue(activity.findViewById(R.id.ptr_composition_main_list).isShown());
    }
}
