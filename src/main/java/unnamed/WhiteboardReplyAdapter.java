/*
 * Lists reply strings in single-text rows, reusing inflated rows through a view holder. setItems
 * swaps in a new list and redraws.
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

public class WhiteboardReplyAdapter extends BaseAdapter {
    private Context context;
    private List<String> items;
    private LayoutInflater inflater;

    public WhiteboardReplyAdapter(Context context, List<String> items) {
        this.context = context;
        this.items = items;
        this.inflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        // items must be non-null, because its size is read directly.
        return items.size();
    }

    @Override
    public Object getItem(int i) {
        return getReply(i);
    }

    public String getReply(int position) {
        // Positions outside 0..size-1 return null. For example, with 3 items, position 3 gives
        // null.
        return (position >= 0 && position <= items.size() - 1) ? items.get(position) : null;
    }

    @Override
    public long getItemId(int i) {
        return 0;
    }

    @Override
    public View getView(int i, View view, ViewGroup parent) {
        WhiteboardReplyViewHolder holder;
        if (view == null) {
            holder = new WhiteboardReplyViewHolder();
            view = inflater.inflate(R.layout.item_whiteboard_working_replies, null);
            holder.text = (TextView) view.findViewById(R.id.item_replies_txt);
            view.setTag(holder);
        } else {
            holder = (WhiteboardReplyViewHolder) view.getTag();
        }

        String item = getReply(i);
        // A null or empty reply leaves the holder's text unchanged, so a recycled row keeps its
        // earlier text and visibility.
        if (!TextUtils.isEmpty(item)) {
            holder.text.setVisibility(View.VISIBLE);
            holder.text.setText(item);
        }

        return view;
    }

    public void setItems(List<String> items) {
        // Replaces the list reference rather than copying it, then tells the list to redraw every
        // row.
        this.items = items;
        notifyDataSetChanged();
    }

    static class WhiteboardReplyViewHolder {
        public TextView text;
    }
}
