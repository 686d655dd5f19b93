/*
 * Feeds a list view with upcoming course rows. Each row shows the teacher's avatar, name and level
 * badge, a date label, a time range and a start button. The list and the viewer's role arrive
 * through updateCourses, and appendCourses adds later pages to the same list; getView reads both
 * each time it binds a row. Course timestamps are in seconds and are multiplied by 1000 before
 * formatting. Tapping the start button works only when a role is set and the network is up: it
 * registers the course id in a shared pending map and opens a whiteboard class entry for a student
 * or a parent.
 */
package unnamed;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.obtezo.toptutor.R;
import com.obtezo.zuoyeshenqi.afanti.course.pojo.CourseRecordItemPojo;
import com.obtezo.zuoyeshenqi.afanti.view.CircleImageView;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * 课程记录 适配器
 */

public class CourseAdapter extends BaseAdapter {
    private Context context;
    private LayoutInflater inflater;

    private List<CourseRecordItemPojo> courses;
    /**
     * Compared case-insensitively with STUDENT and PARENTS. It stays null until updateCourses
     * supplies it, and while it is empty getView never enables the start button and taps on the
     * button do nothing.
     */
    private String role;

    /**
     * Static, so every instance shares one formatter of each pattern; both format in the device's
     * default time zone.
     */
    private static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy.MM.dd");
    private static final SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm");

    public CourseAdapter(Context context, List<CourseRecordItemPojo> courses) {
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
        // Returns null when the list is null or empty; otherwise the position goes straight to
        // List.get.
        return courses != null && courses.size() > 0 ? courses.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        CourseViewHolder holder;
        // A row is inflated only when no recycled view is offered. Its views are looked up once
        // and kept in a holder stored as the view's tag, so reused rows skip findViewById.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.item_course, null);
            holder = new CourseViewHolder();
            holder.teacherIcon = (CircleImageView) convertView.findViewById(R.id.item_teacher_icon);
            holder.teacherName = (TextView) convertView.findViewById(R.id.item_teacher_name);
            holder.teacherLevel = (TextView) convertView.findViewById(R.id.item_teacher_level);
            holder.dateText = (TextView) convertView.findViewById(R.id.item_course_date);
            holder.timeText = (TextView) convertView.findViewById(R.id.item_course_time);
            holder.beginButton = (TextView) convertView.findViewById(R.id.item_begin_course);

            convertView.setTag(holder);
        }

        holder = (CourseViewHolder) convertView.getTag();

        final CourseRecordItemPojo course = getCourseAt(position);
        if (course != null) {
            if (!TextUtils.isEmpty(course.photo_url)) {
                AvatarLoader.showAvatarImage(holder.teacherIcon, course.photo_url, position);
            }
            holder.teacherName.setText(TextUtils.isEmpty(course.teacher_name) ? "" : course.teacher_name);

            // An empty level hides the badge. Each of the two known level strings gets its own
            // text colour and background, and any other non-empty level only has its text set.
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

            holder.dateText.setText(formatDateLabel(course.dateDay, course.start_time));
            holder.timeText.setText(formatTimeRange(course.start_time, course.end_time));

            // Status 0 shows the not-started background and disables the button. Status 1 enables
            // it only once a role is known, with one background for parents and another for
            // students.
            if (0 == course.status) {
                holder.beginButton.setBackgroundResource(R.drawable.course_item_unbegin);
                holder.beginButton.setEnabled(false);
            } else if (1 == course.status) {
                if (!TextUtils.isEmpty(role)) {
                    if ("PARENTS".equalsIgnoreCase(role)) {
                        holder.beginButton.setBackgroundResource(R.drawable.btn_class_pangting);
                    } else if ("STUDENT".equalsIgnoreCase(role)) {
                        holder.beginButton.setBackgroundResource(R.drawable.course_item_begin);
                    }
                    holder.beginButton.setEnabled(true);
                }
            }

            holder.beginButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!TextUtils.isEmpty(role)) {
                        if (!NetworkUtils.isNetworkAvailable()) {
                            ToastUtils2.showShort("请检查网络");
                        } else {
                            // The pending map acts as a guard: if the course id is already
                            // present, the tap does nothing. Otherwise the id is stored before the
                            // class entry is created, so repeated taps on the same course start no
                            // further request while the id stays in the map.
                            if (!OrderRegistry.pendingKeys.containsKey(course.id)) {
                                OrderRegistry.pendingKeys.put(course.id, course.id);
                                if ("STUDENT".equalsIgnoreCase(role)) {
                                    WhiteBoardClassEntry entry = new WhiteBoardClassEntry(context, course.id, "STUDENT");
                                    entry.checkAndRequest(null);
                                } else if ("PARENTS".equalsIgnoreCase(role)) {
                                    WhiteBoardClassEntry entry = new WhiteBoardClassEntry(context, course.id, "PARENTS");
                                    entry.checkAndRequest(null);
                                }
                            }
                        }
                    }
                }
            });
        }
        return convertView;
    }

    class CourseViewHolder {
        CircleImageView teacherIcon;
        TextView teacherName;
        TextView teacherLevel;
        TextView dateText;
        TextView timeText;
        TextView beginButton;
    }

    /**
     * A null list is ignored entirely, and in that case the role is not updated either.
     */
    public void updateCourses(List<CourseRecordItemPojo> courses, String role) {
        if (courses != null) {
            this.role = role;
            this.courses = courses;
            notifyDataSetChanged();
        }
    }

    /**
     * Adds to the list currently held, so the list given to the constructor or to updateCourses
     * must support addAll.
     */
    public void appendCourses(List<CourseRecordItemPojo> courses) {
        if (courses != null) {
            this.courses.addAll(courses);
            notifyDataSetChanged();
        }
    }

    /**
     * Both arguments are seconds; for example, a start at 09:00 and an end at 09:45 local time
     * give "09:00-09:45".
     */
    private String formatTimeRange(long start, long end) {
        return timeFormat.format(new Date(start * 1000)) + "-" + timeFormat.format(new Date(end * 1000));
    }

    /**
     * Builds "yyyy.MM.dd/" followed by the today or tomorrow label from formatRelativeDay, or by a
     * weekday name when that returns null. A start that is not positive yields an empty string.
     * The default branch stands for Sunday, the only DAY_OF_WEEK value not listed.
     */
    private String formatDateLabel(String date, long start) {
        String label = "";
        if (start > 0) {
            String week = formatRelativeDay(start * 1000);
            if (week == null) {
                Calendar calendar = Calendar.getInstance();
                calendar.setTime(new Date(start * 1000));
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
            }
            label = dateFormat.format(new Date(start * 1000)) + "/" + week;
        }
        return label;
    }

    /**
     * Takes milliseconds and compares day-of-year with now only within the same calendar year. A
     * difference of 0 gives the today label, -1 (the date is one day later) gives the tomorrow
     * label, and anything else gives null. So a course on the first day of next year, viewed on
     * the last day of this year, gets null and falls back to a weekday name.
     */
    public static String formatRelativeDay(long dateMillis) {
        String relativeDay = null;
        Calendar now = Calendar.getInstance();
        Calendar date = Calendar.getInstance();
        date.setTimeInMillis(dateMillis);
        if (now.get(Calendar.YEAR) == date.get(Calendar.YEAR)) {
            switch (now.get(Calendar.DAY_OF_YEAR) - date.get(Calendar.DAY_OF_YEAR)) {
                case 0:
                    relativeDay = "今天";
                    break;
                case -1:
                    relativeDay = "明天";
                    break;
            }
        }
        return relativeDay;
    }
}
