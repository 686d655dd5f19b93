/*
 * Builds a teacher detail list. Position 0 is a header with avatar, name, gender, counts and entry
 * points, and each later position shows one key/value pair taken from the teacher's info maps.
 * getCount counts the valid pairs and caches the total in rowCount, which bindRowView later uses
 * to style the last row. createView picks the header or row binder from getItemViewType. Teacher
 * category decides whether the tutor bar and the live course entry appear, teacher type decides
 * whether the count texts are visible, and clicks open the comment or live course screens through
 * the hosting activity.
 */
package unnamed;

import android.content.Intent;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obtezo.toptutor.R;
import com.obtezo.zuoyeshenqi.afanti.activity.BackActionBarActivity;
import com.obtezo.zuoyeshenqi.afanti.activity.TeacherCommentActivity;
import com.obtezo.zuoyeshenqi.afanti.activity.TeacherLivesActivity;
import com.obtezo.zuoyeshenqi.afanti.basicclass.Teacher;
import com.obtezo.zuoyeshenqi.afanti.view.CircleImageView;
import com.obtezo.zuoyeshenqi.afanti.view.FollowImageButton;
import com.obtezo.zuoyeshenqi.afanti.view.SexualImageView;

import java.util.List;
import java.util.Map;

/**
 * 老师详情适配器
 * 负责管理老师基本页面的listView的显示;
 */

public class TeacherInfoAdapter extends SkinAwareAdapter {
    // 上下文环境;
    private BackActionBarActivity activity;
    /**
     * 老师对象
     */
    private Teacher teacher = null;

    private LayoutInflater inflater;
    /**
     * Written by getCount and read by bindRowView, so row styling depends on getCount having run
     * for the current data.
     */
    private int rowCount;
    /**
     * Only position 0 uses the header type, and every other position uses the row type.
     */
    private static final int VIEW_TYPE_HEADER = 0;
    private static final int VIEW_TYPE_ROW = 1;
    private static final int VIEW_TYPE_SPARE = 2;

    /**
     * 构造函数
     *
     * @param teacher  老师对象
     * @param activity 上下文环境;
     */
    public TeacherInfoAdapter(Teacher teacher, BackActionBarActivity activity) {
        // The activity and inflater are assigned only when the teacher is non-null. Every other
        // method reads teacher, activity or inflater, so the adapter needs a non-null teacher.
        super(activity);
        if (teacher != null) {
            this.teacher = teacher;
            this.activity = activity;
            inflater = LayoutInflater.from(this.activity);
        }
    }

    @Override
    public int getCount() {
        // The count is one header plus one row per info item whose key and value are both
        // non-empty. For example, maps {"科目":"数学"} and {"年级":""} give 1 + 1 = 2. Values are cast
        // to String, so a non-String value throws ClassCastException. A null item list gives 0,
        // with no header either.
        if (teacher.getInfoItems() != null) {
            List<Map<String, Object>> list = teacher.getInfoItems();
            int validMapCount = 0;
            for (int i = 0; i < teacher.getInfoItems().size(); i++) {
                Map<String, Object> map = list.get(i);
                for (Map.Entry<String, Object> entry : map.entrySet()) {
                    String key = entry.getKey();
                    String value = (String) entry.getValue();
                    if (value != null && value.length() > 0 && key != null && key.length() > 0) {
                        validMapCount++;
                    }
                }
            }
            // Recomputed every time the list asks for its count, so it follows changes to the info
            // items after a refresh.
            rowCount = 1 + validMapCount;
            return rowCount;
        } else {
            return 0;
        }
    }

    @Override
    public Object getItem(int position) {
        // Position 0 is the teacher itself. Position n maps to info item index n - 1.
        if (position == 0) {
            return teacher;
        } else {
            return teacher.getInfoItems() == null ? null : teacher.getInfoItems().get(position - 1);
        }
    }


    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getViewTypeCount() {
        // Matches the two values getItemViewType can return, header and row.
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        return position == 0 ? VIEW_TYPE_HEADER : VIEW_TYPE_ROW;
    }

    @Override
    public View createView(int position, View view, ViewGroup parent) {
        View v;
        // Header and row views come from different layouts. Keeping them as distinct types stops a
        // header view from being passed to bindRowView's holder cast, and the reverse.
        switch (getItemViewType(position)) {
            case VIEW_TYPE_HEADER:
                v = bindHeaderView(position, view);
                break;
            case VIEW_TYPE_ROW:
                v = bindRowView(position, view);
                break;
            default:
                v = bindRowView(position, view);
                break;
        }
        return v;
    }

    /**
     * Holds the header's child views. They are found once, when the layout is inflated, and kept
     * in the view's tag.
     */
    static class HeaderHolder {
        CircleImageView avatar;
        TextView name;
        SexualImageView sexual;
        TextView specialMark;
        FollowImageButton follow;
        TextView tutorCount;
        TextView commentCount;
        TextView commentCount1;
        TextView tutorCount1;
        LinearLayout tutorBar;
        RelativeLayout commentBar;
        ImageView tutorBarHint;
        RelativeLayout livesLayout;
        TextView livesNum;
    }

    /**
     * Binds the single header row. Teacher fields are read fresh on each call, so a refresh after
     * changing the Teacher updates the header.
     */
    private View bindHeaderView(int position, View view) {
        HeaderHolder holder;
        if (view == null) {
            holder = new HeaderHolder();
            view = inflater.inflate(R.layout.item_whiteboard_techer_info_avator, null);
            holder.avatar = (CircleImageView) view.findViewById(R.id.imvTeacherInfoAvator);
            holder.name = (TextView) view.findViewById(R.id.tvTeacherInfoName);
            holder.sexual = (SexualImageView) view.findViewById(R.id.ivTeacherInfoSexual);
            holder.specialMark = (TextView) view.findViewById(R.id.tvSpecialMark);
            holder.follow = (FollowImageButton) view.findViewById(R.id.btnTeacherInfoAttention);
            holder.tutorCount = (TextView) view.findViewById(R.id.tvTutorCount);
            holder.commentCount = (TextView) view.findViewById(R.id.tvTeacherInfoCommentCount);
            holder.commentCount1 = (TextView) view.findViewById(R.id.tvTeacherInfoCommentCount1);
            holder.livesLayout = (RelativeLayout) view.findViewById(R.id.teacher_info_lives_layout);
            holder.livesNum = (TextView) view.findViewById(R.id.teacher_info_lives_num);
            holder.tutorBar = (LinearLayout) view.findViewById(R.id.llTeacherInfoTutorBar);
            holder.tutorCount1 = (TextView) view.findViewById(R.id.tvTutorCount1);
            holder.tutorBarHint = (ImageView) view.findViewById(R.id.imvTutorBarHint);
            holder.commentBar = (RelativeLayout) view.findViewById(R.id.llTeacherInfoCommentBar);
            view.setTag(holder);
        } else {
            holder = (HeaderHolder) view.getTag();
        }

        // Passed on every bind, so the activity holds the status bar placeholder of the header
        // view currently in use.
        activity.setStatusBarHoldView(view.findViewById(R.id.statusbar_teacher_avator));

        // 设置老师头像;
        AvatarLoader.showAvatarImage(holder.avatar, teacher.getImageUrl(), position);
        // 设置老师用户名;
        if (teacher.getUserName() != null && teacher.getUserName().length() > 0)
            holder.name.setText(teacher.getUserName());
        // 设置老师性别
        if (teacher.getSextual() != null && teacher.getSextual().length() > 0)
            holder.sexual.setSexual(teacher.getSextual());

        // 设置老师附带文本串
        holder.specialMark.setText(teacher.getNickname());

        /**
         * 辅导数量和评论 只有老师在 TeacherCategory = 1或者3时才显示
         */
        if ((teacher.getTeacherCategory() == 3) || teacher.getTeacherCategory() == 1) {
            String tutorCount = String.valueOf(teacher.getTutorCount());
            holder.tutorCount.setText(tutorCount);

            // Copied into a final local so the click handler can capture it.
            final int teacherId = teacher.getUserId();

            // The rating is divided by 10.0, so a stored 47 shows as "4.7" and 40 as "4.0".
            String rating = String.valueOf(teacher.getRating() / 10.0);
            holder.commentCount.setText(rating);

            // Opens the comment screen for the teacher id captured above, using the activity as
            // the Intent context.
            holder.commentBar.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    Intent intent = new Intent();
                    intent.putExtra("TeacherId", teacherId);
                    intent.setClass(activity, TeacherCommentActivity.class);
                    activity.startActivity(intent);
                }
            });
            holder.tutorBar.setVisibility(View.VISIBLE);
        } else {
            holder.tutorBar.setVisibility(View.GONE);
        }

        /**
         * 老师直播入口
         */
        if ((teacher.getTeacherCategory() == 3) || teacher.getTeacherCategory() == 2) {
            // Category 3 enters both this block and the tutor bar block above, category 1 only the
            // tutor bar block, and category 2 only this one.
            holder.livesLayout.setVisibility(View.VISIBLE);
            // For example, a live course count of 5 shows "5个课程".
            holder.livesNum.setText(teacher.getLiveCourseCount() + "个课程");
            holder.livesLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // When an update is available, the update prompt is shown and the live course
                    // screen does not open.
                    if (AppUpdateHelper.hasNewVersion()) {
                        AppUpdateHelper.showUpdatePrompt(activity);
                    } else if (teacher != null) {
                        Intent intent = new Intent(activity, TeacherLivesActivity.class);
                        intent.putExtra("teacher_id", teacher.getUserId());
                        intent.putExtra("teacher_name", teacher.getUserName());
                        activity.startActivity(intent);
                    }
                }
            });

        } else {
            holder.livesLayout.setVisibility(View.GONE);
        }


        // This label uses the comment count, so 12 gives "评价(12)". It is set whatever the teacher
        // category is.
        holder.commentCount1.setText("评价(" + String.valueOf(teacher.getCommentCount()) + ")");

        // For example, category 3 with type 5 shows the tutor bar and the live course entry but
        // hides all four count texts.
        int teacherType = teacher.getTeacherType();
        // Only teacher types 1, 2 and 7 show the counts. This runs after the tutor bar visibility is set
        // and controls the count views only.
        if (teacherType == 1 || teacherType == 2 || teacherType == 7) {
            setStatsHidden(false, holder);
        } else {
            setStatsHidden(true, holder);
        }

        return view;
    }

    /**
     * Toggles the tutor and comment count views together, never one alone.
     */
    private void setStatsHidden(Boolean hidden, HeaderHolder holder) {
        if (hidden) {
            holder.tutorCount.setVisibility(View.GONE);
            holder.tutorCount1.setVisibility(View.GONE);
            holder.commentCount.setVisibility(View.GONE);
            holder.commentCount1.setVisibility(View.GONE);
        } else {
            holder.tutorCount.setVisibility(View.VISIBLE);
            holder.tutorCount1.setVisibility(View.VISIBLE);
            holder.commentCount.setVisibility(View.VISIBLE);
            holder.commentCount1.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Holds a row's child views. They are looked up once, when the row layout is inflated.
     */
    static class RowHolder {
        RelativeLayout line;

        View bottomDivider;

        LinearLayout body;

        Button keyButton;

        Button valueButton;

        ImageButton hintButton;
    }

    /**
     * Binds one info row. The position counts the header, so the matching info map sits at
     * position - 1.
     */
    private View bindRowView(int position, View view) {
        RowHolder holder;
        if (view == null) {
            holder = new RowHolder();
            view = inflater.inflate(R.layout.item_whiteboard_techer_info, null);
            holder.line = (RelativeLayout) view.findViewById(R.id.item_line);
            holder.bottomDivider = view.findViewById(R.id.item_bottom);
            holder.body = (LinearLayout) view.findViewById(R.id.item_body);
            holder.keyButton = (Button) view.findViewById(R.id.btnTeacherInfoKey);
            holder.valueButton = (Button) view.findViewById(R.id.btnTeacherInfoValue);
            holder.hintButton = (ImageButton) view.findViewById(R.id.teacherInfoHintButton);
            // Both text colours are set only at inflation, since every row uses the same two
            // colours.
            holder.keyButton.setTextColor(this.activity.getResources().getColor(R.color.teachers_info_key_color));
            holder.valueButton.setTextColor(this.activity.getResources().getColor(R.color.teachers_info_value_color));
            view.setTag(holder);
        } else {
            holder = (RowHolder) view.getTag();
        }

        List<Map<String, Object>> list = teacher.getInfoItems();

        // Guards list.get(position - 1). With three info maps, position 3 reads index 2 and
        // position 4 is skipped.
        if (position <= list.size()) {
            // modify bg for last and first item.
            if (position == rowCount - 1) {
                holder.line.setVisibility(View.GONE);
                holder.bottomDivider.setVisibility(View.VISIBLE);
                holder.body.setBackgroundResource(R.drawable.shape_round_bottom);
            } else {
                if (position == 1) {
                    holder.body.setBackgroundResource(R.drawable.shape_round_top);
                } else {
                    holder.body.setBackgroundColor(Color.parseColor("#FFFFFF"));
                }
                holder.line.setVisibility(View.VISIBLE);
                holder.bottomDivider.setVisibility(View.GONE);
            }

            Map<String, Object> map = list.get(position - 1);
            // When a map holds several valid entries, each one overwrites the texts, so the row
            // shows the last entry iterated. Invalid entries leave the texts a recycled view
            // already had.
            for (Map.Entry<String, Object> entry : map.entrySet()) {
                String key = entry.getKey();
                // Uses the same String cast as getCount, so a non-String value throws here too.
                String value = (String) entry.getValue();
                AppLog.logVerbose("TeacherInfoAdapter", "position=" + String.valueOf(position) + "the Key is:" + key + "the Value is:" + value);
                if (value != null && value.length() > 0 && key != null && key.length() > 0) {
                    holder.keyButton.setText(key);
                    holder.valueButton.setText(value);
                    // Only these two keys show the hint icon, and TextUtils.equals also accepts a
                    // null key.
                    if (TextUtils.equals(key, "答疑统计") || TextUtils.equals(key, "Ta的好友")) {
                        holder.hintButton.setVisibility(View.VISIBLE);
                    } else {
                        holder.hintButton.setVisibility(View.GONE);
                    }
                }
            }
        }
        return view;
    }
}
