/*
 * Fills the header of a question page from a Question, a Post or neither: avatar, name, level
 * image, time, bonus, grade and subject, and question text. Post data wins over question data for
 * the user, name and time, but for the image the question's title is tried first. A thumbnail
 * click opens QuestionImageActivity. It passes a local image name when one resolves and server
 * photo URLs otherwise. Name and avatar clicks open the profile of the user resolved at bind time.
 */
package unnamed;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.obtezo.zuoyeshenqi.afanti.activity.BackActionBarActivity;
import com.obtezo.zuoyeshenqi.afanti.activity.QuestionImageActivity;
import com.obtezo.zuoyeshenqi.afanti.application.LeshangxueApplication;
import com.obtezo.zuoyeshenqi.afanti.basicclass.Post;
import com.obtezo.zuoyeshenqi.afanti.basicclass.Question;
import com.obtezo.zuoyeshenqi.afanti.basicclass.User;
import com.obtezo.zuoyeshenqi.afanti.utils.ObtezoUtils;
import com.obtezo.zuoyeshenqi.afanti.utils.UserInfo;
import com.obtezo.zuoyeshenqi.afanti.view.FcloverView;

public class QuestionInfoViewHolderSetter {

    private static final String TAG = "QuestionInfoViewHolderSetter";

    public static void bindClickHandlers(QuestionHeaderHolder holder, final Question question, final Post post, final BackActionBarActivity activity) {
        holder.thumbButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent();
                intent.setClass(activity, QuestionImageActivity.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // Resolved at click time. When nothing resolves, a question supplies its photo
                // URL; otherwise a post supplies its photo URL and, if non-empty, its thumbnail
                // URL.
                if (TextUtils.isEmpty(resolveImageUrl(question, post, activity))) {
                    if (question != null) {
                        intent.putExtra("QUESTION_PHOTO_URL", question.getPhotoUrl());
                    } else if (post != null) {
                        if (!TextUtils.isEmpty(post.getQuestionThumbUrl())) {
                            intent.putExtra("QUESTION_THUMBNAIL_URL", post.getQuestionThumbUrl());
                        }
                        intent.putExtra("QUESTION_PHOTO_URL", post.getPhotoUrl());
                    }
                } else {
                    // The question's title is used as the image name here, the same lookup
                    // resolveImageUrl starts with.
                    String imageUrl = null;
                    if (question != null) {
                        imageUrl = question.getTitle();
                    } else if (post != null) {
                        if (post.getClientImageName() != null) {
                            imageUrl = post.getClientImageName();
                        } else {
                            Question linkedQuestion = QuestionManager.getInstance().getQuestionByPost(post, activity);
                            if (linkedQuestion != null) {
                                imageUrl = linkedQuestion.getTitle();
                            } else {
                                Logger.logInfo(TAG, "QUESTION IMAGE URL IS NULL");
                            }
                        }
                    }
                    intent.putExtra("imageUrl", imageUrl);
                }
                activity.startActivity(intent
                        .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            }
        });
        // Resolved once at bind time: the post's user, else the question's user, else the current
        // user.
        ProfileClickListener clickListener = new ProfileClickListener(resolveUser(question, post),
                activity);
        holder.userName.setOnClickListener(clickListener);
        holder.userIcon.setOnClickListener(clickListener);
    }

    public static void bindQuestionInfo(QuestionHeaderHolder holder, Question question, Post post, final BackActionBarActivity activity,
                                        final BaseAdapter adapter) {
        // With only a question, the current user is shown and also assigned to the question by id,
        // which changes the question.
        User user = null;
        if (post != null) {
            user = post.getUser();
        } else if (question != null) {
            user = UserInfo.getInstance();
            question.setUserById(user.getUserId());
        }
        if (user != null) {
            AvatarLoader.showAvatarImage(holder.userIcon, user.getIconUrl(), user.getCertify());
            String userName = resolveUserName(question, post);
            holder.userName.setText(userName == null ? "" : userName);
            // When the level image finishes loading, the whole adapter is told to redraw.
            holder.fclover.loadLevelImage(user.getFcloverLevel(), new FcloverView.OnLoadCompleteListener() {
                @Override
                public void onLoadComplete() {
                    adapter.notifyDataSetChanged();
                }
            });
        }

        String time = resolveSubmitTime(question, post);
        holder.postTime.setText(time == null ? "" : time);

        bindPostDetails(holder, post, activity);
    }

    /**
     * Tries the question title first. If that is null, it tries the post's client image name, then
     * the title of the question QuestionManager links to the post. Returns null when all of these
     * fail.
     */
    private static String resolveImageUrl(Question question, Post post, Context context) {
        String url = null;
        if (question != null) {
            url = question.getTitle();
        }
        if (url == null && post != null) {
            if (post.getClientImageName() != null) {
                url = post.getClientImageName();
            } else {
                Question linkedQuestion = QuestionManager.getInstance().getQuestionByPost(post, context);
                if (linkedQuestion != null) {
                    url = linkedQuestion.getTitle();
                }
            }
        }
        return url;
    }

    private static User resolveUser(Question question, Post post) {
        return post != null ? post.getUser() :
                question != null ? question.getUser() : UserInfo.getInstance();
    }

    /**
     * Tries the post author's name first. For a question, it gives "未注册用户" (unregistered user)
     * when logged in anonymously, otherwise the question user's name or "". With neither a post
     * nor a question, it returns a fixed default name string.
     */
    private static String resolveUserName(Question question, Post post) {
        return post != null && post.getUser() != null ? post.getUser().getUserName() :
                question != null ?
                        //未注册用户判断
                        (LeshangxueApplication.getGlobalContext().getLoginStatus() == ObtezoUtils.LoginStatus.ANONYMOUS_USER_S ? "未注册用户"
                                : (question.getUser() == null ? "" : question.getUser().getUserName()))
                        :
                        "阿凡题小学霸";
    }

    /**
     * A positive post submit time is formatted as relative time; zero or negative falls back to
     * the post's question-square time string. A question uses its creation time, and with neither
     * the result is "".
     */
    private static String resolveSubmitTime(Question question, Post post) {
        String ret = "";
        if (post != null) {
            Logger.logDebug(TAG, "tiME: " + post.getSubmitTime());
            ret = (post.getSubmitTime() > 0) ? TimeUtils.formatRelative(post.getSubmitTime())
                    : post.getQuestionSquareTime();
        } else if (question != null) {
            ret = TimeUtils.formatRelative(question.getCreateTime());
        }

        return ret;
    }

    /**
     * Without a post, bonus, grade/subject and content are hidden. Grade and subject are shown
     * only when both exist, else the filtered tag, else a single space.
     */
    private static void bindPostDetails(QuestionHeaderHolder holder, Post post, final BackActionBarActivity activity) {
        if (post != null) {
            holder.bonus.setVisibility(View.VISIBLE);
            holder.gradeAndSubject.setVisibility(View.VISIBLE);
            holder.contentText.setVisibility(View.VISIBLE);
            holder.bonus.setText("" + post.getRewards());
            if (post.getGrade() != null && post.getSubject() != null) {
                holder.gradeAndSubject.setText(post.getGrade() + " " + post.getSubject());
            } else if (post.getFilteredTag() != null) {
                holder.gradeAndSubject.setText(post.getFilteredTag());
            } else {
                holder.gradeAndSubject.setText(" ");
            }
            String information = (post.getQuestionInformation() == null) ? "" : post.getQuestionInformation();
            // Needed so clickable spans from ReferredUserSpannable react to taps.
            holder.contentText.setMovementMethod(LinkMovementMethod.getInstance());
            holder.contentText.setText(new ReferredUserSpannable(information, post.getReferedFriends(), activity).getSpannable());
        } else {
            holder.bonus.setVisibility(View.GONE);
            holder.gradeAndSubject.setVisibility(View.GONE);
            holder.contentText.setVisibility(View.GONE);
        }
    }

    /**
     * Does nothing if either argument is null. Plain posts hide the count; others show "回复 (n)",
     * meaning "Reply (n)".
     */
    private static void bindReplyCount(TextView tv, Post post) {
        if (tv == null || post == null) {
            return;
        }
        if (PostChecks.isPlainPost(post)) {
            tv.setVisibility(View.GONE);
        } else {
            tv.setVisibility(View.VISIBLE);
            tv.setText("回复 (" + post.getReplysCount() + ")");
        }
    }

}
