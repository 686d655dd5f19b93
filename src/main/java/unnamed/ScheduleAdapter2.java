/*
 * Lists selected schedule slots, each showing a month-day label and a time range, with a close
 * button that removes the slot. The adapter holds the same list object it was given, so removals
 * change that list directly. A removal also takes the slot's timestamp out of
 * TeacherSchedulingActivity.selectedSchedules, refreshes the list and then tells the optional
 * listener.
 */
package unnamed;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.TextView;

import com.obtezo.toptutor.R;
import com.obtezo.zuoyeshenqi.afanti.activity.TeacherSchedulingActivity;
import com.obtezo.zuoyeshenqi.afanti.pojo.SchedulesPojo;

import java.text.SimpleDateFormat;
import java.util.List;

public class ScheduleAdapter2 extends BaseAdapter {
    private static SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd");
    private Context context;
    private List<SchedulesPojo> schedules;
    private OnScheduleRemovedListener listener;

    @Override
    public Object getItem(int position) {
        return getSchedule(position);
    }

    public interface OnScheduleRemovedListener {
        void onScheduleRemoved(SchedulesPojo curSchedule);
    }

    /**
     * The listener may be null; removals then still update the list and the shared selection.
     */
    public ScheduleAdapter2(Context context, List<SchedulesPojo> schedules, OnScheduleRemovedListener listener) {
        this.context = context;
        this.schedules = schedules;
        this.listener = listener;
    }

    @Override
    public int getCount() {
        return schedules != null ? schedules.size() : 0;
    }

    public SchedulesPojo getSchedule(int position) {
        // Returns null when no list is set; getView then skips binding for that row.
        return schedules != null ? schedules.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.item_shopping_car, null);
            holder = new ViewHolder();
            holder.dayText = (TextView) convertView.findViewById(R.id.shopping_car_day);
            holder.timeText = (TextView) convertView.findViewById(R.id.shopping_car_time);
            holder.closeButton = (ImageButton) convertView.findViewById(R.id.shopping_car_close);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        final SchedulesPojo schedule = getSchedule(position);
        if (schedule != null) {
            // The day comes from the schedule's part-of-day value through
            // DateFormatter2.formatMonthDay.
            holder.dayText.setText(DateFormatter2.formatMonthDay(schedule.getBePartOfDay()));
            holder.timeText.setText(schedule.getTimeRange());
            // A new listener is set on every bind so that a recycled row's button acts on its
            // current schedule, not an earlier one.
            holder.closeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    SchedulesPojo targetPojo = null;
                    // Matches by timestamp rather than by reference; if several entries share a
                    // timestamp, the last one found is removed.
                    for (SchedulesPojo schedulesPojo : schedules) {
                        if (schedulesPojo.getTimestamp() == schedule.getTimestamp()) {
                            targetPojo = schedulesPojo;
                        }
                    }

                    schedules.remove(targetPojo);
                    // The boxed timestamp removes the slot from the activity's shared selection by
                    // value, keeping it in step with this list.
                    TeacherSchedulingActivity.selectedSchedules.remove(Long.valueOf(schedule.getTimestamp()));
                    // Refreshing before calling the listener means the list is already redrawn
                    // when the listener runs.
                    notifyDataSetChanged();
                    if (listener != null) {
                        listener.onScheduleRemoved(targetPojo);
                    }
                }
            });
        }
        return convertView;
    }

    static class ViewHolder {
        TextView dayText;
        TextView timeText;
        ImageButton closeButton;
    }

    /**
     * Swaps in a new list (null gives an empty list) and redraws.
     */
    public void setSchedules(List<SchedulesPojo> schedules) {
        this.schedules = schedules;
        notifyDataSetChanged();
    }
}
