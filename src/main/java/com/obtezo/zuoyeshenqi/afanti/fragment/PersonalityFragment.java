/*
 * Builds the profile tab: the user header, a tutoring-hours panel, a list of configurable entries
 * and a footer of fixed entries that open other screens. initViews flattens the shared
 * AppStartupManager.personalityGroups into one adapter list and attaches the footer. bindListeners
 * wires the clicks, shows cached hours at once and then refreshes them from the network. onResume
 * refreshes the name and avatar and rebuilds the list when needReload is set. AppPreferences holds
 * the cached hours JSON and the diagnosis flag between runs, and openActivity and
 * resumePendingNavigation share pendingActivity to resume a screen after login.
 */
package com.obtezo.zuoyeshenqi.afanti.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.obtezo.toptutor.R;
import com.obtezo.zuoyeshenqi.afanti.activity.BackActionBarActivity;
import com.obtezo.zuoyeshenqi.afanti.activity.BrowserNewActivity;
import com.obtezo.zuoyeshenqi.afanti.activity.DeviceDetectionActivity;
import com.obtezo.zuoyeshenqi.afanti.activity.HelpActivity;
import com.obtezo.zuoyeshenqi.afanti.activity.MyNewWalletActivity;
import com.obtezo.zuoyeshenqi.afanti.activity.PersonalityDetailActivity;
import com.obtezo.zuoyeshenqi.afanti.activity.RegisterActivity;
import com.obtezo.zuoyeshenqi.afanti.activity.SettingsActivity;
import com.obtezo.zuoyeshenqi.afanti.activity.TutorPlayBackActivity;
import com.obtezo.zuoyeshenqi.afanti.application.LeshangxueApplication;
import com.obtezo.zuoyeshenqi.afanti.diagnosis.DiagnosisActivity;
import com.obtezo.zuoyeshenqi.afanti.feedback.WBFeedBackActivity;
import com.obtezo.zuoyeshenqi.afanti.pojo.PeriodsInfo;
import com.obtezo.zuoyeshenqi.afanti.pojo.PeriodsInfoBody;
import com.obtezo.zuoyeshenqi.afanti.pojo.PersonalityGroup;
import com.obtezo.zuoyeshenqi.afanti.pojo.PersonalityItem;
import com.obtezo.zuoyeshenqi.afanti.utils.ObtezoUtils;
import com.obtezo.zuoyeshenqi.afanti.utils.UserInfo;
import com.obtezo.zuoyeshenqi.afanti.view.FcloverView;
import com.obtezo.zuoyeshenqi.afanti.view.VView;

import java.util.ArrayList;
import java.util.List;

import unnamed.AppStartupManager;
import unnamed.AvatarLoader;
import unnamed.DuoMengUtil;
import unnamed.GetUserInfoTask;
import unnamed.JsonHelper;
import unnamed.ApiResult;
import unnamed.GenericVolleyListener;
import unnamed.NetworkManager2;
import unnamed.AppPreferences;
import unnamed.ResponseDecoder;
import unnamed.StatisticsReporter;
import unnamed.PersonalityAdapter;

/**
 * 作业神器(Personality)
 */
public class PersonalityFragment extends TabHostBaseFragment {
    private static final String TAG = "PersonalityActivity";
    public static final String ACTION_PERSONALITY = "ACTION_PERSIONALITY";
    //title
    private TextView usernameText;//用户名
    private VView userIconView;//用户头像
    private LinearLayout userDetailLayout;//用户信息栏
    private ImageButton settingButton;
    private ImageView certifyIcon;
    private FcloverView fcloverView;

    private LinearLayout tutorInfoLayout;
    private LinearLayout tutoredLayout;
    private TextView tutoredNumText;
    private TextView tutoredDescriptionText;
    private LinearLayout remainLayout;
    private TextView remainNumText;
    private TextView remainDescriptionText;

    //middle
    private Context context;
    private ListView personalityList;
    private PersonalityAdapter adapter;
    /**
     * When true, the next onResume rebuilds the list through reloadPersonalityList, which sets it
     * back to false.
     */
    public boolean needReload;
    private View footerView;
    private RelativeLayout feedbackLayout;
    private RelativeLayout tutorPlayBackLayout;
    /**
     * Read only once, in initViews, to set the playback row's visibility. With its initial false
     * the row is hidden.
     */
    private boolean tutorPlayBackEnabled = false;//控制是否显示专家回放

    private RelativeLayout walletLayout;//我的钱包
    private RelativeLayout helpLayout;
    private RelativeLayout diagnosisLayout;//学情诊断
    private RelativeLayout deviceDetectionLayout; //设备检测

    /**
     * The screen a not-logged-in user asked for through openActivity; resumePendingNavigation
     * starts it when it is non-null.
     */
    private Class<?> pendingActivity = null;

    /**
     * Last known hours data, filled from the preference cache in bindListeners or from the network
     * in fetchPeriodsInfo, and drawn by showPeriodsInfo.
     */
    PeriodsInfo periodsInfo;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_personality_new;
    }

    @Override
    protected void initViews(View parentView) {
        usernameText = (TextView) parentView.findViewById(R.id.tvPersonalityUsername);
        userIconView = (VView) parentView.findViewById(R.id.ivPersonalityUserIcon);
        userDetailLayout = (LinearLayout) parentView.findViewById(R.id.llPersonalityUserDetail);
        settingButton = (ImageButton) parentView.findViewById(R.id.btn_setting);
        certifyIcon = (ImageView) parentView.findViewById(R.id.ivV);
        fcloverView = (FcloverView) parentView.findViewById(R.id.ivFclover);

        tutorInfoLayout = (LinearLayout) parentView.findViewById(R.id.ll_tutor_info);
        tutoredLayout = (LinearLayout) parentView.findViewById(R.id.ll_tutored);
        tutoredNumText = (TextView) parentView.findViewById(R.id.tv_tutored_num);
        tutoredDescriptionText = (TextView) parentView.findViewById(R.id.tv_tutored_description);
        remainLayout = (LinearLayout) parentView.findViewById(R.id.ll_remain);
        remainNumText = (TextView) parentView.findViewById(R.id.tv_remain_num);
        remainDescriptionText = (TextView) parentView.findViewById(R.id.tv_remain_description);

        //middle
        personalityList = (ListView) parentView.findViewById(R.id.personality_list);

        // The footer is inflated without a parent and becomes part of the list only through
        // addFooterView below, so it scrolls with the list items.
        footerView = LayoutInflater.from(getActivity()).inflate(R.layout.footer_personality, null);
        feedbackLayout = (RelativeLayout) footerView.findViewById(R.id.rl_feed_back);
        tutorPlayBackLayout = (RelativeLayout) footerView.findViewById(R.id.rl_tutor_play_back);
        if (tutorPlayBackEnabled) {
            tutorPlayBackLayout.setVisibility(View.VISIBLE);
        } else {
            tutorPlayBackLayout.setVisibility(View.GONE);
        }
        walletLayout = (RelativeLayout) footerView.findViewById(R.id.personaility_item_wallet);
        helpLayout = (RelativeLayout) footerView.findViewById(R.id.personaility_help_layout);
        deviceDetectionLayout = (RelativeLayout) footerView.findViewById(R.id.rl_device_detection);
        diagnosisLayout = (RelativeLayout) footerView.findViewById(R.id.rl_diagnosis_layout);
        // The flag saved by the last successful fetchPeriodsInfo. It defaults to false, so the
        // diagnosis row stays hidden until a fetch reports it.
        boolean is_show = AppPreferences.getInstance().getBoolean("configure_diagnosis",false);
        diagnosisLayout.setVisibility(is_show? View.VISIBLE : View.GONE);
        walletLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The wallet needs login; if the user is not logged in, openActivity opens
                // registration and remembers the wallet as the pending screen.
                openActivity(MyNewWalletActivity.class, true);
            }
        });

        // The groups are a static shared with other code and may be null if they were never
        // loaded; then the list starts empty and only the footer shows.
        if (AppStartupManager.personalityGroups != null) {
            // On this channel, each group drops the entry whose left text equals "课时充值", ignoring
            // case. Only the last match in a group is removed, and the shared lists are changed in
            // place, so later rebuilds also lack it.
            if ("cn_afanti_huawei".equalsIgnoreCase(ObtezoUtils.getChannelName())) {
                for (PersonalityGroup personalityGroup : AppStartupManager.personalityGroups) {
                    PersonalityItem itemToRemove = null;
                    for (PersonalityItem personalityItem : personalityGroup.getItems()) {
                        if ("课时充值".equalsIgnoreCase(personalityItem.getLeftTxt())) {
                            itemToRemove = personalityItem;
                        }
                    }
                    if (itemToRemove != null) {
                        personalityGroup.getItems().remove(itemToRemove);
                    }
                }
            }

            List<PersonalityItem> itemList = new ArrayList<PersonalityItem>();
            for (PersonalityGroup personalityGroup : AppStartupManager.personalityGroups) {
                // Marks items for grouped drawing. A one-item group gets onlyGroup. In a group of
                // 3, item 0 gets header and item 2 gets footer, while item 1 gets neither. The
                // flags are set on the shared item objects and are not cleared here.
                int size = personalityGroup.getItems().size();
                if (personalityGroup.getItems() != null && size == 1) {
                    personalityGroup.getItems().get(0).setOnlyGroup(true);
                } else if (personalityGroup.getItems() != null && size > 1) {
                    personalityGroup.getItems().get(0).setHeader(true);
                    personalityGroup.getItems().get(size - 1).setFooter(true);
                }
                itemList.addAll(personalityGroup.getItems());

            }
            adapter = new PersonalityAdapter(getActivity(), itemList);
        } else {
            adapter = new PersonalityAdapter(getActivity(), new ArrayList<PersonalityItem>());
        }

        // The footer is added before setAdapter because older ListView versions accept footers
        // only before an adapter is set.
        personalityList.addFooterView(footerView);

        personalityList.setAdapter(adapter);
        ((BackActionBarActivity) getActivity()).setStatusBarHoldView(parentView.findViewById(R.id.statusbar_personality));
    }

    @Override
    protected void bindListeners() {
        // A logged-in user opens the detail screen; anyone else goes to registration, tagged with
        // the "me_login" source.
        if (userDetailLayout != null) {
            userDetailLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (LeshangxueApplication.getGlobalContext().getLoginStatus() == ObtezoUtils.LoginStatus.ACCOUNT_LOGIN_SUCCESS_S) {
                        StatisticsReporter.log("me_myinfo_page");
                        startActivity(new Intent(context, PersonalityDetailActivity.class));
                    } else {
                        Intent itent = new Intent(context, RegisterActivity.class);
                        itent.putExtra("source", "me_login");//注册来源:me_login代表是从作业神器点击登录
                        startActivity(itent);
                    }
                }
            });
        }

        settingButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                StatisticsReporter.log("me_setting_click");
                // Settings does not need login, so it always opens directly.
                openActivity(SettingsActivity.class, false);
            }
        });

        feedbackLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(getActivity(), WBFeedBackActivity.class));
            }
        });

        tutorPlayBackLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(getActivity(),TutorPlayBackActivity.class));
            }
        });

        helpLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                StatisticsReporter.log("me_help_click");
                openActivity(HelpActivity.class, false);

            }
        });

        deviceDetectionLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openActivity(DeviceDetectionActivity.class,false);
            }
        });
        diagnosisLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getActivity(), DiagnosisActivity.class);
                startActivity(intent);
            }
        });

        tutoredLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                StatisticsReporter.log("me_over_class_hour_click");
                // The target page comes only from preferences. With the empty default, the tap
                // just logs the event and opens nothing.
                String configureTutoredUrl = AppPreferences.getInstance().getString("configure_tutored_period_url", "");
                if (!TextUtils.isEmpty(configureTutoredUrl)) {
                    Intent intent = new Intent(context, BrowserNewActivity.class);
                    Bundle bundle = new Bundle();
                    bundle.putString("TARGET_URL", configureTutoredUrl);
                    intent.putExtras(bundle);
                    context.startActivity(intent);
                }
            }
        });
        remainLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                StatisticsReporter.log("me_surplus_class_hour_click");
                // Same pattern as the tutored panel, using the key for the remaining-hours page.
                String configureRemainUrl = AppPreferences.getInstance().getString("configure_not_tutored_period_url", "");
                if (!TextUtils.isEmpty(configureRemainUrl)) {
                    Intent intent = new Intent(context, BrowserNewActivity.class);
                    Bundle bundle = new Bundle();
                    bundle.putString("TARGET_URL", configureRemainUrl);
                    intent.putExtras(bundle);
                    context.startActivity(intent);
                }
            }
        });

        // Shows the cached hours right away for logged-in users, so the panel is filled before the
        // network answer arrives. The cache holds the same data string that fetchPeriodsInfo
        // stores.
        if (LeshangxueApplication.getGlobalContext().getLoginStatus() == ObtezoUtils.LoginStatus.ACCOUNT_LOGIN_SUCCESS_S) {
            String infoString = AppPreferences.getInstance().getString("personality_tutor_info", "");
            if (!TextUtils.isEmpty(infoString)) {
                PeriodsInfoBody infoBody = JsonHelper.fromJson(infoString, PeriodsInfoBody.class);
                periodsInfo = infoBody.getPeriods();
                showPeriodsInfo();
            }
        }
        // Runs after the cached display, so a successful fetch overwrites cached numbers with
        // fresh ones.
        refreshTutorInfo();
    }


    /**
     * Called from bindListeners and resumePendingNavigation. Logged-in users trigger a fetch,
     * while others get the panel hidden. The panel is never hidden elsewhere, so this is what
     * clears it after logout.
     */
    public void refreshTutorInfo() {
        if (LeshangxueApplication.getGlobalContext().getLoginStatus() == ObtezoUtils.LoginStatus.ACCOUNT_LOGIN_SUCCESS_S) {
            fetchPeriodsInfo();
        } else {
            tutorInfoLayout.setVisibility(View.GONE);
        }
    }

    /**
     * 获取课时信息
     */
    private void fetchPeriodsInfo() {
        // Errors are ignored, so the panel keeps whatever the cache or an earlier fetch showed.
        NetworkManager2.getInstance().getStudentAccount(new GenericVolleyListener<String>() {
            @Override
            public void onError(VolleyError volleyError) {

            }

            @Override
            public void onSuccess(String response) {
                ApiResult apiResult = ResponseDecoder.parseMeta(response);
                // Only a parsed meta with status 0 and a non-empty data string changes the screen
                // or the cache; any other response leaves both untouched.
                if (apiResult != null && apiResult.getStatus() == 0) {
                    String data = ResponseDecoder.getData(response);
                    if (!TextUtils.isEmpty(data)) {
                        PeriodsInfoBody infoBody = JsonHelper.fromJson(data, PeriodsInfoBody.class);
                        if (infoBody != null) {
                            //个性化的显示
                            AppPreferences.getInstance().putBoolean("configure_diagnosis",infoBody.isReport()).applyChanges();
                            if (diagnosisLayout!=null) {
                                diagnosisLayout.setVisibility(infoBody.isReport()? View.VISIBLE:View.GONE);
                            }

                            periodsInfo = infoBody.getPeriods();
                            // The raw data string is cached, which is the exact form bindListeners
                            // parses on the next start.
                            AppPreferences.getInstance().putString("personality_tutor_info", data).applyChanges();
                            showPeriodsInfo();
                        }
                    }
                }
            }
        });
    }

    /**
     * 显示课时购买显示
     */
    private void showPeriodsInfo() {
        // Nothing happens when periodsInfo is null, so the panel is never hidden here. Each half
        // updates only when its part is present; a missing part keeps its old text.
        if (periodsInfo != null) {
            tutorInfoLayout.setVisibility(View.VISIBLE);
            if (periodsInfo.getTutored() != null) {
                // Appending "" turns the count into a String, so setText treats it as text and not
                // as a resource id; a count of 5 shows as "5".
                tutoredNumText.setText(periodsInfo.getTutored().getNum() + "");
                tutoredDescriptionText.setText(periodsInfo.getTutored().getDescription());
            }
            if (periodsInfo.getRemain() != null) {
                remainDescriptionText.setText(periodsInfo.getRemain().getDescription());
                remainNumText.setText(periodsInfo.getRemain().getNum() + "");
            }
        }
    }

    /**
     * 打开指定的Activity
     *
     * @param cls            要打开的Activity的class
     * @param needLogin      是否需要登录
     */
    public void openActivity(Class<?> cls, boolean needLogin) {
        // Login is checked only when needLogin is true. The target is remembered unless it is the
        // detail screen, and the registration intent carries no source extra, unlike the header
        // click.
        if (needLogin && LeshangxueApplication.getGlobalContext().getLoginStatus() != ObtezoUtils.LoginStatus.ACCOUNT_LOGIN_SUCCESS_S) {//如果未登录，则跳转到登录Activity;
            if (cls != PersonalityDetailActivity.class) {
                pendingActivity = cls;
            } else {
                pendingActivity = null;
            }

            startActivity(new Intent(context, RegisterActivity.class));
        } else {//直接打开指定的Activity
            startActivity(new Intent(context, cls));
        }

    }

    /**
     * Called at the end of onResume's refresh sequence and does nothing here.
     */
    public void onDataRefreshed() {
    }

    /**
     * 更新用户头像
     */
    private void loadUserIcon() {
        // Only anonymous users get the default image; every other status loads the stored icon
        // URL. The certify badge is only ever made visible here, never hidden.
        if (LeshangxueApplication.getGlobalContext().getLoginStatus() == ObtezoUtils.LoginStatus.ANONYMOUS_USER_S) {//游客身份，显示默认头像
            userIconView.setImageResource(R.drawable.personality_avator);
        } else {//非游客身份，加载头像
            AvatarLoader.showAvatar(userIconView, UserInfo.getInstance().iconURL, UserInfo.getInstance().getCertify());
            if (UserInfo.getInstance().getCertify() == VView.V.RENZHENG) {
                certifyIcon.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * 加载用户信息
     */
    private void loadUserInfo() {
        // 再去加载最新的数据
        GetUserInfoTask task = new GetUserInfoTask();
        // When the task reports fresh data, the header is redrawn. onResume has already drawn it
        // once from the cached UserInfo, so the header first shows old data and then updates.
        task.setCallback(new GetUserInfoTask.UserInfoCallback() {
            @Override
            public void onUserInfoUpdated() {
                updateUserInfo();
            }
        });
        task.load();
    }

    /**
     * 更新用户信息
     */
    private void updateUserInfo() {
        // Any status other than a successful account login, including anonymous, shows the
        // logged-out header.
        if (LeshangxueApplication.getGlobalContext().getLoginStatus() == ObtezoUtils.LoginStatus.ACCOUNT_LOGIN_SUCCESS_S) {//账号登录
            showLoggedInInfo();
        } else {//游客登录
            showLoggedOutInfo();
        }
    }

    /**
     * 展示账号登录之后的信息
     */
    private void showLoggedInInfo() {
        UserInfo userInfo = UserInfo.getInstance();
        usernameText.setText(userInfo.getName());
        fcloverView.loadLevelImage(userInfo.getFcloverLevel(), null);
        loadUserIcon();
    }

    /**
     * 展示账号注销之后的信息
     */
    private void showLoggedOutInfo() {
        usernameText.setText("登录/注册");
        loadUserIcon();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The activity is kept as context for the click handlers, openActivity and
        // resumePendingNavigation, all of which run after onCreate.
        context = getActivity();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The list is rebuilt before the header refresh, and only when another component has set
        // needReload.
        if (needReload) {
            reloadPersonalityList();
        }
        updateUserInfo();
        loadUserInfo();
        onDataRefreshed();

        if (LeshangxueApplication.getGlobalContext().getLoginStatus() == ObtezoUtils.LoginStatus.ACCOUNT_LOGIN_SUCCESS_S) {
            // The DuoMeng setup runs on every resume, but only for logged-in users.
            DuoMengUtil.initDuoMeng(context);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Refreshes the hours panel first, then starts the remembered screen if openActivity recorded
     * one.
     */
    public void resumePendingNavigation() {
        refreshTutorInfo();
        if (pendingActivity != null) {
            startActivity(new Intent(context, pendingActivity));
        }
    }

    /**
     * Rebuilds the adapter from the shared groups with the same header, footer and onlyGroup
     * marking as initViews but without the channel filter. A new adapter replaces the old one, and
     * the footer added in initViews stays on the list.
     */
    public void reloadPersonalityList() {
        List<PersonalityItem> itemList = new ArrayList<PersonalityItem>();
        if (AppStartupManager.personalityGroups != null) {
            for (PersonalityGroup personalityGroup : AppStartupManager.personalityGroups) {

                int size = personalityGroup.getItems().size();
                if (personalityGroup.getItems() != null && size == 1) {
                    personalityGroup.getItems().get(0).setOnlyGroup(true);
                } else if (personalityGroup.getItems() != null && size > 1) {
                    personalityGroup.getItems().get(0).setHeader(true);
                    personalityGroup.getItems().get(size - 1).setFooter(true);
                }

                itemList.addAll(personalityGroup.getItems());
            }
        }
        adapter = new PersonalityAdapter(getActivity(), itemList);
        personalityList.setAdapter(adapter);
        needReload = false;
    }
}
