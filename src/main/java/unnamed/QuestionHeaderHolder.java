/*
 * Caches the views of a question header: poster, post time, bonus, grade and subject, question
 * text, thumb button, blurred image, extra information area and discussion count. Each is looked
 * up by ID once from the inflated view and kept in a public field for the code that binds the
 * header.
 */
package unnamed;

import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obtezo.toptutor.R;
import com.obtezo.zuoyeshenqi.afanti.view.VView;

public class QuestionHeaderHolder {
    public TextView userName;
    public TextView postTime;
    public TextView bonus;
    public TextView gradeAndSubject;
    public TextView contentText;
    public ImageButton thumbButton;
    public VView userIcon;
    public ImageView blurImage;
    public LinearLayout addInformation;
    public TextView discussionCount;
    /**
     * Declared by its full class name rather than an import. Its type must match the view that the
     * layout declares for ivFclover, or the constructor's cast fails.
     */
    public com.obtezo.zuoyeshenqi.afanti.view.FcloverView fclover;
    /**
     * The header container itself, found by item_header alongside its child views.
     */
    public RelativeLayout header;

    public QuestionHeaderHolder(View convertView) {
        userName = (TextView) convertView.findViewById(R.id.tvItemQuestionDiscusBoardQuestionUserName);
        postTime = (TextView) convertView.findViewById(R.id.tvItemQuestionDiscusBoardQuestionPostTime);
        bonus = (TextView) convertView.findViewById(R.id.tvItemQuestionDiscusBoardQuestionBonus);
        gradeAndSubject = (TextView) convertView.findViewById(R.id.tvItemQuestionDiscusBoardQuestionGradeAndSubject);
        contentText = (TextView) convertView.findViewById(R.id.tvItemQuestionDiscusBoardQuestionContentText);
        thumbButton = (ImageButton) convertView.findViewById(R.id.imbItemQuestionDiscusBoardQuestionThumb);
        userIcon = (VView) convertView.findViewById(R.id.imbItemQuestionDiscusBoardQuestionUserIcon);
        blurImage = (ImageView) convertView.findViewById(R.id.ivItemQuestionDiscusBoardQuestionBlur);
        addInformation = (LinearLayout) convertView.findViewById(R.id.llItemQuestionDiscusBoardAddInformation);
        discussionCount = (TextView) convertView.findViewById(R.id.tvItemQuestionDiscusBoardDiscussionCount);
        fclover = (com.obtezo.zuoyeshenqi.afanti.view.FcloverView) convertView.findViewById(R.id.ivFclover);
        header=(RelativeLayout)convertView.findViewById(R.id.item_header);
    }
}
