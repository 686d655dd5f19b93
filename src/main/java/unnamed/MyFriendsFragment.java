/*
 * Shows a list of friend records in a ListView. onCreateView inflates the layout. bindViews then
 * looks up the list and button views, and setupList fills the list with four sample records from
 * createSampleFriend and attaches a FriendListAdapter. The order matters because setupList uses
 * the views that bindViews assigns.
 */
package unnamed;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ListView;

import com.obtezo.toptutor.R;

import java.util.ArrayList;

/**
 * 我的同学(好友)列表Fragment
 */
public class MyFriendsFragment extends Fragment {
    ArrayList<FriendRecord> friendList;
    ImageButton addFriendButton;
    ImageButton myFriendsButton;
    ListView listView;
    Context context;
    FriendListAdapter adapter;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){

        // attachToRoot is false, so the container only supplies layout parameters and the fragment
        // manager adds the returned view itself.
        View rootView=inflater.inflate(R.layout.fragment_myfriends,container, false);
        // Must run before setupList, which dereferences listView and myFriendsButton; reversing
        // the two calls would throw a NullPointerException.
        bindViews(rootView, container);
        setupList();
        return rootView;
    }

    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        AppLog.logDebug("MyFriendsFragment:","onActivityCreated");
    }

    /**
     * Assigns the view fields from the inflated root; the container argument is not read here.
     */
    public void bindViews(View rootView, ViewGroup container){
        // 获取 成员变量 context.
        context = getActivity();
        // 获取 成员变量 listview
        listView = (ListView)rootView.findViewById(R.id.myfriends_detail_listview);
        addFriendButton = (ImageButton)rootView.findViewById(R.id.ibAddFriendsIcon);
        myFriendsButton = (ImageButton)rootView.findViewById(R.id.ibMyFriendsListIcon);
    }
    public void setupList(){
        // Each call replaces both the list and the adapter, so records from an earlier call are
        // dropped.
        friendList = new ArrayList<FriendRecord>();
        // populate some sample records, one of each type.
        for (int i=0; i<4; i++ ) {
            FriendRecord record = createSampleFriend(i);
            friendList.add(record);
        }
        //set the data
        adapter = new FriendListAdapter(getActivity(),friendList);
        listView.setAdapter(adapter);
        adapter.notifyDataSetChanged();
        myFriendsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
    }

    /**
     * Create sample friend (test data)
     * @param type: used to create different type of FriendRecord
     * @return a sample friendRecord with a specific type.
     */
    public FriendRecord createSampleFriend(int type){
        // Stays null for any type outside 0 to 3, which falls through to the default branch, so a
        // caller passing another value gets null back.
        FriendRecord record=null;
        switch (type) {
            // Types 0 and 3 use the nine-argument constructor with three extra strings and two
            // integers, while types 1 and 2 use the six-argument form with one string and one
            // integer. System.currentTimeMillis() stamps each record with the moment it is
            // created.
            case 0: {
                record =
                        new FriendRecord("张三"
                                , System.currentTimeMillis()
                                , "test_url"
                                , "test_url"
                                , "7年级"
                                , "物理"
                                , "牛顿第一定律"
                                , 3
                                , 20);
                break;
            }
            case 1: {
                record =
                        new FriendRecord("王五"
                                , System.currentTimeMillis()
                                , "test_url"
                                , "test_url"
                                , "成功找到一个答案"
                                , 1);
                break;
            }
            case 2: {
                record =
                        new FriendRecord("赵六"
                                , System.currentTimeMillis()
                                , "test_url"
                                , "test_url"
                                , "回答了一个问题"
                                , 2);
                break;
            }
            case 3: {
                record =
                        new FriendRecord("孙七"
                                , System.currentTimeMillis()
                                , "test_url"
                                , "test_url"
                                , "7年级"
                                , "数学"
                                , "高斯定律"
                                , 3
                                , 20);
                break;
            }
            default : break;
        }
        return record;
    }
}
