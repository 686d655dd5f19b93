/*
 * Shows sort option labels where one position is selected. getView colours the row at
 * selectedIndex with one fixed colour and every other row with another, and a click on a label
 * calls setSelectedIndex. That method stores the new position, refreshes the list and then tells
 * the PositionCallback. The caller's list is kept by reference, so edits to it show after the next
 * refresh.
 */
package unnamed;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.obtezo.toptutor.R;

import java.util.List;

/**
 * 列表排序
 */

public class SortAdapter extends BaseAdapter {

    private LayoutInflater inflater;
    private Context context;

    private PositionCallback listener;

    public SortAdapter(Context context, List<String> items, int selectedIndex) {
        this.context = context;
        // Stored by reference, not copied, so the adapter and its caller share one list.
        this.items = items;
        this.inflater = LayoutInflater.from(context);
        this.selectedIndex = selectedIndex;
    }

    /**
     * 设置回调
     *
     * @param listener 回调接口
     */
    public void setListener(PositionCallback listener) {
        this.listener = listener;
    }

    /**
     * 获取选中的位置
     */
    public int getSelectedIndex() {
        return selectedIndex;
    }

    /**
     * 设置选择的位置
     *
     * @param index 选中的位置
     */
    public void setSelectedIndex(int index) {
        // The index is updated before the callback runs, so the listener already sees the new
        // value from getSelectedIndex.
        this.selectedIndex = index;
        notifyDataSetChanged();
        if (null != listener) {
            listener.onPositionSelected(index);
        }
    }

    private List<String> items;
    private int selectedIndex;

    @Override
    public int getCount() {
        return (items != null) ? items.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        // Positions at or past the end give null, and getView then skips binding.
        return (items != null && items.size() > position) ? items.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    static class TextHolder {
        TextView label;
    }

    @Override
    public View getView(final int position, View view, ViewGroup parent) {
        final TextHolder holder;
        if (view == null) {
            holder = new TextHolder();
            view = inflater.inflate(R.layout.item_teachers_sort, null);
            holder.label = (TextView) view.findViewById(R.id.item_teachers_sort_tv);
            view.setTag(holder);
        } else {
            holder = (TextHolder) view.getTag();
        }

        String label = (String) getItem(position);
        if (label != null) {
            holder.label.setText(label);

            // Both branches set a colour, so a recycled view never keeps the previous row's
            // highlight.
            if (position == selectedIndex) {
                holder.label.setTextColor(Color.parseColor("#4FBE00"));
            } else {
                holder.label.setTextColor(Color.parseColor("#2C3544"));
            }

            // 设置点击事件监听器
            holder.label.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    setSelectedIndex(position);
                }
            });

        }

        return view;
    }
}
