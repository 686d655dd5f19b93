/*
 * Shows filter option names and highlights the one equal to selectedItem. Tapping a row reports
 * its name to the listener, makes it the selection and redraws. The short constructor leaves the
 * items and listener null, so setItems and setOnFilterListener are needed before rows can be shown
 * or tapped. clearSelection removes the highlight.
 */
package unnamed;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obtezo.toptutor.R;

import java.util.List;

public class TeacherFilterAdapter extends BaseAdapter {
    private Context context;
    private List<String> items;
    private String selectedItem;
    private OnFilterListener listener;

    public TeacherFilterAdapter(Context context, String selectedItem) {
        // This leaves the list and the listener unset.
        this(context, null, selectedItem, null);
    }

    public TeacherFilterAdapter(Context context, List<String> items, String selectedItem, OnFilterListener listener) {
        this.context = context;
        this.items = items;
        this.selectedItem = selectedItem;
        this.listener = listener;
    }

    public void setItems(List<String> items) {
        // No redraw happens here; the caller must call notifyDataSetChanged.
        this.items = items;
    }

    public void setOnFilterListener(OnFilterListener listener) {
        this.listener = listener;
    }

    @Override
    public int getCount() {
        return items == null ? 0 : items.size();
    }

    @Override
    public Object getItem(int i) {
        return items == null ? 0 : items.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    static class ViewHolder {
        TextView textView;
        RelativeLayout container;
    }

    @Override
    public View getView(final int position, View view, ViewGroup viewGroup) {
        ViewHolder viewHolder = null;
        if (null == view) {
            viewHolder = new ViewHolder();
            view = LayoutInflater.from(context).inflate(R.layout.item_teachers_filter, null);
            viewHolder.container = (RelativeLayout) view.findViewById(R.id.filter_item_main);
            viewHolder.textView = (TextView) view.findViewById(R.id.item_teachers_filter_tv);
            view.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) view.getTag();
        }
        String name = (String) getItem(position);
        viewHolder.textView.setText(name);
        // The match uses equals, so two rows with the same name would both be highlighted.
        if (null != selectedItem && name.equals(selectedItem)) {
            // The colours are full ARGB values with an opaque alpha. The unselected branch resets
            // both colour and background so recycled rows lose the highlight.
            viewHolder.textView.setTextColor(0xff0099dd);
            viewHolder.textView.setBackgroundResource(R.drawable.teachers_filter_pop_selected_bg);
        } else {
            viewHolder.textView.setTextColor(0xff2c3544);
            viewHolder.textView.setBackgroundColor(Color.WHITE);
        }

        // The listener is replaced on each bind, and the final position ties it to this bind. A
        // tap with no listener set throws NullPointerException. The listener runs before
        // selectedItem is updated, so during the callback the old selection is still stored.
        viewHolder.container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.onFilterSelected(items.get(position));
                selectedItem = items.get(position);
                notifyDataSetChanged();
            }
        });

        return view;
    }

    public void clearSelection() {
        // With a null selection no row matches in getView, so every row is drawn unselected.
        selectedItem = null;
        notifyDataSetChanged();
    }

    public interface OnFilterListener {
        public void onFilterSelected(String selectedName);
    }
}
