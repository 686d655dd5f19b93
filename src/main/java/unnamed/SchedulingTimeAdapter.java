/*
 * Lists one page's time slots as checkable rows and keeps the picks in the static
 * TeacherSchedulingActivity.selectedSchedules map, keyed by slot timestamp, so a pick made on one
 * page is still there when the list moves to another. updateSchedules swaps in the page number,
 * part of day and slot list, then redraws. Each bound row reads its checked state from that shared
 * map, not from the slot. Toggling a slot, through either the checkbox or the whole row, edits the
 * map and stamps the slot with the current page and part of day. It then passes both to the
 * listener.
 */
package unnamed;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obtezo.toptutor.R;
import com.obtezo.zuoyeshenqi.afanti.activity.TeacherSchedulingActivity;
import com.obtezo.zuoyeshenqi.afanti.pojo.SchedulesPojo;

import java.util.List;

public class SchedulingTimeAdapter extends BaseAdapter {
    private Context context;
    private List<SchedulesPojo> schedules;
    /**
     * Page number stamped onto each toggled slot and passed to the listener; replaced by
     * updateSchedules.
     */
    private int page;
    /**
     * Stays null until updateSchedules runs, since the constructor never sets it, so a toggle
     * before then stamps null onto the slot and passes null to the listener.
     */
    private String partOfDay;
    private OnScheduleToggledListener listener;

    @Override
    public Object getItem(int i) {
        return getSchedule(i);
    }

    public SchedulingTimeAdapter(Context context, int page, List<SchedulesPojo> schedules,
                                 OnScheduleToggledListener listener) {
        this.context = context;
        this.page = page;
        this.schedules = schedules;
        this.listener = listener;
    }

    @Override
    public int getCount() {
        // A null list shows as an empty one.
        return (schedules != null) ? schedules.size() : 0;
    }

    public SchedulesPojo getSchedule(int i) {
        // Gives null only for a null list; an index outside a non-null list throws from List.get.
        return (schedules != null) ? schedules.get(i) : null;
    }

    @Override
    public long getItemId(int i) {
        // Every row reports id 0, so ids cannot tell rows apart.
        return 0;
    }

    @Override
    public View getView(final int i, View view, ViewGroup viewGroup) {
        ViewHolder holder;
        if (view == null) {
            // Rows are inflated without a parent and then reused with their ViewHolder in the tag,
            // so the branches below must reset every widget and listener they touch.
            view = LayoutInflater.from(context).inflate(R.layout.item_scheduling_time, null);
            holder = new ViewHolder();
            holder.timeText = (TextView) view.findViewById(R.id.item_time_txt);
            holder.checkBox = (CheckBox) view.findViewById(R.id.item_cbx);
            holder.tipText = (TextView) view.findViewById(R.id.item_tip);
            holder.row = (RelativeLayout) view.findViewById(R.id.item_layout);
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }
        final SchedulesPojo schedule = getSchedule(i);
        if (schedule != null) {
            holder.timeText.setText(schedule.getTimeRange());
            // Only a state equal to OPEN, ignoring case, makes a slot selectable; any other state,
            // including null, takes the else branch.
            if ("OPEN".equalsIgnoreCase(schedule.getState())) {
                holder.timeText.setSelected(false);
                holder.checkBox.setVisibility(View.VISIBLE);
                holder.tipText.setVisibility(View.GONE);
                // Checked means the slot's timestamp is a key in the shared map, so a slot picked
                // earlier shows checked again when its page is shown later.
                holder.checkBox.setChecked(TeacherSchedulingActivity.selectedSchedules
                        .containsKey(schedule.getTimestamp()));
                holder.checkBox.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Membership in the map decides the flip: an absent timestamp sets checked
                        // to true and is put, a present one sets false and is removed.
                        boolean contains = TeacherSchedulingActivity.selectedSchedules
                                .containsKey(schedule.getTimestamp());
                        schedule.setChecked(!contains);
                        if (schedule.isChecked()) {
                            TeacherSchedulingActivity.selectedSchedules.put(schedule.getTimestamp(), schedule);
                        } else {
                            TeacherSchedulingActivity.selectedSchedules.remove(schedule.getTimestamp());
                        }
                        // Stamping happens on every toggle, so the slot records the page and part
                        // of day it was last toggled on.
                        schedule.setBePartOfDay(partOfDay);
                        schedule.setPage(page);
                        // No redraw here, since the CheckBox already flipped itself on the tap.
                        if (listener != null) {
                            listener.onScheduleToggled(page, partOfDay);
                        }
                    }
                });
                holder.row.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        boolean contains = TeacherSchedulingActivity.selectedSchedules
                                .containsKey(schedule.getTimestamp());
                        schedule.setChecked(!contains);
                        if (schedule.isChecked()) {
                            TeacherSchedulingActivity.selectedSchedules.put(schedule.getTimestamp(), schedule);
                        } else {
                            TeacherSchedulingActivity.selectedSchedules.remove(schedule.getTimestamp());
                        }
                        schedule.setBePartOfDay(partOfDay);
                        schedule.setPage(page);
                        // A row tap does not touch the CheckBox widget, so the redraw is what
                        // makes its checkmark match the map.
                        notifyDataSetChanged();
                        if (listener != null) {
                            listener.onScheduleToggled(page, partOfDay);
                        }
                    }
                });
            } else {
                holder.timeText.setSelected(true);
                holder.checkBox.setVisibility(View.GONE);
                holder.tipText.setVisibility(View.VISIBLE);

                // Clearing both listeners keeps a recycled row from toggling a slot it showed
                // before.
                holder.checkBox.setOnClickListener(null);
                holder.row.setOnClickListener(null);
            }
        }
        return view;
    }

    public void updateSchedules(int page, String partOfDay, List<SchedulesPojo> schedules) {
        this.page =page;
        this.partOfDay = partOfDay;
        this.schedules = schedules;
        notifyDataSetChanged();
    }

    static class ViewHolder {
        TextView timeText;
        CheckBox checkBox;
        TextView tipText;
        RelativeLayout row;
    }

    /**
     * Called after each toggle with the same page and part of day that were just stamped on the
     * slot.
     */
    public interface OnScheduleToggledListener {
        public void onScheduleToggled(int page, String partOfDay);
    }
}
