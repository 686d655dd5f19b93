/*
 * Lists a user's tutoring records, one row per TutorRecord, with a single placeholder row when the
 * list is null or empty. Each record row loads the teacher avatar and question image and shows
 * name, grade, subject, start time, duration and an optional teacher comment. Taps open other
 * screens: the image opens a full-image view, avatar or name opens the teacher profile, and the
 * evaluate and playback buttons appear only when the record allows them. Rows are recycled through
 * a TrainingViewHolder tag, so each view hidden for one record is explicitly made visible again
 * for the next.
 */
package unnamed;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obtezo.toptutor.R;
import com.obtezo.zuoyeshenqi.afanti.activity.EvaluationTeacherActivity;
import com.obtezo.zuoyeshenqi.afanti.activity.QuestionImageActivity;
import com.obtezo.zuoyeshenqi.afanti.activity.TeacherInfoActivity;
import com.obtezo.zuoyeshenqi.afanti.activity.WhiteBoardPlaybackActivity;
import com.obtezo.zuoyeshenqi.afanti.view.CircleImageView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;

import java.util.List;

public class MyTrainingAdapter extends BaseAdapter {
    private Context context;
    private LayoutInflater inflater;
    /**
     * The caller's list is kept as given, not copied. getCount, getItem and getView read it on
     * every call.
     */
    public List<TutorRecord> items;
    DisplayImageOptions headOptions;
    DisplayImageOptions qImageOptions;

    public MyTrainingAdapter(Context context, List<TutorRecord> items) {
        this.context = context;
        this.items = items;
        inflater = LayoutInflater.from(context);
        // Both option sets show one fixed drawable while loading, for an empty URL and on failure,
        // and cache in memory and on disk. They are built once here and reused for every row.
        headOptions = new DisplayImageOptions.Builder().showImageOnLoading(R.drawable.teachers_item_head_bg)
                .showImageForEmptyUri(R.drawable.teachers_item_head_bg)
                .showImageOnFail(R.drawable.teachers_item_head_bg).cacheInMemory(true).cacheOnDisk(true)
                .build();
        qImageOptions = new DisplayImageOptions.Builder().showImageOnLoading(R.drawable.item_my_traing_iv_qimg_bg)
                .showImageForEmptyUri(R.drawable.item_my_traing_iv_qimg_bg)
                .showImageOnFail(R.drawable.item_my_traing_iv_qimg_bg).cacheInMemory(true).cacheOnDisk(true)
                .build();
    }

    @Override
    public int getCount() {
        // Returns 1, not 0, when there are no records, so the list still asks getView for the
        // single no-data row.
        if (items == null || items.size() == 0) {
            return 1;
        }
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        // Returns null for the placeholder position 0 of an empty or null list.
        if (items == null || items.size() <= position) {
            return null;
        } else {
            return items.get(position);
        }
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        TrainingViewHolder holder;
        // The no-data layout is inflated fresh each time and ignores convertView. It gets no
        // holder tag, so the instanceof check below rejects it if it is later offered for reuse as
        // a record row.
        if (items == null || items.size() == 0) {
            convertView = inflater.inflate(R.layout.my_traing_nodata, null, false);
        } else {
            // The instanceof test is also false for a null tag, which forces a fresh inflate.
            if (convertView != null && convertView.getTag() instanceof TrainingViewHolder) {
                holder = (TrainingViewHolder) convertView.getTag();
            } else {
                holder = new TrainingViewHolder();
                convertView = inflater.inflate(R.layout.item_my_traing, null);
                holder.avatar = (CircleImageView) convertView.findViewById(R.id.item_my_traing_iv_headimg);
                holder.nameText = (TextView) convertView.findViewById(R.id.item_my_traing_tv_name);
                holder.evaluateButton = (Button) convertView.findViewById(R.id.item_my_traing_btn_ev);
                holder.questionImage = (ImageView) convertView.findViewById(R.id.item_my_traing_iv_qimg);
                holder.gradeText = (TextView) convertView.findViewById(R.id.item_my_traing_tv_grade);
                holder.subjectText = (TextView) convertView.findViewById(R.id.item_my_traing_tv_subject);
                holder.dateText = (TextView) convertView.findViewById(R.id.item_my_traing_tv_date);
                holder.timeText = (TextView) convertView.findViewById(R.id.item_my_traing_tv_time);
                holder.commentLayout = (LinearLayout) convertView.findViewById(R.id.item_my_traing_ll_comment);
                holder.teacherComment = (TextView) convertView.findViewById(R.id.item_my_traing_tv_tcontent);
                holder.playBackButton = (Button) convertView.findViewById(R.id.btn_play_back);
                convertView.setTag(holder);
            }
            final TutorRecord tutorRecord = (TutorRecord) getItem(position);
            if (tutorRecord != null) {
                AvatarLoader.showAvatarImage(holder.avatar, tutorRecord.getPhotoUrl(), position);
                ImageLoadHelper.displayImageWithConfig(holder.questionImage, tutorRecord.getImageUrl(), qImageOptions);
                holder.questionImage.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Tapping an image with a null or empty URL does nothing. This start sets
                        // FLAG_ACTIVITY_NEW_TASK, which Android requires when the context is not
                        // an Activity; the other starts in this method do not set it.
                        if (tutorRecord.getImageUrl() != null && !tutorRecord.getImageUrl().isEmpty()) {
                            Intent intent = new Intent(context, QuestionImageActivity.class);
                            intent.putExtra("QUESTION_PHOTO_URL", tutorRecord.getImageUrl());
                            context.startActivity(intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                        }
                    }
                });
                // The playback button is shown only when showPlayback is 1, and its listener is
                // set only then. A GONE button cannot be tapped, so a stale listener from a
                // recycled row is never reached.
                if (tutorRecord.getShowPlayback() == 1) {
                    holder.playBackButton.setVisibility(View.VISIBLE);
                    holder.playBackButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent playBackIntent = new Intent(context, WhiteBoardPlaybackActivity.class);
                            playBackIntent.putExtra("tutor_record_id", tutorRecord.getTutorRecordId());
                            context.startActivity(playBackIntent);
                        }
                    });
                } else {
                    holder.playBackButton.setVisibility(View.GONE);
                }
                //点击进入老师详情页
                holder.avatar.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent teacherIntent = new Intent();
                        teacherIntent.setClass(context, TeacherInfoActivity.class);
                        teacherIntent.putExtra("user_id", tutorRecord.getUserId());
                        context.startActivity(teacherIntent);
                    }
                });
                holder.nameText.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent teacherIntent = new Intent();
                        teacherIntent.setClass(context, TeacherInfoActivity.class);
                        teacherIntent.putExtra("user_id", tutorRecord.getUserId());
                        context.startActivity(teacherIntent);
                    }
                });
                holder.nameText.setText(tutorRecord.getUserName());
                holder.gradeText.setText(tutorRecord.getGrade());
                holder.subjectText.setText(tutorRecord.getSubject());
                holder.dateText.setText(tutorRecord.getStartTime());
                holder.timeText.setText(tutorRecord.getDuration());
                // A null or empty comment hides both the layout and its text. Otherwise both are
                // shown, and the text gets a fixed feedback prefix.
                if (tutorRecord.getTeacherComment() == null || tutorRecord.getTeacherComment().length() <= 0) {
                    holder.commentLayout.setVisibility(View.GONE);
                    holder.teacherComment.setVisibility(View.GONE);
                } else {
                    holder.commentLayout.setVisibility(View.VISIBLE);
                    holder.teacherComment.setVisibility(View.VISIBLE);
                    String teacherComment = tutorRecord.getTeacherComment();
                    holder.teacherComment.setText("老师反馈：" + teacherComment);
                }
                // The evaluate button is shown only while hasStudentComment is 0.
                if(tutorRecord.getHasStudentComment()==0){
                    holder.evaluateButton.setVisibility(View.VISIBLE);
                }else{
                    holder.evaluateButton.setVisibility(View.GONE);
                }

                // The record is stored on the button and read back from the tapped view in the
                // handler, so the handler uses the button's current record and not a captured one.
                // The handler also passes intent_what 1 and the record and teacher ids.
                holder.evaluateButton.setTag(tutorRecord);
                holder.evaluateButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        TutorRecord tutorRecord = (TutorRecord) v.getTag();
                        if (tutorRecord != null) {
                            Intent evaluateIntent = new Intent(context, EvaluationTeacherActivity.class);
                            evaluateIntent.putExtra("intent_what", 1);
                            evaluateIntent.putExtra("tutor_record_id", tutorRecord.getTutorRecordId());
                            evaluateIntent.putExtra("teacher_id", tutorRecord.getUserId());
                            context.startActivity(evaluateIntent);
                        }
                    }
                });
            }
        }
        return convertView;
    }

    /**
     * Holds the child views of one record row. It is stored as the row's tag so recycled rows skip
     * findViewById.
     */
    static class TrainingViewHolder {
        CircleImageView avatar;
        TextView nameText;
        Button evaluateButton;
        ImageView questionImage;
        TextView gradeText;
        TextView subjectText;
        TextView dateText;
        TextView timeText;
        LinearLayout commentLayout;
        TextView teacherComment;
        Button playBackButton;
    }
}
