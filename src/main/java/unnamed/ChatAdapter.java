/*
 * Feeds a chat-style list for one post. The list has optional header rows (a tappable prompt and
 * the question itself), one row per discussion entry, and an optional footer holding the accept
 * button and a tutoring entry. getCount recomputes headerCount, footerCount and totalCount from
 * the flags and the discussion list. getItemViewType and createView both read those cached fields,
 * so they depend on getCount having run for the current data. Each question or discussion row uses
 * the self or the others layout depending on whether its author is the signed-in user from
 * UserInfo. Tapping accept starts AcceptUserAnswerTask, sets the accepted flag and reports through
 * PostActionListener.
 */
package unnamed;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ForegroundColorSpan;
import android.text.style.UnderlineSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obtezo.toptutor.R;
import com.obtezo.zuoyeshenqi.afanti.activity.ChatActivity;
import com.obtezo.zuoyeshenqi.afanti.activity.QuestionDetailActivity;
import com.obtezo.zuoyeshenqi.afanti.activity.QuestionDiscusBoardActivity;
import com.obtezo.zuoyeshenqi.afanti.activity.QuestionImageActivity;
import com.obtezo.zuoyeshenqi.afanti.activity.TutorShipActivity;
import com.obtezo.zuoyeshenqi.afanti.basicclass.Post;
import com.obtezo.zuoyeshenqi.afanti.basicclass.User;
import com.obtezo.zuoyeshenqi.afanti.utils.ObtezoUtils;
import com.obtezo.zuoyeshenqi.afanti.utils.UserInfo;
import com.obtezo.zuoyeshenqi.afanti.view.VView;

import java.util.ArrayList;

public class ChatAdapter extends SkinAwareAdapter {
    private static final String TAG = "ChatAdapter";

    private Post post;
    /**
     * Compared with the signed-in user when deciding whether the footer appears, and passed with
     * the post to AcceptUserAnswerTask when accept is tapped.
     */
    private User user;
    /**
     * Discussion entries in display order; entry i is shown at list position i + headerCount. When
     * null, getCount counts only header and footer rows, so discussions.get is never reached.
     */
    private ArrayList<Discussion> discussions;
    /**
     * When true, getCount always adds the footer, and bindAcceptView hides the accept controls.
     */
    private boolean accepted;

    private PostActionListener postListener;
    private TutorActionListener tutorListener;

    /**
     * Rewritten on every getCount call; getItemViewType and createView classify positions against
     * these cached values.
     */
    private int headerCount;
    private int footerCount;

    private int totalCount;

    private boolean hasHeader;

    /**
     * Has an effect only when hasHeader is also true; it then adds a second header row and places
     * the prompt at position 0.
     */
    private boolean showAcceptToast;

    private ChatActivity activity;

    public ChatAdapter(Post post, User user, ArrayList<Discussion> discussions, ChatActivity activity) {
        this(post, user, discussions, false, activity);
    }

    public ChatAdapter(Post post, User user, ArrayList<Discussion> discussions, boolean showAcceptToast, ChatActivity activity) {
        super(activity);
        this.post = post;
        this.user = user;
        this.discussions = discussions;
        this.showAcceptToast = showAcceptToast;
        this.activity = activity;
    }

    public PostActionListener getPostListener() {
        return postListener;
    }

    public void setPostListener(PostActionListener postListener) {
        this.postListener = postListener;
    }

    public void setAccepted(boolean accepted) {
        this.accepted = accepted;
    }

    public void setHasHeader(boolean hasHeader) {
        this.hasHeader = hasHeader;
    }

    @Override
    public int getCount() {
        // Example: hasHeader true and showAcceptToast true give headerCount 2; hasHeader false
        // gives 0 whatever showAcceptToast is.
        headerCount = 0;
        if (hasHeader) {
            headerCount++;
            if (showAcceptToast) {
                headerCount++;
            }
        }
        // && binds tighter than ||, so the footer appears when accepted is true, or when all of
        // these hold: the signed-in user asked the post, resolveStatus is not 1, user is someone
        // else, and at least one discussion exists. Example: signed-in asker, resolveStatus 0,
        // user with another id and 2 discussions give footerCount 1.
        footerCount = (accepted
                // 是提问者，且问题还没有被解决
                || post.getUser().getUserId() == UserInfo.getInstance().getUserId()
                && post.getResolveStatus() != 1
                // 自己不是解答者
                && user.getUserId() != UserInfo.getInstance().getUserId()
                // 有人回答了问题
                && discussions != null && discussions.size() > 0)
                ? 1
                : 0;
        // Example: headerCount 2, 3 discussions and footerCount 1 give 6. Position 0 is the
        // prompt, 1 the question, 2 to 4 are discussions 0 to 2, and 5 is the footer.
        totalCount = (discussions == null) ? headerCount + footerCount : discussions.size() + headerCount + footerCount;
        return totalCount;
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public int getViewTypeCount() {
        return 4;
    }

    @Override
    public int getItemViewType(int position) {
        int type;
        // Checks run in the order header, footer, discussion, matching createView. The returned
        // values 0 (self), 1 (others), 2 (footer) and 3 (prompt) stay within the four types
        // declared above.
        if (position < headerCount) {
            if (showAcceptToast && position == 0) {
                type = 3;
            } else {
                type = (post.getUser().getUserId() == UserInfo.getInstance().getUserId())
                        ? 0
                        : 1;
            }
        } else if (footerCount == 1 && position == totalCount - 1) {
            type = 2;
        } else {
            // An author that is null falls into type 1, the others layout.
            User author = discussions.get(position - headerCount).getUser();
            type = (author != null && author.getUserId() == UserInfo.getInstance().getUserId())
                    ? 0
                    : 1;
        }
        return type;
    }

    @Override
    public View createView(final int position, View convertView, ViewGroup parent) {
        View view;
        // Mirrors the branches of getItemViewType, so the recycled convertView the list hands in
        // was built for the same layout.
        if (position < headerCount) {
            if (showAcceptToast && position == 0) {
                view = createAcceptToast(convertView);
            } else {
                view = (post.getUser().getUserId() == UserInfo.getInstance().getUserId())
                        ? createSelfReplyView(position, convertView, parent)
                        : createOthersReplyView(position, convertView, parent);
            }
        } else if (footerCount == 1 && position == totalCount - 1) {
            view = createGoTutorView(convertView);
        } else {
            User author = discussions.get(position - headerCount).getUser();
            view = (author != null && author.getUserId() == UserInfo.getInstance().getUserId())
                    ? createSelfReplyView(position, convertView, parent)
                    : createOthersReplyView(position, convertView, parent);
        }
        return view;
    }

    private View createAcceptToast(View convertView) {
        // Setup happens only when inflating; a recycled prompt view is returned as it is, because
        // its text is fixed and the click handler reads the post field at tap time.
        if (convertView == null) {
            convertView = LayoutInflater.from(activity).inflate(R.layout.item_message_accept_toast, null);
            TextView toastView = (TextView) convertView.findViewById(R.id.tvItemMessageAcceptToast);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
            );
            lp.topMargin = ObtezoUtils.dpToPx(20);
            lp.gravity = Gravity.CENTER_HORIZONTAL;
            toastView.setLayoutParams(lp);
            SpannableString span = new SpannableString("点击查看原题>");
            // The colour span covers characters 2 to 6 of the seven-character text, including the
            // trailing '>', while the underline stops before that '>'.
            span.setSpan(new ForegroundColorSpan(Color.YELLOW), 2, 7, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            span.setSpan(new UnderlineSpan(), 2, 6, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            toastView.setText(span);
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The target screen is chosen at tap time: the asker goes to
                    // QuestionDetailActivity, and anyone else goes to QuestionDiscusBoardActivity;
                    // both receive the post under "POST".
                    Class<?> cls = (post.getUser().getUserId() == UserInfo.getInstance().getUserId())
                            ? QuestionDetailActivity.class
                            : QuestionDiscusBoardActivity.class;
                    activity.startActivity(new Intent(activity, cls)
                            .putExtra("POST", post));
                }
            });
        }
        return convertView;
    }

    private View createGoTutorView(View convertView) {
        final AcceptViewHolder holder;
        if (convertView == null) {
            convertView = LayoutInflater.from(activity)
                    .inflate(R.layout.item_chat_accept, null);
            holder = new AcceptViewHolder();
            holder.goTutorLayout = (LinearLayout) convertView.findViewById(R.id.llItemChatGoTutorLayout);
            holder.acceptLayout = (LinearLayout) convertView.findViewById(R.id.llItemChatAccept);
            holder.acceptButton = (Button) convertView.findViewById(R.id.btnItemChatAccept);
            convertView.setTag(holder);
        } else {
            holder = (AcceptViewHolder) convertView.getTag();
        }
        // Rebound on every call, because accepted may have changed since this view was last shown.
        bindAcceptView(holder);
        // Only the asker sees the tutoring entry, which opens TutorShipActivity with source
        // "message".
        holder.goTutorLayout.setVisibility(post.getUser().getUserId() == UserInfo.getInstance().getUserId()
                ? View.VISIBLE
                : View.GONE);
        holder.goTutorLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle extras = new Bundle();
                extras.putString("source", "message");

                Intent intent = new Intent(activity, TutorShipActivity.class);
                intent.putExtras(extras);
                activity.startActivity(intent);
            }
        });
        return convertView;
    }


    private void bindAcceptView(final AcceptViewHolder holder) {
        // When accepted is false and the signed-in user is not the asker, neither branch runs, so
        // the layout keeps whatever visibility it already had.
        if (accepted) {
            holder.acceptLayout.setVisibility(View.GONE);
        } else if (post.getUser().getUserId() == UserInfo.getInstance().getUserId()) {
            holder.acceptLayout.setVisibility(View.VISIBLE);
            holder.acceptButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The task is started and accepted is set before the task reports back, and
                    // the listener is told success true right away. The recursive bindAcceptView
                    // then takes the accepted branch and hides the button.
                    AcceptUserAnswerTask task = new AcceptUserAnswerTask(post, user);
                    task.setListener(postListener);
                    task.execute();
                    accepted = true;
                    if (postListener != null) postListener.onPostAction(post, user, true);
                    bindAcceptView(holder);
                }
            });
        }
    }

    private View createOthersReplyView(int position, View convertView, ViewGroup parent) {
        final ReplyViewHolder holder;
        if (convertView == null) {
            holder = new ReplyViewHolder();
            convertView = LayoutInflater.from(activity).inflate(R.layout.item_chat_others_reply, null);
            initReplyViews(holder, convertView);
            convertView.setTag(holder);
        } else {
            holder = (ReplyViewHolder) convertView.getTag();
        }
        // Positions below headerCount here can only be the question row, since the prompt row is
        // handled separately.
        if (position < headerCount) {
            bindQuestion(holder);
        } else {
            bindDiscussion(holder, position);
        }
        return convertView;
    }

    private View createSelfReplyView(int position, View convertView, ViewGroup parent) {
        final ReplyViewHolder holder;
        if (convertView == null) {
            holder = new ReplyViewHolder();
            convertView = LayoutInflater.from(activity).inflate(R.layout.item_chat_self_reply, null);
            initReplyViews(holder, convertView);
            convertView.setTag(holder);
        } else {
            holder = (ReplyViewHolder) convertView.getTag();
        }
        if (position < headerCount) {
            bindQuestion(holder);
        } else {
            bindDiscussion(holder, position);
        }
        return convertView;
    }

    private void initReplyViews(ReplyViewHolder holder, View convertView) {
        holder.iconView = (VView) convertView.findViewById(R.id.imvItemChatReplyUserIcon);
        holder.nameView = (TextView) convertView.findViewById(R.id.tvItemChatReplyUserName);
        holder.tagView = (ImageView) convertView.findViewById(R.id.imvItemChatReplyUserTag);
        holder.contentHolder = new DiscussionContentViewHolder(convertView);
    }

    /**
     * Hides the tag icon when the user has no tag array. A null user leaves the icon untouched.
     * index is passed through to TagIconBinder unchanged.
     */
    private void bindUserTag(ReplyViewHolder holder, User user, int index) {
        if (user != null) {
            User.Tag[] tags = user.getUserTag();
            if (tags == null) {
                holder.tagView.setVisibility(View.GONE);
            } else {
                holder.tagView.setVisibility(View.VISIBLE);
                TagIconBinder.bindRightTagIcon(tags, holder.tagView, index);
            }
        }
    }

    private void bindQuestion(ReplyViewHolder holder) {
        User user = post.getUser();
        // headerCount - 1 is the question row's own position: 0 without the prompt and 1 with it,
        // so the tag index matches the row position, as it does for discussion rows.
        bindUserInfo(holder, user, headerCount - 1);
        bindContent(holder, post.getQuestionInformation());
        if (user.getUserId() == UserInfo.getInstance().getUserId()) {
            holder.contentHolder.content.setTextColor(activity.getResources().getColor(R.color.skin_normal_self_text_color));
        } else {
            holder.contentHolder.content.setTextColor(activity.getResources().getColor(R.color.skin_normal_other_text_color));
        }

        // The image area is shown when either a client image name or a photo URL is present; only
        // when both are null is it hidden.
        if (post.getClientImageName() == null && post.getPhotoUrl() == null)
            holder.contentHolder.multiMediaLayout.setVisibility(View.GONE);
        else
            holder.contentHolder.multiMediaLayout.setVisibility(View.VISIBLE);
        // The question row never shows audio, so the audio icon, length and panel are reset here
        // for views recycled from discussion rows.
        holder.contentHolder.audioIcon.setVisibility(View.GONE);
        holder.contentHolder.audioLength.setText("");
        ImageLoadHelper.displayQuestionImage(
                holder.contentHolder.contentImage,
                R.drawable.transparent,
                null,
                post,
                true
        );
        holder.contentHolder.contentImage.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(activity, QuestionImageActivity.class);
                // imageUrl is added only when a client image name exists; the thumbnail and photo
                // URL extras are always put, even when null.
                if (post.getClientImageName() != null) {
                    intent.putExtra("imageUrl", post.getClientImageName());
                }
                activity.startActivity(intent
                        .putExtra(
                                "QUESTION_THUMBNAIL_URL",
                                post.getQuestionThumbUrl()
                        )
                        .putExtra(
                                "QUESTION_PHOTO_URL",
                                post.getPhotoUrl()
                        ));
            }

        });
        // audio
        holder.contentHolder.audioPanel.setVisibility(View.GONE);
    }

    private void bindDiscussion(ReplyViewHolder holder, int position) {
        // Row position maps back to list index by subtracting the header rows.
        Discussion discussion = discussions.get(position - headerCount);
        // Returns after logging, without touching the holder, when the entry or its user is null.
        if (discussion == null) {
            Logger.logVerbose(TAG, "discussion is null");
            return;
        }
        User user = discussion.getUser();
        if (user == null) {
            Logger.logVerbose(TAG, "user is null");
            return;
        }
        // The row position is used as the tag index for discussion rows.
        bindUserInfo(holder, user, position);
        DiscussionContentViewHolderSetter.bindContent(discussion, holder.contentHolder, position, activity);
        if (user.getUserId() == UserInfo.getInstance().getUserId()) {
            holder.contentHolder.content.setTextColor(activity.getResources().getColor(R.color.skin_normal_self_text_color));
        } else {
            holder.contentHolder.content.setTextColor(activity.getResources().getColor(R.color.skin_normal_other_text_color));
        }
    }

    private void bindContent(ReplyViewHolder holder, String content) {
        // A null or empty string hides the text view. Otherwise the text goes through
        // ReferredUserSpannable with the post's referred friends, and LinkMovementMethod lets the
        // clickable spans respond to taps.
        if (!TextUtils.isEmpty(content)) {
            holder.contentHolder.content.setVisibility(View.VISIBLE);
            holder.contentHolder.content
                    .setMovementMethod(LinkMovementMethod.getInstance());
            holder.contentHolder.content.setText(new ReferredUserSpannable(
                    content, post.getReferedFriends(), activity).getSpannable());
        } else {
            holder.contentHolder.content.setVisibility(View.GONE);
        }
    }

    private void bindUserInfo(ReplyViewHolder holder, User user, int index) {
        if (user != null) {
            String name = user.getUserName();
            // A null name is set to an empty string rather than skipped, so a recycled row does
            // not keep the previous user's name.
            if (name != null) {
                holder.nameView.setText(name);
            } else {
                Logger.logVerbose(TAG, "userName is null");
                holder.nameView.setText("");
            }

            // profile click listener
            ProfileClickListener listener = new ProfileClickListener(user, activity);
            holder.iconView.setOnClickListener(listener);
            holder.nameView.setOnClickListener(listener);

            AvatarLoader.showAvatarImage(holder.iconView, user.getIconUrl(), user.getCertify());
            bindUserTag(holder, user, index);
        }
    }

    /**
     * Same effect as setAccepted.
     */
    public void setAcceptedFlag(boolean accepted) {
        this.accepted = accepted;
    }

    /**
     * Caches the footer's views; it is stored as the view tag by createGoTutorView.
     */
    static class AcceptViewHolder {
        public LinearLayout acceptLayout;
        public LinearLayout goTutorLayout;
        public Button acceptButton;
    }

    /**
     * Shared by the self and others layouts, which both expose the same view ids read in
     * initReplyViews.
     */
    static class ReplyViewHolder {
        public ImageView tagView;
        public VView iconView;
        public TextView nameView;
        public DiscussionContentViewHolder contentHolder;

        private ReplyViewHolder() {}
    }

    /**
     * Handed to AcceptUserAnswerTask, and also called directly by bindAcceptView with success true
     * as soon as the task starts.
     */
    public interface PostActionListener {
        void onPostAction(Post post, User user, boolean success);
    }

    public interface TutorActionListener {
        void onAction();
    }
}
