/*
 * Lists month choices for the report history filter across several pages, where currentIndex is
 * the page now shown. A tap records the tapped position as selectedIndex and the current page as
 * confirmedIndex, redraws, then notifies the listener. A row is highlighted only when its position
 * is selectedIndex and the page shown is the confirmed one, so after a page switch with
 * setCurrentIndex no highlight appears on other pages.
 */
package unnamed;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.obtezo.toptutor.R;

import java.util.List;

/**
 * 测评报告历史 月份筛选条件 适配器
 */

public class MonthFilterAdapter extends BaseAdapter {
    private Context context;
    private LayoutInflater inflater;

    private List<String> months;
    private int currentIndex;

    /**
     * Both start at 0. Example: tapping position 2 while currentIndex is 1 sets selectedIndex 2
     * and confirmedIndex 1. A later setCurrentIndex(0) clears every highlight, and
     * setCurrentIndex(1) shows position 2 highlighted again.
     */
    private int selectedIndex;
    private int confirmedIndex;

    private OnMonthSelectedListener listener;
    public interface OnMonthSelectedListener {
        void onMonthSelected(int position);
    }

    public MonthFilterAdapter(Context context, List<String> months, int index) {
        this.context = context;
        inflater = LayoutInflater.from(this.context);
        this.months = months;
        this.currentIndex = index;
    }

    public void setCurrentIndex(int index) {
        this.currentIndex = index;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return months != null ? months.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        return getMonthAt(position);
    }

    public String getMonthAt(int position) {
        return months != null && position < months.size() ? months.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        MonthFilterViewHolder holder;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.item_diagnosis_history_month_filter, parent, false);

            holder = new MonthFilterViewHolder();
            holder.valueView = (TextView) convertView.findViewById(R.id.filter_value);

            convertView.setTag(holder);
        }
        holder = (MonthFilterViewHolder) convertView.getTag();

        //只有当前页与点击时所在页一致时才显示选中状态
        holder.valueView.setSelected(currentIndex == confirmedIndex && selectedIndex == position);

        String month = getMonthAt(position);
        // Each label gets the month suffix appended, so a value of "3" shows as "3月".
        holder.valueView.setText(month + "月");

        holder.valueView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectedIndex = position;
                confirmedIndex = currentIndex;
                notifyDataSetChanged();
                // Unlike FilterAdapter, the selection is updated and the list redrawn before the
                // listener runs.
                if (listener != null) {
                    listener.onMonthSelected(position);
                }
            }
        });

        return convertView;
    }

    class MonthFilterViewHolder {
        TextView valueView;
    }

    /**
     * Replaces the months but leaves selectedIndex and confirmedIndex as they were.
     */
    public void setMonths(List<String> months, int selected) {
        this.months = months;
        notifyDataSetChanged();
    }

    public void setOnMonthSelectedListener(OnMonthSelectedListener listener) {
        this.listener = listener;
    }
}
