/*
 * Fills a discussion row: author and reply-to names, time, discussion count, content, tag icons
 * and avatar. It also wires clicks for opening a chat, opening profiles and accepting an answer.
 * Accepting marks the discussion and the post solved locally, refreshes the accept controls
 * through updateAcceptState, then starts AcceptUserAnswerTask. The accept controls show only to
 * the post's author, and the button is enabled only while the post is unsolved and the answer
 * comes from someone else.
 */
package unnamed;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.obtezo.toptutor.R;
import com.obtezo.zuoyeshenqi.afanti.activity.BackActionBarActivity;
import com.obtezo.zuoyeshenqi.afanti.activity.ChatActivity;
import com.obtezo.zuoyeshenqi.afanti.application.LeshangxueApplication;
import com.obtezo.zuoyeshenqi.afanti.basicclass.Post;
import com.obtezo.zuoyeshenqi.afanti.basicclass.User;
import com.obtezo.zuoyeshenqi.afanti.utils.UserInfo;

public class DiscussionItemViewHolderSetter {
    /**
     * Request code used when starting ChatActivity for a result.
     */
    public static final int CHAT_REQUEST_CODE = 202;
    private static final String TAG = "DiscussionItemViewHolderSetter";

    public static void bindDiscussionItem(final Post post, final Discussion discussion, final QuestionDiscussHolder holder, final int position, final BackActionBarActivity activity) {
        final User user = discussion.getUser();
        if (PostChecks.isPlainPost(post)) {
            // Only plain posts open a chat. Other posts get a null listener so a recycled row
            // cannot keep an old one.
            holder.boardLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Bundle bundle = new Bundle();
                    bundle.putParcelable("USER", user);
                    bundle.putParcelable("POST", post);
                    activity.startActivityForResult(new Intent(activity, ChatActivity.class).putExtras(bundle), CHAT_REQUEST_CODE);
                }
            });
        } else {
            holder.boardLayout.setOnClickListener(null);
        }

        holder.userName.setText(user.getUserName());
        //回复人
        User replyedUser = discussion.getReplyUser();
        // Reply labels are hidden when there is no reply user or its name is null or empty.
        if (replyedUser == null || replyedUser.getUserName() == null || replyedUser.getUserName().equals("")) {
            holder.replyTo.setVisibility(View.GONE);
            holder.replyUserName.setVisibility(View.GONE);
        } else {
            holder.replyTo.setVisibility(View.VISIBLE);
            holder.replyUserName.setVisibility(View.VISIBLE);
            holder.replyUserName.setText(replyedUser.getUserName());
        }

        holder.postTime.setText(discussion.getCommentTime());
        // insideCount may be absent from the holder, hence the null checks. INVISIBLE keeps the
        // row's spacing.
        if (PostChecks.isPlainPost(post) && holder.insideCount != null) {
            holder.insideCount.setVisibility(View.VISIBLE);
            holder.insideCount.setText(discussion.getCommentNum() + "个讨论");
        } else if (holder.insideCount != null) {
            holder.insideCount.setVisibility(View.INVISIBLE);
        }
        DiscussionContentViewHolderSetter.bindContent(discussion, holder.contentHolder, position, activity);
        holder.acceptButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // No post, or solve status 1 (already solved): the click does nothing.
                if (post == null || post.getPostStatus().getSolveStatus() == 1) {
                    return;
                }
                acceptAnswer(activity, post, discussion, holder);
                // Per-user flag stored under the user id plus "FIRST_ACCEPT", for example
                // "42FIRST_ACCEPT". The default "init" means never accepted, and it is changed to
                // "is_first" only once.
                final String userID = PreferenceStore.getInstance().getString("USER_ID", "");
                Logger.logWarning(TAG, "FIRST_ACCEPT");
                if (PreferenceStore.getInstance().getString(userID + "FIRST_ACCEPT", "init").equals("init")) {
                    PreferenceStore.getInstance().putString(userID + "FIRST_ACCEPT", "is_first").applyChanges();
                    Logger.logWarning(TAG, "finish it");
                }
            }
        });

        // Runs on every bind so a recycled row shows the current solved state.
        updateAcceptState(post, discussion, holder);

        // Status 1 marks this discussion as the accepted one.
        holder.acceptStatusIcon.setVisibility(discussion.getStatus() == 1 ? View.VISIBLE : View.INVISIBLE);

        ProfileClickListener userClickListener = new ProfileClickListener(user, activity);
        // replyedUser may be null here; the listener is created regardless.
        ProfileClickListener replyUserClickListener = new ProfileClickListener(replyedUser, activity);
        holder.userName.setOnClickListener(userClickListener);
        holder.userIcon.setOnClickListener(userClickListener);
        holder.replyUserName.setOnClickListener(replyUserClickListener);

        User tagMember = discussion.getUser();
        // The three tag views are always shown or hidden together.
        if (tagMember.getUserTag() == null) {
            holder.tagLeft.setVisibility(View.GONE);
            holder.tagMid.setVisibility(View.GONE);
            holder.tagRight.setVisibility(View.GONE);
        } else {
            TagIconBinder.bindTagIcons(tagMember.getUserTag(), holder.tagLeft, holder.tagMid, holder.tagRight, position);
            holder.tagLeft.setVisibility(View.VISIBLE);
            holder.tagMid.setVisibility(View.VISIBLE);
            holder.tagRight.setVisibility(View.VISIBLE);
        }


        AvatarLoader.showAvatarImage(holder.userIcon, user.getIconUrl(), user.getCertify());
    }

    /**
     * Local state changes before the server task starts, so the row updates at once.
     */
    private static void acceptAnswer(final BackActionBarActivity activity, Post post, Discussion discussion, final QuestionDiscussHolder holder) {
        if (post == null || discussion == null) {
            Logger.logVerbose(TAG, "post and discussion are null. How can this happen?");
            return;
        }
        discussion.setStatus(1);
        if (post != null) {
            post.getPostStatus().markThisQuestionAsSolved();
        }
        updateAcceptState(post, discussion, holder);

        new AcceptUserAnswerTask(post, discussion.getUser()).execute();
    }

    private static void updateAcceptState(Post post, Discussion discussion, QuestionDiscussHolder holder) {
        // The options are hidden when there is no post, no post author, or the author is not the
        // current user.
        if (post == null || post.getUser() == null || post.getUser().getUserId() != UserInfo.getInstance().getUserId()) {
            holder.optionsLayout.setVisibility(View.GONE);
            return;
        }
        holder.optionsLayout.setVisibility(View.VISIBLE);
        // Enabled only if the post is unsolved, the viewer is the post's author, and the
        // discussion's author is known and is not the viewer.
        holder.acceptButton.setEnabled(!(post.getPostStatus().getSolveStatus() == 1) && post.getUser().getUserId() == UserInfo.getInstance().getUserId() &&
                discussion != null && discussion.getUser() != null &&
                discussion.getUser().getUserId() != UserInfo.getInstance().getUserId());

        // Solved posts show a grey "已采纳" (accepted); unsolved ones show a green "采纳" (accept).
        if (post.getPostStatus().getSolveStatus() == 1) {
            holder.acceptImage.setImageResource(R.drawable.discussion_by_user_accepted);
            holder.acceptText.setText("已采纳");
            holder.acceptText.setTextColor(LeshangxueApplication.getGlobalContext().getResources().getColor(R.color.grey_d3d3d3));
        } else {
            holder.acceptImage.setImageResource(R.drawable.skin_normal_discussion_by_user_accept);
            holder.acceptText.setText("采纳");
            holder.acceptText.setTextColor(LeshangxueApplication.getGlobalContext().getResources().getColor(R.color.skin_normal_question_history_green_text_color));
        }
    }
}
