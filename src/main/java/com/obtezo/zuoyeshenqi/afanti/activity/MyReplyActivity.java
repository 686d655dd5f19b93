/*
 * Lists the posts the current user has replied to, read page by page from a per-user local
 * database. onCreate loads the first page into replies and attaches a scroll listener that appends
 * further pages when the end of the list is reached. refreshList then shows the list with an
 * adapter or, if nothing was loaded, the empty view. offset drives paging: listRepliedPosts
 * returns the next value, and the code stops loading once it is -1.
 */
package com.obtezo.zuoyeshenqi.afanti.activity;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.obtezo.toptutor.R;
import com.obtezo.zuoyeshenqi.afanti.adapter.QuestionSquareListAdapter;
import com.obtezo.zuoyeshenqi.afanti.basicclass.Post;
import com.obtezo.zuoyeshenqi.afanti.utils.UserInfo;

import java.util.ArrayList;

import unnamed.AppDatabaseHelper;

public class MyReplyActivity extends BackActionBarActivity {
    private ListView listView;
    private LinearLayout emptyView;
    private ArrayList<Post> replies;
    private QuestionSquareListAdapter adapter;
    Context context;
    /**
     * Passed to listRepliedPosts on every read; its contents are appended to replies after each
     * page.
     */
    private ArrayList<Post> pageBuffer = new ArrayList<Post>();
    /**
     * Next read position, returned by each listRepliedPosts call; -1 stops further page loads.
     */
    int offset = 0;
    /**
     * Rows requested per read.
     */
    int pageSize = 10;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        context = this;
        setActionBarAsBack(getResources().getString(R.string.activity_my_answer));
        listView = (ListView) findViewById(R.id.lvMyReplyActivity);
        emptyView = (LinearLayout) findViewById(R.id.llNoMyReply);

        // loadReplies must run before refreshList, which chooses between the list and the empty
        // view based on replies.
        loadReplies();
        refreshList();
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_my_reply;
    }

    private void loadReplies() {
        replies = new ArrayList<Post>();

        AppDatabaseHelper dbHelper = AppDatabaseHelper.getInstance(getApplicationContext(), getResources().getString(R.string.db_name), UserInfo.getInstance().userID);
        offset = dbHelper.listRepliedPosts(pageBuffer, offset, pageSize);
        replies.addAll(pageBuffer);
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Loads the next page when the last row is visible, the list is not at its first
                // row, and offset is not -1. The firstVisibleItem check keeps a short list whose
                // rows all fit on screen from loading pages on its first layout.
                if ((firstVisibleItem != 0) && ((firstVisibleItem + visibleItemCount) >= totalItemCount) && (offset != -1)) {
                    AppDatabaseHelper dbHelper = AppDatabaseHelper.getInstance(getApplicationContext(), context.getResources().getString(R.string.db_name), UserInfo.getInstance().userID);
                    offset = dbHelper.listRepliedPosts(pageBuffer, offset, pageSize);
                    replies.addAll(pageBuffer);
                    adapter.notifyDataSetChanged();
                    // Each page read gets the helper and closes the database afterwards.
                    dbHelper.closeDatabase();
                }
            }
        });
        dbHelper.closeDatabase();
    }

    private void markAsRead(long questionID) {
        AppDatabaseHelper dbHelper = AppDatabaseHelper.getInstance(getApplicationContext(), getResources().getString(R.string.db_name), UserInfo.getInstance().userID);
        dbHelper.updateReplyVisibility(questionID, 4);
        dbHelper.closeDatabase();
    }

    private void refreshList() {
        if(replies != null && replies.size() > 0) {
            setEmptyVisible(false);
            // The scroll listener notifies this same adapter as later pages are appended to
            // replies.
            adapter = new QuestionSquareListAdapter(replies, this);
            adapter.setSelectMode(true);
            adapter.setEmptyAction(true);
            adapter.setShowSticky(false);
            listView.setAdapter(adapter);
        } else {
            setEmptyVisible(true);
        }
    }

    public void setEmptyVisible(boolean visible) {
        if(visible) {
            emptyView.setVisibility(View.VISIBLE);
            listView.setVisibility(View.GONE);
        }
        else {
            emptyView.setVisibility(View.GONE);
            listView.setVisibility(View.VISIBLE);
        }
    }
}
