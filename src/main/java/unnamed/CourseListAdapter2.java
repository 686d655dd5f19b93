/*
 * Feeds a list of QualityCourse records to a ListView as two row kinds: header rows (type 1) that
 * show only lesson_day_time, and course rows filled by bindCourse. On each course row,
 * lesson_status sets the tip text and the two buttons, and the buttons open the preview, tutoring,
 * playback or evaluation screens. Tapping evaluate stores the row in the static selectedPosition
 * and then launches EvaluationTeacherActivity for a result. The host then calls
 * markSelectedCommented, which flags that course and redraws so the evaluate button hides.
 * setCourses swaps the whole list and redraws.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.obtezo.toptutor.R;
import com.obtezo.zuoyeshenqi.afanti.activity.EvaluationTeacherActivity;
import com.obtezo.zuoyeshenqi.afanti.activity.PreviewCoursewareActivity;
import com.obtezo.zuoyeshenqi.afanti.activity.QualityCourseActivity;
import com.obtezo.zuoyeshenqi.afanti.activity.WhiteBoardPlaybackActivity;
import com.obtezo.zuoyeshenqi.afanti.pojo.QualityCourse;
import com.obtezo.zuoyeshenqi.afanti.view.CircleImageView;

import java.util.List;

public class CourseListAdapter2 extends BaseAdapter {

    private Context context;
    private List<QualityCourse> courses;
    private LayoutInflater inflater;
    /**
     * Static, so every instance shares it. The constructor resets it to -1, and getCourse maps -1
     * to null, so markSelectedCommented does nothing until an evaluate click sets it.
     */
    public static int selectedPosition;

    /**
     * These two ids must stay within 0..getViewTypeCount()-1, because ListView uses them to index
     * its pools of recycled views.
     */
    private final int headerViewType = 0;
    private final int courseViewType = 1;

    /**
     * Returns null for an out-of-range position, such as -1 or courses.size(), instead of
     * throwing.
     */
    public QualityCourse getCourse(int position) {
        if (position < 0 || position >= courses.size()) {
            return null;
        }
        return courses.get(position);
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public Object getItem(int position) {
        return getCourse(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    public CourseListAdapter2(Context context, List<QualityCourse> courses) {
        this.context = context;
        this.courses = courses;
        this.inflater = LayoutInflater.from(context);
        selectedPosition = -1;
    }

    @Override
    public int getCount() {
        return courses.size();
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        ViewHolder holder = null;
        View view = convertView;
        int viewType = getItemViewType(position);
        // A new row is inflated for its view type, and its child views are cached in a ViewHolder
        // tag. A recycled convertView comes from the same type's pool, so its tag already holds
        // the fields that type needs.
        if (convertView == null) {
            holder = new ViewHolder();
            switch (viewType) {
                case headerViewType:
                    view = this.inflater.inflate(R.layout.item_quality_course_header, null);
                    holder.headerTitle = (TextView) view.findViewById(R.id.item_title);
                    break;
                case courseViewType:
                    view = this.inflater.inflate(R.layout.item_quality_course, null);
                    holder.courseName = (TextView) view.findViewById(R.id.course_name);
                    holder.courseTime = (TextView) view.findViewById(R.id.course_time);
                    holder.teacherIcon = (CircleImageView) view.findViewById(R.id.course_teacher_icon);
                    holder.teacherName = (TextView) view.findViewById(R.id.course_teachers_name);
                    holder.subject = (TextView) view.findViewById(R.id.course_subject);
                    holder.tipText = (TextView) view.findViewById(R.id.course_tip);
                    holder.otherButtonBar = view.findViewById(R.id.course_botom_other_btn);
                    holder.leftButton = (Button) view.findViewById(R.id.course_botom_left_btn);
                    holder.rightButton = (Button) view.findViewById(R.id.course_botom_right_btn);
                    holder.bottomBar = view.findViewById(R.id.item_quality_course_bottom);
                    break;
            }
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }

        final QualityCourse course = getCourse(position);
        // Header rows fill only headerTitle; the course fields in their holder stay null.
        if (isHeaderType(viewType)) {
            holder.headerTitle.setText(course.lesson_day_time);

        } else {
            bindCourse(course, holder, position);
        }
        return view;
    }

    private boolean isHeaderType(int viewType) {
        return viewType == headerViewType;
    }

    /**
     * Fills a course row and rewires both buttons on every call, because a recycled row still
     * carries the listeners and visibility of the course it showed last. A null course leaves the
     * row untouched.
     */
    public void bindCourse(final QualityCourse course, ViewHolder viewHolder, final int position) {

        if (course != null) {
            viewHolder.courseName.setText(course.lesson_name);
            viewHolder.courseTime.setText(course.lesson_time_str);
            AvatarLoader.showAvatarImage(viewHolder.teacherIcon, course.teacher_photo_url, position);
            viewHolder.teacherName.setText(course.teacher_name);
            viewHolder.subject.setText(course.subject);

            // Statuses 1 and 2 share the preview prompt and the preview button. Status 1 shows
            // lesson_count_down on a disabled, selected right button; status 2 enables that button
            // as the start button.
            switch (course.lesson_status) {
                case 1:
                    viewHolder.otherButtonBar.setVisibility(View.GONE);
                    viewHolder.tipText.setVisibility(View.VISIBLE);
                    viewHolder.tipText.setText("请在课程开始前查看预习课件");
                    viewHolder.leftButton.setText("预习课件");
                    viewHolder.leftButton.setVisibility(View.VISIBLE);
                    viewHolder.rightButton.setVisibility(View.VISIBLE);
                    viewHolder.rightButton.setText(course.lesson_count_down);
                    viewHolder.rightButton.setEnabled(false);
                    viewHolder.rightButton.setSelected(true);
                    break;
                case 2:
                    viewHolder.otherButtonBar.setVisibility(View.GONE);
                    viewHolder.tipText.setVisibility(View.VISIBLE);
                    viewHolder.tipText.setText("请在课程开始前查看预习课件");
                    viewHolder.leftButton.setText("预习课件");
                    viewHolder.leftButton.setVisibility(View.VISIBLE);
                    viewHolder.rightButton.setVisibility(View.VISIBLE);
                    viewHolder.rightButton.setText("开始辅导");
                    viewHolder.rightButton.setEnabled(true);
                    viewHolder.rightButton.setSelected(false);
                    break;
                case 3:
                    // The tip shows the teacher's comment after a fixed prefix, and is hidden when
                    // the comment is null or empty.
                    if (!TextUtils.isEmpty(course.teacher_comment)) {
                        viewHolder.tipText.setVisibility(View.VISIBLE);
                        viewHolder.tipText.setText("老师反馈:" + course.teacher_comment);
                    } else {
                        viewHolder.tipText.setVisibility(View.GONE);
                    }
                    viewHolder.leftButton.setText("课程回顾");
                    viewHolder.rightButton.setText("评价");
                    viewHolder.rightButton.setEnabled(true);
                    viewHolder.rightButton.setSelected(false);
                    // The left button appears only when a playback exists, and the right button
                    // only while the course has not been commented on.
                    if (course.has_playback == 1) {
                        viewHolder.leftButton.setVisibility(View.VISIBLE);
                    } else {
                        viewHolder.leftButton.setVisibility(View.GONE);
                    }
                    if (course.has_commented == 1) {
                        viewHolder.rightButton.setVisibility(View.GONE);
                    } else {
                        viewHolder.rightButton.setVisibility(View.VISIBLE);
                    }
                    // otherButtonBar shows only when exactly one of the two buttons is visible.
                    // For example, has_playback 1 with has_commented 1 leaves left visible and
                    // right gone, so the bar is shown; when both are visible or both are gone, it
                    // is hidden.
                    if (viewHolder.leftButton.getVisibility() == View.VISIBLE && viewHolder.rightButton.getVisibility() == View.VISIBLE) {
                        viewHolder.otherButtonBar.setVisibility(View.GONE);
                    } else if (viewHolder.leftButton.getVisibility() == View.GONE && viewHolder.rightButton.getVisibility() == View.GONE) {
                        viewHolder.otherButtonBar.setVisibility(View.GONE);
                    } else {
                        viewHolder.otherButtonBar.setVisibility(View.VISIBLE);
                    }
                    break;
            }

            //倒计时在 600 到 1200 之间时，让页面在倒计时降到 600 时刷新
            if (context instanceof QualityCourseActivity) {
                // For example, a countdown of 900 schedules a refresh after 300, the point at
                // which it reaches 600. Values of 600 or less, or above 1200, schedule nothing.
                if (course.lesson_count_down_time > 600 && course.lesson_count_down_time <= 1200) {
                    ((QualityCourseActivity) context).scheduleRefresh(course.lesson_count_down_time-600);
                }
            }

            // Status 3 buttons open playback and evaluation by tutor_record_id. Every other status
            // gets the preview and apply handlers, which are keyed by course.id.
            if (course.lesson_status == 3) {
                viewHolder.leftButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent intent = new Intent(context, WhiteBoardPlaybackActivity.class);
                        intent.putExtra("tutor_record_id", course.tutor_record_id);
                        context.startActivity(intent);
                    }
                });
                viewHolder.rightButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Saved before launch so that markSelectedCommented can find this row when
                        // the result returns.
                        CourseListAdapter2.selectedPosition = position;
                        Intent intent = new Intent(context, EvaluationTeacherActivity.class);
                        // intent_what is 5 when the host is QualityCourseActivity and 3 otherwise.
                        // The cast below requires the context to be an Activity, and request code
                        // 1001 tags the returned result.
                        if (context instanceof QualityCourseActivity) {
                            intent.putExtra("intent_what", 5);
                        } else {
                            intent.putExtra("intent_what", 3);
                        }
                        intent.putExtra("tutor_record_id", course.tutor_record_id);
                        intent.putExtra("teacher_id", course.teacher_user_id);
                        ((Activity) context).startActivityForResult(intent, 1001);
                    }
                });
            } else {
                viewHolder.leftButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent intent = new Intent(context, PreviewCoursewareActivity.class);
                        // The preview title joins the lesson name with the teacher name in
                        // parentheses.
                        intent.putExtra("title", course.lesson_name + "(" + course.teacher_name + ")");
                        intent.putExtra("class_record_id", course.id);
                        context.startActivity(intent);
                    }
                });
                viewHolder.rightButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        new TrainingApplier2(context, course.id).apply(null);
                    }
                });
            }
        }
    }

    static class ViewHolder {
        public TextView headerTitle;
        public TextView courseName;
        public TextView courseTime;
        public CircleImageView teacherIcon;
        public TextView teacherName;
        public TextView subject;
        public TextView tipText;
        public View otherButtonBar;
        public Button leftButton;
        public Button rightButton;
        public View bottomBar;
    }

    /**
     * Type 1 maps to a header row; type 2 and any other value fall back to a course row.
     */
    @Override
    public int getItemViewType(int position) {
        QualityCourse course = getCourse(position);
        int viewType = courseViewType;
        if (course.type == 1) {
            viewType = headerViewType;
        } else if (course.type == 2) {
            viewType = courseViewType;
        }
        return viewType;
    }

    /**
     * Replaces the list reference rather than copying its contents, then redraws.
     */
    public void setCourses(List<QualityCourse> courses) {
        this.courses = courses;
        notifyDataSetChanged();
    }

    /**
     * Marks the course at selectedPosition as commented and redraws, which makes bindCourse hide
     * its evaluate button. Does nothing while selectedPosition is -1 or out of range.
     */
    public void markSelectedCommented() {
        QualityCourse course = getCourse(selectedPosition);
        if (course != null) {
            course.has_commented = 1;
            notifyDataSetChanged();
        }
    }

}
