/*
 * Shows a list of strings as single text rows in white. It can be built from a list or from one
 * string, which is wrapped in a new one-element list.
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

import java.util.ArrayList;
import java.util.List;

public class SimpleCornerAdapter extends BaseAdapter {

    private LayoutInflater inflater;
    private List<String> items;

    public SimpleCornerAdapter(List<String> items, Context context) {
        inflater = LayoutInflater.from(context);
        // The list is kept by reference, so changes the caller makes to it appear after the list
        // is refreshed.
        this.items = items;
    }

    public SimpleCornerAdapter(String item, Context context) {
        inflater = LayoutInflater.from(context);
        this.items = new ArrayList<String>();
        items.add(item);
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = inflater.inflate(R.layout.simple_corner_item, null);
            holder.textView = (TextView) convertView.findViewById(R.id.tvSimpleCornerItem);
            // Set once at inflation because the colour never changes; recycled rows only need new
            // text.
            holder.textView.setTextColor(Color.argb(255, 255, 255, 255));
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        holder.textView.setText(items.get(position));
        return convertView;
    }

    public final class ViewHolder {
        public TextView textView;
    }
}
