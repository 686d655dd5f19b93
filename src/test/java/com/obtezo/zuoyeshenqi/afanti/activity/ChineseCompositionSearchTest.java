package com.obtezo.zuoyeshenqi.afanti.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.obtezo.toptutor.R;
import com.obtezo.zuoyeshenqi.afanti.utils.UserInfo;
import com.obtezo.zuoyeshenqi.afanti.view.SearchBar;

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

    private ChineseCompositionSearchActivity activity;

    @Before
    public void setUp() {
        StubServer.start().reset();
        // MainActivity makes the install id before any screen can open the search.
        UserInfo.getInstance().checkInstallId(RuntimeEnvironment.getApplication());
        // ChineseCompositionMainActivity always passes its hot queries.
        activity = Robolectric.buildActivity(ChineseCompositionSearchActivity.class,
                new Intent().putExtra("hot_query_list", new String[]{"我的妈妈"})).setup().get();
    }

    private void search(String key) {
        EditText input = ((SearchBar) activity.findViewById(com.gensee.rtlib.R.id.search_bar)).getEditText();
        input.setText(key);
        input.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
    }

    private ListAdapter results() {
        return ((HeaderViewListAdapter) ((PullToRefreshListView) activity.findViewById(R.id.ptr_composition_main_list))
                .getRefreshableView().getAdapter()).getWrappedAdapter();
    }

    @Test
    public void keywordSearchListsMatchingCompositions() throws Exception {
        search("妈妈");
        long deadline = System.currentTimeMillis() + 10000;
        while (results().getCount() < 2 && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertEquals(2, results().getCount());
        assertEquals("我的妈妈", ((Paper) results().getItem(0)).title);
        assertEquals("妈妈的生日", ((Paper) results().getItem(1)).title);
    }

    @Test
    public void blankKeywordSendsNoRequest() throws Exception {
        search("   ");
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(StubServer.get().called("/composition/search/"));
    }
}
