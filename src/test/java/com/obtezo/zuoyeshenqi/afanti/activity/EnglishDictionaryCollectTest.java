/*
 * Drives the online dictionary screens under Robolectric against a local stub server, with a user
 * signed in by setUp before each test. The collect helper searches a word, waits for its
 * explanation page to load, calls the page's JavaScript bridge the way the page would, and waits
 * for the confirmation toast. The word helper scans the word book's adapter for a row. The main
 * test depends on call order: words are collected before the book activity is built, and that same
 * book instance is checked again after a word is removed on a different screen.
 */
package com.obtezo.zuoyeshenqi.afanti.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.obtezo.toptutor.R;
import com.obtezo.toptutor.UserTaps;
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
 * screen lists; a word there opens its page again; the word detail page is read from this machine,
 * not the fixed address in the code.
 */
@RunWith(RobolectricTestRunner.class)
public class EnglishDictionaryCollectTest {

    /**
     * Static but replaced in every setUp; the offline test reads this instance's request log after
     * its retry, so it must be the server started for the current test.
     */
    private static StubServer server;

    @Before
    public void setUp() {
        server = StubServer.start();
        // Resetting before each test keeps words collected in one test out of the next; without
        // it, the offline test's empty-book check would see earlier collections.
        server.reset();
        UserInfo.getInstance().checkInstallId(RuntimeEnvironment.getApplication());
        // The collection requests need a signed-in user, so the server's sign-in token is saved,
        // and the next line also marks the app as logged in.
        TokenManager.saveToken(server.users().signIn(server.users().byPhone("13800000001")));
        LeshangxueApplication.getGlobalContext().setLoginStatus(ObtezoUtils.LoginStatus.ACCOUNT_LOGIN_SUCCESS_S);
    }

    /**
     * Polls the condition and drains the main looper between tries, so posted callbacks and
     * delivered server answers run; the 20 ms sleep gives background threads time to answer. After
     * 10 s it gives up without failing, so callers assert afterwards to get a clear failure.
     */
    private static void await(Callable<Boolean> done) throws Exception {
        long deadline = System.currentTimeMillis() + 10000;
        while (!done.call() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    /** Looks the word up online (null: the one shown) and taps the page's 收藏 (or 已收藏) button. */
    private static void collect(EnglishDictionarySearchActivity search, String word, boolean collect) throws Exception {
        EditText input = ((SearchBar) search.findViewById(com.gensee.rtlib.R.id.search_bar)).getEditText();
        // With null, the word already in the search bar is used, as when the search screen was
        // opened from the book with a word.
        if (word != null) {
            input.setText(word);
            input.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        }
        // The page is recognised by a heading that holds the trimmed search text, so "apple" waits
        // for <h2>apple</h2>; a page left over from an earlier word is never taken for the new
        // one.
        final String shown = "<h2>" + input.getText().toString().trim() + "</h2>";
        final WebView page = (WebView) search.findViewById(R.id.wv_explanation);
        await(() -> shadowOf(page).getLastLoadDataWithBaseURL() != null && shadowOf(page).getLastLoadDataWithBaseURL().data.contains(shown));
        // Robolectric runs no page script, so the JavaScript interface registered under this name
        // is taken from the shadow WebView and its collectWord method is called by reflection.
        Object bridge = shadowOf(page).getJavascriptInterface("english_word_collection");
        Method tap = bridge.getClass().getMethod("collectWord", String.class);
        // Lets the reflective call go through even when the bridge's class is not accessible from
        // this package.
        tap.setAccessible(true);
        String done = collect ? "已加入单词本" : "已移出单词本";
        // Clears the toast record first, so the wait below only sees the toast raised by this tap.
        ShadowToast.reset();
        // The page's JSON argument decides the action: {"collect": true} adds the word to the book
        // and {"collect": false} removes it.
        tap.invoke(bridge, "{\"collect\": " + collect + "}");
        await(() -> done.equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
        assertEquals(done, ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void collectedWordsAreListedAndOpenFromTheWordBook() throws Exception {
        EnglishDictionarySearchActivity search = Robolectric.buildActivity(EnglishDictionarySearchActivity.class)
                .setup().get();
        collect(search, "apple", true);
        assertTrue(shadowOf((WebView) search.findViewById(R.id.wv_explanation)).getLastLoadDataWithBaseURL().data.contains("苹果"));
        collect(search, "book", true);

        // the word book (its dictionary screen's 单词本 opens it with no extras) lists both
        final EnglishDictionaryCollectionActivity book =
                Robolectric.buildActivity(EnglishDictionaryCollectionActivity.class).setup().get();
        // The book loads its list asynchronously, so the test waits until rows for both collected
        // words exist.
        await(() -> word(book, "book") != null && word(book, "apple") != null);

        // a word opens its page on the search screen, which can take it out of the book again
        word(book, "book").performClick();
        // The click only records the started intent, so the search activity is built from that
        // intent to see exactly what the book passes on.
        Intent open = shadowOf(book).getNextStartedActivity();
        EnglishDictionarySearchActivity shown = Robolectric.buildActivity(EnglishDictionarySearchActivity.class, open)
                .setup().get();
        assertEquals("book", ((SearchBar) shown.findViewById(com.gensee.rtlib.R.id.search_bar)).getInputText());
        collect(shown, null, false);
        assertTrue(shadowOf((WebView) shown.findViewById(R.id.wv_explanation)).getLastLoadDataWithBaseURL().data.contains("预订"));
        // The same book instance stays open, and it must drop the row after the removal made on
        // the other screen.
        await(() -> word(book, "book") == null);
        assertTrue(word(book, "book") == null);
        assertTrue(word(book, "apple") != null);
    }

    @Test
    public void offlineWordBookSaysSoAndRetriesOnATap() throws Exception {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Keeps the current network info so the test can restore it after simulating no active
        // network.
        NetworkInfo online = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);
        EnglishDictionaryCollectionActivity book = Robolectric.buildActivity(EnglishDictionaryCollectionActivity.class).setup().get();
        final TextView status = (TextView) book.findViewById(R.id.tv_network_status);
        assertTrue(status.isShown());
        assertEquals("网络错误，点击重试", status.getText().toString());

        shadowOf(cm).setActiveNetworkInfo(online);
        // With the network back, the tap on the status area makes the book request its list again.
        UserTaps.tap(book.findViewById(R.id.rl_network_status));
        await(() -> status.getText().toString().startsWith("还没有收藏"));
        // The server log is the failure message, so it shows which requests were made if the
        // collection path was never called.
        assertTrue(server.log().toString(), server.called("/en_words/collection/"));
        assertTrue(status.isShown()); // the book is still empty
    }

    @Test
    public void detailPageIsReadFromThisMachine() {
        EnglishDictionaryDetailActivity detail = Robolectric.buildActivity(EnglishDictionaryDetailActivity.class,
                new Intent().putExtra("SEARCH_WORD", "apple")).setup().get();
        String url = shadowOf((WebView) detail.findViewById(R.id.wv_word_explain)).getLastLoadedUrl();
        // Only the prefix is checked, because the path after the local server's address depends on
        // the word.
        assertTrue(url, url.startsWith("http://127.0.0.1:18000"));
        assertEquals("apple", ((SearchBar) detail.findViewById(com.gensee.rtlib.R.id.search_bar)).getInputText());
    }

    /** The word book's row showing the word (null when it lists no such word). */
    private static android.view.View word(EnglishDictionaryCollectionActivity a, String word) {
        // Each row is built fresh through getView with no recycled view, so rows outside the
        // visible area are found too; a null adapter before the first load gives null.
        ListAdapter rows = ((PullToRefreshListView) a.findViewById(R.id.ptr_lv_english_dictionary)).getRefreshableView().getAdapter();
        for (int i = 0; rows != null && i < rows.getCount(); i++) {
            android.view.View row = rows.getView(i, null, null);
            android.widget.TextView text = (android.widget.TextView) row.findViewById(R.id.tv_word);
            if (text != null && word.equals(text.getText().toString())) return row;
        }
        return null;
    }
}
