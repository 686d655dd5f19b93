/*
 * Checks the English dictionary with no network, where words come from the shipped local database.
 * setUp clears the active network and walks from the main screen's dictionary tab through the
 * dictionary into the search screen, building each activity from the intent the previous one
 * started. A search types text into the search bar and fires the keyboard's search action; the
 * tests assert right after it without waiting. The dictionary is kept as a controller so one test
 * can pause and resume it and check its search history.
 */
package com.obtezo.zuoyeshenqi.afanti.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.obtezo.toptutor.R;
import com.obtezo.toptutor.UserTaps;
import com.obtezo.zuoyeshenqi.afanti.entity.EnglishWordEntity;
import com.obtezo.zuoyeshenqi.afanti.view.SearchBar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** The English dictionary looks words up in the shipped dictionary.db when there is no network. */
@RunWith(RobolectricTestRunner.class)
public class EnglishDictionarySearchTest {

    private EnglishDictionarySearchActivity activity;
    /**
     * Held as a controller rather than just the activity, so a test can drive its lifecycle later.
     */
    private ActivityController<EnglishDictionaryActivity> dictionary;

    @Before
    public void offline() {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network makes every test in the class run offline.
        shadowOf(cm).setActiveNetworkInfo(null);
        // the home tab's 英语词典 entry, then the dictionary's search bar
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.tab_dict).performClick();
        // performClick only records the started intent; the next screen is built from it so its
        // extras arrive as in the app.
        dictionary = Robolectric.buildActivity(EnglishDictionaryActivity.class, shadowOf(main).getNextStartedActivity()).setup();
        ((SearchBar) dictionary.get().findViewById(com.gensee.rtlib.R.id.search_bar)).getEditText().performClick();
        activity = Robolectric.buildActivity(EnglishDictionarySearchActivity.class,
                shadowOf(dictionary.get()).getNextStartedActivity()).setup().get();
    }

    private void search(String word) {
        SearchBar bar = (SearchBar) activity.findViewById(com.gensee.rtlib.R.id.search_bar);
        EditText input = bar.getEditText();
        input.setText(word);
        // Fires the search the way the keyboard's search key would; setting the text alone only
        // updates the suggestion list.
        input.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
    }

    @Test
    public void knownWordShowsLocalExplanation() {
        assertFalse(activity.findViewById(R.id.ib_load_more).isShown());
        search("Apple");
        assertTrue(activity.findViewById(R.id.tv_local_word).isShown());
        assertFalse(activity.findViewById(R.id.search_history_list_view).isShown());
        // The shown word is apple although Apple was typed.
        assertEquals("apple", ((TextView) activity.findViewById(R.id.tv_local_word)).getText().toString());
        assertEquals("n. 苹果", ((TextView) activity.findViewById(R.id.tv_local_word_explanation)).getText().toString());
        // 加载更多 needs the network; offline the local explanation stays
        UserTaps.tap(activity.findViewById(R.id.ib_load_more));
        // While offline, the load-more tap only raises this toast and leaves the local explanation
        // in place.
        assertEquals("请检查网络", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.findViewById(R.id.tv_local_word_explanation).isShown());

        // back on the dictionary, the word heads its search history
        search("book");
        // Pausing and resuming makes the dictionary show its history again; the later search comes
        // first, so book is item 0 and apple is item 1.
        dictionary.pause().resume();
        ListView history = (ListView) dictionary.get().findViewById(R.id.list_view_searched_history);
        assertEquals(View.VISIBLE, dictionary.get().findViewById(R.id.layout_normal).getVisibility());
        assertEquals("book", ((EnglishWordEntity) history.getAdapter().getItem(0)).getWord());
        assertEquals("apple", ((EnglishWordEntity) history.getAdapter().getItem(1)).getWord());
    }

    @Test
    public void unknownWordShowsStatusInsteadOfResult() {
        search("zzzq");
        TextView status = (TextView) activity.findViewById(R.id.tv_network_status);
        assertTrue(status.isShown());
        assertTrue(status.getText().toString().startsWith("哎呀"));
        assertEquals(View.GONE, activity.findViewById(R.id.rl_local_word).getVisibility());
        // the next word's explanation replaces the status
        search("Apple");
        assertFalse(status.isShown());
        assertTrue(activity.findViewById(R.id.tv_local_word).isShown());
    }

    @Test
    public void typedTextWithoutMatchesClearsTheEarlierMatches() {
        EditText input = ((SearchBar) activity.findViewById(com.gensee.rtlib.R.id.search_bar)).getEditText();
        ListView words = (ListView) activity.findViewById(R.id.search_history_list_view);
        input.setText("app");
        // Typing without the search action fills the list with matches for the prefix.
        assertTrue(words.getAdapter().getCount() > 0);
        input.setText("appzzq");
        // Text that matches nothing must empty the list rather than leave the earlier matches.
        assertEquals(0, words.getAdapter().getCount());
    }
}
