/*
 * Shows the words the user has collected, loaded page by page from the server and kept in step
 * with collect or uncollect changes passed to onEvent. initViews must come first because loadWords
 * touches the list and status views. initAdapter starts the first request before the adapter
 * exists, and the response handler checks for a null adapter. Pulling up at the list's end, or
 * tapping the status layout, loads the next page using lastId as a cursor. One status layout
 * serves both no network and no words, so tapping it retries in both cases.
 */
package com.obtezo.zuoyeshenqi.afanti.activity;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.obtezo.toptutor.R;
import com.obtezo.zuoyeshenqi.afanti.entity.EnglishWordEntity;
import com.obtezo.zuoyeshenqi.afanti.utils.ObtezoUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import unnamed.ApiResult;
import unnamed.EnglishCollectionAdapter;
import unnamed.FormRequest;
import unnamed.GenericVolleyListener;
import unnamed.JsonParser;
import unnamed.NetworkManager;
import unnamed.NetworkUtils;
import unnamed.ResponseDecoder;
import com.google.gson.reflect.TypeToken;

public class EnglishDictionaryCollectionActivity extends BackActionBarActivity {
    private PullToRefreshListView listView;
    private EnglishCollectionAdapter wordAdapter;
    private RelativeLayout networkStatusLayout;
    private TextView networkStatusText;
    private List<EnglishWordEntity> words;
    /**
     * Starts at 0 for the first page and becomes the id of the last word in each non-empty page.
     */
    private long lastId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.initViews();
        this.initAdapter();
        this.bindListeners();
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_english_dictionary_collection;
    }

    public void onEvent(EnglishWordEntity word) {
        // Calls arriving before initAdapter has built the list and adapter are dropped.
        if (word == null || words == null || wordAdapter == null) return;
        // A collected value of 0 means removal. Entries match by word text, not id, and only the
        // first match is removed.
        if (word.getCollected() == 0) {
            //delete
            for (Iterator<EnglishWordEntity> iterator = words.listIterator(); iterator.hasNext(); ) {
                EnglishWordEntity current = iterator.next();
                if (TextUtils.equals(current.getWord(), word.getWord())) {
                    iterator.remove();
                    wordAdapter.notifyDataSetChanged();
                    break;
                }
            }
            // Removing the last word switches to the empty-state message.
            if (words.isEmpty()) this.showEmptyState();
        } else {
            //add
            boolean hasWord = false;
            for (Iterator<EnglishWordEntity> iterator = words.listIterator(); iterator
                    .hasNext(); ) {
                EnglishWordEntity current = iterator.next();
                if (TextUtils.equals(current.getWord(), word.getWord())) {
                    hasWord = true;
                    break;
                }
            }
            // An add is skipped when a word with the same text is already listed; otherwise the
            // word is appended at the end.
            if (!hasWord) {
                words.add(word);
                wordAdapter.notifyDataSetChanged();
                // The list may be hidden by the empty state, so it is shown again once it has a
                // word.
                if (listView.getVisibility() == View.GONE) {
                    networkStatusLayout.setVisibility(View.GONE);
                    listView.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    private void initViews() {
        setActionBarAsBack("单词本");
        listView = (PullToRefreshListView) findViewById(R.id.ptr_lv_english_dictionary);
        networkStatusLayout = (RelativeLayout) findViewById(R.id.rl_network_status);
        networkStatusText = (TextView) findViewById(R.id.tv_network_status);
    }

    private void initAdapter() {
        words = new ArrayList<>();
        // Views from initViews must already exist, because loadWords changes their visibility.
        loadWords();
        wordAdapter = new EnglishCollectionAdapter(this, words);
    }

    private void bindListeners() {
        // Only pulling from the end triggers a load, so the pull-down callback is left empty.
        listView.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
        listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                loadWords();
            }
        });
        listView.setAdapter(wordAdapter);

        networkStatusLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadWords();
            }
        });
    }

    private void loadWords() {
        // With no network no request is sent; the status layout is shown and tapping it retries.
        if (!NetworkUtils.isNetworkAvailable()) {
            networkStatusLayout.setVisibility(View.VISIBLE);
            listView.setVisibility(View.GONE);
            return;
        }
        networkStatusLayout.setVisibility(View.GONE);
        listView.setVisibility(View.VISIBLE);
        showProgressDialog("加载中");
        FormRequest request = new FormRequest.Builder()
                .setUrl(ObtezoUtils.apiBaseUrl + "/en_words/collection/")
                .putLongParam("start_id", lastId)
                .addCommonParams()
                .setListeners(new GenericVolleyListener<String>() {
                    @Override
                    public void onError(VolleyError error) {
                        dismissProgress();
                        listView.onRefreshComplete();
                        // A failed page keeps any rows already loaded and shows the empty state
                        // only when nothing has loaded.
                        if (words.isEmpty()) {
                            showEmptyState();
                        }
                    }

                    @Override
                    public void onSuccess(String response) {
                        dismissProgress();
                        listView.onRefreshComplete();
                        ApiResult result = ResponseDecoder.parseMeta(response);
                        // Only a status of 0 is treated as success; other statuses leave the list
                        // unchanged.
                        if (result != null && result.getStatus() == 0) {
                            try {
                                String data = ResponseDecoder.getData(response);
                                JSONObject json = new JSONObject(data);
                                String wordsStr = json.getString("words");
                                JsonParser parser = new JsonParser();
                                List<EnglishWordEntity> wordList = parser.fromJson(wordsStr, new TypeToken<List<EnglishWordEntity>>() {
                                }.getType());
                                // An empty page leaves lastId unchanged, so the next pull-up asks
                                // for the same cursor again.
                                if (wordList != null && wordList.size() > 0) {
                                    // the last id is the cursor for the next page
                                    lastId = wordList.get(wordList.size() - 1).getId();
                                    words.addAll(wordList);
                                    // On the first request from initAdapter the adapter may still
                                    // be null. It is then built over the same list, so the added
                                    // words still appear.
                                    if (wordAdapter != null)
                                        wordAdapter.notifyDataSetChanged();
                                }
                                if (words.isEmpty()) {
                                    showEmptyState();
                                }
                            } catch (JSONException e) {
                            }
                        }
                    }
                }).build();
        NetworkManager.getInstance().addRequest(request);
    }

    private void showEmptyState() {
        networkStatusLayout.setVisibility(View.VISIBLE);
        listView.setVisibility(View.GONE);
        // The drawable is placed above the text, replacing the network status look with the
        // empty-collection message.
        networkStatusText.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.skin_normal_have_nothing, 0, 0);
        networkStatusText.setText("还没有收藏任何单词┑(￣Д ￣)┍");
    }
}
