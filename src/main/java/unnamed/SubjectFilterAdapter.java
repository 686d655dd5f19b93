/*
 * Displays a list of strings as selectable labels with one selected index. The constructor copies
 * the given strings and starts from defaultIndex. Each bound label gets a click listener that
 * calls setSelectedIndex, which tells the listener, stores the index and redraws so that exactly
 * the matching label shows as selected. The multiSelect flag is only stored and returned here.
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

public class SubjectFilterAdapter extends BaseAdapter {
	public List<String> items;
	private LayoutInflater inflater;
	private Context context;
	public int selectedIndex;// 选择的item的index
	private boolean multiSelect;// 是否多选
	private PositionCallback listener;

	public SubjectFilterAdapter(Context context, List<String> items, int defaultIndex) {
		this.context = context;
		// Copies the strings so that later changes to the caller's list do not change what the
		// adapter shows.
		this.items = new ArrayList<>();
		this.items.addAll(items);
		inflater = LayoutInflater.from(context);
		selectedIndex = defaultIndex;
	}

	public void setListener(PositionCallback listener) {
		this.listener = listener;
	}

	public int getSelectedIndex() {
		return selectedIndex;
	}

	public void setSelectedIndex(int position) {
		if (listener != null) {
			// The listener runs before selectedIndex changes, so getSelectedIndex inside the
			// callback still returns the previous index.
			listener.onPositionSelected(position);
		}
		selectedIndex = position;
		this.notifyDataSetChanged();
	}

	public boolean isMultiSelect() {
		return multiSelect;
	}

	public void setMultiSelect(boolean multiSelect) {
		this.multiSelect = multiSelect;
	}

	@Override
	public int getCount() {
		return items != null ? items.size() : 0;
	}

	@Override
	public Object getItem(int index) {
		// An index at or past the end returns null, and getView then skips binding that row.
		return items != null && items.size() > index ? items.get(index) : null;
	}

	@Override
	public long getItemId(int id) {
		return id;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		SubjectViewHolder holder;
		if (null == convertView) {
			holder = new SubjectViewHolder();
			convertView = inflater.inflate(R.layout.list_cell_live_subject, null);
			holder.label = (TextView) convertView.findViewById(R.id.item_teachers_filter_tv);
			convertView.setTag(holder);
		} else {
			holder = (SubjectViewHolder) convertView.getTag();
		}
		String item = (String) getItem(position);
		if (item != null) {
            holder.label.setText(item);
            // Comparing each position with selectedIndex means a default index of -1, or any index
            // outside the list, leaves every label unselected.
            boolean selected = position == selectedIndex;
            holder.label.setSelected(selected);
            holder.label.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    setSelectedIndex(position);
                }
            });
        }
		return convertView;
	}

    static class SubjectViewHolder {
        TextView label;
    }
}
