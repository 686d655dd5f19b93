package com.obtezo.zuoyeshenqi.afanti.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListAdapter;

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

import java.lang.reflect.Method;
import java.util.concurrent.Callable;

import stubserver.StubServer;
import unnamed.TokenManager;

/**
 * Online dictionary: a found word's page collects it into the word book, which the collection
 * screen lists; the word detail page is read from this machine, not the fixed address in the code.
 */
@RunWith(RobolectricTestRunner.class)
public class EnglishDictionaryCollectTest {

    @Before
    public void setUp() {
        StubServer server = StubServer.start();
        server.reset();
        UserInfo.getInstance().checkInstallId(RuntimeEnvironment.getApplication());
        TokenManager.saveToken(server.users().signIn(server.users().byPhone("13800000001")));
        LeshangxueApplication.getGlobalContext().setLoginStatus(ObtezoUtils.LoginStatus.ACCOUNT_LOGIN_SUCCESS_S);
    }

    private static void await(Callable<Boolean> done) throws Exception {
        long deadline = System.currentTimeMillis() + 10000;
        while (!done.call() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    @Test
    public void foundWordIsCollectedAndListed() throws Exception {
        EnglishDictionarySearchActivity search = Robolectric.buildActivity(EnglishDictionarySearchActivity.class)
                .setup().get();
        EditText input = ((SearchBar) search.findViewById(com.gensee.rtlib.R.id.search_bar)).getEditText();
        input.setText("apple");
        input.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        final WebView page = (WebView) search.findViewById(R.id.wv_explanation);
        await(() -> shadowOf(page).getLastLoadDataWithBaseURL() != null);
        assertTrue(shadowOf(page).getLastLoadDataWithBaseURL().data.contains("苹果"));

        // the page's 收藏 button calls the bridge
        Object bridge = shadowOf(page).getJavascriptInterface("english_word_collection");
        Method collect = bridge.getClass().getMethod("collectWord", String.class);
        collect.setAccessible(true);
        collect.invoke(bridge, "{\"collect\": true}");
        await(() -> "已加入单词本".equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
        assertEquals("已加入单词本", ShadowToast.getTextOfLatestToast());

        final EnglishDictionaryCollectionActivity book =
                Robolectric.buildActivity(EnglishDictionaryCollectionActivity.class).setup().get();
        await(() -> words(book).getCount() > 0);
        ListAdapter rows = words(book);
        android.view.View row = rows.getView(rows.getCount() - 1, null, null);
        for (int i = 0; row.findViewById(R.id.tv_word) == null; i++) row = rows.getView(i, null, null);
        assertEquals("apple", ((android.widget.TextView) row.findViewById(R.id.tv_word)).getText().toString());
    }

    @Test
    public void detailPageIsReadFromThisMachine() {
        EnglishDictionaryDetailActivity detail = Robolectric.buildActivity(EnglishDictionaryDetailActivity.class,
                new Intent().putExtra("SEARCH_WORD", "apple")).setup().get();
        String url = shadowOf((WebView) detail.findViewById(R.id.wv_word_explain)).getLastLoadedUrl();
        assertTrue(url, url.startsWith("http://127.0.0.1:18000"));
        assertEquals("apple", ((SearchBar) detail.findViewById(com.gensee.rtlib.R.id.search_bar)).getInputText());
    }

    private static ListAdapter words(EnglishDictionaryCollectionActivity a) {
        return ((PullToRefreshListView) a.findViewById(R.id.ptr_lv_english_dictionary)).getRefreshableView().getAdapter();
    }
}
