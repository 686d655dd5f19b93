/*
 * Shows one cell per day of a teacher's schedule. The cell whose date matches selectedDate gets a
 * fixed label, and other cells show the day of the month. Each cell also shows a count of chosen
 * or booked periods. Shared selection state lives in static fields of TeacherSchedulingActivity:
 * currentDate marks the highlighted day and selectedSchedules holds chosen timestamps. Clicking a
 * day that has schedules updates currentDate, redraws the cells, then calls the listener.
 * updateSelectedCounts recounts the chosen periods for one date from selectedSchedules and
 * refreshes the cells.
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
import com.obtezo.zuoyeshenqi.afanti.activity.TeacherSchedulingActivity;
import com.obtezo.zuoyeshenqi.afanti.pojo.SchedulesPojo;
import com.obtezo.zuoyeshenqi.afanti.pojo.TeacherSchedules;

import java.text.ParseException;
import java.util.Date;
import java.util.List;

public class TeacherSchedulingAdapter extends BaseAdapter {
    private Context context;
    private List<TeacherSchedules> schedules;
    private ScheduleClickListener listener;
    /**
     * A constructor-supplied value that every click callback receives unchanged. It is not the
     * cell index.
     */
    private int position;
    private String selectedDate;

    public TeacherSchedulingAdapter(Context context, int position, String selectedDate,
                                    List<TeacherSchedules> data, ScheduleClickListener listener) {
        this.context = context;
        this.position = position;
        this.selectedDate = selectedDate;
        this.schedules = data;
        this.listener = listener;
    }

    @Override
    public int getCount() {
        if (schedules != null) {
            return schedules.size();
        }
        return 0;
    }

    @Override
    public Object getItem(int position) {
        return getSchedule(position);
    }

    public TeacherSchedules getSchedule(int position) {
        if (schedules != null) {
            return schedules.get(position);
        }
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(final int pos, View view, ViewGroup viewGroup) {
        SchedulingViewHolder holder;
        if (view == null) {
            view = LayoutInflater.from(context).inflate(R.layout.item_scheduling, null);
            holder = new SchedulingViewHolder();
            holder.dateView = (TextView) view.findViewById(R.id.item_date);
            holder.statusView = (TextView) view.findViewById(R.id.item_status);
            view.setTag(holder);
        } else {
            holder = (SchedulingViewHolder) view.getTag();
        }


        final TeacherSchedules schedule = getSchedule(pos);
        if (schedule != null) {
            // When selectedDate equals the cell's date, ignoring case, the fixed label is shown.
            // Otherwise the date is parsed with DateFormatter2.dateFormat and its day of month is
            // displayed. If parsing fails, the text keeps what was bound before.
            if (!TextUtils.isEmpty(selectedDate) && selectedDate.equalsIgnoreCase(schedule.getDate())) {
                holder.dateView.setText("今天");
            } else {
                try {
                    Date date = DateFormatter2.dateFormat.parse(schedule.getDate());
                    holder.dateView.setText(String.valueOf(date.getDate()));
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            }
            // A day is enabled only if it has at least one schedule. Disabled days get the lighter
            // grey text and ignore clicks.
            final boolean enabled = schedule.getSchedules() != null && schedule.getSchedules().size() > 0;
            holder.dateView.setTextColor(enabled ? Color.parseColor("#333333") : Color.parseColor("#999999"));
            // The day matching currentDate is drawn selected with white text, overriding the
            // colour set just above.
            boolean todaySelected = TeacherSchedulingActivity.currentDate.equalsIgnoreCase(schedule.getDate());
            holder.dateView.setSelected(todaySelected);
            if (todaySelected) {
                holder.dateView.setTextColor(Color.parseColor("#FFFFFF"));
            }
            holder.dateView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (listener != null && enabled) {
                        // currentDate is written before notifyDataSetChanged so that the redraw
                        // highlights the clicked day. A null or empty date is stored as an empty
                        // string.
                        TeacherSchedulingActivity.currentDate = TextUtils.isEmpty(schedule.getDate()) ? "" : schedule.getDate();
                        notifyDataSetChanged();
                        listener.onScheduleClick(position, schedule);
                    }
                }
            });

            // Chosen counts take priority over booked ones. For example, a day with 2 chosen and 3
            // booked shows the chosen label with 2. INVISIBLE keeps the badge's space in the
            // layout.
            if (schedule.getSelectedNum() > 0) {
                holder.statusView.setVisibility(View.VISIBLE);
                holder.statusView.setSelected(false);
                holder.statusView.setText("已选" + schedule.getSelectedNum());
            } else if (schedule.getPeriodNum() > 0) {
                holder.statusView.setVisibility(View.VISIBLE);
                holder.statusView.setSelected(true);
                holder.statusView.setText("已约" + schedule.getPeriodNum());
            } else {
                holder.statusView.setVisibility(View.INVISIBLE);
            }
        }

        return view;
    }

    /**
     * 更新某天的已选数量
     *
     * @param date 日期
     */
    public void updateSelectedCounts(String date) {
        // An empty or null date does nothing, not even a refresh.
        if (!TextUtils.isEmpty(date)) {
            int num = 0;
            // Example: if the matching day has timestamps t1, t2 and t3 and selectedSchedules
            // contains t1 and t3, that day's selected count becomes 2.
            for (TeacherSchedules ts : schedules) {
                if (date.equalsIgnoreCase(ts.getDate())) {
                    for (SchedulesPojo s : ts.getSchedules()) {
                        Long time = s.getTimestamp();
                        num = TeacherSchedulingActivity.selectedSchedules.containsKey(time) ? num + 1 : num;
                    }
                    ts.setSelectedNum(num);
                }
            }
            notifyDataSetChanged();
        }
    }

    /**
     * 获取所有的排课列表（是否选中，以及选中的个数等信息）
     *
     * @return 日程表列表
     */
    public List<TeacherSchedules> getSchedules() {
        // Returns the adapter's own list, so changes made through it appear after the next
        // notifyDataSetChanged.
        return schedules;
    }

    static class SchedulingViewHolder {
        TextView dateView;
        TextView statusView;
    }

    public interface ScheduleClickListener {
        void onScheduleClick(int pos, TeacherSchedules schedules);
    }
}
