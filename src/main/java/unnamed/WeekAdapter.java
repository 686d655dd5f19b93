/*
 * Shows an array of week names as a list with one TextView per row, and treats a null array as
 * empty.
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

public class WeekAdapter extends BaseAdapter {

    private Context context;
    private String[] weeks;

    @Override
    public Object getItem(int position) {
        return getWeek(position);
    }

    public WeekAdapter(Context context, String[] weeks) {
        this.context = context;
        this.weeks = weeks;
    }

    @Override
    public int getCount() {
        // A null array gives a count of 0, so the list shows no rows.
        return weeks != null ? weeks.length : 0;
    }

    public String getWeek(int position) {
        // Returns null when there is no array. An index outside the array throws
        // ArrayIndexOutOfBoundsException.
        return weeks != null ? weeks[position] : null;
    }

    @Override
    public long getItemId(int position) {
        // Every row has id 0.
        return 0;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        WeekViewHolder viewHolder;
        if (view == null) {
            view = LayoutInflater.from(context).inflate(R.layout.item_week, null);
            viewHolder = new WeekViewHolder();
            viewHolder.weekName = (TextView) view.findViewById(R.id.week_name);
            view.setTag(viewHolder);
        } else {
            viewHolder = (WeekViewHolder) view.getTag();
        }

        final String item = getWeek(position);
        // A null or empty entry skips setText, so a recycled row keeps the text it last showed.
        if (!TextUtils.isEmpty(item)) {
            viewHolder.weekName.setText(item);
        }

        return view;
    }

    static class WeekViewHolder {
        TextView weekName;
    }
}
