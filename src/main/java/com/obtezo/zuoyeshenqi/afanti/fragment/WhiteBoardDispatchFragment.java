/*
 * Drives the screen where a student requests a whiteboard tutor. onResume fetches assignment info
 * through WBNetWorkManager, and handleAssignInfo and bindAssignInfo fill the banner pager, the
 * my-teachers grid, the teacher type and subject popups and the red packet strip. The grade
 * button, subject text and type text hold the user's choices as their labels. validateSelection
 * reads those labels back before submitDispatch sends the request, and handleDispatchResult turns
 * the reply's status code into a screen, dialog or toast. Grade, subject, tutor type and the
 * first-visit flag live in PreferenceStore and UserInfo, so the refresh methods re-read them each
 * time.
 */
package com.obtezo.zuoyeshenqi.afanti.fragment;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.obtezo.toptutor.R;
import com.obtezo.zuoyeshenqi.afanti.activity.AFTWhiteBoardActivity;
import com.obtezo.zuoyeshenqi.afanti.activity.BackActionBarActivity;
import com.obtezo.zuoyeshenqi.afanti.activity.BonusActivity;
import com.obtezo.zuoyeshenqi.afanti.activity.BrowserNewActivity;
import com.obtezo.zuoyeshenqi.afanti.activity.ChargeActivity;
import com.obtezo.zuoyeshenqi.afanti.activity.MainActivity;
import com.obtezo.zuoyeshenqi.afanti.activity.MyNewWalletActivity;
import com.obtezo.zuoyeshenqi.afanti.activity.MyTraingActivity;
import com.obtezo.zuoyeshenqi.afanti.activity.RechargeCardsActivity;
import com.obtezo.zuoyeshenqi.afanti.activity.TeacherInfoActivity;
import com.obtezo.zuoyeshenqi.afanti.activity.TeachersBanerActivity;
import com.obtezo.zuoyeshenqi.afanti.activity.TeachersSubActivity;
import com.obtezo.zuoyeshenqi.afanti.application.LeshangxueApplication;
import com.obtezo.zuoyeshenqi.afanti.basicclass.Banner;
import com.obtezo.zuoyeshenqi.afanti.basicclass.WhiteBoardExtraData;
import com.obtezo.zuoyeshenqi.afanti.pojo.GetAssignInfoPojo;
import com.obtezo.zuoyeshenqi.afanti.pojo.TeacherInfoPojo;
import com.obtezo.zuoyeshenqi.afanti.utils.ObtezoUtils;
import com.obtezo.zuoyeshenqi.afanti.utils.UserInfo;
import com.obtezo.zuoyeshenqi.afanti.view.ScrollGridView;
import com.obtezo.zuoyeshenqi.afanti.whiteboard.WhiteBoardConnectInfo;
import com.obtezo.zuoyeshenqi.afanti.widget.banner.AutoLoopViewPager;
import com.obtezo.zuoyeshenqi.afanti.widget.banner.CirclePageIndicator;
import com.nostra13.universalimageloader.core.DisplayImageOptions;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.AnalyticsNameProvider;
import unnamed.GradePopup;
import unnamed.MenuPopup;
import unnamed.ActivityRouter;
import unnamed.ResponseListener;
import unnamed.WBNetWorkManager;
import unnamed.WhiteBoardDialogs;
import unnamed.ImageLoadHelper;
import unnamed.DialogFactory;
import unnamed.SubjectLists;
import unnamed.JsonHelper;
import unnamed.ScreenUtils;
import unnamed.PreferenceStore;
import unnamed.DialogBuilder;
import unnamed.TeachersFilter;
import unnamed.ToastUtil;
import unnamed.SubjectPopup;
import unnamed.TeacherTypePopup;
import unnamed.TeacherHeaderAvatarAdapter;

/**
 * 白板列表界面
 */
public class WhiteBoardDispatchFragment extends TabHostBaseFragment implements AnalyticsNameProvider, View.OnClickListener {

    /**
     * Request code for the intro browser page that onResume opens on a first visit.
     * onActivityResult clears the first-visit flag for this code whatever the result code is.
     */
    public static final int REQUEST_CODE_INTRO = 1001;

    /**
     * Set in onAttach and used to build intents and popups, so it is null before the fragment is
     * attached.
     */
    private Context context;

    private ViewGroup titleBar;
    private Button gradeButton;
    private ImageButton menuButton;

    private LinearLayout mainLayout;
    private ScrollView scrollView;
    private ImageView loadingView;
    private ImageButton networkErrorButton;

    private RelativeLayout bannerLayout;
    private AutoLoopViewPager bannerPager;
    /**
     * openBanner in BannerPagerAdapter indexes this field, not the adapter's own list, so it must
     * refer to the same list that was handed to the adapter; bindAssignInfo assigns it just before
     * showBanners.
     */
    public List<Banner> banners;
    private CirclePageIndicator bannerIndicator;

    /**
     * The number of 58dp avatar cells that fit across the screen after 40dp of margin. If
     * dpToPx(40) is 120 and dpToPx(58) is 174 on a 1080-pixel screen, (1080 - 120) / 174 gives 5
     * after integer division.
     */
    private int columnCount;
    private LinearLayout myTeacherLayout;
    private LinearLayout teacherListLayout;
    private TextView teacherListTip;
    private ScrollGridView teachersHeaderList;
    private TeacherHeaderAvatarAdapter myTeacherAdapter;

    private RelativeLayout subjectLayout;
    private RelativeLayout typeLayout;
    private TextView subjectText;
    private TextView typeText;
    private TextView priceText; // 老师类型的价格
    /**
     * Both popups stay null until bindAssignInfo builds them, so onClick and onKeyEvent check for
     * null first.
     */
    private TeacherTypePopup typePopup;
    private SubjectPopup subjectPopup;

    private RelativeLayout redPaperLayout;
    private TextView redPaperTitle;
    private Button submitButton;

    /**
     * getExtraData sets this from the host activity's intent and never leaves it null. It is
     * passed to assignTutor and to the recharge page.
     */
    public WhiteBoardExtraData extraData = null;

    private GetAssignInfoPojo assignInfo;
    /**
     * Static, so it is shared by every instance of this fragment. initViews resets it and
     * bindAssignInfo loads it from the "assign_tutor_type" preference. It is sent as the tutor
     * level and forwarded to AFTWhiteBoardActivity as "level".
     */
    public static int tutorType;                             //老师类型
    /**
     * Static, so once autoClickGrade sets it, the grade popup is not opened automatically again
     * for the rest of the process, even for a new fragment instance.
     */
    private static boolean autoGradeSelected = false;               //自动选择年级
    private String savedGrade;
    /**
     * These three fields are written by validateSelection from the label texts. submitDispatch
     * then replaces grade with its stage before sending.
     */
    public String grade;
    public String subject;
    public String teacherType;

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_teacher_dispatch;
    }

    @Override
    protected void initViews(View mainView) {
        // Resets the shared tutorType to -1; it keeps that value until bindAssignInfo reads the
        // stored type.
        tutorType = -1;
        titleBar = (RelativeLayout) mainView.findViewById(R.id.wb_list_title_bar);
        gradeButton = (Button) mainView.findViewById(R.id.btnTeachersMainGrade);
        menuButton = (ImageButton) mainView.findViewById(R.id.btnTeachersMainMenus);
        mainLayout = (LinearLayout) mainView.findViewById(R.id.fragment_teacher_layout);
        scrollView = (ScrollView) mainView.findViewById(R.id.content_scorllView);
        loadingView = (ImageView) mainView.findViewById(R.id.loading_imgView);
        networkErrorButton = (ImageButton) mainView.findViewById(R.id.imbNetError);
        bannerLayout = (RelativeLayout) mainView.findViewById(R.id.banner_layout);
        bannerPager = (AutoLoopViewPager) mainView.findViewById(R.id.banner_viewpager);
        bannerIndicator = (CirclePageIndicator) mainView.findViewById(R.id.banner_indicator);
        myTeacherLayout = (LinearLayout) mainView.findViewById(R.id.techer_list_my_teacher_layout);
        teacherListLayout = (LinearLayout) mainView.findViewById(R.id.teacher_list_layout);
        teacherListTip = (TextView) mainView.findViewById(R.id.teacher_list_tip);
        teachersHeaderList = (ScrollGridView) mainView.findViewById(R.id.teachers_header_list);
        subjectLayout = (RelativeLayout) mainView.findViewById(R.id.fragment_select_subject_layout);
        typeLayout = (RelativeLayout) mainView.findViewById(R.id.fragment_select_type_layout);
        subjectText = (TextView) mainView.findViewById(R.id.fragment_select_subject);
        typeText = (TextView) mainView.findViewById(R.id.fragment_select_type);
        priceText = (TextView) mainView.findViewById(R.id.fragment_select_teaecher_price);
        redPaperLayout = (RelativeLayout) mainView.findViewById(R.id.dispatch_red_paper_layout);
        redPaperTitle = (TextView) mainView.findViewById(R.id.dispatch_red_paper_title);
        submitButton = (Button) mainView.findViewById(R.id.seek_help_submit);

        ((BackActionBarActivity) getActivity()).setStatusBarHoldView(mainView.findViewById(R.id.statusbar_dispatch_teacher));
        // Integer division drops the remainder, so any width left over after the last whole cell
        // goes unused.
        columnCount = (ScreenUtils.getScreenWidth(getActivity()) - ObtezoUtils.dpToPx(40)) / ObtezoUtils.dpToPx(58);
        // Every clickable view shares this fragment as its listener, and onClick tells them apart
        // by view id.
        subjectLayout.setOnClickListener(this);
        typeLayout.setOnClickListener(this);
        networkErrorButton.setOnClickListener(this);
        teacherListLayout.setOnClickListener(this);
        submitButton.setOnClickListener(this);
        gradeButton.setOnClickListener(this);
        menuButton.setOnClickListener(this);

    }

    /**
     * Returns the user's grade only when it is one of TeachersFilter.gradeDetailOptions. An empty
     * or unknown grade gives null, which refreshGradeText shows as the prompt and autoClickGrade
     * treats as no grade.
     */
    private String getSavedGrade() {
        String gradeDetail = UserInfo.getInstance().getGrade();
        if (!TextUtils.isEmpty(gradeDetail) && TeachersFilter.gradeDetailOptions.indexOf(gradeDetail) >= 0) {
            return gradeDetail;
        } else {
            return null;
        }
    }

    /**
     * Defaults to true until onActivityResult for the intro page stores false.
     */
    private boolean isFirstClickTeacher() {
        return PreferenceStore.getInstance().getBoolean("FIRST_CLICK_TEACHER", true);
    }

    /**
     * Opens the grade popup by itself, only when no valid grade is saved and the intro page has
     * already been shown. The static flag is set before performClick, which runs onClick just as a
     * real tap would.
     */
    private void autoClickGrade() {
        if (!autoGradeSelected && getSavedGrade() == null && !isFirstClickTeacher()) {
            autoGradeSelected = true;
            gradeButton.performClick();
        }
    }

    /**
     * validateSelection compares this label with the exact prompt text "请选择年级", so both strings
     * must stay identical.
     */
    private void refreshGradeText() {
        String gradeDetail = getSavedGrade();
        if (gradeDetail != null) {
            gradeButton.setText(gradeDetail);
        } else {
            gradeButton.setText("请选择年级");
        }
    }

    /**
     * A saved subject that is not in the list for the user's grade is stored as an empty string,
     * and the label falls back to the placeholder. This stops a grade change from leaving a
     * subject of another stage selected. A valid subject is written back unchanged, and an
     * existing subject popup gets the new grade's list.
     */
    private void refreshSubjectText() {
        String gradeDetail = UserInfo.getInstance().getGrade();
        String subject = PreferenceStore.getInstance().getString("assign_tutor_subject", "选择学科");
        if (SubjectLists.getSubjectsForStage(gradeDetail).indexOf(subject) == -1) {
            PreferenceStore.getInstance().putString("assign_tutor_subject", "").applyChanges();
            subjectText.setText("选择学科");
        } else {
            PreferenceStore.getInstance().putString("assign_tutor_subject", subject).applyChanges();
            subjectText.setText(subject);
        }
        if (subjectPopup != null) {
            subjectPopup.updateSubjects(gradeDetail);
        }
    }

    @Override
    protected void bindListeners() {
        // Reading the extra data here makes extraData non-null before any submit can run.
        getExtraData();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The grade, subject and submit state are refreshed on every resume, because other screens
        // can change the stored grade and subject.
        refreshGradeText();
        refreshSubjectText();
        refreshSubmitButton();
        // The intro page opens on every resume while the flag is still true. Only its activity
        // result clears the flag.
        if (isFirstClickTeacher()) {
            Bundle bundle = new Bundle();
            String linkUrl = ObtezoUtils.apiBaseUrl + "/latest_activity/show_activity_html/?activity=white_board/intro";
            bundle.putString("TARGET_URL", linkUrl);
            Intent intent = new Intent(context, BrowserNewActivity.class).putExtras(bundle);
            startActivityForResult(intent, REQUEST_CODE_INTRO);
        }
        // The listener removes itself after the first pre-draw, so autoClickGrade runs once per
        // resume.
        rootView.getViewTreeObserver().addOnPreDrawListener(preDrawListener);
        // Assignment info is fetched again on every resume, so banners, teachers and the red
        // packet strip reflect the latest server data.
        loadAssignInfo();

    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The activity is kept as the context for later intents and popups.
        this.context = activity;
    }

    /**
     * Waits until the view tree is about to draw, when the titleBar anchor is attached, before
     * autoClickGrade may show a dropdown. It then unregisters itself. Returning true lets the
     * frame draw.
     */
    private ViewTreeObserver.OnPreDrawListener preDrawListener = new ViewTreeObserver.OnPreDrawListener() {
        @Override
        public boolean onPreDraw() {
            autoClickGrade();
            if (rootView != null) {
                ViewTreeObserver obs = rootView.getViewTreeObserver();
                if (null != obs) {
                    obs.removeOnPreDrawListener(preDrawListener);
                }
            }
            return true;
        }
    };

    /**
     * Only the retry button changes here. Callers hide or show the loading view and the content
     * themselves.
     */
    private void setNetErrorVisible(boolean isOpen) {
        networkErrorButton.setVisibility(isOpen ? View.VISIBLE : View.GONE);
    }

    /**
     * Each call reads "wbExtraData" from the host activity's intent again and replaces the field.
     * An empty WhiteBoardExtraData stands in when the intent has none, so callers never get null.
     */
    public WhiteBoardExtraData getExtraData() {
        Intent intent = getActivity().getIntent();
        extraData = (WhiteBoardExtraData) intent.getParcelableExtra("wbExtraData");
        if (extraData == null) {
            extraData = new WhiteBoardExtraData();
        }
        return extraData;
    }

    private void loadAssignInfo() {
        loadingView.setVisibility(View.VISIBLE);
        // The loading view's background must be an AnimationDrawable, or this cast fails.
        AnimationDrawable background = (AnimationDrawable) loadingView.getBackground();
        background.start();

        // Both the success and the error path end in handleAssignInfo, and the error path passes
        // null so it takes the empty-response branch.
        WBNetWorkManager.getInstance().getAssignInfo(new ResponseListener<String>() {
            @Override
            public void onResponse(String response) {
                handleAssignInfo(response);
            }

            @Override
            public void onErrorResponse(VolleyError error) {
                handleAssignInfo(null);
            }
        });
    }

    private void handleAssignInfo(String response) {
        // A null or empty response hides both the spinner and the content and shows the retry
        // button. Tapping that button runs loadAssignInfo again.
        if (TextUtils.isEmpty(response)) {
            loadingView.setVisibility(View.GONE);
            scrollView.setVisibility(View.GONE);
            setNetErrorVisible(true);
            return;
        }
        // The content is shown before parsing, so a reply that fails to parse leaves whatever was
        // bound earlier on screen.
        loadingView.setVisibility(View.GONE);
        networkErrorButton.setVisibility(View.GONE);
        scrollView.setVisibility(View.VISIBLE);
        JSONObject jsonObject;
        try {
            jsonObject = new JSONObject(response);
            // The reply must have status, msg and data keys. getInt and getString throw
            // JSONException when any of them is missing, and the catch below reports it with a
            // toast.
            int status = jsonObject.getInt("status");
            String msg = jsonObject.getString("msg");
            String data = jsonObject.getString("data");
            // Only status 0 is bound. Any other status shows the server's msg.
            if (status == 0) {
                assignInfo = JsonHelper.fromJson(data, GetAssignInfoPojo.class);
                bindAssignInfo(assignInfo);
            } else {
                ToastUtil.showLongToast(msg);
            }
        } catch (JSONException e) {
            ToastUtil.showLongToast("JSON转换错误");
            e.printStackTrace();
        }
    }

    private void bindAssignInfo(GetAssignInfoPojo info) {
        // The network callback can arrive after the fragment has left its activity, and
        // getActivity is then null, so nothing is bound.
        if (info == null || getActivity() == null) {
            return;
        }
        //Banners
        banners = info.banner_list;
        // showBanners hides the banner area when this list is null or empty.
        showBanners(banners);

        //My Teachers
        if (info.my_teacher != null) {
            // A teacher count of zero hides the whole my-teachers block, whatever the online count
            // is.
            if (info.my_teacher.teacher_num == 0) {
                myTeacherLayout.setVisibility(View.GONE);
            } else {
                myTeacherLayout.setVisibility(View.VISIBLE);
                // For 2 online teachers out of 5, this builds "2/5", which then replaces the
                // literal "%1$d" in the string resource.
                String onlineOfTotal = info.my_teacher.online_teacher_num + "/" + info.my_teacher.teacher_num;
                teacherListTip.setText(getActivity().getResources().getString(R.string.teachers_main_my_teacher).replace("%1$d", onlineOfTotal));
                // The avatar grid only gets an adapter when the teacher list is non-empty, so a
                // positive count with an empty list shows the tip without avatars.
                if (info.my_teacher.teachers != null && info.my_teacher.teachers.size() > 0) {
                    myTeacherAdapter = new TeacherHeaderAvatarAdapter(getActivity(), info.my_teacher.teachers);
                    teachersHeaderList.setAdapter(myTeacherAdapter);
                    teachersHeaderList.setNumColumns(columnCount);
                }
            }
        }

        //Select Teacher Type
        tutorType = PreferenceStore.getInstance().getInt("assign_tutor_type", 1);
        // The stored type, which defaults to 1, is matched against each teacher_info entry's
        // level_type, and the first match supplies the label and price. With no match the label
        // stays "选择老师类型", and validateSelection rejects that text.
        if (info.teacher_info != null) {
            String typeLabel = "选择老师类型";
            for (final TeacherInfoPojo cInfo : info.teacher_info) {
                if (tutorType == cInfo.level_type) {
                    typeLabel = cInfo.level;
                    priceText.setVisibility(View.VISIBLE);
                    priceText.setText(cInfo.price);
                    break;
                }
            }
            typeText.setText(typeLabel);
            // The popup receives typeText and priceText so that it can update both when the user
            // picks a type.
            typePopup = new TeacherTypePopup(getActivity(), info.teacher_info, mainLayout, typeText, priceText);
        }
        //Select Subject
        String gradeDetail = PreferenceStore.getInstance().getString("GRADE", "");
        // The subject popup is rebuilt on each bind from the "GRADE" preference, which defaults to
        // "", and its chosen-subject callback refreshes the submit button.
        subjectPopup = new SubjectPopup(getActivity(), mainLayout, subjectText, gradeDetail);
        subjectPopup.setListener(popupDismissListener);

        //Red Paper
        if (info.red_packet_info.red_packet_status == 0) {
            // A red_packet_status of 0 hides the strip. Any other value shows red_packet_remind.
            redPaperLayout.setVisibility(View.GONE);
        } else {
            redPaperLayout.setVisibility(View.VISIBLE);
            redPaperTitle.setText(info.red_packet_info.red_packet_remind);
        }
    }

    /**
     * After a subject is chosen, the submit button's state is recomputed from the new label.
     */
    private SubjectPopup.OnSubjectChosenListener popupDismissListener = new SubjectPopup.OnSubjectChosenListener() {
        @Override
        public void onSubjectChosen() {
            refreshSubmitButton();
        }
    };

    /**
     * Opens TeachersSubActivity with the current extra data and attType under "traing_or_att". The
     * teacher list row passes 3.
     */
    public void openTeacherList(int attType) {
        Bundle bundle = new Bundle();
        bundle.putParcelable("wbExtraData", this.getExtraData());
        Intent intent = new Intent();
        intent.setClass(getActivity(), TeachersSubActivity.class);
        intent.putExtras(bundle);
        intent.putExtra("traing_or_att", attType);
        getActivity().startActivity(intent);
    }

    /**
     * Does nothing when detached. A null or empty list hides the banner area.
     */
    private void showBanners(List<Banner> banners) {
        if (getActivity() == null) {
            return;
        }
        if (banners == null || banners.size() == 0) {
            bannerLayout.setVisibility(View.GONE);
            return;
        }
        bannerPager.setDirection(1500);
        bannerPager.setBoundaryCaching(true);
        BannerPagerAdapter pagerAdapter = new BannerPagerAdapter(getActivity(), banners);
        bannerPager.setAdapter(pagerAdapter);
        // The size check reads the field, which bindAssignInfo has just set to this same list.
        // Only with more than one banner are auto-scroll and the page indicator set up; a single
        // banner has swiping turned off instead.
        if (this.banners.size() > 1) {
            bannerPager.setAutoScrollDurationFactor(10);
            bannerPager.setInterval(5000);
            bannerPager.startAutoScroll();
            bannerIndicator.setViewPager(bannerPager);
        } else {
            bannerPager.setCanScroll(false);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.imbNetError:
                // The retry button is hidden before reloading, and loadAssignInfo shows the
                // spinner in its place.
                networkErrorButton.setVisibility(View.GONE);
                loadAssignInfo();
                break;
            case R.id.seek_help_submit:
                // The first submit sends payCode 0. showDispatchError resubmits with the server's
                // error code instead.
                submitDispatch(0);
                break;
            case R.id.btnTeachersMainGrade: {
                // The button's selected state tracks whether its popup is open. A tap while
                // unselected builds and shows the popup, and the toggle below marks the button
                // selected. Dismissing the popup clears the mark. A tap while selected only clears
                // the mark and opens nothing.
                if (!gradeButton.isSelected()) {
                    GradePopup popup = new GradePopup(context);
                    popup.setOnGradeSelectedListener(gradeSelectListener);
                    popup.setOnDismissListener(new PopupWindow.OnDismissListener() {
                        @Override
                        public void onDismiss() {
                            gradeButton.setSelected(false);
                        }
                    });
                    popup.showAsDropDown(titleBar);
                }
                gradeButton.setSelected(!gradeButton.isSelected());
                break;
            }
            case R.id.btnTeachersMainMenus:
                showMenu();
                break;
            case R.id.teacher_list_layout:
                openTeacherList(3);
                break;
            case R.id.fragment_select_subject_layout:
                // The popup is null until assignment info has been bound, so early taps are
                // ignored.
                if (subjectPopup != null) {
                    subjectPopup.show();
                }
                break;
            case R.id.fragment_select_type_layout:
                if (typePopup != null) {
                    typePopup.show();
                }
                break;
        }
    }

    private GradePopup.GradeSelectedListener gradeSelectListener = new GradePopup.GradeSelectedListener() {
        @Override
        public void onGradeSelected(String oldGrade, String newGrade) {
            // The labels are refreshed only for a non-empty new grade that differs from the old
            // one or has no old one to compare with. compareTo != 0 here is plain string
            // inequality.
            if (!TextUtils.isEmpty(newGrade)) {
                if (TextUtils.isEmpty(oldGrade) || newGrade.compareTo(oldGrade) != 0) {
                    refreshGradeText();
                    refreshSubjectText();
                    refreshSubmitButton();
                }
            }
        }

    };

    protected void showMenu() {
        showMenuPopup(menuButton);
    }

    /**
     * Builds four items in a fixed order. The click handler below maps positions 0 to 3 to
     * screens, so reordering the items means changing those positions too.
     */
    private void showMenuPopup(View v) {
        ArrayList<MenuPopup.MenuItem2> listMenu = new ArrayList<>();
        MenuPopup.MenuItem2 entry1 = new MenuPopup.MenuItem2();
        entry1.setLabel("我的辅导");

        listMenu.add(entry1);
        MenuPopup.MenuItem2 entry2 = new MenuPopup.MenuItem2();
        entry2.setLabel("余额");

        listMenu.add(entry2);
        MenuPopup.MenuItem2 entry3 = new MenuPopup.MenuItem2();
        entry3.setLabel("我的红包");

        listMenu.add(entry3);
        MenuPopup.MenuItem2 entry4 = new MenuPopup.MenuItem2();
        entry4.setLabel("帮助");
        listMenu.add(entry4);

        MenuPopup menu = new MenuPopup(context);

        menu.setItems(listMenu);
        menu.setOnMenuItemClickListener(new MenuPopup.OnMenuItemClickListener() {
            @Override
            public void onMenuItemClick(int position, MenuPopup.MenuItem2 entry) {
                //我的
                if (position == 0) {
                    startActivity(new Intent(context, MyTraingActivity.class));
                }
                //余额
                else if (position == 1) {
                    Intent intent = new Intent(context, MyNewWalletActivity.class);
                    startActivity(intent);
                }
                //我的红包
                else if (position == 2) {
                    // Without a successful account login, the red packet item opens the wallet
                    // screen instead of BonusActivity.
                    if (LeshangxueApplication.getGlobalContext().getLoginStatus() != ObtezoUtils.LoginStatus.ACCOUNT_LOGIN_SUCCESS_S) {
                        Intent intent = new Intent(context, MyNewWalletActivity.class);
                        startActivity(intent);
                    } else {
                        Intent intent = new Intent(context, BonusActivity.class);
                        startActivity(intent);
                    }
                }
                //帮助
                else if (position == 3) {
                    // Help opens a web page in TeachersBanerActivity, passed under "web_url".
                    startActivity(new Intent(context, TeachersBanerActivity.class).putExtra("web_url", "http://tutor-service.example/customservice"));
                }
            }
        });
        menu.showAsDropDown(v);
    }

    /**
     * 提交选择
     */
    private void submitDispatch(final int payCode) {
        // A failed login or register check stops the request before any validation. An unsupported
        // device gets a toast. validateSelection fills grade, subject and teacherType as a side
        // effect.
        if (ObtezoUtils.checkLoginOrRegister(context)) {
            if (!ScreenUtils.isSupportedDevice()) {
                ToastUtil.showShortToast("非常抱歉，您的机型暂不支持此功能");
            } else if (validateSelection()) {
                // The progress dialog shown here is dismissed at the start of
                // handleDispatchResult, on both the success and the error path.
                showProgress("正在派单中...");

                // This replaces the grade field with its stage. The next validateSelection reads
                // the grade from the button label again, so the value is never converted twice.
                grade = SubjectLists.stageOf(grade);
                WBNetWorkManager.getInstance().assignTutor(grade,
                                                       subject,
                                                       0,
                                                       tutorType,
                                                       extraData,
                                                       payCode,
                                                       new ResponseListener<String>() {
                                                           @Override
                                                           public void onResponse(String response) {
                                                               handleDispatchResult(response);
                                                           }

                                                           @Override
                                                           public void onErrorResponse(VolleyError error) {
                                                               handleDispatchResult(null);
                                                           }
                                                       });
            }
        }
    }

    private void handleDispatchResult(String response) {
        // The progress dialog is dismissed before the detached check, so the dialog is cleared
        // even when no activity is left to handle the result.
        dismissProgress();
        if (getActivity() == null) {
            return;
        }
        if (TextUtils.isEmpty(response)) {
            ToastUtil.showLongToast("网络异常，请检查后重试");

        } else {
            try {
                // Unlike the assignment info reply, this reply is a JSON array. Status and msg
                // come from its first element, defaulting to -1 and "". A missing array or element
                // throws JSONException, which is only printed.
                JSONArray jsonArray = new JSONArray(response);
                JSONObject jsonObject = jsonArray.getJSONObject(0);
                int status = jsonObject.optInt("status", -1);
                String msg = jsonObject.optString("msg", "");

                // On status 0 the whole response string, not just the first element, is parsed
                // into the connect info. It is passed to AFTWhiteBoardActivity together with the
                // current tutorType.
                if (status == 0) {
                    WhiteBoardConnectInfo cbInfo = new WhiteBoardConnectInfo();
                    cbInfo.parseInfoList(response);

                    Bundle bundle = new Bundle();
                    bundle.putParcelable("connectInfo", cbInfo);
                    bundle.putInt("level", tutorType);
                    Intent intent = new Intent();
                    intent.setClass(getActivity(), AFTWhiteBoardActivity.class);
                    intent.putExtras(bundle);
                    getActivity().startActivity(intent);

                } else if (status == 201) {
                    WhiteBoardDialogs.SelfBusyDialog.show(getActivity());

                } else if (status == 202) {
                    // Status 202 shows a toast saying the balance is too low, then opens the
                    // recharge web page.
                    ToastUtil.showLongToast("余额不足，请充值！");
                    ChargeActivity.activeInstances = 6;
                    // The recharge URL comes from the "whiteborad_recharge_url" preference and
                    // falls back to the constant in ChargeActivity. extraData travels along so
                    // that the page gets the same request context.
                    String huaweiPayUrl = PreferenceStore.getInstance().getString("whiteborad_recharge_url", ChargeActivity.HUAWEI_PAY_URL);
                    Intent intent = new Intent(getActivity(), BrowserNewActivity.class);
                    Bundle bundle = new Bundle();
                    bundle.putParcelable("wbExtraData", extraData);
                    bundle.putString("TARGET_URL", huaweiPayUrl);
                    intent.putExtras(bundle);
                    getActivity().startActivity(intent);

                } else if (status == 205) {
                    WhiteBoardDialogs.NeedPayDialog.show(getActivity(), 1, msg);
                } else if (status == 206) {
                    DialogFactory.NoResultDialog dialog = new DialogFactory.NoResultDialog(getActivity());
                    dialog.show();
                } else if (status == 211) {
                    WhiteBoardDialogs.SelfBusySameDeviceDialog.show(getActivity());
                } else if (status == 212) {
                    // For status 212, msg is itself a JSON object, which showRedPacketDialog
                    // parses.
                    showRedPacketDialog(msg);
                } else if (status >= 300 && status <= 306) {
                    showDispatchError(msg, status);
                } else {
                    // Any other status just shows the server's msg.
                    ToastUtil.showShortToast(msg);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The selected state is inverted: selected (true) marks the button as not ready, meaning the
     * user has no grade or the subject label is still the placeholder. The teacher type plays no
     * part here.
     */
    private void refreshSubmitButton() {
        String gradeDetail = UserInfo.getInstance().getGrade();
        String subjectStr = subjectText.getText().toString().trim();
        if (!TextUtils.isEmpty(gradeDetail) && !"选择学科".equalsIgnoreCase(subjectStr)) {
            submitButton.setSelected(false);
        } else {
            submitButton.setSelected(true);
        }
    }

    /**
     * 检测选择
     */
    private boolean validateSelection() {
        // Checks grade, then subject, then teacher type, and stops at the first label still
        // showing its placeholder with a matching toast. The placeholder strings must match those
        // set by refreshGradeText, refreshSubjectText and bindAssignInfo. Fields are written even
        // on failure: grade always, subject once grade passes.
        boolean result = false;

        // 选择年级
        grade = gradeButton.getText().toString().trim();
        if (grade.equalsIgnoreCase("请选择年级")) {
            ToastUtil.showLongToast("请选择年级");

            // 选择学科
        } else {
            subject = subjectText.getText().toString().trim();
            if (subject.equalsIgnoreCase("选择学科")) {
                ToastUtil.showLongToast("请选择学科");

                // 选择类型
            } else {
                teacherType = typeText.getText().toString().trim();
                if (teacherType.equalsIgnoreCase("选择老师类型")) {
                    ToastUtil.showLongToast("请选择老师类型");
                } else {
                    result = true;
                }
            }
        }

        return result;
    }

    /**
     * The amount key is optional and defaults to 0, and the same amount goes to both payment
     * options. A pay listener is attached only when the host is MainActivity, TeachersSubActivity
     * or TeacherInfoActivity. Malformed JSON means no dialog is shown.
     */
    private void showRedPacketDialog(String msg) {
        JSONObject jsonObject;
        try {
            jsonObject = new JSONObject(msg);
            int amount = 0;
            if (jsonObject.has("amount")) {
                amount = jsonObject.getInt("amount");
            }
            DialogFactory.RechargeDialog builder = new DialogFactory.RechargeDialog(getActivity());
            if (getActivity() instanceof MainActivity) {
                builder.setPayListener((MainActivity) getActivity());
            }
            if (getActivity() instanceof TeachersSubActivity) {
                builder.setPayListener((TeachersSubActivity) getActivity());
            }
            if (getActivity() instanceof TeacherInfoActivity) {
                builder.setPayListener((TeacherInfoActivity) getActivity());
            }
            builder.setWechatAmount(amount);
            builder.setAlipayAmount(amount);
            builder.show();

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * 处理派单错误信息。
     *
     * @param msg  错误信息
     * @param code 错误码
     */
    private void showDispatchError(String msg, final int code) {

        // An empty msg shows no dialog at all.
        if (!TextUtils.isEmpty(msg)) {
            DialogBuilder db = new DialogBuilder(getActivity());
            db.setTitle(msg);

            // Codes 300, 301, 304 and 306 offer an activation button that leads to
            // RechargeCardsActivity, with resubmit as the second button. Other codes in the range
            // offer resubmit and cancel. Resubmitting sends the code as payCode, so 304 leads to
            // submitDispatch(304) and assignTutor receives payCode 304.
            if (code == 300 || code == 301 || code == 304 || code == 306) {
                db.setPositiveButton(getActivity().getResources().getString(R.string.apply_training_dialog_activation), new DialogBuilder.DialogClickListener() {

                    @Override
                    public void onClick(Dialog dialog) {
                        dialog.dismiss();
                        Intent intent = new Intent(getActivity(), RechargeCardsActivity.class);
                        getActivity().startActivity(intent);
                    }
                });
                db.setNegativeButton(getActivity().getResources().getString(R.string.apply_training_dialog_submit), new DialogBuilder.DialogClickListener() {

                    @Override
                    public void onClick(Dialog dialog) {
                        dialog.dismiss();
                        submitDispatch(code);
                    }
                });

            } else {
                db.setPositiveButton(getActivity().getResources().getString(R.string.apply_training_dialog_submit), new DialogBuilder.DialogClickListener() {

                    @Override
                    public void onClick(Dialog dialog) {
                        dialog.dismiss();
                        submitDispatch(code);
                    }
                });
                db.setNegativeButton(getActivity().getResources().getString(R.string.apply_training_dialog_cancel), new DialogBuilder.DialogClickListener() {

                    @Override
                    public void onClick(Dialog dialog) {
                        dialog.dismiss();
                    }
                });
            }
            db.create().show();
        }
    }

    // 有弹窗显示时先关闭弹窗并消费该按键
    @Override
    public boolean onKeyEvent(int keyCode, android.view.KeyEvent event) {
        // keyCode is not checked, so any key event dismisses an open popup. The subject popup is
        // checked before the type popup. Returning false lets the host handle the key when neither
        // popup is showing.
        if (subjectPopup != null && subjectPopup.isShowing()) {
            subjectPopup.dismiss();
            return true;
        }
        if (typePopup != null && typePopup.isShowing()) {
            typePopup.dismiss();
            return true;
        }
        return false;
    }

    /**
     * Once false is stored, onResume stops opening the intro page and autoClickGrade may run.
     */
    private void clearFirstClickFlag() {
        PreferenceStore.getInstance().putBoolean("FIRST_CLICK_TEACHER", false).applyChanges();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only the request code matters here; the result code and the data are ignored.
        switch (requestCode) {
            case REQUEST_CODE_INTRO:
                clearFirstClickFlag();
        }
    }

    /**
     * Reuses page views through a queue: destroyItem puts views in and instantiateItem takes them
     * out. New views get ids counting up from Integer.MAX_VALUE, where the increment wraps, so the
     * second new view gets Integer.MIN_VALUE.
     */
    class BannerPagerAdapter extends PagerAdapter {

        private int viewIdCounter = Integer.MAX_VALUE;
        private Queue<View> recycledViews = new LinkedList<View>();

        private Context context;
        private List<Banner> banners;
        private LayoutInflater inflater;
        private DisplayImageOptions imageOptions;


        public BannerPagerAdapter(Context context, List<Banner> banners) {
            this.context = context;
            this.banners = banners;
            inflater = LayoutInflater.from(context);
            // One banner background image covers the loading, empty-URI and failure cases, and
            // loaded images are cached both in memory and on disk.
            imageOptions = new DisplayImageOptions.Builder().showImageOnLoading(R.drawable.old_banner_bg)
                                                            .showImageForEmptyUri(R.drawable.old_banner_bg)
                                                            .showImageOnFail(R.drawable.old_banner_bg)
                                                            .cacheInMemory(true)
                                                            .cacheOnDisk(true)
                                                            .build();
        }

        @Override
        public int getCount() {
            // One page per banner; the count is the list size itself.
            return banners.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object o) {
            // instantiateItem returns the view itself, so the view serves as its own key.
            return view == o;
        }

        @Override
        public Object instantiateItem(ViewGroup container, final int position) {
            //从Recycled views中获取View，如果没有，则新建
            View view = recycledViews.poll();
            // A recycled view keeps the id it was given. Only newly inflated views take the next
            // counter value.
            if (view == null) {
                view = inflater.inflate(R.layout.item_banner, null);
                view.setId(viewIdCounter++);
            }
            ImageView bannerView = (ImageView) view.findViewById(R.id.banner_view);
            // The click listener is set again on each call, because a recycled view may have shown
            // a different position before.
            bannerView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openBanner(position);
                }
            });
            // The image URL comes from the adapter's own list, while clicks are resolved through
            // the fragment's list.
            ImageLoadHelper.displayImageWithConfig(bannerView, banners.get(position).image_url, imageOptions);
            container.addView(view);
            return view;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            View view = (View) object;
            // The view is queued before it is removed from the container, and a later
            // instantiateItem can take it back.
            recycledViews.add(view);  //将移除的View放入Recycled views
            container.removeView(view);
        }

        /**
         * POST_ID is added only when post_id is positive and TARGET_URL only when target_url is
         * non-null. The share fields are always put, even when null. SHARE_ABLE is true only when
         * share equals 1. ActivityRouter chooses the screen from target_activity_id.
         */
        private void openBanner(int position) {
            Banner banner = WhiteBoardDispatchFragment.this.banners.get(position);
            Bundle bundle = new Bundle();
            if (banner.post_id > 0) {
                bundle.putLong("POST_ID", banner.post_id);
            }
            if (banner.target_url != null) {
                bundle.putString("TARGET_URL", banner.target_url);
            }
            bundle.putString("SHARE_TITLE", banner.share_title);
            bundle.putString("SHARE_CONTENT", banner.share_content);
            bundle.putString("SHARE_TARGET_URL", banner.share_target_url);
            bundle.putString("SHARE_IMAGE", banner.share_image);
            bundle.putBoolean("SHARE_ABLE", banner.share == 1);
            ActivityRouter.startTarget(context, banner.target_activity_id, bundle);
        }

    }

}
