/*
 * Lists filter choices for the report history screen and tracks one selected position. Each row
 * shows its value, or the no-limit label when the value is null or empty, and is marked selected
 * when its position equals selectedIndex. A tap first notifies the registered listener, then moves
 * the selection and redraws. setValues and setSelectedIndex let the caller set both from outside.
 */
package unnamed;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.obtezo.toptutor.R;

import java.util.List;

/**
 * 测评报告历史 筛选条件 适配器
 */

public class FilterAdapter extends BaseAdapter {
    private Context context;
    private LayoutInflater inflater;

    private List<String> values;

    /**
     * Starts at 0, so the first row is selected until a caller or a tap changes it.
     */
    private int selectedIndex;

    private OnFilterSelectedListener listener;
    public interface OnFilterSelectedListener {
        void onFilterSelected(int position);
    }

    public FilterAdapter(Context context, List<String> values) {
        this.context = context;
        inflater = LayoutInflater.from(this.context);
        this.values = values;
    }

    @Override
    public int getCount() {
        return values != null ? values.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        return getValueAt(position);
    }

    public String getValueAt(int position) {
        return values != null && position < values.size() ? values.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        FilterViewHolder holder;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.item_diagnosis_history_filter, parent, false);

            holder = new FilterViewHolder();
            holder.valueView = (TextView) convertView.findViewById(R.id.filter_value);

            convertView.setTag(holder);
        }
        // A reused row gets the same holder back from its tag, so only the text, the selected
        // state and the listener need rebinding.
        holder = (FilterViewHolder) convertView.getTag();

        String value = getValueAt(position);
        holder.valueView.setText(TextUtils.isEmpty(value) ? "不限" : value);
        holder.valueView.setSelected(position == selectedIndex);

        holder.valueView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener receives the tapped position before selectedIndex is updated, so
                // during the callback the adapter still holds the previous selection.
                if (listener != null) {
                    listener.onFilterSelected(position);
                }

                selectedIndex = position;
                notifyDataSetInvalidated();
            }
        });

        return convertView;
    }

    class FilterViewHolder {
        TextView valueView;
    }

    public void setSelectedIndex(int index) {
        this.selectedIndex = index;
        notifyDataSetChanged();
    }

    public void setValues(List<String> values, int selected) {
        this.values = values;
        this.selectedIndex = selected;
        notifyDataSetChanged();
    }

    public void setOnFilterSelectedListener(OnFilterSelectedListener listener) {
        this.listener = listener;
    }
}
