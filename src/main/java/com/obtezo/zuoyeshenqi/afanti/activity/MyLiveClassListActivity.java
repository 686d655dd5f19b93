/*
 * Detail screen for one live series course. It is a pull-to-refresh list, pulled from the top
 * only, whose data comes from a LiveCourseListController, with a header showing the course name,
 * subject and tag chips, brief, teacher and class count. The controller reports each response
 * through onDataLoaded: the first LiveCourseListResponse inflates the header and adds it to the
 * list, and every such response rebinds it. loadData here only hides the empty view and leaves the
 * fetching to the controller and the base class.
 */
package com.obtezo.zuoyeshenqi.afanti.activity;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.obtezo.toptutor.R;
import com.obtezo.zuoyeshenqi.afanti.pojo.Course;
import com.obtezo.zuoyeshenqi.afanti.view.CircleImageView;

import unnamed.BaseCourseListController;
import unnamed.ImageLoader;
import unnamed.ClassInfo;
import unnamed.LiveCourseListController;
import unnamed.LiveCourseListResponse;
import unnamed.ListResponse;

/**
 * Filename:    MyLiveClassListActivity
 * Description: 直播课程（系列课）详情
 */
public class MyLiveClassListActivity extends PullToRefreshHelpActivity<ClassInfo> implements BaseCourseListController.DataLoadListener {

    /**
     * Created lazily on the first course response and reused afterwards, so the header view is
     * added to the list only once.
     */
    private CourseHeaderViews headerHolder;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setActionBarAsBack("课程详情");
    }

    @Override
    protected BaseCourseListController<ClassInfo> createListController(PullToRefreshHelpActivity activity) {
        // Setting this activity as the listener is how the controller's results reach
        // onDataLoaded.
        LiveCourseListController controller = new LiveCourseListController(this);
        controller.setListener(this);
        return controller;
    }

    @Override
    protected PullToRefreshBase.Mode getListMode() {
        // Only pulling down from the top is enabled; there is no pull-up from the end.
        return PullToRefreshBase.Mode.PULL_FROM_START;
    }

    @Override
    public void onDataLoaded(ListResponse result) {
        // Responses of any other type leave the header untouched.
        if (result instanceof LiveCourseListResponse) {
            // Inflating and adding the header only while the holder is null stops repeated loads
            // from stacking duplicate headers; later responses rebind the same views.
            if (headerHolder == null) {
                headerHolder = new CourseHeaderViews();
                View header = LayoutInflater.from(this).inflate(R.layout.header_class_list, null);
                headerHolder.courseName = (TextView) header.findViewById(R.id.header_class_list_course_name);
                headerHolder.courseNum = (TextView) header.findViewById(R.id.header_class_list_course_num);
                headerHolder.tagsContainer = (LinearLayout) header.findViewById(R.id.header_class_list_course_tags);
                headerHolder.briefView = (TextView) header.findViewById(R.id.header_class_list_course_brief);
                headerHolder.teacherIcon = (CircleImageView) header.findViewById(R.id.header_class_list_teacher_icon);
                headerHolder.teacherName = (TextView) header.findViewById(R.id.header_class_list_teacher_name);
                // The header goes on the inner ListView that the pull-to-refresh wrapper holds.
                listView.getRefreshableView().addHeaderView(header);
            }
            bindHeader(((LiveCourseListResponse) result).getData(), headerHolder);

        }
    }

    @Override
    protected int getFooterHeight() {
        // The footer height is read from the simplified_course_info_background_y_padding
        // dimension.
        return getResources().getDimensionPixelSize(R.dimen.simplified_course_info_background_y_padding);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The empty-view state is refreshed every time the screen comes back to the foreground.
        emptyViewHelper.refresh();
    }

    @Override
    protected void loadData() {
        // Only hides the empty view; the list itself is loaded through the controller.
        emptyView.setVisibility(View.INVISIBLE);
    }

    private void bindHeader(Course detail, CourseHeaderViews holder) {
        // An empty course name leaves the header's current text as it was.
        if (!TextUtils.isEmpty(detail.getCourseName())) {
            holder.courseName.setText(detail.getCourseName());
        }
        // 标签
        holder.tagsContainer.removeAllViews();
        // The container is cleared first so rebinding does not duplicate chips. The subject is
        // always the first chip, followed by one chip per tag in order, so a subject with two tags
        // gives three chips.
        LinearLayout tagLayout = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.item_live_tag, null);
        TextView tagView = (TextView) tagLayout.findViewById(R.id.live_tag_txt);
        tagView.setText(detail.getSubject());
        holder.tagsContainer.addView(tagLayout);
        for (int i = 0; i < detail.getTags().length; i++) {
            tagLayout = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.item_live_tag, null);
            tagView = (TextView) tagLayout.findViewById(R.id.live_tag_txt);
            tagView.setText(detail.getTags()[i]);
            holder.tagsContainer.addView(tagLayout);
        }
        // 课程简述
        if (!TextUtils.isEmpty(detail.getBrief())) {
            // Status 1 gets the live icon with red text; every other status gets the clock icon
            // with black text. setBounds is needed because setCompoundDrawables draws using the
            // drawable's own bounds.
            if (detail.getStatus() == 1) {
                // 直播
                Drawable drawable = getResources().getDrawable(R.drawable.wb_live_tip);
                drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
                holder.briefView.setCompoundDrawables(drawable, null, null, null);
                holder.briefView.setText(detail.getBrief());
                holder.briefView.setTextColor(getResources().getColor(R.color.live_status_red));
            } else {
                Drawable drawable = getResources().getDrawable(R.drawable.ic_time_dark);
                drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
                holder.briefView.setCompoundDrawables(drawable, null, null, null);
                holder.briefView.setText(detail.getBrief());
                holder.briefView.setTextColor(getResources().getColor(R.color.live_status_black));
            }
        }
        // 教师
        ImageLoader.showAvatarImage(holder.teacherIcon, detail.getTeacherImageUrl(), -1);
        if (!TextUtils.isEmpty(detail.getTeacherName())) {
            holder.teacherName.setText(detail.getTeacherName());
        }
        // Always set, with the suffix "次课", so a class count of 12 shows "12次课".
        holder.courseNum.setText(detail.getClassNum() + "次课");
    }

    /**
     * Holds the header's views so that rebinding needs no new findViewById lookups.
     */
    static class CourseHeaderViews {
        public TextView courseName;
        public TextView courseNum;
        public LinearLayout tagsContainer;
        public TextView briefView;
        public CircleImageView teacherIcon;
        public TextView teacherName;
    }
}
