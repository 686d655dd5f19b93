/*
 * Shows teachers recommended for the filter chosen in the host TutorShipActivity: the first result
 * goes in a header card and the rest in a pull-to-refresh list. loadTeachers sends the filter, the
 * source string and the whiteboard time window from extraData. handleTeacherResponse then switches
 * among the loading, no-network, empty and list states, and splits the results between bindHeader
 * and the adapter. Apply taps in the header or in list rows start a TrainingApplier, whose
 * callbacks return through ApplyResultListener to reload the list or redraw a row. loadTeachers
 * reads shipParams and extraData, so bindListeners must have run before the first load.
 */
package com.obtezo.zuoyeshenqi.afanti.fragment;

import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.obtezo.toptutor.R;
import com.obtezo.zuoyeshenqi.afanti.activity.TeacherInfoActivity;
import com.obtezo.zuoyeshenqi.afanti.activity.TutorShipActivity;
import com.obtezo.zuoyeshenqi.afanti.basicclass.Teacher;
import com.obtezo.zuoyeshenqi.afanti.basicclass.WhiteBoardExtraData;
import com.obtezo.zuoyeshenqi.afanti.skin.SkinButton;
import com.obtezo.zuoyeshenqi.afanti.view.CircleImageView;
import com.obtezo.zuoyeshenqi.afanti.view.FollowImageButton;

import java.util.ArrayList;
import java.util.List;

import android.support.annotation.Nullable;
import unnamed.TutorHomeInfo;
import unnamed.FollowController;
import unnamed.ResponseListener;
import unnamed.PayRequester;
import unnamed.TrainingApplier;
import unnamed.ImageLoader;
import unnamed.ScreenUtils;
import unnamed.PreferenceStore;
import unnamed.TeachersFilter;
import unnamed.ToastUtil;
import unnamed.TeacherBinder;
import unnamed.TeacherListAdapter2;

/**
 * @See {@link TutorShipActivity}
 */
public class TutorShipRecomFragment extends TabHostBaseFragment implements View.OnClickListener {

    private PullToRefreshListView listView;
    private ListView contentList;
    private TextView emptyView;
    /**
     * Animated spinner, shown only when a load starts with nothing listed; hideAllViews stops
     * showing it once a reply arrives.
     */
    private ImageView loadingView;
    /**
     * Shown after a failed, empty or unparseable reply; tapping it retries through
     * startLoadingIfEmpty.
     */
    private ImageButton noNetworkButton;

    private TeacherListAdapter2 adapter;
    /**
     * Last parsed result. handleTeacherResponse removes its first entry for the header before
     * handing the rest to the adapter.
     */
    private List<Teacher> teachers;

    private View headerView;
    private View footerView;
    private TextView footerText;
    /**
     * Label for an available teacher's button in the header, read from preferences with the string
     * resource as default.
     */
    private String applyButtonText;
    private TeachersFilter shipParams; // 对应Activity中的SubjectPicker

    private TutorShipRecomFragment.ApplyResultListener resultListener;// 报名成功的回调接口，用于刷新列表

    private String source;
    private int sourceCode;//代表信息来源的code

    private final String TAG = "TutorShipRecomFragment";

    /**
     * Whiteboard data sent with teacher requests, detail pages and applications. loadIntentExtras
     * replaces it with the intent's value or a default object, so it is not null after that.
     */
    public WhiteBoardExtraData extraData = null;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // extraData here is whatever was assigned before onCreate, null unless set from outside.
        // loadIntentExtras later pushes the final value into this adapter.
        adapter = new TeacherListAdapter2(getActivity(), new ArrayList<Teacher>(), extraData);
        adapter.setItemClickListener(new ApplyClickListener());
        applyButtonText = PreferenceStore.getInstance().getString("whiteborad_button_text", getActivity().getResources().getString(R.string.teachers_item_apply_traing));

    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_tutor_ship_recom;
    }

    @Override
    protected void initViews(View view) {
        listView = (PullToRefreshListView) view.findViewById(R.id.recom_list_lstview);
        listView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);// only support refresh from top
        contentList = listView.getRefreshableView();
        contentList.setAdapter(adapter);

        loadingView = (ImageView) view.findViewById(R.id.loading_imgView);
        noNetworkButton = (ImageButton) view.findViewById(R.id.no_network);
        emptyView = (TextView) view.findViewById(R.id.empty_view);

        // Header and footer are inflated once, then reused and added to the list only while there
        // are results.
        headerView = LayoutInflater.from(getActivity()).inflate(R.layout.header_tutor_ship_recom_teacher, null);
        footerView = LayoutInflater.from(getActivity()).inflate(R.layout.main_teachers_list_footer, null);

        setupFooter(footerView);

        noNetworkButton.setOnClickListener(this);
        listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> pullToRefreshBase)
            {
                loadTeachers();
            }
            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> pullToRefreshBase) {

            }
        });
    }

    @Override
    protected void bindListeners() {

        // Requires the host to be a TutorShipActivity. shipParams is the activity's own filter
        // object, so every later load reads its current selection.
        shipParams = ((TutorShipActivity) getActivity()).getSubjectPicker();
        resultListener = new ApplyResultListener();
        loadIntentExtras();
    }

    private void loadIntentExtras() {

        //获取intent传递的白板数据
        extraData = (WhiteBoardExtraData)getActivity().getIntent().getParcelableExtra("wbExtraData");
        if(extraData == null){
            extraData = new WhiteBoardExtraData();
        }
        // The adapter was built before the intent was read, so it must be handed the final
        // extraData.
        adapter.setExtraData(extraData);
        //设置报名入口时，传递的来源字符串
        source = getActivity().getIntent().getStringExtra("source");
        // source goes unchanged into teacher requests, while the mapped sourceCode goes to
        // TrainingApplier.
        sourceCode = getSourceCode(source);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        startLoadingIfEmpty();
    }

    private void setupFooter(View footerView) {
        footerText = (TextView) footerView.findViewById(R.id.teachers_list_tv_footer);
        footerText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadTeachers();
                // After a reload from the footer, the list scrolls back to the top.
                contentList.setSelection(0);
            }
        });
    }

    private void startLoadingIfEmpty() {
        // The spinner appears only when nothing is listed yet, but the load runs either way, so a
        // retry with data already shown still refreshes it. The loading view's background must be
        // an AnimationDrawable for this cast.
        if ((null == adapter || adapter.getCount() == 0)) {
            loadingView.setVisibility(View.VISIBLE);
            ((AnimationDrawable) loadingView.getBackground()).start();
        }
        loadTeachers();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.no_network:
                startLoadingIfEmpty();
                break;
        }
    }

    /**
     * Callers hide every state view first, then show the one that applies.
     */
    private void hideAllViews() {
        loadingView.setVisibility(View.GONE);
        noNetworkButton.setVisibility(View.GONE);
        emptyView.setVisibility(View.GONE);
        listView.setVisibility(View.GONE);
    }

    /*将SubjectPicker传递过来的参数取出，然后加载老师数据*/
    private void loadTeachers() {

        emptyView.setVisibility(View.GONE);
        // The sort position picked in the filter is turned into its request value through
        // sortIndexes. The whiteboard start and end times are sent as strings.
        PayRequester.getInstance().getTeachers(0,
                shipParams.getGradeStr(),
                shipParams.getSubjectStr(),
                shipParams.getSexIndex(),
                shipParams.sortIndexes[shipParams.getSortIndex()],
                source,
                String.valueOf(extraData.getStartTime()),
                String.valueOf(extraData.getEndTime()),
                0, new ResponseListener<String>() {

                    @Override
                    public void onError(VolleyError error) {
                        // On failure only the no-network button stays visible; the list is hidden
                        // even if it held earlier results.
                        listView.onRefreshComplete();
                        hideAllViews();
                        noNetworkButton.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onSuccess(String json) {
                        listView.onRefreshComplete();
                        handleTeacherResponse(json);
                    }
                }

        );
    }

    private void bindHeader(final Teacher teacher) {
        if (teacher != null) {
            final FollowImageButton attentionButton = (FollowImageButton) headerView.findViewById(R.id.tutor_ship_attention);
            RelativeLayout teacherInfoContainer = (RelativeLayout) headerView.findViewById(R.id.header_recom_layout);
            CircleImageView tutorShipIcon = (CircleImageView) headerView.findViewById(R.id.tutor_ship_icon);

            TextView tutorShipName = (TextView) headerView.findViewById(R.id.tutor_ship_name);
            TextView tutorShipLevel = (TextView) headerView.findViewById(R.id.tutor_ship_teacher_level);

            TextView tutorShipPrice = (TextView) headerView.findViewById(R.id.tutor_ship_price);
            TextView tutorShipGrade = (TextView) headerView.findViewById(R.id.tutor_ship_grade);
            TextView tutorShipSubject = (TextView) headerView.findViewById(R.id.tutor_ship_subject);
            final SkinButton applyButton = (SkinButton) headerView.findViewById(R.id.tutor_ship_btn_traing);

            ImageView badge = (ImageView) headerView.findViewById(R.id.item_teachers_badge);
            // The badge shows for level rank 3 and above.
            badge.setVisibility(teacher.getLevelRank() >= 3 ? View.VISIBLE : View.GONE);
            if (!TextUtils.isEmpty(teacher.getLevelName())) {
                tutorShipLevel.setVisibility(View.VISIBLE);
                tutorShipLevel.setText(teacher.getLevelName());
            } else {
                tutorShipLevel.setVisibility(View.GONE);
            }
            // The price line is the price text followed by the address. With no price text, the
            // view keeps whatever an earlier bind put there, because the header view is reused
            // across loads.
            if(!TextUtils.isEmpty(teacher.getPriceText())){
                tutorShipPrice.setText(teacher.getPriceText()+teacher.getAddress());
            }
            // The follow button is drawn from the teacher's relation type; taps toggle it through
            // a new FollowController.
            attentionButton.setState(teacher.getRelationType());
            attentionButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    new FollowController(attentionButton, teacher, (TutorShipActivity) getActivity()).toggle();
                }
            });
            tutorShipName.setText(teacher.getTeacherName());
            // The container, the name and the avatar all open the same teacher detail page.
            teacherInfoContainer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openTeacherInfo(teacher);
                }
            });
            tutorShipName.setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View v) {
                    openTeacherInfo(teacher);
                }
            });
            tutorShipIcon.setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View v) {
                    openTeacherInfo(teacher);
                }
            });

            tutorShipGrade.setText(teacher.getGrade());
            tutorShipSubject.setText(teacher.getSubject());

            ImageLoader.showAvatarImage(tutorShipIcon, teacher.getImageUrl(), -1);

            // getCurrentWbStatus holds the apply state here: 1 can apply, 2 is busy, 3 is offline.
            // Other values leave the button as it was. onApplied writes its status into the same
            // field.
            switch (teacher.getCurrentWbStatus()) {
                case 1:
                    applyButton.setEnabled(true);
                    applyButton.setBackgroundResource(R.drawable.skin_normal_tutor_normal);
                    applyButton.setTextColor(getActivity().getResources().getColor(R.color.teacher_apply_btn_normal_text_color));
                    applyButton.setText(getActivity().getString(R.string.teachers_item_apply_traing));
                    applyButton.setText(applyButtonText);
                    break;
                case 2:
                    applyButton.setEnabled(false);
                    applyButton.setBackgroundResource(R.drawable.skin_normal_tutor_busy);
                    applyButton.setTextColor(getActivity().getResources().getColor(R.color.teacher_apply_btn_normal_text_color));
                    applyButton.setText(getActivity().getString(R.string.teachers_item_busy));
                    break;
                case 3:
                    applyButton.setEnabled(false);
                    applyButton.setBackgroundResource(R.drawable.skin_normal_tutor_disable);
                    applyButton.setTextColor(getActivity().getResources().getColor(R.color.teacher_apply_btn_offline_text_color));
                    applyButton.setText(getActivity().getString(R.string.teachers_item_outline));
                    break;
            }
            applyButton.setTag(teacher);
            applyButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    // On unsupported screens the user gets a toast ("sorry, your device does not
                    // support this feature yet") and no application starts. The header always
                    // passes 1 and true to TrainingApplier, while list rows pass 2 and a flag
                    // taken from applyCount.
                    if(!ScreenUtils.isSupported()){
                        ToastUtil.showShort("非常抱歉，您的机型暂不支持此功能");
                    }else{
                        new TrainingApplier(getActivity(), 1, applyButton, teacher, extraData, shipParams.getGradeStr(), shipParams.getSubjectStr(), true,resultListener).startApply((TutorShipActivity) getActivity(), sourceCode,0);
                    }
                }
            });
            // Removing before adding keeps the header in the list once, however many loads have
            // bound it.
            contentList.removeHeaderView(headerView);
            contentList.addHeaderView(headerView);
        }
    }

    private void openTeacherInfo(final Teacher teacher){
        Bundle data = new Bundle();
        // The detail page receives the same whiteboard data and the teacher's user id.
        data.putParcelable("wbExtraData", extraData);
        Intent intent = new Intent();
        intent.setClass(getActivity(), TeacherInfoActivity.class);
        intent.putExtras(data);
        intent.putExtra("user_id", teacher.getUserId());
        getActivity().startActivity(intent);
    }

    private void handleTeacherResponse(String json) {
        listView.onRefreshComplete();
        // A reply that arrives after the fragment is detached changes nothing.
        if (getActivity() != null) {
            if (!TextUtils.isEmpty(json)) {
                hideAllViews();
                TutorHomeInfo fixedTeachers = new TutorHomeInfo();
                teachers = fixedTeachers.parseTeacherList(json);
                // A null parse result is shown like a network failure, with the no-network button.
                if (teachers == null) {
                    noNetworkButton.setVisibility(View.VISIBLE);
                } else {
                    // An empty list shows a toast and the empty view, and removes the header and
                    // footer.
                    if (teachers.isEmpty()) {
                        ToastUtil.showLong(getResources().getString(R.string.teachers_no_more_data));
                    }
                    listView.setVisibility(View.VISIBLE);
                    emptyView.setVisibility(teachers.size() > 0 ? View.GONE : View.VISIBLE);
                    // For example, 5 parsed teachers put the first in the header and the other 4
                    // in the adapter. With 1 teacher, the adapter gets an empty list under the
                    // header. The teachers list itself loses its first entry.
                    if (teachers != null && teachers.size() > 0) {
                        bindHeader(teachers.get(0));
                        teachers.remove(0);
                        adapter.setTeachers(teachers);
                        // The same remove-then-add as for the header keeps a single footer.
                        contentList.removeFooterView(footerView);
                        contentList.addFooterView(footerView);
                        contentList.setSelectionAfterHeaderView();
                    } else {
                        contentList.removeHeaderView(headerView);
                        contentList.removeFooterView(footerView);
                        adapter.setTeachers(teachers);
                    }
                    adapter.notifyDataSetChanged();
                }
            } else {
                hideAllViews();
                noNetworkButton.setVisibility(View.VISIBLE);
            }
        }
    }
    /**
     * Public reload; unlike startLoadingIfEmpty, it never shows the spinner.
     */
    public void refresh() {
        loadTeachers();
    }

    /**
     * 报名成功的次数，取消或刷新时清零
     */
    private int applyCount = 0;

    /**
     * Receives TrainingApplier results for both the header and the rows, and maintains applyCount.
     */
    class ApplyResultListener implements TrainingApplier.ApplyTrainingListener {
        @Override
        public void onRefresh() {
            // A refresh from the applier clears the count and reloads the whole list, header
            // included.
            applyCount = 0;
            loadTeachers();
        }

        @Override
        public void showRecharge(Teacher teacher, int status) {
            // Storing the status in currentWbStatus lets the adapter redraw the row with the new
            // button state.
            teacher.setCurrentWbStatus(status);
            adapter.notifyDataSetChanged();
            // Each recharge callback adds one toward the threshold checked in ApplyClickListener.
            applyCount++;
        }

        @Override
        public void onConnected() {
            // A connection also clears the count, so the threshold starts over.
            applyCount = 0;
        }
    }

    /**
     * 列表中报名按钮的点击回调
     */
    class ApplyClickListener implements TeacherBinder {
        @Override
        public void bindTeacher(Teacher teacher, Button button) {
            if(!ScreenUtils.isSupported()){
                ToastUtil.showShort("非常抱歉，您的机型暂不支持此功能");
            }else{
                // The flag passed to TrainingApplier turns true once applyCount passes 2. For
                // example, after three showRecharge calls with no refresh or connection in
                // between, applyCount is 3 and the next row tap passes true.
                if (applyCount > 2) {
                    new TrainingApplier(getActivity(), 2, button, teacher, extraData, shipParams.getGradeStr(), shipParams.getSubjectStr(),
                            true,resultListener).startApply((TutorShipActivity) getActivity(), sourceCode,0);
                } else {
                    new TrainingApplier(getActivity(), 2, button, teacher, extraData, shipParams.getGradeStr(), shipParams.getSubjectStr(),
                            false,resultListener).startApply((TutorShipActivity) getActivity(), sourceCode,0);
                }
            }
        }
    }

    private int getSourceCode(String sourceString){
        // Source strings map to fixed codes case-insensitively; for example, "Message" gives 21. A
        // null or unlisted string gives 0.
        int sourceCode = 0;
        if("search_answer".equalsIgnoreCase(sourceString)){
            sourceCode = 13;
        }else if("search_unanswered".equalsIgnoreCase(sourceString)){
            sourceCode = 15;
        }else if("post_answer".equalsIgnoreCase(sourceString)){
            sourceCode = 17;
        }else if("post_unanswered".equalsIgnoreCase(sourceString)){
            sourceCode = 19;
        }else if("message".equalsIgnoreCase(sourceString)){
            sourceCode = 21;
        }
        return sourceCode;
    }
}
