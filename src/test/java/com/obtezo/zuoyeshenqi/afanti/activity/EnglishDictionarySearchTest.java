package com.obtezo.zuoyeshenqi.afanti.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.obtezo.toptutor.R;
import com.obtezo.zuoyeshenqi.afanti.view.SearchBar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The English dictionary looks words up in the shipped dictionary.db when there is no network. */
@RunWith(RobolectricTestRunner.class)
public class EnglishDictionarySearchTest {

    private EnglishDictionarySearchActivity activity;

    @Before
    public void offline() {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);
        activity = Robolectric.buildActivity(EnglishDictionarySearchActivity.class).setup().get();
    }

    private void search(String word) {
        SearchBar bar = (SearchBar) activity.findViewById(com.gensee.rtlib.R.id.search_bar);
        EditText input = bar.getEditText();
        input.setText(word);
        input.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
    }

    @Test
    public void knownWordShowsLocalExplanation() {
        search("Apple");
        assertEquals(View.VISIBLE, activity.findViewById(R.id.rl_local_word).getVisibility());
        assertEquals("apple", ((TextView) activity.findViewById(R.id.tv_local_word)).getText().toString());
        assertEquals("n. 苹果", ((TextView) activity.findViewById(R.id.tv_local_word_explanation)).getText().toString());
    }

    @Test
    public void unknownWordShowsStatusInsteadOfResult() {
        search("zzzq");
        assertEquals(View.VISIBLE, activity.findViewById(R.id.ll_network_status).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.rl_local_word).getVisibility());
    }
}
