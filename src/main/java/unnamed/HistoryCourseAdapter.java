/*
 * Binds past course rows to a list view. Each row shows the teacher's avatar, name and level
 * badge, one line combining date, weekday and time range, and up to three action buttons. Which
 * buttons show depends on per-course flags and, for evaluation, on the role passed to
 * updateCourses. Playback and evaluation open their activities only when the course has a nonzero
 * tutor record id; feedback opens a browser page keyed by the course id. markCommented sets a
 * course's commented flag, so its evaluation button is hidden on the next redraw.
 */
package unnamed;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.obtezo.toptutor.R;
import com.obtezo.zuoyeshenqi.afanti.activity.BrowserNewActivity;
import com.obtezo.zuoyeshenqi.afanti.activity.EvaluationTeacherActivity;
import com.obtezo.zuoyeshenqi.afanti.activity.WhiteBoardBookingPlaybackActivity;
import com.obtezo.zuoyeshenqi.afanti.course.pojo.CourseRecordItemPojo;
import com.obtezo.zuoyeshenqi.afanti.utils.ObtezoUtils;
import com.obtezo.zuoyeshenqi.afanti.view.CircleImageView;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * 历史课次 适配器
 */

public class HistoryCourseAdapter extends BaseAdapter {
    private Context context;
    private LayoutInflater inflater;

    private List<CourseRecordItemPojo> courses;
    /**
     * Null until updateCourses sets it; while it is empty no row shows the evaluation button.
     */
    private String role;

    private static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy.MM.dd");
    private static final SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm");

    public HistoryCourseAdapter(Context context, List<CourseRecordItemPojo> courses) {
        this.context = context;
        inflater = LayoutInflater.from(this.context);
        this.courses = courses;
    }

    @Override
    public int getCount() {
        return courses != null ? courses.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        return getCourseAt(position);
    }

    public CourseRecordItemPojo getCourseAt(int position) {
        // Returns null for a null or empty list; otherwise the position goes straight to List.get.
        return courses != null && courses.size() > 0 ? courses.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        HistoryCourseViewHolder holder;
        if (convertView == null) {
            // Inflated only when no recycled view is offered; the holder kept as the tag spares
            // later binds the findViewById lookups.
            convertView = inflater.inflate(R.layout.item_history_course, null);
            holder = new HistoryCourseViewHolder();
            holder.teacherIcon = (CircleImageView) convertView.findViewById(R.id.item_teacher_icon);
            holder.teacherName = (TextView) convertView.findViewById(R.id.item_teacher_name);
            holder.teacherLevel = (TextView) convertView.findViewById(R.id.item_teacher_level);
            holder.timeText = (TextView) convertView.findViewById(R.id.item_time);
            holder.evaluateButton = (TextView) convertView.findViewById(R.id.item_evaluate);
            holder.viewFeedbackButton = (TextView) convertView.findViewById(R.id.item_view_feedback);
            holder.playbackButton = (TextView) convertView.findViewById(R.id.item_playback);

            convertView.setTag(holder);
        }

        holder = (HistoryCourseViewHolder) convertView.getTag();

        final CourseRecordItemPojo course = getCourseAt(position);
        if (course != null) {
            if (!TextUtils.isEmpty(course.photo_url)) {
                AvatarLoader.showAvatarImage(holder.teacherIcon, course.photo_url, position);
            }
            holder.teacherName.setText(TextUtils.isEmpty(course.teacher_name) ? "" : course.teacher_name);

            // An empty level hides the badge. The two known level strings get their own colour and
            // background, and other levels only have their text set.
            if (TextUtils.isEmpty(course.teacher_level)) {
                holder.teacherLevel.setVisibility(View.GONE);
            } else {
                holder.teacherLevel.setVisibility(View.VISIBLE);
                if ("专家老师".equalsIgnoreCase(course.teacher_level)) {
                    holder.teacherLevel.setTextColor(Color.parseColor("#FF7F63"));
                    holder.teacherLevel.setBackgroundResource(R.drawable.course_item_level_bg);
                } else if ("优秀老师".equalsIgnoreCase(course.teacher_level)) {
                    holder.teacherLevel.setTextColor(Color.parseColor("#FFBC27"));
                    holder.teacherLevel.setBackgroundResource(R.drawable.course_item_level_bg2);
                }
                holder.teacherLevel.setText(course.teacher_level);
            }

            holder.timeText.setText(formatCourseTime(course.dateDay, course.start_time, course.end_time));

            // show_playback and has_feedback must equal exactly 1; 0 or any other value hides the
            // button.
            if (1 == course.show_playback) {
                holder.playbackButton.setVisibility(View.VISIBLE);
            } else {
                holder.playbackButton.setVisibility(View.GONE);
            }

            // Evaluation is offered only to a STUDENT role that has not commented yet. Any
            // student_commented value other than 1 counts as not commented.
            if (!TextUtils.isEmpty(role) && "STUDENT".equalsIgnoreCase(role) && 1 != course.student_commented) {
                holder.evaluateButton.setVisibility(View.VISIBLE);
            } else {
                holder.evaluateButton.setVisibility(View.GONE);
            }

            if (1 == course.has_feedback) {
                holder.viewFeedbackButton.setVisibility(View.VISIBLE);
            } else {
                holder.viewFeedbackButton.setVisibility(View.GONE);
            }

            // All three listeners are set again on every bind, so a recycled row acts on the
            // course it currently shows.
            holder.playbackButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Zero is treated as a missing id: a toast is shown and no activity opens.
                    if (0 != course.tutor_record_id) {
                        Intent intent = new Intent(context, WhiteBoardBookingPlaybackActivity.class);
                        intent.putExtra("tutor_record_id", course.tutor_record_id);
                        context.startActivity(intent);
                    } else {
                        ToastUtils2.showShort("辅导记录ID错误");
                    }
                }
            });

            holder.evaluateButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (0 != course.tutor_record_id) {
                        Intent intent = new Intent(context, EvaluationTeacherActivity.class);
                        // Along with the teacher and record ids, the row's position is sent as
                        // cur_index.
                        intent.putExtra("intent_what", EvaluationTeacherActivity.WHAT_ORDER_EVALUATE);
                        intent.putExtra("teacher_id", course.teacher_user_id);
                        intent.putExtra("tutor_record_id", course.tutor_record_id);
                        intent.putExtra("cur_index", position);
                        context.startActivity(intent);
                    } else {
                        ToastUtils2.showShort("辅导记录ID错误");
                    }
                }
            });

            holder.viewFeedbackButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(context, BrowserNewActivity.class);
                    // The course id is appended as the preorder_id query parameter of a page under
                    // the web base URL.
                    intent.putExtra("TARGET_URL", ObtezoUtils.WEB_BASE_URL + "/web/others/feedback-report/output/170920/index.html?newPage&preorder_id=" + course.id);
                    context.startActivity(intent);
                }
            });
        }

        return convertView;
    }

    class HistoryCourseViewHolder {
        CircleImageView teacherIcon;
        TextView teacherName;
        TextView teacherLevel;
        TextView timeText;

        TextView evaluateButton;
        TextView viewFeedbackButton;
        TextView playbackButton;
    }

    public void updateCourses(List<CourseRecordItemPojo> courses, String role) {
        if (courses != null) {
            this.role = role;
            this.courses = courses;
            notifyDataSetChanged();
        }
    }

    /**
     * Adds to the list currently held, so that list must support addAll.
     */
    public void appendCourses(List<CourseRecordItemPojo> courses) {
        if (courses != null) {
            this.courses.addAll(courses);
            notifyDataSetChanged();
        }
    }

    /**
     * Returns an empty string unless both times are positive. Seconds become milliseconds; for
     * example, a course from 18:00 to 19:30 on a Wednesday yields the date, "/周三", two spaces,
     * then "18:00-19:30". Unlike CourseAdapter, it uses no today or tomorrow label, and the
     * default branch covers Sunday.
     */
    private String formatCourseTime(String date, long begin, long end) {
        String time = "";
        if (begin > 0 && end > 0) {
            String week = "";
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(new Date(begin * 1000));
            switch (calendar.get(Calendar.DAY_OF_WEEK)) {
                case Calendar.MONDAY:
                    week = "周一";
                    break;
                case Calendar.TUESDAY:
                    week = "周二";
                    break;
                case Calendar.WEDNESDAY:
                    week = "周三";
                    break;
                case Calendar.THURSDAY:
                    week = "周四";
                    break;
                case Calendar.FRIDAY:
                    week = "周五";
                    break;
                case Calendar.SATURDAY:
                    week = "周六";
                    break;
                default:
                    week = "周日";
                    break;
            }
            time = dateFormat.format(new Date(begin * 1000)) + "/" + week + "  " +
                    timeFormat.format(new Date(begin * 1000)) + "-" + timeFormat.format(new Date(end * 1000));
        }
        return time;
    }

    public void markCommented(int pos) {
        // Positions outside 0 to size-1 are ignored. Otherwise the flag is set to 1 and the list
        // is redrawn, which hides that row's evaluation button.
        if (pos >= 0 && pos <= courses.size()-1) {
            courses.get(pos).student_commented = 1;
            notifyDataSetChanged();
        }
    }
}
