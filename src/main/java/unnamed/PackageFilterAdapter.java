/*
 * Shows a list of text labels as single-choice filter options and tracks which one is selected.
 * The constructor copies the caller's labels. getView binds each label, marks the one whose
 * position equals selectedIndex, and wires a click to setSelectedIndex, which notifies the
 * PositionCallback and redraws the list. A small tag beside a label appears only when the hint
 * flag is on and the label occurs inside a grade string read from AppPreferences.
 */
package unnamed;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.obtezo.toptutor.R;

import java.util.ArrayList;
import java.util.List;

/**
 * 课时包过滤器
 */

public class PackageFilterAdapter extends BaseAdapter {
    /**
     * Public, so other code can read or write it directly as well as through the getter. A value
     * outside 0 to getCount() - 1 simply marks no row.
     */
    public int selectedIndex;
    public List<String> items;
    private LayoutInflater inflater;
    private Context context;
    private PositionCallback listener;
    private boolean showPackageHint;

    public PackageFilterAdapter(Context context, List<String> items, int selectedIndex) {
        this.context = context;
        this.items = new ArrayList<>();
        // Because the labels are copied, later changes to the caller's list do not reach the
        // adapter. Changes have to go through the public items field.
        this.items.addAll(items);
        this.inflater = LayoutInflater.from(context);
        this.selectedIndex = selectedIndex;
    }

    /**
     * 设置回调通知监听器
     */
    public void setListener(PositionCallback listener) {
        this.listener = listener;
    }

    /**
     * 获取当前选中的位置
     */
    public int getSelectedIndex() {
        return selectedIndex;
    }

    /**
     * 设置选中的位置
     *
     * @param index 选中位置
     */
    public void setSelectedIndex(int index) {
        // The listener runs before selectedIndex changes, so calling getSelectedIndex inside the
        // callback still returns the previous position.
        if (listener != null)
            listener.onPositionSelected(index);
        this.selectedIndex = index;
        notifyDataSetChanged();
    }

    public boolean isShowPackageHint() {
        return showPackageHint;
    }

    /**
     * Takes effect on the next getView pass, since no refresh is triggered here.
     */
    public void setShowPackageHint(boolean showPackageHint) {
        this.showPackageHint = showPackageHint;
    }

    @Override
    public int getCount() {
        return (items != null) ? items.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        // Positions at or past the end give null, and getView then leaves the row unbound.
        return (items != null && items.size() > position) ?
                items.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    static class ItemHolder {
        TextView label;
        TextView packageTag;
    }

    @Override
    public View getView(final int position, View view, ViewGroup parent) {
        final ItemHolder holder;
        if (view == null) {
            holder = new ItemHolder();
            view = inflater.inflate(R.layout.item_teachers_filter, null);
            holder.packageTag = (TextView) view.findViewById(R.id.item_taocan);
            holder.label = (TextView) view.findViewById(R.id.item_teachers_filter_tv);
            view.setTag(holder);
        } else {
            holder = (ItemHolder) view.getTag();
        }

        String label = (String) getItem(position);
        if (label != null) {
            holder.label.setText(label);
            boolean selected = (position == selectedIndex);
            holder.label.setSelected(selected);

            // 设置点击事件监听器
            holder.label.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    setSelectedIndex(position);
                }
            });

            String packageGrades = AppPreferences.getInstance().getString("whiteborad_package_grades", "");
            // The match is by substring. With a stored value "A,B" and the label "B", indexOf
            // returns 2 and the tag shows. A label that appears inside a longer entry also
            // matches.
            holder.packageTag.setVisibility((isShowPackageHint() && packageGrades.indexOf(label) != -1) ?
                    View.VISIBLE : View.GONE);
        }

        return view;
    }
}
