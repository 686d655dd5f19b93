/*
 * Caches the views of one discussion row: poster, post time, accept state and buttons, reply
 * target, report button and tag images, each looked up by ID from the inflated row. The text,
 * image and audio views are delegated to a nested DiscussionContentViewHolder built from the same
 * row. One holder therefore reaches every part of the row.
 */
package unnamed;

import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obtezo.toptutor.R;
import com.obtezo.zuoyeshenqi.afanti.skin.SkinImageView;
import com.obtezo.zuoyeshenqi.afanti.skin.SkinTextView;
import com.obtezo.zuoyeshenqi.afanti.view.VView;

public class QuestionDiscussHolder {
    public LinearLayout boardLayout;
    public VView userIcon;
    public TextView userName;
    public TextView postTime;

    public ImageView acceptStatusIcon;

    /**
     * Nested holder for the content area; DiscussionContentViewHolderSetter.bindContent fills it
     * and runs its audio player.
     */
    public DiscussionContentViewHolder contentHolder;

    /**
     * Accept and reply buttons, followed by the reply-to label and the name of the user being
     * replied to.
     */
    public Button acceptButton;
    public Button replyButton;
    public TextView replyTo;
    public TextView replyUserName;
    public LinearLayout optionsLayout;
    public ImageButton reportButton;
    public SkinImageView acceptImage;
    public SkinTextView acceptText;

    public TextView insideCount;
    public ImageView tagLeft;
    public ImageView tagMid;
    public ImageView tagRight;

    public QuestionDiscussHolder(View convertView) {
        boardLayout = (LinearLayout) convertView.findViewById(R.id.llItemQuestionDiscusBoard);
        userIcon = (VView) convertView.findViewById(R.id.imbItemQuestionDiscusBoardWithPictureUserIcon);
        userName = (TextView) convertView.findViewById(R.id.tvItemQuestionDiscusBoardWithPictureUserName);
        postTime = (TextView) convertView.findViewById(R.id.tvItemQuestionDiscusBoardWithPicturePostTime);
        insideCount = (TextView) convertView.findViewById(R.id.tvItemQuestionDiscusBoardInsideCount);
        acceptStatusIcon = (ImageView) convertView.findViewById(R.id.ivItemQuestionDiscusBoardWithPictureAcceptStatusIcon);
        // Built from the same convertView, so the row layout must contain every ID that
        // DiscussionContentViewHolder looks up, or the casts and later calls meet missing views.
        contentHolder = new DiscussionContentViewHolder(convertView);
        acceptButton = (Button) convertView.findViewById(R.id.btnItemQuestionDiscusBoardWithPictureAccept);
        replyButton = (Button) convertView.findViewById(R.id.btnItemQuestionDiscusBoardWithPictureReply);
        replyTo = (TextView) convertView.findViewById(R.id.tvItemQuestionDiscusBoardWithPictureReplyTo);
        replyUserName = (TextView) convertView.findViewById(R.id.tvItemQuestionDiscusBoardWithPictureReplyUserName);
        reportButton = (ImageButton) convertView.findViewById(R.id.ibReportPlayer);
        acceptImage = (SkinImageView) convertView.findViewById(R.id.imvItemQuestionDiscusBoardWithPictureAccept);
        acceptText = (SkinTextView) convertView.findViewById(R.id.tvItemQuestionDiscusBoardWithPictureAccept);
        optionsLayout = (LinearLayout) convertView.findViewById(R.id.llItemQuestionDiscusBoardOptions);

        // Left, middle and right tag images, each found by its own ID.
        tagLeft = (ImageView) convertView.findViewById(R.id.imvDiscussionTagLeft);
        tagMid = (ImageView) convertView.findViewById(R.id.imvDiscussionTagMid);
        tagRight = (ImageView) convertView.findViewById(R.id.imvDiscussionTagRight);
    }
}
