/*
 * Shows posts from the user's friends as a refreshable list, with an action-bar button that opens
 * the friends list. loadPage requests a fresh page for type 1 and, for type 2, the page after the
 * last loaded post. Either the response or null goes back to the base class through onDataLoaded.
 * onPageLoaded then parses the stored lastResponse and either replaces posts and the adapter or
 * extends them.
 */
package com.obtezo.zuoyeshenqi.afanti.activity;

import android.content.Intent;
import android.os.Bundle;

import com.android.volley.VolleyError;
import com.obtezo.toptutor.R;
import com.obtezo.zuoyeshenqi.afanti.adapter.QuestionSquareListAdapter;
import com.obtezo.zuoyeshenqi.afanti.basicclass.Post;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import unnamed.Logger;
import unnamed.NetworkManager2;
import unnamed.ResponseListener;

public class FriendsCircleActivity extends RefreshableBaseActivity{
    private static final String TAG = "FriendsCircleActivity";
    /**
     * Loaded posts in display order; the id of the last one marks where the next page starts.
     */
    protected ArrayList<Post> posts;

    @Override
    protected boolean canRefreshData() {
        // A refresh is allowed only while no posts have been loaded.
        return posts == null || posts.size() <=0;
    }

    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setActionBarAsBack(getString(R.string.activity_friend_circle));
        setActionBarRightText("我的好友");
    }

    @Override
    protected void onActionBarRightItemClick() {
        startActivity(new Intent(this,ViewFriendsActivity.class));
    }

    @Override
    protected boolean needsLogin() {
        return true;
    }

    @Override
    protected void loadPage(final int type) {
        // Type 1, and type 2 before any posts exist, send 0 as oldest_post_id; type 2 otherwise
        // sends the id of the last loaded post, for example 812 if that post's id is 812.
        long lastId = 0;
        if(type == 2){
            if(posts!= null && posts.size() >0){
                lastId = posts.get(posts.size() - 1).getPostId();
            }
        }
        Map<String,String> params = new HashMap<>();
        params.put("type",String.valueOf(type));
        // The grade and subject filters are fixed to all grades and all subjects, and friend_post
        // is always 1.
        params.put("grade","所有年级");
        params.put("subject","所有学科");
        params.put("oldest_post_id",String.valueOf(lastId));
        params.put("friend_post",String.valueOf(1));
        NetworkManager2.getInstance().getPosts(params, new ResponseListener<String>() {
            @Override
            public void onSuccess(String response) {
                onDataLoaded(type, response);
            }
            @Override
            public void onFailure(final VolleyError error) {
                // A failed request is passed to onDataLoaded with a null response.
                onDataLoaded(type, null);
            }
        });
    }

    @Override
    protected void onPageLoaded(int type) {
        // Type 1 replaces the list and builds a new adapter. Type 2 appends to the existing posts;
        // if posts is still null the parsed page is not kept, and a new adapter receives the null
        // list.
        if(type == 1){
            posts = parsePosts();
            adapter = new QuestionSquareListAdapter(posts,FriendsCircleActivity.this);
            listView.setAdapter(adapter);
            refreshVisibility();
        } else if(type == 2){
            if(posts != null){
                posts.addAll(parsePosts());
            }
            if(adapter == null){
                adapter = new QuestionSquareListAdapter(posts,FriendsCircleActivity.this);
                listView.setAdapter(adapter);
                refreshVisibility();
            } else {
                adapter.notifyDataSetChanged();
            }
        }
    }
    /**
     * Parses the raw response text read from lastResponse. That text is a JSON array whose element at
     * index 1 is a JSON array of post objects.
     */
    private ArrayList<Post> parsePosts(){
        ArrayList<Post> result = new ArrayList<>();
        try {
            String temp = lastResponse;
            JSONArray jsonArray = new JSONArray(temp);
            temp = jsonArray.getString(1);
            jsonArray = new JSONArray(temp);
            int resultSize = jsonArray.length();
            // Load-more is reset only when the page holds at least one post.
            if (resultSize > 0) {
                Logger.logVerbose(TAG, "RESET");
                listHelper.resetLoadMore();
            }
            for(int i=0; i < resultSize; i++){
                String postString = jsonArray.getString(i);
                JSONObject postJson = new JSONObject(postString);
                result.add(new Post(postJson));
            }
        } catch (Exception ex) {
            Logger.logVerbose(TAG, "getQuestionsFromResult: " + ex.toString());
        }

        return result;
    }
}
