/*
 * Feeds a grid or list with one numbered cell per practice question, coloured by whether that
 * question holds a submitted answer. getCount and getView read the list each time they run, so a
 * newly answered question shows once the owner calls notifyDataSetChanged.
 */
package unnamed;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.obtezo.toptutor.R;
import com.obtezo.zuoyeshenqi.afanti.practice.pojo.PracticeItemPojo;

import java.util.List;

/**
 * The answer sheet before submitting: one numbered cell per question, marked once answered.
 */
public class PracticeAnswerAdapter extends BaseAdapter {

    private final LayoutInflater inflater;
    /**
     * Kept as passed in, with no setter; changes the caller makes to this list show on the next
     * refresh.
     */
    private final List<PracticeItemPojo> items;

    public PracticeAnswerAdapter(Context context, List<PracticeItemPojo> items) {
        this.inflater = LayoutInflater.from(context);
        this.items = items;
    }

    @Override
    public int getCount() {
        // A null list gives zero cells, so the view never asks getView or getItem for a row.
        return items == null ? 0 : items.size();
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
        // Both branches below set the colour and the background, so a recycled cell never keeps
        // the look of the question it showed before.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.item_practice_result, parent, false);
        }
        TextView label = (TextView) convertView.findViewById(R.id.item_result_txt);
        // Numbers start at 1: position 0 shows "1".
        label.setText(String.valueOf(position + 1));
        if (!TextUtils.isEmpty(items.get(position).submit_answer)) {
            label.setTextColor(Color.parseColor("#FFFFFF"));
            label.setBackgroundResource(R.drawable.practice_answer_done);
        } else {
            label.setTextColor(Color.parseColor("#333333"));
            label.setBackgroundResource(R.drawable.practice_result_normal);
        }
        return convertView;
    }
}
