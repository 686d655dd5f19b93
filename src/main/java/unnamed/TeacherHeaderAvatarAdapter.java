/*
 * Shows a row of avatars for TeacherBasePojo items, where each position displays one circular
 * image that AvatarLoader loads from user_photo_url. The list is held by reference, and getCount
 * and getItem tolerate a null list. setTeachers replaces the list and refreshes only when the new
 * list is non-empty.
 */
package unnamed;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.obtezo.toptutor.R;
import com.obtezo.zuoyeshenqi.afanti.pojo.TeacherBasePojo;
import com.obtezo.zuoyeshenqi.afanti.view.CircleImageView;

import java.util.List;

/**
 * 老师头像适配器
 */

public class TeacherHeaderAvatarAdapter extends BaseAdapter {

    private Context context;

    private List<TeacherBasePojo> teachers;
    private LayoutInflater inflater;

    public TeacherHeaderAvatarAdapter(Context context, List<TeacherBasePojo> teachers) {
        this.context = context;
        this.teachers = teachers;
        this.inflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        return (teachers != null) ? teachers.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        // Positions at or above the size give null, and the row is then left unbound.
        return (teachers != null && teachers.size() > position) ?
                teachers.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    static class HeaderAvatarHolder {
        CircleImageView avatar;
    }

    @Override
    public View getView(final int position, View view, ViewGroup parent) {
        final HeaderAvatarHolder holder;
        if (view == null) {
            holder = new HeaderAvatarHolder();
            // Uses the same layout and ids as TeacherAvatarAdapter, so both adapters produce the
            // same kind of row view.
            view = inflater.inflate(R.layout.item_teachers_main_header_att, null);
            holder.avatar = (CircleImageView) view.findViewById(R.id.item_teachers_main_att_iv_headImg);
            view.setTag(holder);
        } else {
            holder = (HeaderAvatarHolder) view.getTag();
        }

        TeacherBasePojo teacher = (TeacherBasePojo) getItem(position);
        if (teacher != null) {
            AvatarLoader.showAvatarImage(holder.avatar, teacher.user_photo_url, position);
        }
        return view;
    }

    public void setTeachers(List<TeacherBasePojo> teachers) {
        // An empty list is ignored, so the previous avatars stay visible.
        if (teachers.size() != 0) {
            this.teachers = teachers;
            this.notifyDataSetChanged();
        }
    }
}
