/*
 * Shows a row of teacher avatars from a list of Teacher objects, one circular image per position.
 * getView reuses each row's holder, makes the row background transparent and passes the teacher's
 * image URL and position to AvatarLoader. setTeachers swaps in a new list and refreshes, but only
 * when that list has entries.
 */
package unnamed;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.obtezo.toptutor.R;
import com.obtezo.zuoyeshenqi.afanti.basicclass.Teacher;
import com.obtezo.zuoyeshenqi.afanti.view.CircleImageView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;

import java.util.List;

/**
 * 老师头像适配器
 */

public class TeacherAvatarAdapter extends BaseAdapter {

    private Context context;

    private List<Teacher> teachers;
    private LayoutInflater inflater;

    public TeacherAvatarAdapter(Context context, List<Teacher> teachers) {
        this.context = context;
        // Kept by reference. A null list gives a count of zero, not an error.
        this.teachers = teachers;
        this.inflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        return (teachers != null) ? teachers.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        // Positions at or past the end return null, and getView then returns the view without
        // loading an image.
        return (teachers != null && teachers.size() > position) ?
                teachers.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    static class TeacherAvatarHolder {
        CircleImageView avatar;
    }

    @Override
    public View getView(final int position, View view, ViewGroup parent) {
        // The holder keeps the looked-up avatar view in the row's tag, so findViewById runs only
        // when a row is first inflated.
        final TeacherAvatarHolder holder;
        if (view == null) {
            holder = new TeacherAvatarHolder();
            view = inflater.inflate(R.layout.item_teachers_main_header_att, null);
            holder.avatar = (CircleImageView) view.findViewById(R.id.item_teachers_main_att_iv_headImg);
            view.setTag(holder);
        } else {
            holder = (TeacherAvatarHolder) view.getTag();
        }

        Teacher teacher = (Teacher) getItem(position);
        if (teacher != null) {
            DisplayImageOptions options = new DisplayImageOptions.Builder()
                    .showImageOnLoading(R.drawable.teachers_item_head_bg)
                    .showImageForEmptyUri(R.drawable.teachers_item_head_bg)
                    .showImageOnFail(R.drawable.teachers_item_head_bg)
                    .cacheInMemory(true)
                    .cacheOnDisk(true)
                    .build();
            // Set on every bind, so a recycled row also ends up transparent.
            view.setBackgroundColor(Color.TRANSPARENT);
            AvatarLoader.showAvatarImage(holder.avatar, teacher.getImageUrl(), position);
        }
        return view;
    }

    public void setTeachers(List<Teacher> teachers) {
        // An empty list is ignored, so the current teachers stay on screen.
        if (teachers.size() != 0) {
            this.teachers = teachers;
            this.notifyDataSetChanged();
        }
    }
}
