/*
 * Lists schedule slots as "month-day  time range" text, marking occupied slots with a suffix and
 * the selected state. markOccupied flags each slot found in a given occupied list and builds a
 * separate list of the remaining free slots. getFilteredSchedules returns that list. Rows always
 * show every slot, whether or not it is occupied.
 */
package unnamed;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.obtezo.toptutor.R;
import com.obtezo.zuoyeshenqi.afanti.pojo.SchedulesPojo;

import java.util.ArrayList;
import java.util.List;

public class ScheduleAdapter extends BaseAdapter {
    private Context context;
    private List<SchedulesPojo> schedules;
    private List<SchedulesPojo> filteredSchedules;

    public ScheduleAdapter(Context context, List<SchedulesPojo> schedules) {
        this.context = context;
        this.schedules = schedules;
        // The filtered list starts as the same list object, so until markOccupied runs, every slot
        // counts as free.
        this.filteredSchedules = schedules;
    }

    @Override
    public int getCount() {
        // The count comes from the full list, so occupied slots stay visible.
        return null == schedules ? 0 : schedules.size();
    }

    public SchedulesPojo getSchedule(int i) {
        return null == schedules ? null : schedules.get(i);
    }

    @Override
    public Object getItem(int i) {
        return getSchedule(i);
    }

    @Override
    public long getItemId(int i) {
        return 0;
    }

    static class ViewHolder {
        TextView textView;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        ViewHolder viewHolder = null;
        if (null == view) {
            view = LayoutInflater.from(context).inflate(R.layout.item_schedu_dialog, null);
            viewHolder = new ViewHolder();
            viewHolder.textView = (TextView) view.findViewById(R.id.schedu_txt);
            view.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) view.getTag();
        }
        SchedulesPojo schedule = getSchedule(i);
        if (null != schedule) {
            // Occupied rows get a suffix meaning "occupied" and are set to the selected state.
            // Free rows get the plain text and are not selected.
            if (schedule.isNotActive()) {
                viewHolder.textView.setText(DateFormatter2.formatMonthDay(schedule.getBePartOfDay()) + "  " + schedule.getTimeRange() + "(被占用)");
                viewHolder.textView.setSelected(true);
            } else {
                viewHolder.textView.setText(DateFormatter2.formatMonthDay(schedule.getBePartOfDay()) + "  " + schedule.getTimeRange());
                viewHolder.textView.setSelected(false);
            }

        }
        return view;
    }

    public void markOccupied(List<SchedulesPojo> occupiedSchedules) {
        // A null or empty occupied list does nothing, so flags and the filtered list from an
        // earlier call stay.
        if (null == occupiedSchedules || 0 == occupiedSchedules.size()) {
            return;
        }
        if (null == schedules) {
            return;
        }

        // A new list is built on each call, so a list already returned by getFilteredSchedules is
        // not changed.
        filteredSchedules = new ArrayList<SchedulesPojo>();
        for (SchedulesPojo schedule : schedules) {
            // contains relies on SchedulesPojo.equals to decide which slots match.
            if (occupiedSchedules.contains(schedule)) {
                schedule.setNotActive(true);
                // continue skips the reset below, so only slots not in the occupied list get their
                // flag cleared. A slot occupied in an earlier call becomes free again.
                continue;
            } else {
                filteredSchedules.add(schedule);
            }

            schedule.setNotActive(false);
        }

        notifyDataSetChanged();
    }

    public List<SchedulesPojo> getFilteredSchedules() {
        return filteredSchedules;
    }
}
