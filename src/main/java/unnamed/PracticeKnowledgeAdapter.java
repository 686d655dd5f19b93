/*
 * Backs a list of knowledge points and shows each point's name in its own row. setItems can swap
 * the list later, which redraws the rows.
 */
package unnamed;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.obtezo.toptutor.R;
import com.obtezo.zuoyeshenqi.afanti.practice.pojo.PracticeKnowledgePojo;

import java.util.List;

/**
 * The knowledge points of a grade and subject, one row each with the point's name.
 */
public class PracticeKnowledgeAdapter extends BaseAdapter {
    private final Context context;
    private List<PracticeKnowledgePojo> items;

    public PracticeKnowledgeAdapter(Context context, List<PracticeKnowledgePojo> items) {
        this.context = context;
        this.items = items;
    }

    /**
     * A null list is allowed and shows no rows; notifyDataSetChanged makes the view ask again for
     * the count and the rows.
     */
    public void setItems(List<PracticeKnowledgePojo> items) {
        this.items = items;
        notifyDataSetChanged();
    }

    /**
     * Typed access for callers; throws for a position outside the list.
     */
    public PracticeKnowledgePojo getItemAt(int position) {
        return items.get(position);
    }

    @Override
    public int getCount() {
        return items == null ? 0 : items.size();
    }

    @Override
    public Object getItem(int position) {
        return getItemAt(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            // attachToRoot is false because the list view adds the row itself; the parent still
            // supplies the layout parameters.
            convertView = LayoutInflater.from(context).inflate(R.layout.item_practice_knowledge, parent, false);
        }
        TextView name = (TextView) convertView.findViewById(R.id.practice_knowledge_name);
        name.setText(getItemAt(position).name);
        return convertView;
    }
}
