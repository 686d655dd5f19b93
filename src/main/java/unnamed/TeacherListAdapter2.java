/*
 * Binds teachers to list rows that show profile details, an apply button driven by status and, for
 * one status case, either a call button or a notified countdown. Taps on the apply and call
 * buttons go to their listeners, and a tap on the row opens TeacherInfoActivity. Status updates
 * and countdown ticks write into the Teacher objects and then redraw. refreshTeachers moves
 * running countdowns onto new Teacher objects with the same user id, so a reloaded list keeps its
 * remaining seconds. Methods that loop over or add to teachers need it to be non-null.
 */
package unnamed;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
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
import com.obtezo.zuoyeshenqi.afanti.basicclass.Teacher;
import com.obtezo.zuoyeshenqi.afanti.basicclass.WhiteBoardExtraData;
import com.obtezo.zuoyeshenqi.afanti.pojo.TeacherStatus;
import com.obtezo.zuoyeshenqi.afanti.view.CircleImageView;

import java.util.ArrayList;
import java.util.List;

/**
 * Adapter for the teacher list. A running countdown is kept on the Teacher itself: countingDown
 * marks it as counting and countdownSeconds holds the remaining seconds. countdownTeachers lists the objects
 * that tickCountdown decrements.
 */
public class TeacherListAdapter2 extends BaseAdapter {
    /**
     * Scratch lists used only inside refreshTeachers and emptied before it returns.
     */
    private List<Teacher> oldItems = new ArrayList<Teacher>();
    private List<Teacher> newItems = new ArrayList<Teacher>();
    private Context context;
    private List<Teacher> teachers;
    private List<Teacher> countdownTeachers;
    private LayoutInflater inflater;
    private WhiteBoardExtraData extraData;
    private TeacherBinder itemClickListener;
    private OnCallClickListener callListener;
    /**
     * Read once here from the whiteborad_button_text preference, falling back to the apply string
     * resource, so a later change to the preference only shows in a new adapter.
     */
    private String applyButtonText;

    public TeacherListAdapter2(Context context, List<Teacher> teachers, WhiteBoardExtraData extraData) {
        this.context = context;
        this.teachers = teachers;
        inflater = LayoutInflater.from(context);
        this.extraData = extraData;
        countdownTeachers = new ArrayList<Teacher>();
        applyButtonText = AppPreferences.getInstance().getString("whiteborad_button_text",
                context.getResources().getString(R.string.teachers_item_apply_traing));
    }

    public List<Teacher> getCountdownTeachers() {
        // Returns the live list, so changes made through it alter what tickCountdown decrements.
        return countdownTeachers;
    }

    public List<Teacher> getTeachers() {
        return teachers;
    }

    public void setTeachers(List<Teacher> teachers) {
        // Unlike refreshTeachers, this carries no countdown state over and does not redraw.
        this.teachers = teachers;
    }

    public void setCallListener(OnCallClickListener listener) {
        this.callListener = listener;
    }

    public WhiteBoardExtraData getExtraData() {
        return extraData;
    }

    public void setExtraData(WhiteBoardExtraData extraData) {
        // The row listener reads this field at tap time, so a new value also applies to rows
        // already bound.
        this.extraData = extraData;
    }

    public void setItemClickListener(TeacherBinder itemClickListener) {
        this.itemClickListener = itemClickListener;
    }

    @Override
    public int getCount() {
        return (teachers != null) ? teachers.size() : 0;
    }

    @Override
    public Object getItem(int i) {
        // Positions out of range give null, and getView then skips binding that row.
        return (teachers != null && teachers.size() > i) ? teachers.get(i) : null;
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(final int position, View view, ViewGroup viewGroup) {
        ViewHolder holder;
        if (view == null) {
            holder = new ViewHolder();
            // Inflated without a parent and reused through the ViewHolder tag, so every branch
            // below sets each widget again.
            view = inflater.inflate(R.layout.item_teachers_new, null);

            holder.rootLayout = (LinearLayout) view.findViewById(R.id.item_teachers_rl_main);
            holder.avatar = (CircleImageView) view.findViewById(R.id.item_teachers_iv_headImg);
            holder.nameText = (TextView) view.findViewById(R.id.item_teachers_tv_name);
            holder.starText = (TextView) view.findViewById(R.id.item_teachers_tv_star);
            holder.trainingButton = (Button) view.findViewById(R.id.item_teachers_btn_traing);

            holder.teacherGradeText = (TextView) view.findViewById(R.id.item_teachers_tv_teacher_grade);
            holder.descText = (TextView) view.findViewById(R.id.item_teachers_tv_des);
            holder.gradeText = (TextView) view.findViewById(R.id.item_teachers_tv_grade);
            holder.subjectText = (TextView) view.findViewById(R.id.item_teachers_tv_subject);
            holder.priceText = (TextView) view.findViewById(R.id.item_teachers_price);
            holder.badgeImage = (ImageView) view.findViewById(R.id.item_teachers_badge);
            holder.levelText = (TextView) view.findViewById(R.id.item_teachers_level);
            holder.commentTagText = (TextView) view.findViewById(R.id.item_teachers_comment_tag);

            holder.callButton = (Button) view.findViewById(R.id.item_teachers_call_teacher);
            holder.countDownText = (TextView) view.findViewById(R.id.item_teachers_count_down);
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }
        final Teacher teacher = (Teacher) getItem(position);
        if (teacher != null) {
            holder.nameText.setText(teacher.getTeacherName());

            // Rating is kept in tenths, for example 45 shows as 4.5.
            holder.starText.setText((teacher.getRating() / 10.0) + "");

            // The call area is used only when followerCount is 1 and currentWbStatus is 3. There,
            // countingDown switches between the countdown text and the call button, and both are
            // hidden otherwise.
            if (teacher.getFollowerCount() == 1 && teacher.getCurrentWbStatus() == 3) {
                holder.countDownText.setVisibility(teacher.isCountingDown() ? View.VISIBLE : View.GONE);
                holder.callButton.setVisibility(teacher.isCountingDown() ? View.GONE : View.VISIBLE);
                if (teacher.isCountingDown()) {
                    // countdownSeconds holds the remaining seconds set by startCountdown, for example 300
                    // for five minutes.
                    holder.countDownText.setText("已通知("
                                    + TimeUtils.formatMinuteSecond(teacher.getCountdownSeconds()) + ")"
                    );
                }
            } else {
                holder.countDownText.setVisibility(View.GONE);
                holder.callButton.setVisibility(View.GONE);
            }
            // Clears any listener so the countdown text does nothing when tapped.
            holder.countDownText.setOnClickListener(null);

            // The call listener receives this row's call button and the teacher's user id.
            final ViewHolder finalHolder = holder;
            holder.callButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (callListener != null) {
                        callListener.onCallClick(finalHolder.callButton, teacher.getUserId());
                    }
                }
            });

            // The badge is shown from a levelRank of 3 upward.
            holder.badgeImage.setVisibility((teacher.getLevelRank() >= 3 ? View.VISIBLE : View.GONE));
            // An empty or null level name hides the level text.
            if (!TextUtils.isEmpty(teacher.getLevelName())) {
                holder.levelText.setVisibility(View.VISIBLE);
                holder.levelText.setText(teacher.getLevelName());
            } else {
                holder.levelText.setVisibility(View.GONE);
            }
            if (!TextUtils.isEmpty(teacher.getPriceText())) {
                // The address is appended with no separator, and it only appears when the price
                // text is non-empty.
                holder.priceText.setText(teacher.getPriceText() + teacher.getAddress());
            } else {
                holder.priceText.setText("");
            }

            // The row position goes to ImageLoader with the avatar URL.
            ImageLoader.showAvatarImage(holder.avatar, teacher.getImageUrl(), position);

            if (teacher.getCommentTagText() != null && !teacher.getCommentTagText().isEmpty()) {
                // The comment tag text is written into teacherGradeText.
                holder.teacherGradeText.setText(teacher.getCommentTagText());
            } else {
                holder.teacherGradeText.setText("");
            }
            // Missing fields clear or hide their widgets so a recycled row does not keep the
            // previous teacher's values.
            if (teacher.getDescription() != null && !teacher.getDescription().isEmpty()) {
                holder.descText.setVisibility(View.VISIBLE);
                holder.descText.setText(teacher.getDescription());
            } else {
                holder.descText.setVisibility(View.GONE);
            }
            if (teacher.getGrade() != null && !teacher.getGrade().isEmpty()) {
                holder.gradeText.setText(teacher.getGrade());
            } else {
                holder.gradeText.setText("");
            }
            if (teacher.getSubject() != null && !teacher.getSubject().isEmpty()) {
                holder.subjectText.setText(teacher.getSubject());
            } else {
                holder.subjectText.setText("");
            }
            // currentWbStatus is the status value written by updateStatuses. 1 enables the button with
            // the apply text, and 2 disables it with the busy text. Any other value disables it
            // with the grey style.
            if (teacher.getCurrentWbStatus() == 1) {
                holder.trainingButton.setEnabled(true);
                holder.trainingButton.setBackgroundResource(R.drawable.skin_normal_tutor_normal);
                holder.trainingButton.setTextColor(Color.parseColor("#FFFFFF"));

                holder.trainingButton.setText(applyButtonText);
            } else if (teacher.getCurrentWbStatus() == 2) {
                holder.trainingButton.setEnabled(false);
                holder.trainingButton.setBackgroundResource(R.drawable.skin_normal_tutor_busy);
                holder.trainingButton.setTextColor(Color.parseColor("#FFFFFF"));

                holder.trainingButton.setText(context.getString(R.string.teachers_item_busy));
            } else {
                holder.trainingButton.setEnabled(false);
                holder.trainingButton.setBackgroundResource(R.drawable.skin_normal_tutor_disable);
                holder.trainingButton.setTextColor(Color.parseColor("#969DA6"));
                holder.trainingButton.setText(context.getString(R.string.teachers_item_outline));
            }
            // The tag is rewritten on every bind, so a recycled button hands the listener the
            // teacher it shows now, not the first one it was bound to.
            holder.trainingButton.setTag(teacher);
            holder.trainingButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Teacher clickedTeacher = (Teacher) view.getTag();
                    if (itemClickListener != null) {
                        // The tapped Button is passed along with the teacher.
                        itemClickListener.bindTeacher(clickedTeacher, (Button) view);
                    }
                }
            });

            // Same tag approach as the apply button, so the row opens the teacher it currently
            // shows.
            holder.rootLayout.setTag(teacher);
            holder.rootLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Teacher clickedTeacher = (Teacher) view.getTag();
                    if (clickedTeacher != null) {
                        Bundle bundle = new Bundle();
                        // extraData goes in a Bundle under wbExtraData, and the teacher's id goes
                        // in a separate user_id extra.
                        bundle.putParcelable("wbExtraData", extraData);
                        Intent intent = new Intent();
                        intent.setClass(context, TeacherInfoActivity.class);
                        intent.putExtras(bundle);
                        intent.putExtra("user_id", clickedTeacher.getUserId());
                        context.startActivity(intent);
                    }
                }
            });
        }
        return view;
    }

    /**
     * Copies each status into currentWbStatus of the teacher with the same user id. A null status list
     * is ignored, but teachers must be non-null.
     */
    public void updateStatuses(List<TeacherStatus> teacherStatuses) {
        if (teacherStatuses == null) {
            return;
        }
        for (final TeacherStatus status : teacherStatuses) {
            for (Teacher teacher : teachers) {
                // Every teacher with the status's user id is updated, and each status is checked
                // against the whole list.
                if (teacher.getUserId() == status.getUserId()) {
                    teacher.setCurrentWbStatus(status.getStatus());
                    // Leaving status 3 also ends any running countdown, since getView only shows
                    // the countdown or call button while the status is 3.
                    if (status.getStatus() != 3) {
                        countdownTeachers.remove(teacher);
                        teacher.setCountingDown(false);
                    }
                }
            }
        }
        // One redraw after all statuses are applied.
        notifyDataSetChanged();
    }

    /**
     * Each call takes one second off every counting teacher. When only 1 second or less is left,
     * the teacher stops counting (countingDown false) and is dropped, e.g. 2 becomes 1, and the next
     * call removes it. Removal waits until after the loop because changing the list during
     * iteration throws ConcurrentModificationException.
     */
    public void tickCountdown() {
        List<Teacher> deletingTeachers = new ArrayList<Teacher>();
        for (Teacher teacher : countdownTeachers) {
            // The check runs before any decrement, so a teacher at 1 second is dropped still
            // holding 1.
            if (teacher.getCountdownSeconds() - 1 <= 0) {
                teacher.setCountingDown(false);
                deletingTeachers.add(teacher);
            } else {
                teacher.setCountdownSeconds(teacher.getCountdownSeconds() - 1);
            }
        }
        // The teachers dropped here are no longer decremented, and their countingDown flag is
        // already false.
        countdownTeachers.removeAll(deletingTeachers);
        notifyDataSetChanged();
    }

    /**
     * Minutes are stored as seconds, so 5 gives a countdownSeconds of 300. The matching teacher is also
     * added to countdownTeachers, which tickCountdown then decrements.
     */
    public void startCountdown(int teacherUserId, int timeInMinutes) {
        for (final Teacher teacher : teachers) {
            if (teacher.getUserId() == teacherUserId) {
                teacher.setCountingDown(true);
                // A repeat call for a teacher already counting resets the seconds to the new
                // value.
                teacher.setCountdownSeconds(timeInMinutes * 60);
                // Adds each entry in teachers with this user id to countdownTeachers.
                for (Teacher candidate : teachers) {
                    if (candidate.getUserId() == teacherUserId) {
                        countdownTeachers.add(candidate);
                    }
                }
            }
        }
        notifyDataSetChanged();
    }

    public void refreshTeachers(List<Teacher> teacherList) {
        // The new list replaces teachers directly; at this point countdownTeachers still holds
        // objects from the previous list.
        teachers = teacherList;
        for (Teacher teacher : teachers) {
            for (Teacher old : countdownTeachers) {
                // For each new teacher whose id matches a counting old one, the flag and the
                // remaining seconds are copied across. For example, an old teacher at 120 seconds
                // gives its replacement 120. The pair is recorded so the swap can happen after the
                // loops.
                if (old.getUserId() == teacher.getUserId()) {
                    teacher.setCountingDown(true);
                    teacher.setCountdownSeconds(old.getCountdownSeconds());
                    oldItems.add(old);
                    newItems.add(teacher);
                }
            }
        }
        // Swapping after the loops avoids changing countdownTeachers while it is being iterated.
        // Counting teachers missing from the new list stay in countdownTeachers as their old
        // objects and keep ticking.
        countdownTeachers.removeAll(oldItems);
        countdownTeachers.addAll(newItems);
        oldItems.clear();
        newItems.clear();
        notifyDataSetChanged();
    }

    public void appendTeachers(List<Teacher> moreTeachers) {
        // Adds to the list object held now, which is the one last passed in, so the caller's list
        // grows too.
        teachers.addAll(moreTeachers);
        notifyDataSetChanged();
    }

    public interface OnCallClickListener {
        /**
         * The Button passed in is the row's call button.
         */
        public void onCallClick(Button button, int userId);
    }

    static class ViewHolder {
        LinearLayout rootLayout;
        CircleImageView avatar;
        TextView nameText;
        TextView starText;
        Button trainingButton;

        TextView teacherGradeText;
        TextView descText;
        TextView gradeText;
        TextView subjectText;
        TextView priceText;
        ImageView badgeImage;
        TextView levelText;
        TextView commentTagText;

        Button callButton;
        TextView countDownText;
    }
}
