/*
 * Lets a user ask for help on a searched question, either as a paid request to a teacher or as a
 * free request, after picking a grade and a subject. In the paid case onResume fetches price,
 * balance, coupon and package data. handleStatusResponse parses that data into seekResult, and
 * bindResult fills the payment views. refreshSubmitState keeps the button label and the warnings
 * in step with the coupon and package check boxes. Tapping submit checks grade, subject and funds,
 * builds a Post and sends it; the network callback stores the reply in submitResponse, and the
 * handler then closes the screen or shows the error on the main thread.
 */
package com.obtezo.zuoyeshenqi.afanti.activity;

import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.obtezo.toptutor.R;
import com.obtezo.zuoyeshenqi.afanti.application.LeshangxueApplication;
import com.obtezo.zuoyeshenqi.afanti.basicclass.Post;
import com.obtezo.zuoyeshenqi.afanti.basicclass.Question;
import com.obtezo.zuoyeshenqi.afanti.basicclass.User;
import com.obtezo.zuoyeshenqi.afanti.entity.MutableDocEntity;
import com.obtezo.zuoyeshenqi.afanti.pojo.SeekTeacherResult;
import com.obtezo.zuoyeshenqi.afanti.utils.ObtezoUtils;
import com.obtezo.zuoyeshenqi.afanti.utils.UserInfo;
import com.obtezo.zuoyeshenqi.afanti.view.ScrollGridView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import unnamed.ApiResponse;
import unnamed.BroadcastSender;
import unnamed.EventTracker;
import unnamed.JsonParser;
import unnamed.LoadingPageDao;
import unnamed.Logger;
import unnamed.PayResponseUtils;
import unnamed.PreferenceStore;
import unnamed.NetworkManager2;
import unnamed.ResponseListener;
import unnamed.TeacherFilterAdapter;
import unnamed.ToastUtil;

public class SeekTeacherActivity extends BackActionBarActivity {
    /**
     * Sent as the target parameter on every submit and used as the initial postTarget of each
     * built post.
     */
    public static final int TYPE_TEACHER = 1;
    private final String TAG = "SeekTeacherActivity";
    private static final int MSG_SUBMIT_DONE = 1000;
    /**
     * isFree comes from the intent extras: 0 selects the paid flow and any other value the free
     * flow. rewards is kept to the range 0 to 50 when a post is built, and anything outside that
     * range becomes 0.
     */
    private int isFree, rewards = 0, postTarget = TYPE_TEACHER;

    private Button submitButton;       // 付费提问提交按钮

    private LinearLayout freeSubmitLayout;  // 免费提问提交区域
    private Button freeSubmitButton;        // 免费提问提交按钮

    /**
     * Grade and subject choice grids; their adapters report taps through OnFilterListener, which
     * updates the grade and subject fields below.
     */
    private ScrollGridView gradeGridView, subjectGridView;
    private TeacherFilterAdapter gradeAdapter, subjectAdapter;
    /**
     * Both are read from PreferenceStore with built-in defaults in onCreate. submitLabel prefixes
     * the price or package text on the paid button, and both values are folded into the analytics
     * event name on a successful submit.
     */
    private String actionBarTitle, submitLabel;

    private String clientImageName;
    private Question question;
    private Post post;

    /**
     * grade and subject start from stored preferences in onCreate and are the values the submit
     * sends; subject becomes null when a grade change rules it out.
     */
    private String grade;
    private String subject;
    /**
     * Attached to each post built by submitListener.
     */
    private ArrayList<User> referedFriends = new ArrayList<User>();

    /**
     * Parsed pre-seek data for the paid flow; it is null until handleStatusResponse succeeds, and
     * the price and package logic does nothing while it is null.
     */
    private SeekTeacherResult seekResult;
    final JsonParser jsonParser = new JsonParser();

    private LinearLayout contentLayout; // 内容显示
    private LinearLayout submitLayout; // 底部提交按钮,只有加载成功才显示
    private RelativeLayout tryLayout;   // 尝试加载
    private TextView tryText;
    private RelativeLayout loadingLayout; // 加载
    private TextView balanceTip; // 余额不足提示，只有余额不足才显示
    /******
     * 付费信息
     */
    private TextView payTitle;      // 支付方式
    private TextView payContent;    // 支付内容
    private TextView consumeTitle;  // 消费标题
    private TextView consumeContent;// 消费内容
    private TextView consumeUnit;   // 消费单位

    /******
     * 代金券信息
     */
    private RelativeLayout couponLayout; // 代金券区域
    private TextView couponTitle;        // 代金券提示
    private CheckBox couponCheckBox;     // 是否使用代金券

    /******
     * 白板包信息
     */
    private RelativeLayout vipLayout; // 白板包区域
    private TextView vipTip;          // 白板包类型
    private TextView vipContent;      // 白板包内容
    private CheckBox vipCheckBox;     // 是否使用白板包

    private TextView vipActivationTag; // 是否激活白板包

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Reads the question and the free flag from the launching intent, so the extras must be
        // present; on recreation, onRestoreInstanceState later overwrites both with the saved
        // values.
        Bundle bundle = getIntent().getExtras();
        question = bundle.getParcelable("question");
        isFree = bundle.getInt("isFree");

        // initViews must run before the branches below because the free branch writes to
        // freeSubmitButton.
        initViews();
        //不是免费求助
        if (isFree == 0) {
            // The guide screen opens on every paid entry until the IS_SHOW_SEEK_HELP_GUIDE flag
            // becomes true; this class only reads that flag.
            if (!PreferenceStore.getInstance().getBoolean("IS_SHOW_SEEK_HELP_GUIDE", false)) {
                startActivity(new Intent(this, SeekTeacherGuideActivity.class));
            }
            submitLabel = PreferenceStore.getInstance().getString(
                    MutableDocEntity.DOC_PAY, "求助");
            actionBarTitle = PreferenceStore.getInstance().getString(
                    MutableDocEntity.DOC_SEEK_HELP_TEACH, "求助老师");
        } else {// 免费求助
            submitLabel = PreferenceStore.getInstance().getString(
                    MutableDocEntity.DOC_SEEK_HELP_IMMED, "求助同学");
            actionBarTitle = PreferenceStore.getInstance().getString(
                    MutableDocEntity.DOC_SEEK_HELP_STUD, "求助同学");
            freeSubmitButton.setText(submitLabel);
        }

        // The title depends on the branch above, so it can only be set after submitLabel and
        // actionBarTitle are chosen.
        super.setActionBarAsBack(actionBarTitle);
        this.grade = PreferenceStore.getInstance().getString(
                "GRADE", "全部");
        this.subject = PreferenceStore.getInstance().getString(
                "FILTERED_SUBJECT",
                "全部");

        // Runs after grade and subject are loaded, because the adapters take them as the initial
        // selection and the subject list is trimmed by grade.
        initFilterGrids();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // post is saved alongside question and the free flag, so a recreated activity gets back
        // the post last built by submitListener.
        outState.putParcelable("question", question);
        outState.putParcelable("post", post);
        outState.putInt("isFree", isFree);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        question = (Question) savedInstanceState.get("question");
        post = (Post) savedInstanceState.get("post");
        isFree = savedInstanceState.getInt("isFree");
    }

    @Override
    public void onResume() {
        super.onResume();
        //不是免费求助
        if (isFree == 0) {
            contentLayout.setVisibility(View.GONE);
            submitLayout.setVisibility(View.GONE);
            tryLayout.setVisibility(View.GONE);
            loadingLayout.setVisibility(View.VISIBLE);
            freeSubmitLayout.setVisibility(View.GONE);
            NetworkManager2.getInstance().preSeekForHelp(new ResponseListener<String>() {
                @Override
                public void onResponse(String response) {
                    handleStatusResponse(response);
                }

                @Override
                public void onErrorResponse(VolleyError volleyError) {
                    // A network error is handled like an empty reply, which switches to the retry
                    // view.
                    handleStatusResponse(null);
                }
            });
        } else {
            // The free flow needs no server data, so only the free submit area is shown.
            contentLayout.setVisibility(View.GONE);
            submitLayout.setVisibility(View.GONE);
            tryLayout.setVisibility(View.GONE);
            loadingLayout.setVisibility(View.GONE);
            freeSubmitLayout.setVisibility(View.VISIBLE);
        }
        // 激活提交按钮
        enableSubmitButtons();
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_seek_teacher;
    }

    /**
     * 初始化视图组件
     */
    private void initViews() {
        // Looks up every view and attaches the listeners; it sets no layout visibility, which is
        // left to onResume and handleStatusResponse.
        gradeGridView = (ScrollGridView) findViewById(R.id.filter_gv_grade);
        subjectGridView = (ScrollGridView) findViewById(R.id.filter_gv_subject);
        balanceTip = (TextView) findViewById(R.id.insufficient_balance_txt);
        // The balance tip is built from HTML so that its two parts get different colours; it stays
        // hidden until refreshSubmitState finds the balance too low.
        balanceTip.setText(Html.fromHtml("<font color='#2C3544'>余额不足</font> <font color='#0099DD'>去充值 ></font>"));
        submitLayout = (LinearLayout) findViewById(R.id.seek_help_submit_layout);
        submitButton = (Button) findViewById(R.id.seek_help_submit);
        contentLayout = (LinearLayout) findViewById(R.id.seek_teacher_content);
        tryLayout = (RelativeLayout) findViewById(R.id.seek_teacher_try_layout);
        tryText = (TextView) findViewById(R.id.seek_teacher_try);
        // Underlining marks the retry text as tappable.
        tryText.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        loadingLayout = (RelativeLayout) findViewById(R.id.loadingProBar);

        payTitle = (TextView) findViewById(R.id.pay_title);
        payContent = (TextView) findViewById(R.id.pay_content);

        consumeTitle = (TextView) findViewById(R.id.consume_title);
        consumeContent = (TextView) findViewById(R.id.consume_content);
        consumeUnit = (TextView) findViewById(R.id.consume_unit);

        couponLayout = (RelativeLayout) findViewById(R.id.coupon_layout);
        couponTitle = (TextView) findViewById(R.id.coupon_title);
        couponCheckBox = (CheckBox) findViewById(R.id.coupon_ckbox);

        vipLayout = (RelativeLayout) findViewById(R.id.vip_layout);
        vipTip = (TextView) findViewById(R.id.vip_tip);
        vipContent = (TextView) findViewById(R.id.vip_content);
        vipCheckBox = (CheckBox) findViewById(R.id.vip_ckbox);

        vipActivationTag = (TextView) findViewById(R.id.vip_activation_tag);
        vipActivationTag.setText(Html.fromHtml("<font color='#2C3544'>有待激活套餐,</font> <font color='#0099DD'>去激活 ></font>"));
        vipActivationTag.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The activation tag is only made visible by refreshSubmitState when a checked
                // package has no uses left and needs activation.
                Intent intent = new Intent(SeekTeacherActivity.this, RechargeCardsActivity.class);
                startActivity(intent);
            }
        });

        freeSubmitLayout = (LinearLayout) findViewById(R.id.seek_help_free_submit_layout);
        freeSubmitButton = (Button) findViewById(R.id.seek_help_free_submit);

        // Both buttons share one listener; the free or paid path inside it is chosen by isFree,
        // not by which button was tapped.
        submitButton.setOnClickListener(submitListener);
        freeSubmitButton.setOnClickListener(submitListener);
        // 充值
        balanceTip.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //UMeng
                EventTracker.startPageByResId(
                        R.string.umeng_seek_teacher_charge, SeekTeacherActivity.this);

                // The recharge page URL comes from PreferenceStore, falling back to a constant
                // from ChargeActivity, and is passed to BrowserNewActivity under TARGET_URL.
                String url = PreferenceStore.getInstance().getString(
                        "whiteborad_recharge_url",
                        ChargeActivity.HUAWEI_PAY_URL);
                Intent intent = new Intent(SeekTeacherActivity.this, BrowserNewActivity.class);
                Bundle bundle = new Bundle();
                bundle.putString("TARGET_URL", url);
                intent.putExtras(bundle);
                SeekTeacherActivity.this.startActivity(intent);
            }
        });

        // 尝试加载
        tryText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Retry sends the same request as onResume, swapping the retry view for the
                // loading view first.
                tryLayout.setVisibility(View.GONE);
                loadingLayout.setVisibility(View.VISIBLE);
                NetworkManager2.getInstance().preSeekForHelp(new ResponseListener<String>() {
                    @Override
                    public void onResponse(String response) {
                        handleStatusResponse(response);
                    }

                    @Override
                    public void onErrorResponse(VolleyError volleyError) {
                        handleStatusResponse(null);
                    }
                });
            }
        });

        // 代金券选择CheckBox的监听
        couponCheckBox.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Checking the coupon clears the package box, but only when the package row is
                // visible, so at most one discount is chosen. Unchecking changes nothing else, and
                // in either case the label and warnings are recomputed.
                if (couponCheckBox.isChecked()) {
                    // 选中代金券,同时有白板包且选中了白板包时,取消选中白板包
                    if (vipLayout.getVisibility() == View.VISIBLE
                            && vipCheckBox.isChecked()) {
                        vipCheckBox.setChecked(false);
                    }
                }
                refreshSubmitState();
            }
        });

        vipCheckBox.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Mirror of the coupon rule: checking the package clears a visible, checked coupon
                // box before the submit state is refreshed.
                if (vipCheckBox.isChecked()) {
                    // 选中白板包,同时有代金券且选中了代金券时,取消选中代金券
                    if (couponLayout.getVisibility() == View.VISIBLE
                            && couponCheckBox.isChecked()) {
                        couponCheckBox.setChecked(false);
                    }
                }
                refreshSubmitState();
            }
        });
    }

    /**
     * 初始化年级和学科筛选栏
     */
    private void initFilterGrids() {
        // 初始化年级筛选栏
        gradeAdapter = new TeacherFilterAdapter(this, grade);
        // 初始化学科筛选栏
        subjectAdapter = new TeacherFilterAdapter(this, subject);

        // Grade and subject choices come from string-array resources. Arrays.asList gives
        // fixed-size lists, and the subject filters below show prefixes of the subject list taken
        // with subList.
        List<String> grades = Arrays.asList(getResources().getStringArray(
                R.array.question_detail_grade_array));
        final List<String> subjects = Arrays.asList(getResources().getStringArray(
                R.array.question_detail_subject_array));

        // At start the subject list is cut by the stored grade, but a stored subject outside that
        // cut is kept; the grade listener below is what clears such a subject.
        gradeAdapter.setItems(grades);
        // 筛选掉一些科目，如小学不需要化学
        subjectAdapter.setItems(filterSubjectsByGrade(subjects));

        subjectAdapter.setOnFilterListener(new TeacherFilterAdapter.OnFilterListener() {

            @Override
            public void onFilterSelected(String filterKey) {
                // A subject tap is stored at once, so onCreate restores it as the default next
                // time.
                SeekTeacherActivity.this.subject = filterKey;
                PreferenceStore.getInstance()
                        .putString("FILTERED_SUBJECT",
                                SeekTeacherActivity.this.subject)
                        .applyChanges();
            }

        });
        gradeAdapter.setOnFilterListener(new TeacherFilterAdapter.OnFilterListener() {

            @Override
            public void onFilterSelected(String filterKey) {
                // The grade is only held in memory here; it is stored through UserInfo.setGrade
                // when the user submits.
                SeekTeacherActivity.this.grade = filterKey;

                // Each branch narrows the subject grid to a prefix of the full list and clears a
                // current subject that the prefix leaves out. For example, with 七年级 the grid shows
                // the first 7 entries, and a current subject of 化学 or 物理 becomes null. Any other
                // grade keeps the full list and the current subject.
                List<String> resultFilter = subjects;
                if (SeekTeacherActivity.this.grade.equals("八年级")) {
                    resultFilter = subjects.subList(0, 8);
                    if (SeekTeacherActivity.this.subject != null && SeekTeacherActivity.this.subject.equals("化学")) {
                        SeekTeacherActivity.this.subject = null;
                    }
                }
                else if (SeekTeacherActivity.this.grade.equals("七年级")) {
                    resultFilter = subjects.subList(0, 7);
                    if (SeekTeacherActivity.this.subject != null
                            && (SeekTeacherActivity.this.subject.equals("化学") || SeekTeacherActivity.this.subject
                            .equals("物理"))) {
                        SeekTeacherActivity.this.subject = null;
                    }
                }
                else if (SeekTeacherActivity.this.grade.equals("小学")) {
                    // For 小学 the grid keeps 3 entries, and only 数学, 语文 and 英语 remain allowed as
                    // the current subject.
                    resultFilter = subjects.subList(0, 3);
                    if (SeekTeacherActivity.this.subject != null && !SeekTeacherActivity.this.subject.equals("数学")
                            && !SeekTeacherActivity.this.subject.equals("语文") && !SeekTeacherActivity.this.subject.equals("英语")) {
                        SeekTeacherActivity.this.subject = null;
                    }
                }

                // A cleared subject is also removed from the stored preference, so onCreate will
                // not bring it back.
                if (SeekTeacherActivity.this.subject == null) {
                    PreferenceStore.getInstance()
                            .putString("FILTERED_SUBJECT", null)
                            .applyChanges();
                }

                // clearSelection runs before setItems so the grid shows no highlighted subject
                // once the current one has been dropped.
                if (subjectAdapter != null) {
                    if (SeekTeacherActivity.this.subject == null) {
                        subjectAdapter.clearSelection();
                    }
                    subjectAdapter.setItems(resultFilter);
                    subjectAdapter.notifyDataSetChanged(); // 刷新
                }
            }
        });
        gradeGridView.setAdapter(gradeAdapter);
        subjectGridView.setAdapter(subjectAdapter);
    }

    /**
     * Returns a view of the first 3, 7 or 8 entries for 小学, 七年级 and 八年级, and the list itself for
     * any other grade or a null grade. These prefix lengths repeat the ones in the grade listener,
     * so the two must be changed together.
     */
    private List<String> filterSubjectsByGrade(List<String> origin) {
        List<String> result = origin;
        if (this.grade != null) {
            if (TextUtils.equals(this.grade, "小学")) {
                result = origin.subList(0, 3);
            } else if (TextUtils.equals(this.grade, "七年级")) {
                result = origin.subList(0, 7);
            } else if (TextUtils.equals(this.grade, "八年级")) {
                result = origin.subList(0, 8);
            }
        }
        return result;
    }

    private void updateSubmitPrice(boolean isUseCoupon) {
        if (seekResult != null) {
            int count = 0;
            if (seekResult.coupon != null && isUseCoupon) {
                count = Math.abs(seekResult.coupon.money
                        - seekResult.consume.money);
            } else {
                count = seekResult.consume.money;
            }

            submitButton.setText(submitLabel + "(" + (count > 0 ? (float) count / 100 : 0)
                    + "元)");
            if (LeshangxueApplication.getGlobalContext().getLoginStatus() == ObtezoUtils.LoginStatus.ACCOUNT_LOGIN_SUCCESS_S) {
                balanceTip.setVisibility(seekResult.pay.money >= count ? View.GONE : View.VISIBLE);
                submitButton.setSelected(balanceTip.getVisibility() == View.VISIBLE ? true
                        : false);
            }
        }
    }

    /**
     * Empty or null input, which is how a failed request arrives, shows the retry view. Otherwise
     * the reply must be a JSON object with status, msg and data. Status 0 with non-empty data is
     * parsed into seekResult and shown, and anything else shows the retry view.
     */
    private void handleStatusResponse(String response) {
        if (TextUtils.isEmpty(response)) {
            contentLayout.setVisibility(View.GONE);
            submitLayout.setVisibility(View.GONE);
            loadingLayout.setVisibility(View.GONE);
            tryLayout.setVisibility(View.VISIBLE);
        } else {
            try {
                JSONObject object = new JSONObject(response);
                int status = object.getInt("status");
                // getString throws a JSONException when msg is missing, so a reply without it ends
                // in the catch below.
                object.getString("msg");
                String data = object.getString("data");
                if (status == 0 && !TextUtils.isEmpty(data)) {
                    seekResult = jsonParser.fromJson(data, SeekTeacherResult.class);
                    // A coupon whose money and coupon_id are both 0 counts as no coupon, and a
                    // package with empty package and remain text counts as no package. Setting
                    // them to null here hides their rows in bindResult and keeps them out of the
                    // price logic.
                    if (seekResult.coupon != null && seekResult.coupon.money == 0 &&
                            seekResult.coupon.coupon_id == 0) {
                        seekResult.coupon = null;
                    }
                    if (seekResult.whiteboard_package != null && TextUtils.isEmpty(seekResult.whiteboard_package.package_content)
                            && TextUtils.isEmpty(seekResult.whiteboard_package.remain_content)) {
                        seekResult.whiteboard_package = null;
                    }
                    if (loadingLayout.getVisibility() == View.VISIBLE)
                        loadingLayout.setVisibility(View.GONE);
                    contentLayout.setVisibility(View.VISIBLE);
                    submitLayout.setVisibility(View.VISIBLE);
                    bindResult(seekResult);
                } else {
                    loadingLayout.setVisibility(View.GONE);
                    tryLayout.setVisibility(View.VISIBLE);
                }
            } catch (JSONException e) {
                // On a parse error only a log line is written, and the views keep whatever
                // visibility they had.
                Logger.logVerbose(TAG, "onPostExecute() error: " + e);
            }
        }
    }

    private void bindResult(SeekTeacherResult result) {
        if (result != null) {
            if (result.pay != null) {
                payTitle.setText(result.pay.title);
                payContent.setText(result.pay.content);
            }

            if (result.consume != null) {
                consumeTitle.setText(result.consume.title);
                // consume.content is expected as a value and a unit joined by one comma; for
                // example "12,元" shows 12 and 元. Any other number of parts leaves both views
                // unchanged.
                String[] arrays = result.consume.content.split(",");
                if (arrays.length == 2) {
                    consumeContent.setText(arrays[0]);
                    consumeUnit.setText(arrays[1]);
                }
            }

            if (result.coupon != null) {
                couponLayout.setVisibility(View.VISIBLE);
                couponTitle.setText(result.coupon.content);
                couponCheckBox.setChecked(true);//代金券，默认打钩
            } else {
                couponLayout.setVisibility(View.GONE);
            }

            // When a coupon and a package both exist, the package wins by default: its branch runs
            // after the coupon one, so the coupon box ends up unchecked.
            if (result.whiteboard_package != null) {
                vipLayout.setVisibility(View.VISIBLE);
                vipTip.setText(result.whiteboard_package.package_content);
                vipContent.setText(result.whiteboard_package.remain_content);
                vipCheckBox.setChecked(true);//白板包，默认打钩
                couponCheckBox.setChecked(false);//代金券和白板包统一使用时，不打钩代金券
            } else {
                vipLayout.setVisibility(View.GONE);
            }
            // Runs last so that the label and warnings reflect the default check states just set.
            refreshSubmitState();
        }
    }

    // 根据代金券和白板包的选中状态刷新提交按钮
    private void refreshSubmitState() {
        // Package use takes precedence whenever a package exists and its box is checked; a money
        // price is shown only otherwise.
        if (seekResult != null) {
            if (seekResult.whiteboard_package != null && vipCheckBox.isChecked()) {
                // 余额不足提示隐藏
                balanceTip.setVisibility(View.GONE);
                // 白板包需要激活
                if (seekResult.whiteboard_package.remain_num < 1 && seekResult.whiteboard_package.need_active == 1) {
                    // The activation tag needs both no remaining uses and need_active equal to 1.
                    // With no uses left and no activation needed, the button is still greyed but
                    // no tag is shown.
                    vipActivationTag.setVisibility(View.VISIBLE);
                } else {// 白板包不需要激活
                    vipActivationTag.setVisibility(View.GONE);
                }
                // 白板包剩余次数不足时,提交按钮置灰
                submitButton.setSelected(seekResult.whiteboard_package.remain_num < 1 ? true
                        : false);
                // The label shows one use of the package instead of a price; with the default
                // label this reads 求助(-1次).
                submitButton.setText(submitLabel + "(-1次)");
            } else {
                // 白板包需要激活的标签隐藏
                vipActivationTag.setVisibility(View.GONE);
                // The price is in cents. With the coupon checked it is the absolute difference
                // between coupon money and consume money; otherwise it is the consume money alone.
                // For example, consume 1200 and coupon 500 give 700, shown as 求助(7.0元). A count of
                // 0 or less is shown as 0.
                int count = 0;
                if (seekResult.coupon != null && couponCheckBox.isChecked()) {
                    count = Math.abs(seekResult.coupon.money
                            - seekResult.consume.money);
                } else {
                    count = seekResult.consume.money;
                }
                submitButton.setText(submitLabel + "(" + (count > 0 ? (float) count / 100 : 0)
                        + "元)");
                // The balance check runs only for a logged-in account; for anyone else the tip and
                // the selected state are left as they were. Example: a balance of 600 against a
                // price of 700 shows the tip and marks the button selected.
                if (LeshangxueApplication.getGlobalContext().getLoginStatus() == ObtezoUtils.LoginStatus.ACCOUNT_LOGIN_SUCCESS_S) {
                    // 余额不足时显示余额不足提示
                    balanceTip.setVisibility(seekResult.pay.money >= count ? View.GONE : View.VISIBLE);
                    submitButton.setSelected(balanceTip.getVisibility() == View.VISIBLE ? true
                            : false);
                }
            }
        }
    }

    /**
     * Prefers clientImageName and falls back to the question title; returns null when neither
     * exists.
     */
    private String getClientImageName() {
        if (this.clientImageName != null) {
            return this.clientImageName;
        } else if (this.question != null) {
            return this.question.getTitle();
        }
        return null;
    }

    /**
     * Hands the reply from the network callback to the handler. Each callback writes this field
     * before posting MSG_SUBMIT_DONE, so the handler reads the reply of the request that just
     * finished; null means the request failed.
     */
    public String submitResponse;
    /**
     * Created with the activity on the main thread, so the submit result is handled there whatever
     * thread the callback ran on.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_SUBMIT_DONE:
                    dismissProgress();
                    // A failed request gets a network toast and its buttons back, with no other
                    // state changed.
                    if (submitResponse == null) {
                        ToastUtil.showShort("网络异常，请检查后重试");
                        enableSubmitButtons(); // 重新激活提交按钮
                    } else {
                        // Status 0 means the post was accepted.
                        ApiResponse apiRes = PayResponseUtils.parseResult(submitResponse);
                        int status = apiRes.getStatus();
                        if (status == 0) {
                            //UMeng
                            EventTracker.startPageByName(
                                    "seek_for_help_success_" + isFree,
                                    SeekTeacherActivity.this);
                            LoadingPageDao dbHelper = LoadingPageDao.getInstance(SeekTeacherActivity.this,
                                    "video_storage", UserInfo.getInstance().userID);
                            // The new post id is read from the reply by PayResponseUtils. The post
                            // built in submitListener is given that id and status 6, then saved in
                            // the per-user video_storage store.
                            long post_id = PayResponseUtils.getLongAt(submitResponse, 1, "post_id");
                            Logger.logDebug("submitQuestionActivity", "post_id is "+post_id);
                            post.setPostStatus(6);
                            post.setPostId(post_id);
                            dbHelper.insertPost(post);
                            // The broadcast carries both the question and the post, so it is only
                            // sent when a question exists.
                            if (question != null) {
                                BroadcastSender.sendQuestionAndPost(question, post ,SeekTeacherActivity.this);
                            }
                            EventTracker.startPageByName(
                                    "submit_post_success_from_"
                                            + ObtezoUtils
                                            .toAnalyticsText(actionBarTitle)
                                            + "_"
                                            + ObtezoUtils
                                            .toAnalyticsText(submitLabel),
                                    SeekTeacherActivity.this);
                            ToastUtil.showShort("问题提交成功啦");
                            // The buttons stay disabled here because the screen closes.
                            finish();
                        } else if (status == 6) {
                            ToastUtil.showLong("余额不足!");
                        } else if (status == 28) {
                            ToastUtil.showLong("优惠券已经被使用!");
                        } else {
                            ToastUtil.showLong(apiRes.getMessage());
                        }

                        //不成功重新激活提交按钮
                        if (status != 0) {
                            // Any non-zero status turns both buttons back on so the user can try
                            // again.
                            submitButton.setEnabled(true);
                            freeSubmitButton.setEnabled(true);
                        }
                    }
                    break;
            }
        }
    };


    /**
     * Both buttons are disabled first so a second tap cannot send a duplicate request. The
     * validation failures below turn them back on, and the handler does the same for failed
     * replies.
     */
    private View.OnClickListener submitListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            submitButton.setEnabled(false);
            freeSubmitButton.setEnabled(false);
            // When the login check returns false nothing more happens here, and the buttons stay
            // disabled until onResume enables them again.
            if (ObtezoUtils.checkLoginOrRegister(SeekTeacherActivity.this)) {
                showProgressDialog("正在提交...");
                // The grade is handed to UserInfo before the validation below runs.
                UserInfo.getInstance().setGrade(grade, true);//设置用户的年级
                // 全部 and 未设置 count as no grade, and 全部 counts as no subject; these comparisons
                // ignore case.
                if (!TextUtils.isEmpty(grade) && !"全部".equalsIgnoreCase(grade)
                        && !"未设置".equalsIgnoreCase(grade)) {
                    if (!TextUtils.isEmpty(subject)
                            && !"全部".equalsIgnoreCase(subject)) {
                        // cost_flag and coupon_id stay 0 for a free request and for a paid request
                        // that uses neither the package nor the coupon.
                        int cost_flag = 0;
                        int coupon_id = 0;
                        // Paid requests repeat the checks that refreshSubmitState displays,
                        // because that method only marks the button selected and does not disable
                        // it when the user cannot pay.
                        if (isFree == 0) {
                            // 白板包套餐使用
                            if (seekResult.whiteboard_package != null
                                    && vipCheckBox.isChecked()) {
                                // A checked package with no uses left stops the submit; the toast
                                // asks for activation when need_active is 1 and reports no
                                // remaining uses otherwise.
                                if (seekResult.whiteboard_package.remain_num < 1) {
                                    dismissProgress();
                                    if (seekResult.whiteboard_package.need_active == 1) {
                                        ToastUtil.showLong("请激活套餐!");
                                    } else {
                                        ToastUtil.showLong("套餐剩余次数不足!");
                                    }
                                    // 激活提交按钮
                                    enableSubmitButtons();
                                    return;
                                }
                                // 白板包
                                cost_flag = 3;
                            } else {//余额和代金券支付
                                // Same price rule as refreshSubmitState. For example, a balance of
                                // 600 against a price of 700 is refused here before any request is
                                // sent.
                                int count = 0;
                                // 金钱支付
                                if (seekResult.coupon != null && couponCheckBox.isChecked()) {
                                    count = Math.abs(seekResult.coupon.money
                                            - seekResult.consume.money);
                                } else {
                                    count = seekResult.consume.money;
                                }
                                // Only when the balance covers the price is the checked coupon's
                                // id attached to the request.
                                if (seekResult.pay.money < count) {
                                    dismissProgress();
                                    ToastUtil.showLong("余额不足,请及时充值");
                                    enableSubmitButtons(); // 重新激活提交按钮
                                    return;
                                }
                                // 如果有代金券且选中，就提交这个信息
                                if (seekResult.coupon != null && couponCheckBox.isChecked()) {
                                    coupon_id = seekResult.coupon.coupon_id;
                                }
                            }
                        }

                        // The local Post mirrors the request so it can be stored and broadcast
                        // after success; it starts with status 4, which the handler changes to 6.
                        post = new Post();
                        post.setUser(UserInfo.getInstance());
                        post.setSubmitTime((new Date()).getTime());
                        post.setQuestionInformation(ObtezoUtils.randomHintText(isFree));
                        post.setGrade(grade);
                        post.setSubject(subject);
                        post.setCoinsCount(50);
                        post.setReplysCount(0);
                        post.setPostStatus(4);
                        if (question != null) {
                            post.setSearchResultQuestionId(question.getSearchResultQuestionId());
                        }

                        // Rewards outside 0 to 50 are stored as 0.
                        if (rewards >= 0 && rewards <= 50) {
                            post.setRewards(rewards);
                        } else {
                            post.setRewards(0);
                        }

                        post.setPostTarget(postTarget);

                        if (question != null) {
                            post.setShared_url(question.getSharedUrl());
                        }

                        if (getClientImageName() != null) {
                            post.setClientImageName(getClientImageName());
                        }

                        if (question != null && question.getPhotoUrl() != null) {
                            post.setPhotoUrl(question.getPhotoUrl());
                        }

                        post.setReferedFriends(referedFriends);

                        Map<String, String> params = new HashMap<String, String>();
                        // The request carries the same grade, subject, title and bounded reward as
                        // the post, plus the payment choice worked out above.
                        params.put("image_search_id", String.valueOf(question.getSearchResultQuestionId()));
                        params.put("target", String.valueOf(TYPE_TEACHER));
                        params.put("seek_help", "");
                        params.put("is_free", String.valueOf(isFree));
                        params.put("coupon_id", String.valueOf(coupon_id));
                        params.put("cost_flag", String.valueOf(cost_flag));
                        params.put("grade", post.getGrade());
                        params.put("subject", post.getSubject());
                        params.put("title", post.getQuestionInformation());
                        int reward = 0;
                        // Applies the same 0 to 50 bound that setRewards was given above.
                        if (post.getRewards() >= 0 && post.getRewards() <= 50) {
                            reward = post.getRewards();
                        }
                        params.put("reward", String.valueOf(reward));
                        // Both callbacks only record the reply and post to the handler, so all UI
                        // work after the request happens in handleMessage.
                        NetworkManager2.getInstance().submitImagePost(params, new ResponseListener<String>() {
                            @Override
                            public void onErrorResponse(VolleyError volleyError) {
                                submitResponse = null;
                                handler.sendEmptyMessage(MSG_SUBMIT_DONE);
                            }

                            @Override
                            public void onResponse(String response) {
                                submitResponse = response;
                                handler.sendEmptyMessage(MSG_SUBMIT_DONE);
                            }
                        });
                    } else {
                        // A missing subject is caught only after the paid checks and the post have
                        // passed, so the progress dialog is closed here.
                        dismissProgress();
                        ToastUtil.showLong("请选择学科");
                        enableSubmitButtons(); // 重新激活提交按钮
                    }
                } else {
                    dismissProgress();
                    ToastUtil.showLong("请选择年级");
                    enableSubmitButtons(); // 重新激活提交按钮
                }
            }
        }
    };

    // 重新激活提交按钮
    private void enableSubmitButtons() {
        // Turns both buttons back on; it changes neither the selected state nor visibility, so a
        // hidden or greyed button stays that way.
        submitButton.setEnabled(true);
        freeSubmitButton.setEnabled(true);
    }
}
