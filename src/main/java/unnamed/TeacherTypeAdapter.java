/*
 * Lists teacher types with an icon, a level and a price, and stores the selection as a flag inside
 * each TeacherInfoPojo instead of as an index. The constructor flags every type whose level
 * matches the given level, ignoring case. A click only reports the position to the
 * PositionCallback. The selection changes when the caller passes the chosen type to selectType,
 * which clears all flags, sets the new one and refreshes.
 */
package unnamed;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obtezo.toptutor.R;
import com.obtezo.zuoyeshenqi.afanti.pojo.TeacherInfoPojo;
import com.obtezo.zuoyeshenqi.afanti.view.CircleImageView;

import java.util.List;

/**
 * 老师类型过滤器
 */

public class TeacherTypeAdapter extends BaseAdapter {

    private LayoutInflater inflater;
    private PositionCallback listener;
    private String selectedLevel;
    /**
     * Held by reference, so the isSelected flags written here land on the caller's objects.
     */
    private List<TeacherInfoPojo> teacherTypes;

    public TeacherTypeAdapter(Context context, List<TeacherInfoPojo> teacherTypes, String selectedLevel) {
        inflater = LayoutInflater.from(context);
        this.teacherTypes = teacherTypes;
        this.selectedLevel = selectedLevel;
        for (TeacherInfoPojo type : teacherTypes) {
            // More than one type can be flagged if several levels match. Types with an empty level
            // are never flagged.
            if (!TextUtils.isEmpty(type.level) && type.level.equalsIgnoreCase(selectedLevel)) {
                type.isSelected = true;
            }
        }
    }

    @Override
    public int getCount() {
        return teacherTypes.size();
    }

    @Override
    public Object getItem(int position) {
        return getTeacherType(position);
    }

    public TeacherInfoPojo getTeacherType(int position) {
        // List.get throws for positions outside the list, so getView's null check only covers null
        // entries.
        return teacherTypes.get(position);
    }

    static class TypeHolder {
        public CircleImageView icon;

        public TextView level;

        public TextView price;

        private LinearLayout layout;
    }

    @Override
    public long getItemId(int position) {
        // Every item reports the id 0, whatever its position.
        return 0;
    }

    @Override
    public View getView(final int position, View view, ViewGroup parent) {
        TypeHolder holder;
        if (view == null) {
            holder = new TypeHolder();
            view = inflater.inflate(R.layout.item_teacher_type, null);
            holder.layout = (LinearLayout) view.findViewById(R.id.item_type_layout);
            holder.icon = (CircleImageView) view.findViewById(R.id.item_teacher_type_icon);
            holder.level = (TextView) view.findViewById(R.id.item_teacher_type_level);
            holder.price = (TextView) view.findViewById(R.id.item_teacher_type_price);

            view.setTag(holder);
        } else {
            holder = (TypeHolder) view.getTag();
        }

        TeacherInfoPojo type = getTeacherType(position);
        if (type != null) {
            holder.level.setText(type.level);
            holder.price.setText(type.price);
            // The level text's selected state follows the stored flag, so the refresh in
            // selectType redraws the highlight.
            holder.level.setSelected(type.isSelected);
            AvatarLoader.showAvatarImage(holder.icon, type.portrait, position);
            holder.layout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Nothing is selected here. The caller decides, and applies the choice by
                    // calling selectType.
                    if (listener != null) {
                        listener.onPositionSelected(position);
                    }
                }
            });
        }
        return view;
    }

    public void setListener(PositionCallback listener) {
        this.listener = listener;
    }

    private void clearSelection() {

        for (TeacherInfoPojo type : teacherTypes) {
            type.isSelected = false;
        }
    }

    public void selectType(TeacherInfoPojo selectedType) {
        // Choosing a type that is already flagged does nothing, not even a refresh. Otherwise
        // every flag in the list is cleared before the chosen type is flagged.
        if (!selectedType.isSelected) {
            clearSelection();
            selectedType.isSelected = true;
            notifyDataSetChanged();
        }
    }
}
