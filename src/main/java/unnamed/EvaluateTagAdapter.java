/*
 * Shows tag buttons from parallel arrays of ids and labels and lets the user toggle at most three
 * of them. Chosen tags are kept in a map from id to label. Each bind reads a button's selected
 * state from that map, and each click changes the map and calls notifyDataSetChanged so every
 * button is redrawn. Callers read the result as joined id or name strings. updateData swaps both
 * arrays and empties the selection.
 */
package unnamed;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;

import com.obtezo.toptutor.R;
import com.obtezo.zuoyeshenqi.afanti.pojo.EvaluateTag;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class EvaluateTagAdapter extends BaseAdapter {
    private LayoutInflater inflater;

    private List<EvaluateTag> tags;
    /**
     * Entry i of labels pairs with ids[i]. ids must be at least as long as labels, because the row
     * count comes from labels alone.
     */
    private String[] labels;
    private int[] ids;

    // <K(id), V(label)>
    private HashMap<Integer, String> selectedTags;

    public EvaluateTagAdapter(Context context, int[] ids, String[] labels) {
        inflater = LayoutInflater.from(context);
        this.ids = ids;
        this.labels = labels;
        this.selectedTags = new HashMap<>();
    }

    @Override
    public int getCount() {
        // A null labels array gives zero rows.
        return labels == null ? 0 : labels == null ? 0 : labels.length;
    }

    public String getLabel(int i) {
        // This returns null for a null or empty array; any other out-of-range index throws.
        return labels == null || labels.length == 0 ? null : labels[i];
    }

    @Override
    public Object getItem(int i) {
        return getLabel(i);
    }

    @Override
    public long getItemId(int i) {
        return 0;
    }

    static class ViewHolder {
        public Button tagButton;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        ViewHolder viewHolder = null;
        if (view == null) {
            viewHolder = new ViewHolder();
            view = inflater.inflate(R.layout.item_evaluation_teacher, null);
            viewHolder.tagButton = (Button) view.findViewById(R.id.item_tag);
            view.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) view.getTag();
        }

        final String label = getLabel(i);
        // ids[i] is read before the label check, so ids must cover every position in labels.
        final int id = ids[i];
        if (!TextUtils.isEmpty(label)) {
            viewHolder.tagButton.setText(label);
            viewHolder.tagButton.setSelected(selectedTags.containsKey(id));

            // The click takes its toggle direction from this snapshot. The snapshot stays current
            // because every change calls notifyDataSetChanged, which rebinds the button.
            final boolean selected = viewHolder.tagButton.isSelected();
            viewHolder.tagButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (selected) {
                        selectedTags.remove(id);
                        notifyDataSetChanged();
                    } else if (getSelectedCount() < 3) {
                        selectedTags.put(id, label);
                        notifyDataSetChanged();
                    } else {
                        // The toast tells the user that at most three tags may be chosen.
                        ToastUtils2.showLong("至多选择3个标签");
                    }
                }
            });
        }

        return view;
    }

    private int getIdAt(int i) {
        return ids == null || i < 0 || i > ids.length ? 0 : ids[i];
    }

    private String getLabelAt(int i) {
        return labels == null || i < 0 || i > labels.length ? null : labels[i];
    }

    public void updateData(int[] ids, String[] labels) {
        // If either array is null or empty, the call does nothing, and the old data and selection
        // stay.
        if (ids == null || ids.length == 0 || labels == null || labels.length == 0) {
            return;
        }

        this.ids = ids;
        this.labels = labels;
        // The selection is emptied so the map only holds ids from the current arrays.
        selectedTags.clear();

        notifyDataSetChanged();
    }

    public int getSelectedCount() {
        return selectedTags.size();
    }

    public boolean hasSelection() {
        return getSelectedCount() > 0;
    }

    public String getSelectedIdsString() {
        StringBuffer values = new StringBuffer();
        // HashMap iteration order is unspecified, so the ids need not follow display or click
        // order. For example, with ids 3 and 7 chosen, the result is "3-7" or "7-3".
        for (Map.Entry<Integer, String> entry : selectedTags.entrySet()) {
            values.append(entry.getKey().intValue()).append("-");
        }
        // This trims the trailing dash, so one id gives "5-" then "5". With nothing chosen, the
        // buffer stays empty and "" is returned.
        if (values.length() > 1) {
            values.delete(values.length() - 1, values.length());
        }
        return values.toString();
    }

    public String getSelectedNamesString() {
        StringBuffer value = new StringBuffer();
        // Names are joined with commas, for example "A,B". If the map is not changed between the
        // two calls, they follow the same order as getSelectedIdsString.
        for (Map.Entry<Integer, String> entry : selectedTags.entrySet()) {
            value.append(entry.getValue()).append(",");
        }
        if (value.length() > 1) {
            value.delete(value.length() - 1, value.length());
        }
        return value.toString();
    }
}
