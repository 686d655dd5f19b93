/*
 * Shows another user's profile. onCreate reads a User from the "USER" extra, fills in the name,
 * avatar and level at once, and then requests the full profile by user id. DetailResponseListener
 * stores the raw reply in the shared response field and calls processResult. processResult parses
 * the reply as a JSON array, binds the refreshed User to the views, fills the recent-posts list
 * and enables the follow, friends and all-posts actions. A scroll listener on the header shows a
 * compact title bar once the header has scrolled up under it.
 */
package com.obtezo.zuoyeshenqi.afanti.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.obtezo.toptutor.R;
import com.obtezo.zuoyeshenqi.afanti.adapter.QuestionSquareListAdapter;
import com.obtezo.zuoyeshenqi.afanti.basicclass.Post;
import com.obtezo.zuoyeshenqi.afanti.basicclass.User;
import com.obtezo.zuoyeshenqi.afanti.utils.ObtezoUtils;
import com.obtezo.zuoyeshenqi.afanti.view.ConstellationImageView;
import com.obtezo.zuoyeshenqi.afanti.view.CustomScrollView;
import com.obtezo.zuoyeshenqi.afanti.view.FcloverView;
import com.obtezo.zuoyeshenqi.afanti.view.FollowImageButton;
import com.obtezo.zuoyeshenqi.afanti.view.SexualImageView;
import com.obtezo.zuoyeshenqi.afanti.view.VView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import unnamed.AppLog;
import unnamed.AvatarLoader;
import unnamed.FollowController;
import unnamed.GenericVolleyListener;
import unnamed.NetworkManager;
import unnamed.NetworkManager2;
import unnamed.ResponseDecoder;
import unnamed.ToastUtils2;

/**
 * 查看其他人个人信息界面，显示用户相关信息
 */
public class PersonalityOthersActivity extends BackActionBarActivity {

    /**
     * Starts as the copy passed in the Intent and is replaced by the server's copy in
     * processResult. The scroll listener reads whichever copy is current; the click handlers
     * capture the one given to bindActions.
     */
    User user;
    /**
     * Raw reply text from the last request. The listener sets it before calling processResult, and
     * null means the request failed.
     */
    private String response;
    private VView avatarView;
    private FollowImageButton followButton;
    private SexualImageView sexualView;
    private TextView balanceText;
    private TextView ageText;
    private TextView gradeText;
    private ConstellationImageView constellationView;
    private TextView acceptedReplyText;
    private TextView acceptsText;
    private TextView postsText;
    private TextView questionsText;
    private TextView replyText;
    private TextView userNameText;
    private TextView followsText;
    private TextView fansText;
    private ListView postsListView;
    private QuestionSquareListAdapter postsAdapter;
    private LinearLayout friendsLayout;
    private LinearLayout newsLayout;
    private LinearLayout seeAllNewsLayout;
    private LinearLayout friendsSectionLayout;
    private static final String DEFAULT_TEXT = "未知";

    private boolean loaded = false;  //信息是否载入
    private static final String TAG = "PersonalityOthersActivity";

    private static final int MSG_REFRESH = 1814;
    private FcloverView fcloverView;

    /**
     * Calls processResult on the main thread when a message whose what equals MSG_REFRESH arrives;
     * any other message code is ignored.
     */
    private Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_REFRESH:
                    processResult();
                    break;
            }
        }
    };
    private TextView actionBarTitleText;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        hideActionBar();
        // If the extra is missing, only a toast is shown and initViews never runs, so every view
        // field stays null.
        user = getIntent().getParcelableExtra("USER");
        if(null != user) {
            // Must run before the setText and avatar calls below, because the view fields are null
            // until initViews looks them up.
            initViews();
            userNameText.setText(user.getUserName());
            AvatarLoader.showAvatarWithListener(avatarView, user.iconURL, user.getCertify());
            fcloverView.loadLevelImage(user.getFcloverLevel(), null);
            int uid = user.getUserId();
            // A negative id, for example -1, still leaves the name, avatar and level from the
            // Intent on screen, but no network request is made.
            if (uid >= 0) {
                loadUserInfo(uid);
            }else{
                ToastUtils2.showLong("无法查看");
            }
        }else{
            ToastUtils2.showLong("无法查看");
        }
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_personality_others;
    }


    /**
     * 初始化网络载入
     */
    private void loadUserInfo(int uid) {
        // The dialog opened here is closed in processResult on both the success path and the
        // failure path.
        showProgressDialog("加载中..");
        NetworkManager2.getInstance().getOtherUserInfo(uid, new DetailResponseListener());
    }


    /**
     * 处理经网络获得的结果
     */
    private void processResult() {
        AppLog.logDebug(TAG, "" + response);
        dismissProgress();
        if (response == null) {
            ToastUtils2.showShort("加载失败");
        } else {
            // Only a first status of 0 is parsed. Any other status closes the dialog and changes
            // nothing, with no toast.
            if (ResponseDecoder.getFirstStatus(response) == 0) {
                try {
                    // Element 1 holds the user object as a JSON string. Element 2, when present,
                    // holds the posts as a JSON array string, with each entry itself a JSON object
                    // string.
                    JSONArray json = new JSONArray(response);
                    String item = json.getString(1);
                    JSONObject itemObject = new JSONObject(item);
                    //create user instance
                    user = new User(itemObject);
                    // Binds before the posts are parsed, so a bad post entry still leaves the
                    // refreshed profile on screen.
                    bindUser(user);
                    // process the post
                    if (json.length() > 2) {
                        item = json.getString(2);
                        json = new JSONArray(item);
                        int listSize = json.length();
                        // An empty posts array builds no adapter and leaves newsLayout at whatever
                        // visibility the layout gives it.
                        if (listSize > 0) {
                            ArrayList<Post> posts = new ArrayList<>();
                            //create filtered posts ArrayList
                            for (int i = 0; i < json.length(); i++) {
                                itemObject = new JSONObject(json.getString(i));
                                Post post = new Post(itemObject);     //build the post item
                                posts.add(post);
                            }
                            //set adapter and adapt the view
                            postsAdapter = new QuestionSquareListAdapter(posts, PersonalityOthersActivity.this);
                            postsListView.setAdapter(postsAdapter);
                            newsLayout.setVisibility(View.VISIBLE);
                        }
                    }
                    // Reached only if every step above succeeded. An exception in any post entry
                    // skips both the posts list and this friends section.
                    friendsSectionLayout.setVisibility(View.VISIBLE);
                } catch (Exception e) {
                    // Parse failures are only logged, so the user sees no message.
                    AppLog.logVerbose(TAG, "processResult, error: " + e.toString());
                }

            }
        }
    }

    private void bindUser(User user) {
        if (null != user) {
            AppLog.logDebug("test", "user info: fun:" + user.getFanNum() + ", " + user.getAttentionNum());

            AvatarLoader.showAvatarWithListener(avatarView, user.iconURL, user.getCertify());
            // The balance value is followed directly by the currency unit string from resources.
            balanceText.setText(user.getAccount_balance() + getResources().getString(R.string.price_unit));
            setTextOrHide(ageText, user.getAge());
            setTextOrHide(gradeText, user.getGrade());
            setTextOrHide(userNameText, user.getUserName());
            AppLog.logDebug("constellation", user.getStar_sign());
            constellationView.setConstellation(user.getStar_sign());
            setTextOrHide(questionsText, user.getNum_search());
            setTextOrHide(postsText, user.getNum_post());
            setTextOrHide(acceptsText, user.getNum_accepting());
            setTextOrHide(replyText, user.getNum_reply());
            setTextOrHide(acceptedReplyText, user.getNum_accepted());
            // Prefixing "" turns the counts into strings, so they are never null; a count of 0
            // shows as "0" rather than hiding the view.
            setTextOrHide(followsText, "" + user.getAttentionNum());
            setTextOrHide(fansText, "" + user.getFanNum());
            sexualView.setSexual(user.getSextual());
            followButton.setState(user.getRelationType());

            // Runs after parsing, so the handlers carry the server's User, including its relation
            // type, to FollowController and the next screens.
            bindActions(user);

            fcloverView.loadLevelImage(user.getFcloverLevel(), null);
        }

    }

    /**
     * Hides the view when the text is null or contains 未, as in 未知. For example, a grade of "未知"
     * hides gradeText. The else branch never sets VISIBLE, so a view hidden by an earlier bind
     * stays hidden.
     */
    private void setTextOrHide(TextView textView, String newText) {
        if (newText == null || newText.contains("未")) {
            textView.setVisibility(View.GONE);
        } else {
            textView.setText(newText);
        }
    }

    private void bindActions(final User user) {
        followButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A new FollowController is built on each click, from the button and the User
                // captured when the actions were bound.
                new FollowController(followButton, user, PersonalityOthersActivity.this).toggle();
            }
        });

        friendsLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The User goes to the next screen under the same "USER" key that this activity
                // reads in onCreate.
                startActivity(new Intent(PersonalityOthersActivity.this, ViewFriendsActivity.class).putExtra("USER", user));
            }
        });

        seeAllNewsLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(PersonalityOthersActivity.this, ViewPostsOfACertainUserActivity.class).putExtra("USER", user));
            }
        });
    }

    //查找View
    private void initViews() {
        // Each cast requires the widget with that id in activity_personality_others to be of the
        // matching type.
        avatarView = (VView)findViewById(R.id.imbPersonalityOthersDetailAvator);
        followButton = (FollowImageButton)findViewById(R.id.ibPersonalityRelationFollow);
        sexualView = (SexualImageView)findViewById(R.id.ivPersonalityOthersSexual);
        balanceText = (TextView)findViewById(R.id.tvPersonalityOthersAccountBalance);
        ageText = (TextView)findViewById(R.id.tvPersonalityOthersAge);
        gradeText = (TextView)findViewById(R.id.tvPersonalityOthersGrade);
        constellationView = (ConstellationImageView)findViewById(R.id.ivPersonalityOthersConstellation);
        acceptedReplyText = (TextView)findViewById(R.id.tvPersonalityOthersTotalAcceptedReply);
        acceptsText = (TextView)findViewById(R.id.tvPersonalityOthersTotalAccepts);
        postsText = (TextView)findViewById(R.id.tvPersonalityOthersTotalPosts);
        questionsText = (TextView)findViewById(R.id.tvPersonalityOthersTotalQuestions);
        replyText = (TextView)findViewById(R.id.tvPersonalityOthersTotalReply);
        userNameText = (TextView)findViewById(R.id.tvPersonalityOthersUserName);
        followsText = (TextView)findViewById(R.id.tvPersonalityOthersFollowsNum);
        fansText = (TextView)findViewById(R.id.tvPersonalityOthersFansNum);
        postsListView = (ListView) findViewById(R.id.lvPersonalityOthersPosts);
        friendsLayout = (LinearLayout)findViewById(R.id.linearLayoutPersonalityOthersFriends);
        newsLayout = (LinearLayout)findViewById(R.id.llPersonalityNewsRelated);
        seeAllNewsLayout = (LinearLayout)findViewById(R.id.llPersonalityOthersSeeAllNews);
        friendsSectionLayout = (LinearLayout)findViewById(R.id.llPersonalityOthersFriendsSection);
        fcloverView = (FcloverView) findViewById(R.id.ivFclover);
        actionBarTitleText = (TextView) findViewById(R.id.tv_actionbar_otherperson);

        setStatusBarHoldView(findViewById(R.id.statusbar_otherperson));
        setStatusBarHoldView(findViewById(R.id.statusbar_otherperson2));

        CustomScrollView scrollView = (CustomScrollView) findViewById(R.id.scrollview_person_others);
        final LinearLayout headLayout = (LinearLayout) findViewById(R.id.ll_person_other_head);

        scrollView.setOnScrollListener(new CustomScrollView.OnScrollListener() {
            @Override
            public void onScrolled(CustomScrollView view, int l, int t, int oldl, int oldt) {
                // The compact bar appears once the scroll offset passes the header height minus
                // the action bar height. For example, with a 600 px header and a 150 px bar, any t
                // above 450 shows it. The title is filled only when the user has a non-empty name.
                if (t > headLayout.getHeight() - getActionBarHeight()) {
                    findViewById(R.id.view_actionbar_otherperson).setVisibility(View.VISIBLE);
                    if (null != user && !TextUtils.isEmpty(user.getUserName())) {
                        actionBarTitleText.setText("" + user.getUserName());
                    }
                } else {
                    findViewById(R.id.view_actionbar_otherperson).setVisibility(View.GONE);
                    // Clears the title so an old name does not flash when the bar shows again.
                    actionBarTitleText.setText("");
                }
            }
        });

    }

    public void onClickBack(View view) {
        finish();
    }


    /**
     * Funnels both outcomes into processResult through the response field, so failures and
     * successes share one path for closing the dialog.
     */
    class DetailResponseListener extends GenericVolleyListener<String> {
        @Override
        public void onError(VolleyError error) {
            AppLog.logDebug(TAG, "Failure listener : " + error);
            // Logs the string that NetworkManager has cached for the get_other_user_info endpoint
            // URL, alongside the error.
            AppLog.logDebug(TAG, "Fialure listener by url : " + NetworkManager.getInstance().getCachedString(ObtezoUtils.apiBaseUrl + "/get_other_user_info/"));
            // A null response makes processResult close the dialog and show the 加载失败 toast.
            response = null;
            processResult();
        }

        @Override
        public void onSuccess(String result) {
            response = result;
            processResult();
        }
    }

}
