package unnamed;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.obtezo.toptutor.R;

import java.util.List;

/**
 * The rows of the About screen, one line of text each.
 */
public class AboutAdapter extends BaseAdapter {

    private List<String> items;
    private LayoutInflater inflater;

    public AboutAdapter(List<String> items, Context context) {
        this.items = items;
        this.inflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.item_about, parent, false);
        }
        ((TextView) convertView).setText(items.get(position));
        return convertView;
    }
}
