/*
 * Fills a list of numbered result cells, one per practice item, styled by answer state. A cell
 * with a non-empty submitted answer gets white text and a right or wrong background, depending on
 * whether its status is 1. An unanswered cell gets dark text and a neutral background. setItems
 * swaps in a new list and redraws.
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
 * 做题结果页列表适配器
 */
public class PracticeResultAdapter extends BaseAdapter {

    private Context context;

    private LayoutInflater inflater;

    private List<PracticeItemPojo> items;

    @Override
    public Object getItem(int position) {
        return getPracticeItem(position);
    }

    public PracticeResultAdapter(Context context, List<PracticeItemPojo> items) {
        this.context = context;
        this.inflater = LayoutInflater.from(this.context);
        this.items = items;
    }

    @Override
    public int getCount() {
        return items != null ? items.size() : 0;
    }

    public PracticeItemPojo getPracticeItem(int position) {
        return items != null ? items.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final ViewHolder holder;

        if (null == convertView) {
            convertView = inflater.inflate(R.layout.item_practice_result, parent, false);
            holder = new ViewHolder();
            holder.label = (TextView) convertView.findViewById(R.id.item_result_txt);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        PracticeItemPojo item = getPracticeItem(position);
        // A null item leaves the recycled cell's previous number and style untouched.
        if (item != null) {
            // 序号
            holder.label.setText(String.valueOf(position + 1));
            // 已作答样式
            if (!TextUtils.isEmpty(item.submit_answer)) {
                // Text color and background are both set in every branch, so a recycled cell never
                // keeps the previous item's style.
                holder.label.setTextColor(Color.parseColor("#FFFFFF"));
                // Only status 1 counts as right. Any other value on an answered item shows the
                // error background.
                if (item.status == 1) {
                    // 正确
                    holder.label.setBackgroundResource(R.drawable.practice_result_right);
                } else {
                    // 错误
                    holder.label.setBackgroundResource(R.drawable.practice_result_error);
                }
            } else {
                holder.label.setTextColor(Color.parseColor("#333333"));
                holder.label.setBackgroundResource(R.drawable.practice_result_normal);
            }
        }

        return convertView;
    }

    class ViewHolder {
        TextView label;
    }

    public void setItems(List<PracticeItemPojo> items) {
        this.items = items;
        notifyDataSetChanged();
    }
}
