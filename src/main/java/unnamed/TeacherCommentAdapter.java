/*
 * Shows a list of comments, one row per ListItem, with star rating, comment text, user name,
 * relative time, a question thumbnail and an avatar. The fields are read as follows: id is the
 * rating, title is the comment text, linkUrl is the user name, timestamp is in seconds, getIconUrl
 * is the thumbnail and getSubtitle is the avatar source.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.RatingBar;
import android.widget.TextView;

import com.obtezo.toptutor.R;
import com.obtezo.zuoyeshenqi.afanti.view.CircleImageView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;

import java.util.ArrayList;

public class TeacherCommentAdapter extends BaseAdapter {

    private ArrayList<ListItem> comments = null;
    private Context context = null;
    private DisplayImageOptions imageOptions;
    private static final String logTag = "TeacherCommentListAdapter";

    public TeacherCommentAdapter(ArrayList<ListItem> comments, Activity context) {
        this.comments = comments;
        this.context = context;
        // The same placeholder drawable is used while loading, for an empty URI and on failure;
        // images are cached in memory only, not on disk.
        imageOptions = new DisplayImageOptions.Builder().showImageOnLoading(R.drawable.question_thumb_background).showImageForEmptyUri(R.drawable.question_thumb_background).showImageOnFail(R.drawable.question_thumb_background).cacheInMemory(true).cacheOnDisk(false)
                .build();
    }

    @Override
    public int getCount() {
        return comments != null && comments.size() >= 0 ? comments.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        return comments != null && comments.size() >= 0 ? comments.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.item_whiteboard_teacher_comment, null);
            holder = new ViewHolder();
            holder.userName = (TextView) convertView.findViewById(R.id.tvTeacherCommentUserName);
            holder.time = (TextView) convertView.findViewById(R.id.tvTeacherCommentTime);
            holder.content = (TextView) convertView.findViewById(R.id.tvTeacherCommentContent);
            holder.ratingBar = (RatingBar) convertView.findViewById(R.id.rbTeacherCommentStar);
            // A step size of 1 rounds the shown rating to whole stars.
            holder.ratingBar.setStepSize(1);
            holder.thumb = (ImageButton) convertView.findViewById(R.id.imbTeacherCommentQuestionThumb);
            holder.userIcon = (CircleImageView) convertView.findViewById(R.id.imbTeacherCommentUserIcon);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        ListItem comment = comments.get(position);
        if (comment != null) {
            holder.ratingBar.setRating(comment.id);
            // An empty title shows placeholder text in grey at 11dp; otherwise the comment is
            // shown in dark text at 14dp. Both branches set colour and size so a recycled row is
            // fully reset.
            if (comment.title.length() <= 0) {
                holder.content.setTextColor(Color.parseColor("#FFC7C7CC"));
                holder.content.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 11);
                holder.content.setText("Ta没有写评价");
            } else {
                holder.content.setTextColor(Color.parseColor("#FF3B3B3B"));
                holder.content.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
                holder.content.setText(comments.get(position).title);
            }
            // The user name is set only when linkUrl is non-empty; otherwise the text view is left
            // as it was.
            if (!TextUtils.isEmpty(comment.linkUrl)) {
                holder.userName.setText(comment.linkUrl);
            }

            // Converts seconds to milliseconds before formatting; for example, 60 becomes 60000.
            long ms = comment.timestamp * 1000L;
            holder.time.setText(TimeUtils.formatRelative(ms));
            ImageLoadHelper.displayImageWithConfig(holder.thumb, comment.getIconUrl(), imageOptions);
            // The row position is passed along with the avatar source to AvatarLoader.
            AvatarLoader.showAvatarImage(holder.userIcon, comment.getSubtitle(), position);
        }
        return convertView;
    }

    static class ViewHolder {
        TextView userName;
        TextView time;
        TextView content;
        RatingBar ratingBar;
        ImageButton thumb;
        CircleImageView userIcon;
    }
}
