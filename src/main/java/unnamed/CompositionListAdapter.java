/*
 * Backs a ListView with the caller's List of Paper objects, which is read live on every call, so
 * changes to that list appear once the adapter is notified. getView fills the title, the chips and
 * the summary from the item at the given position.
 */
package unnamed;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obtezo.toptutor.R;
import com.obtezo.zuoyeshenqi.afanti.utils.ObtezoUtils;

import java.util.List;

/**
 * Shows one row per Paper: the title, a row of tag chips and the summary. Row views are
 * recycled through ViewHolder.
 */
public class CompositionListAdapter extends BaseAdapter {
    private Context context;
    private List<Paper> items;

    public CompositionListAdapter(Context context, List<Paper> items) {
        this.context = context;
        this.items = items;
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
        // The position doubles as the id, so ids are not stable when the list changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;

        if (convertView == null) {
            // Inflated with no parent, so the root layout params from the XML are not applied; the
            // holder is cached as the view tag so a reused row skips findViewById.
            convertView = LayoutInflater.from(context).inflate(R.layout.item_composition_list, null, false);
            holder = new ViewHolder();

            holder.title = (TextView) convertView.findViewById(R.id.item_title);
            holder.tagLayout = (LinearLayout) convertView.findViewById(R.id.item_tag_layout);
            holder.abstractText = (TextView) convertView.findViewById(R.id.item_abstract);

            convertView.setTag(holder);

        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        holder.title.setText(items.get(position).title);

        List<String> tags = items.get(position).tags;
        // A recycled row still carries the previous item's chips, so they are cleared before the
        // new TagViews are added.
        holder.tagLayout.removeAllViews();

        for (int i = 0; i < tags.size(); i++) {
            TagView tagView = new TagView(context);
            tagView.setText(tags.get(i));
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            // The first chip gets a 3dp left margin and later ones get 7dp; three tags give
            // margins of 3, 7 and 7 dp, converted to pixels.
            if (i == 0) {
                params.leftMargin = ObtezoUtils.dpToPx(3);
            } else {
                params.leftMargin = ObtezoUtils.dpToPx(7);
            }
            holder.tagLayout.addView(tagView, params);
        }

        holder.abstractText.setText(items.get(position).summary);

        return convertView;
    }

    class ViewHolder {
        TextView title;
        LinearLayout tagLayout;
        TextView abstractText;
    }
}
