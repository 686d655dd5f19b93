/*
 * Backs a single-choice list of prompts for calling a teacher, where each row shows a selectable
 * button and the item's message. The constructor preselects the first item. Tapping a row or its
 * button goes to selectItem, which clears every other item's isChecked flag and redraws the list.
 * The flags live on the item objects themselves, so getCheckedItem reads the same state the rows
 * render.
 */
package unnamed;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obtezo.toptutor.R;
import com.obtezo.zuoyeshenqi.afanti.pojo.InformOnlinePrepareItem;

import java.util.List;

/**
 * 呼老师提示Adapter
 */

public class CallTeacherAdapter extends BaseAdapter {

    private Context context;
    private List<InformOnlinePrepareItem> items;

    public CallTeacherAdapter(Context context, List<InformOnlinePrepareItem> items) {
        this.context = context;
        this.items = items;
        // Preselects the first entry so that a non-empty list starts with a choice; items must be
        // non-null here because size() is called on it directly.
        if (items.size() > 0) {
            items.get(0).isChecked = true;
        }
    }

    @Override
    public int getCount() {
        return items == null ? 0 : items.size();
    }

    @Override
    public Object getItem(int position) {
        return getPrepareItem(position);
    }

    public InformOnlinePrepareItem getPrepareItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        CallTeacherHolder holder = null;
        if (convertView == null) {
            convertView = LayoutInflater.from(context)
                    .inflate(R.layout.item_call_teacher, null);
            holder = new CallTeacherHolder();
            holder.itemLayout = (LinearLayout) convertView.findViewById(R.id.item_layout);
            holder.checkBox = (Button) convertView.findViewById(R.id.item_cbx);
            holder.textView = (TextView) convertView.findViewById(R.id.item_txt);
            convertView.setTag(holder);
        } else {
            holder = (CallTeacherHolder) convertView.getTag();
        }

        final InformOnlinePrepareItem item = getPrepareItem(position);
        if (item != null) {
            holder.checkBox.setSelected(item.isChecked);
            holder.textView.setText(item.getMsg());

            // Both listeners are reattached on every bind because a recycled row would otherwise
            // keep listeners that capture the item it showed before.
            holder.checkBox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    selectItem(item);
                }
            });

            holder.itemLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    selectItem(item);
                }
            });
        }

        return convertView;
    }

    /**
     * 选中该项，取消其余选中，并刷新列表
     *
     * @param item
     */
    private void selectItem(InformOnlinePrepareItem item) {
        // Tapping the item that is already checked does nothing and skips a redraw; otherwise all
        // flags are cleared before one is set, so at most one item stays checked.
        if (!item.isChecked) {
            for (InformOnlinePrepareItem prepareItem : items) {
                prepareItem.isChecked = false;
            }
            item.isChecked = true;
            notifyDataSetChanged();
        }
    }

    /**
     * @return 获取选中的呼叫老师提示
     */
    public InformOnlinePrepareItem getCheckedItem() {
        // Returns the first checked item in list order, or null when the list is empty or nothing
        // is checked.
        for (InformOnlinePrepareItem item : items) {
            if (item.isChecked) {
                return item;
            }
        }
        return null;
    }

    static class CallTeacherHolder {
        LinearLayout itemLayout;
        Button checkBox;
        TextView textView;
    }
}
