/*
 * Lists a student's teachers with avatar, name, level and subject, recycling row views through
 * TeacherViewHolder. A tap on a row is passed to the TeacherClickListener given to the
 * constructor, with that row's teacher. setTeachers swaps the list and refreshes; a null list is
 * allowed and gives zero rows.
 */
package unnamed;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obtezo.toptutor.R;
import com.obtezo.zuoyeshenqi.afanti.pojo.StudentTeacher;
import com.obtezo.zuoyeshenqi.afanti.view.CircleImageView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;

import java.util.List;

public class TeacherListAdapter extends BaseAdapter {

    /**
     * Public and replaceable through setTeachers; getCount and getItem treat null as empty.
     */
    public List<StudentTeacher> teachers;
    private Context context;
    private LayoutInflater inflater;
    private DisplayImageOptions imageOptions;

    private TeacherListAdapter.TeacherClickListener clickListener;

    public TeacherListAdapter(Context context, List<StudentTeacher> teachers, TeacherClickListener listener) {
        this.context = context;
        this.teachers = teachers;
        inflater = LayoutInflater.from(context);
        // 图片显示设置
        imageOptions = new DisplayImageOptions.Builder()
                .showImageOnLoading(R
                        .drawable.teachers_item_head_bg)
                .showImageForEmptyUri(R.drawable.teachers_item_head_bg)
                .showImageOnFail(R.drawable.teachers_item_head_bg)
                .cacheInMemory(true).cacheOnDisk(true).build();
        clickListener = listener;
    }

    @Override
    public int getCount() {
        return teachers != null ? teachers.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        return teachers != null ? teachers.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        // Uses the position itself as the id, since rows have no id of their own.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        TeacherViewHolder holder;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.item_customization, null);
            holder = createHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (TeacherViewHolder) convertView.getTag();
        }

        // A null entry skips all binding, so the row keeps whatever the recycled view last showed.
        final StudentTeacher teacher = teachers.get(position);
        if (teacher != null) {
            // The row position is passed to AvatarLoader together with the photo URL.
            AvatarLoader.showAvatarImage(holder.icon, teacher.getPhotoUrl(), position);
            holder.nameText.setText(teacher.getName());
            holder.levelText.setText(teacher.getLevel());
            holder.subjectText.setText(teacher.getSubject());
            // A new listener is set on every bind so the tap reports this row's teacher, not the
            // one a recycled view was first bound to; a null clickListener makes the tap do
            // nothing.
            holder.layout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (clickListener != null) clickListener.onTeacherSelected(teacher);
                }
            });
        }
        return convertView;
    }

    /**
     * Accepts null, after which getCount returns 0; notifyDataSetChanged makes the list redraw
     * with the new data.
     */
    public void setTeachers(List<StudentTeacher> teachers) {
        this.teachers = teachers;
        notifyDataSetChanged();
    }

    private TeacherViewHolder createHolder(View convertView) {
        TeacherViewHolder holder = new TeacherViewHolder();
        holder.layout = (RelativeLayout) convertView.findViewById(R.id.item_customization_layout);
        holder.icon = (CircleImageView) convertView.findViewById(R.id.customization_icon);
        holder.nameText = (TextView) convertView.findViewById(R.id.item_customization_name);
        holder.levelText = (TextView) convertView.findViewById(R.id.item_customization_level);
        holder.subjectText = (TextView) convertView.findViewById(R.id.item_customization_subject);
        return holder;
    }

    static class TeacherViewHolder {
        RelativeLayout layout;
        CircleImageView icon;
        TextView nameText;
        TextView levelText;
        TextView subjectText;
    }

    public interface TeacherClickListener {
        void onTeacherSelected(StudentTeacher teacher);
    }
}
