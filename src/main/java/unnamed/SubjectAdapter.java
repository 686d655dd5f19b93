/*
 * Shows a list of text options, highlights the row at selectedIndex and reports taps by position
 * through a PositionCallback. The constructor copies the options and works out the starting index
 * from selectedValue. A tap only reports its position, and the highlight moves only when
 * setSelectedIndex is called. In package mode, a row also shows a package label when its text
 * occurs in a grade string read from app preferences.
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

public class SubjectAdapter extends BaseAdapter {

    private LayoutInflater inflater;
    private Context context;
    /**
     * -1 means no row is highlighted.
     */
    private int selectedIndex;

    private PositionCallback filterListener;
    public String selectedValue;
    public List<String> options;
    private boolean packageMode;

    public boolean isPackageMode() {
        return packageMode;
    }

    public void setPackageMode(boolean packageMode) {
        this.packageMode = packageMode;
    }

    @Override
    public int getCount() {
        return (options != null) ? options.size() : 0;
    }

    @Override
    public Object getItem(int i) {
        return getOption(i);
    }

    public String getOption(int i) {
        // An index at or past the end gives null instead of throwing.
        return (options != null && options.size() > i) ? options.get(i) : null;
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    public SubjectAdapter(Context context, List<String> options, String selectedValue, boolean defaultSelected) {
        this.context = context;
        // The copy keeps later changes to the caller's list out of this adapter; the argument
        // itself must be non-null.
        this.options = new ArrayList<String>();
        this.options.addAll(options);
        inflater = LayoutInflater.from(context);
        this.selectedValue = selectedValue;
        if (defaultSelected) {
            selectedIndex = 0;
        } else {
            selectedIndex = -1;
        }
        // A match ignoring case overrides the default, and with duplicates the last match wins;
        // for example, options Math and English with selectedValue english give index 1 even when
        // defaultSelected is true. A null selectedValue matches nothing and leaves the default.
        for (int i = 0, size = options.size(); i < size; i++) {
            if (options.get(i).equalsIgnoreCase(selectedValue)) {
                selectedIndex = i;
            }
        }
    }

    @Override
    public View getView(final int position, View view, ViewGroup viewGroup) {
        ViewHolder holder;
        if (view == null) {
            holder = new ViewHolder();
            // Inflated without a parent and reused through the ViewHolder tag, so each bind
            // rewrites the text, highlight, listener and label visibility.
            view = inflater.inflate(R.layout.item_teachers_filter, null);

            holder.packageLabel = (TextView) view.findViewById(R.id.item_taocan);
            holder.label = (TextView) view.findViewById(R.id.item_teachers_filter_tv);
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }
        String option = getOption(position);
        if (option != null) {
            holder.label.setText(option);

            boolean selected = (position == selectedIndex);
            holder.label.setSelected(selected);
            // Only the position goes out; selectedIndex stays unchanged until setSelectedIndex is
            // called.
            holder.label.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (filterListener != null) {
                        filterListener.onPositionSelected(position);
                    }
                }
            });
            // Read on every bind, so a changed preference shows after the next redraw.
            String packageGrades = AppPreferences.getInstance().getString("whiteborad_package_grades", "");
            // This is a plain substring test, so an option also counts when it occurs inside a
            // longer name in that string.
            boolean hasPackage = (isPackageMode() && packageGrades.indexOf(option) != -1);
            holder.packageLabel.setVisibility((hasPackage ? View.VISIBLE : View.GONE));
        }
        return view;
    }

    public void setFilterListener(PositionCallback filterListener) {
        this.filterListener = filterListener;
    }

    public void setSelectedIndex(int selectedIndex) {
        this.selectedIndex = selectedIndex;
        // The redraw moves the highlight to the new row.
        notifyDataSetChanged();
    }

    static class ViewHolder {
        TextView packageLabel;
        TextView label;
    }
}
