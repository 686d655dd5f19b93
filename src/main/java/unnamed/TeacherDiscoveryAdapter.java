/*
 * Fills a list of TutorInfo items. Each row shows a recorded tutoring playback (cover, duration,
 * description and student name) above the card of the teacher who gave it. Rows are reused through
 * the DiscoveryViewHolder kept in each view's tag, and each bind sets the texts, images and click
 * listeners for the current item. Tapping the playback opens WhiteBoardPlaybackActivity, and
 * tapping the teacher opens TeacherInfoActivity. The action button's look follows the teacher's
 * whiteboard status, and its taps go to an optional TeacherBinder.
 */
package unnamed;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obtezo.toptutor.R;
import com.obtezo.zuoyeshenqi.afanti.activity.TeacherInfoActivity;
import com.obtezo.zuoyeshenqi.afanti.activity.WhiteBoardPlaybackActivity;
import com.obtezo.zuoyeshenqi.afanti.basicclass.Teacher;
import com.obtezo.zuoyeshenqi.afanti.skin.SkinButton;
import com.obtezo.zuoyeshenqi.afanti.utils.Expense;
import com.obtezo.zuoyeshenqi.afanti.view.CircleImageView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;

import java.util.List;

public class TeacherDiscoveryAdapter extends BaseAdapter {

    private Context context;
    private LayoutInflater inflater;
    private List<TutorInfo> items;
    /**
     * Optional. It is read at click time, so a listener set after rows are bound still receives
     * taps.
     */
    private TeacherBinder teacherClickListener;
    /**
     * One placeholder image serves for loading, empty URL and failure, with memory and disk
     * caching, and is shared by all cover images.
     */
    private DisplayImageOptions imageOptions;
    /**
     * Label for available teachers, read once in the constructor from preferences, with the apply
     * string resource passed as the default. A later change to the preference does not reach this
     * adapter.
     */
    private String buttonText;

    public TeacherDiscoveryAdapter(Context context, List<TutorInfo> items) {
        this.context = context;
        inflater = LayoutInflater.from(context);
        this.items = items;
        imageOptions = new DisplayImageOptions.Builder().showImageOnLoading
                (R.drawable.wb_playback_default)
                .showImageForEmptyUri(R.drawable.wb_playback_default)
                .showImageOnFail(R.drawable.wb_playback_default)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .build();
        buttonText = AppPreferences.getInstance().getString("whiteborad_button_text",context.getResources().getString(R.string.teachers_item_apply_traing));
    }

    @Override
    public int getCount() {
        // Reads the list passed to the constructor, which is kept as given, so changes to that
        // list show up here.
        return items.size();
    }

    @Override
    public Object getItem(int i) {
        return items.get(i);
    }

    @Override
    public long getItemId(int i) {
        // Ids are the position plus 1000, so position 0 has id 1000. They follow the position, not
        // the item.
        return i + 1000;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        DiscoveryViewHolder holder;
        // Views are inflated and looked up only for a new row; a recycled row gets its holder back
        // from the tag.
        if (view == null) {
            // Inflated with a null parent, so viewGroup does not supply layout parameters for the
            // row's root.
            view = inflater.inflate(R.layout.wb_discovery_item, null);
            holder = new DiscoveryViewHolder();
            holder.teacherNameOrWeekName = (TextView) view.findViewById(R.id
                    .discovery_student_name);

            holder.playbackLayout = (LinearLayout) view.findViewById(R.id
                    .discovery_playback_layout);
            holder.cover = (ImageView) view.findViewById(R.id.discovery_playback_cover);
            holder.playbackTime = (TextView) view.findViewById(R.id
                    .discovery_playback_time);
            holder.playbackDesc = (TextView) view.findViewById(R.id.discovery_playback_desc);

            holder.teacherLayout = (LinearLayout) view.findViewById(R.id.discover_teacher_layout);
            holder.teacherIcon = (CircleImageView) view.findViewById(R.id.discovery_teacher_icon);
            holder.teacherName = (TextView) view.findViewById(R.id.discovery_teachers_name);
            holder.badge = (ImageView) view.findViewById(R.id.discovery_teachers_badge);
            holder.grade = (TextView) view.findViewById(R.id.discovery_teachers_grade);
            holder.subject = (TextView) view.findViewById(R.id.discovery_teachers_subject);
            holder.price = (TextView) view.findViewById(R.id.discovery_teachers_price);
            holder.level = (TextView) view.findViewById(R.id.discovery_teachers_level);

            holder.trainingButton = (SkinButton) view.findViewById(R.id.discovery_btn_traing);
            view.setTag(holder);
        } else {
            holder = (DiscoveryViewHolder) view.getTag();
        }

        final TutorInfo tutorInfo = items.get(i);

        // The row's first text view gets the student name.
        holder.teacherNameOrWeekName.setText(tutorInfo.getStudentName());

        BitmapUtil.displayImageWithConfig(holder.cover, tutorInfo.getImageUrl(), imageOptions);
        holder.playbackTime.setText(Expense.formatClock((long) tutorInfo.getDuration()));
        holder.playbackDesc.setText(tutorInfo.getContent());
        AvatarLoader.showAvatarImage(holder.teacherIcon, tutorInfo.getTeacher().getIconUrl(), 0);
        holder.teacherName.setText(tutorInfo.getTeacher().getUserName());
        // The badge shows for level rank 3 and above: rank 2 hides it, and rank 3 shows it.
        holder.badge.setVisibility(tutorInfo.getTeacher().getLevelRank() >= 3 ? View.VISIBLE
                : View.GONE);
        holder.grade.setText(tutorInfo.getTeacher().getGrade());
        holder.subject.setText(tutorInfo.getTeacher().getSubject());
        // Price text and address are joined with no separator.
        holder.price.setText(tutorInfo.getTeacher().getPriceText() + tutorInfo.getTeacher()
                .getAddress());
        // A null or empty level name hides the view. The else branch is needed because a recycled
        // row may have shown one.
        if (!TextUtils.isEmpty(tutorInfo.getTeacher().getLevelName())) {
            holder.level.setVisibility(View.VISIBLE);
            holder.level.setText(tutorInfo.getTeacher().getLevelName());
        } else {
            holder.level.setVisibility(View.GONE);
        }

        // Listeners are set on every bind, so a recycled row opens the item it now shows.
        bindClickListeners(holder, tutorInfo);

        bindTeacherButton(holder.trainingButton, tutorInfo.getTeacher());

        return view;
    }

    private void bindClickListeners(DiscoveryViewHolder holder, final TutorInfo tutorInfo) {
        holder.playbackLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only a positive record id opens the playback. With zero or a negative id, the
                // tap does nothing.
                if (tutorInfo.getTutorRecordId() > 0) {
                    Intent intent = new Intent(context, WhiteBoardPlaybackActivity.class);
                    intent.putExtra("tutor_record_id", tutorInfo.getTutorRecordId());
                    context.startActivity(intent);
                }
            }
        });

        holder.teacherLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setClass(context, TeacherInfoActivity.class);
                // The teacher's user id is the only extra that TeacherInfoActivity gets here.
                intent.putExtra("user_id", tutorInfo.getTeacher().getUserId());
                context.startActivity(intent);
            }
        });
    }

    public void setTeacherClickListener(TeacherBinder teacherClickListener) {
        this.teacherClickListener = teacherClickListener;
    }

    /**
     * The switch reads getCurrentWbStatus() as a status code. A value other than 1 to 3 matches no
     * case, so a recycled button keeps its previous look and enabled state.
     */
    private void bindTeacherButton(Button btn, Teacher teacher) {
        // 1: available, 2: busy, 3: offline
        switch (teacher.getCurrentWbStatus()) {
            // Available: enabled, with the normal look. buttonText is set after the string
            // resource, so buttonText is the label that shows.
            case 1:
                btn.setEnabled(true);
                btn.setBackgroundResource(R.drawable.skin_normal_tutor_normal);
                btn.setTextColor(context.getResources().getColor(R.color
                        .teacher_apply_btn_normal_text_color));
                btn.setText(context.getString(R.string.teachers_item_apply_traing));
                btn.setText(buttonText);
                break;
            // Busy and offline both disable the button; they differ only in background, text color
            // and label.
            case 2:
                btn.setEnabled(false);
                btn.setBackgroundResource(R.drawable.skin_normal_tutor_busy);
                btn.setTextColor(context.getResources().getColor(R.color
                        .teacher_apply_btn_normal_text_color));
                btn.setText(context.getString(R.string.teachers_item_busy));
                break;
            case 3:
                btn.setEnabled(false);
                btn.setBackgroundResource(R.drawable.skin_normal_tutor_disable);
                btn.setTextColor(context.getResources().getColor(R.color
                        .teacher_apply_btn_offline_text_color));
                btn.setText(context.getString(R.string.teachers_item_outline));
                break;
        }

        // The teacher is stored on the button and read back in onClick, so a tap acts on the
        // teacher the button was last bound to.
        btn.setTag(teacher);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no listener set, taps do nothing.
                if (null != teacherClickListener) {
                    Teacher clickedTeacher = (Teacher) v.getTag();
                    teacherClickListener.bindTeacher(clickedTeacher, (Button) v);
                }
            }
        });
    }

    /**
     * Row view cache, stored in each row view's tag by getView.
     */
    static class DiscoveryViewHolder {
        TextView teacherNameOrWeekName;

        LinearLayout playbackLayout;
        ImageView cover;
        TextView playbackTime;
        TextView playbackDesc;

        LinearLayout teacherLayout;
        CircleImageView teacherIcon;
        ImageView badge;
        TextView teacherName;
        TextView grade;
        TextView subject;
        TextView price;
        TextView level;
        SkinButton trainingButton;
    }
}
