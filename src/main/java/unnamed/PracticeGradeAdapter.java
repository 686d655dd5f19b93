/*
 * Backs a list of subjects for one grade, pairing each name with an icon by position and turning a
 * tap into the launch of a question-list screen. The constructor and updateData accept names and
 * icons only when both are non-null and of equal length, so the two stay aligned index for index.
 * When that check fails, the earlier lists are kept. Each row's click handler captures the row's
 * name and the adapter's gradeIndex, which picks one of two activities and is also passed along as
 * an extra.
 */
package unnamed;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obtezo.toptutor.R;
import com.obtezo.zuoyeshenqi.afanti.practice.PracticeQuestionListActivity;
import com.obtezo.zuoyeshenqi.afanti.practice.PracticeQuestionNewListActivity;

import java.util.List;

/**
 * 练习科目列表适配器
 *
 */
public class PracticeGradeAdapter extends BaseAdapter {

    private Context context;

    private LayoutInflater inflater;

    /**
     * Grade chosen by the caller. A value at or below 5 sends taps to the new-style list activity,
     * and a higher value sends them to the other one.
     */
    private int gradeIndex;
    private List<String> names;
    private int[] icons;

    @Override
    public Object getItem(int position) {
        return getName(position);
    }

    public PracticeGradeAdapter(Context context, int gradeIndex, List<String> names, int[] icons) {
        this.context = context;
        this.inflater = LayoutInflater.from(this.context);

        this.gradeIndex = gradeIndex;
        // When the lists are rejected here, names stays null, so getCount reports 0 and no row is
        // ever built.
        if (names != null && icons != null && names.size() == icons.length) {
            this.names = names;
            this.icons = icons;
        }
    }

    @Override
    public int getCount() {
        return names != null ? names.size() : 0;
    }

    public String getName(int position) {
        return names != null ? names.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0, so ids cannot tell rows apart.
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final ViewHolder holder;

        // Rows are recycled. A view is inflated and its holder cached in the tag only the first
        // time, and later calls reuse the tagged holder.
        if (null == convertView) {
            convertView = inflater.inflate(R.layout.item_practice_grade, parent, false);
            holder = new ViewHolder();
            holder.layout = (RelativeLayout) convertView.findViewById(R.id.item_practice_layout);
            holder.icon = (ImageView) convertView.findViewById(R.id.item_practice_img);
            holder.label = (TextView) convertView.findViewById(R.id.item_practice_txt);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        final String name = getName(position);
        holder.label.setText(name);
        // The bounds check keeps a row from reading past the icon array. When it is skipped, the
        // view keeps whatever image it already had.
        if (position < icons.length) {
            holder.icon.setImageResource(icons[position]);
        }
        // A fresh listener is set on every bind, so a recycled row always carries the name of the
        // position it now shows.
        holder.layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 启动科目知识点列表页
                Intent intent = new Intent();
                // Example: gradeIndex 3 opens PracticeQuestionNewListActivity, while gradeIndex 6
                // opens PracticeQuestionListActivity.
                if (gradeIndex <= 5) {
                    intent.setClass(context, PracticeQuestionNewListActivity.class);
                } else {
                    intent.setClass(context, PracticeQuestionListActivity.class);
                }
                intent.putExtra("subject", name);
                intent.putExtra("grade_index", gradeIndex);
                context.startActivity(intent);
            }
        });

        return convertView;
    }

    class ViewHolder {

        RelativeLayout layout;
        ImageView icon;
        TextView label;
    }


    public void updateData(int gradeIndex, List<String> names, int[] icons) {
        // Unlike the constructor, gradeIndex here changes only when the lists pass the check.
        // notifyDataSetChanged runs either way.
        if (names != null && icons != null && names.size() == icons.length) {
            this.gradeIndex = gradeIndex;
            this.names = names;
            this.icons = icons;
        }

        notifyDataSetChanged();
    }
}
