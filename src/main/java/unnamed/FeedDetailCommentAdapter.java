/*
 * Backs the comment list of one feed item, laid out as up to three sections in the order current,
 * hot and latest, each led by a title row. getCount caches the section sizes. getView then tries
 * each section in turn; a section helper returns null for a position past its section, so the next
 * one can try. When all three lists are empty, a single placeholder row is shown. Upvote state the
 * user changes here is kept in two maps keyed by comment id, so it survives row recycling.
 */
package unnamed;

import android.animation.ArgbEvaluator;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.obtezo.toptutor.R;
import com.obtezo.zuoyeshenqi.afanti.activity.PersonalityOthersActivity;
import com.obtezo.zuoyeshenqi.afanti.activity.RegisterActivity;
import com.obtezo.zuoyeshenqi.afanti.basicclass.User;
import com.obtezo.zuoyeshenqi.afanti.feeds.entity.FeedCommentEntity;
import com.obtezo.zuoyeshenqi.afanti.feeds.ui.FeedItemDetailActivity;
import com.obtezo.zuoyeshenqi.afanti.utils.ObtezoUtils;
import com.obtezo.zuoyeshenqi.afanti.view.CircleImageView;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FeedDetailCommentAdapter extends BaseAdapter {
    private static String TAG = "FeedItemDetailAdapter";

    private Context context;

    private List<FeedCommentEntity> hotComments;
    private List<FeedCommentEntity> latestComments;
    /**
     * Any of these lists may be null or empty, and then its section and title row are left out.
     */
    private List<FeedCommentEntity> currentComments;

    private int hotCount = 0;
    private int latestCount = 0;
    /**
     * Section sizes cached by getCount and read by getView and the section helpers to map list
     * positions.
     */
    private int currentCount = 0;
    private int TYPE_HOT = 1;
    private int TYPE_LATEST = 2;
    /**
     * Tell getCommentView which of the three lists to read from.
     */
    private int TYPE_CURRENT = 3;


    /**
     * Sent with every upvote request; stays 0 unless setFeedId is called.
     */
    private long feedId;

    /**
     * Comment id mapped to the count shown after the user upvotes (first map) or cancels (second
     * map). The click handler removes an id from one map whenever it adds it to the other, so an
     * id is never in both.
     */
    private Map<Long, Integer> upvotedCountOverrides;
    private Map<Long, Integer> cancelledUpvoteOverrides;

    public FeedDetailCommentAdapter(Context context, List<FeedCommentEntity> hotComments, List<FeedCommentEntity> latestComments, List<FeedCommentEntity> currentComments) {
        this.context = context;
        this.hotComments = hotComments;
        this.latestComments = latestComments;
        this.currentComments = currentComments;
        this.upvotedCountOverrides = new HashMap<>();
        this.cancelledUpvoteOverrides = new HashMap<>();
    }

    @Override
    public int getCount() {
        // Each non-empty section adds its comments plus one title row. Example: 2 current, 3 hot
        // and no latest comments give (2 + 1) + (3 + 1) = 7 rows.
        int count = 0;
        if (this.hasCurrentComments()) {
            this.currentCount = this.currentComments.size();
            count += this.currentCount + 1;
        }
        if (this.hasHotComments()) {
            this.hotCount = this.hotComments.size();
            count += this.hotCount + 1;
        }
        if (this.hasLatestComments()) {
            this.latestCount = this.latestComments.size();
            count += this.latestCount + 1;
        }
        // With no comments at all one row is still reported, and getView fills it with the default
        // view.
        return count == 0 ? 1 : count;
    }

    @Override
    public Object getItem(int position) {
        // Rows are built straight from the lists in getView, so no item object is exposed.
        return null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    private boolean hasCurrentComments() {
        return this.currentComments != null && this.currentComments.size() > 0;
    }

    private boolean hasHotComments() {
        return this.hotComments != null && this.hotComments.size() > 0;
    }

    private boolean hasLatestComments() {
        return this.latestComments != null && this.latestComments.size() > 0;
    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View view = null;

        // 当前评论
        if (view == null && this.hasCurrentComments()) {
            view = this.getCurrentItemView(position, convertView);
        }

        // 热门评论
        if (view == null && this.hasHotComments()) {
            // Hot positions are shifted past the current section and its title row.
            int hotPosition = this.hasCurrentComments() ? position - currentCount - 1 : position;
            view = this.getHotItemView(hotPosition, convertView);
        }

        // 最新评论
        if (view == null && this.hasLatestComments()) {
            // Latest positions are shifted past every earlier section. Example with 2 current, 3
            // hot and 4 latest comments: position 8 gives 8 - 3 = 5, then 5 - 4 = 1, which is
            // latest index 0, just after the title row at 0.
            int latestPosition = this.hasCurrentComments() ? position - currentCount - 1 : position;
            latestPosition = this.hasHotComments() ? latestPosition - (this.hotCount + 1) : latestPosition;
            view = this.getLatestItemView(latestPosition, convertView);
        }

        // Reached when no section claims the position, which is the single row of an empty
        // adapter.
        if (view == null) {
            view = this.createDefaultView(convertView);
        }

        return view;
    }

    private View getCurrentItemView(int position, View convertView) {
        // Position 0 within a section is its title; 1 to count maps to list index position - 1;
        // anything beyond returns null so getView tries the next section.
        if (position == 0) {
            return this.createTitleView("当前评论", convertView);
        } else if (position <= this.currentCount) {
            return this.getCommentView(position - 1, convertView, TYPE_CURRENT);
        } else {
            return null;
        }
    }

    private View getHotItemView(int position, View convertView) {
        // Same mapping as getCurrentItemView, checked against hotCount.
        if (position == 0) {
            return this.createTitleView("热门评论", convertView);
        } else if (position <= this.hotCount) {
            return this.getCommentView(position - 1, convertView, TYPE_HOT);
        } else {
            return null;
        }
    }

    private View getLatestItemView(int position, View convertView) {
        if (position == 0) {
            return this.createTitleView("最新评论", convertView);
        } else if (position <= this.latestCount) {
            return this.getCommentView(position - 1, convertView, TYPE_LATEST);
        } else {
            return null;
        }
    }

    private View createDefaultView(View convertView) {
        // Always inflates a new view; convertView is not reused here.
        return LayoutInflater.from(context).inflate(R.layout.item_feed_default_layout, null);
    }

    private View createTitleView(String title, View convertView) {
        // A new title view is inflated each time; it carries no CommentViewHolder tag, so
        // getCommentView never reuses it as a comment row.
        convertView = LayoutInflater.from(context).inflate(R.layout.item_feed_detail_comment_title, null);
        TextView titleView = (TextView) convertView.findViewById(R.id.tv_comment_title);
        titleView.setText(title);
        return convertView;
    }


    public void setFeedId(long feedId) {
        this.feedId = feedId;
    }

    // 高亮评论
    private long highlightCommentId;

    //渲染评论
    private View getCommentView(int position, View convertView, int type) {
        final FeedCommentEntity entity;
        // Any type other than TYPE_CURRENT or TYPE_HOT reads from latestComments.
        if (type == this.TYPE_CURRENT) {
            entity = this.currentComments.get(position);
        } else if (type == this.TYPE_HOT) {
            entity = this.hotComments.get(position);
        } else {
            entity = this.latestComments.get(position);
        }
        final long commentId = entity.getCommentId();
        final CommentViewHolder holder;
        //当前的评论被删除
        if (this.highlightCommentId != 0 && commentId == this.highlightCommentId && entity.isDeleted()) {
            // A deleted comment that is highlighted is shown as a placeholder row with no holder
            // tag, and highlightCommentId is not cleared on this path.
            convertView = LayoutInflater.from(this.context).inflate(R.layout.item_feed_deleted_comment, null);
            return convertView;
        }

        // A recycled view is reused only if it was built here; title, default and deleted-comment
        // rows lack this tag and lead to a new inflate.
        if (convertView != null && convertView.getTag() instanceof CommentViewHolder) {
            holder = (CommentViewHolder) convertView.getTag();
        } else {
            holder = new CommentViewHolder();
            convertView = LayoutInflater.from(this.context).inflate(R.layout.item_feed_detail_layout, null);
            holder.userIconView = (CircleImageView) convertView.findViewById(R.id.user_icon);
            holder.userNameView = (TextView) convertView.findViewById(R.id.tv_user_name);
            holder.timeView = (TextView) convertView.findViewById(R.id.tv_time);
            holder.upvoteView = (TextView) convertView.findViewById(R.id.tv_comment_count);
            holder.replyView = (ImageView) convertView.findViewById(R.id.iv_reply);
            holder.contentView = (TextView) convertView.findViewById(R.id.tv_comment_content);
            convertView.setTag(holder);
        }


        final FeedCommentEntity clickedEntity = entity;

        if (this.highlightCommentId != 0 && commentId == this.highlightCommentId) {
            // Cleared on the first bind so the animation is not played again when the row is bound
            // later.
            this.highlightCommentId = 0;
            final ResourceManager skinResource = SkinManager.getInstance().getSkinWrapper();
            if (skinResource != null) {
                int mainColor = skinResource.getColor2("skin_normal_main_color");
                // main color with its alpha scaled to 60%
                int mainColorWithTanslucent = mainColor & 0xffffff | (int) (Color.alpha(mainColor) * 0.6) << 24;
                // Fades the row background from that tint to opaque white over 2 seconds;
                // ArgbEvaluator interpolates each colour channel separately instead of the packed
                // int.
                ObjectAnimator animator = ObjectAnimator.ofInt(convertView, "backgroundColor",
                        mainColorWithTanslucent, 0xffffffff);
                animator.setEvaluator(new ArgbEvaluator());
                animator.setDuration(2000);
                animator.start();

            }
        }

        holder.userNameView.setText(entity.getUserName());
        // The comment time is multiplied by 1000 in long arithmetic before formatting.
        holder.timeView.setText(TimeUtils.formatRelative(entity.getCommentTime() * 1000L));

        // Display order: a cancellation made here wins over the server's upvoted flag, the server
        // flag wins over a local upvote, and otherwise the server count is shown without the
        // upvoted style.
        if (this.cancelledUpvoteOverrides.containsKey(commentId)) {
            int count = this.cancelledUpvoteOverrides.get(commentId);
            this.updateUpvoteView(holder.upvoteView, count, false);
        } else if (entity.isUpVote()) {
            this.updateUpvoteView(holder.upvoteView, entity.getUpvoteNum(), true);
        } else if (this.upvotedCountOverrides.containsKey(commentId)) {
            int count = this.upvotedCountOverrides.get(commentId);
            this.updateUpvoteView(holder.upvoteView, count, true);
        } else {
            this.updateUpvoteView(holder.upvoteView, entity.getUpvoteNum(), false);
        }


        if (!TextUtils.isEmpty(entity.getReplyUserName())) {
            holder.contentView.setText("回复了 @" + entity.getReplyUserName() + "：" + entity.getCommentContent());
        } else {
            holder.contentView.setText(entity.getCommentContent());
        }
        BitmapUtil.displayImageUrl(holder.userIconView, R.drawable.personality_avator, entity.getUserPhotoUrl(), true, false);

        // Listeners are set again on every bind so a recycled row acts on the comment it now
        // shows.
        holder.replyView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Replying needs a logged-in user; otherwise the register screen opens instead.
                if (!ObtezoUtils.isLoggedIn()) {
                    context.startActivity(new Intent(context, RegisterActivity.class));
                    return;
                }
                // Passes the bottom of the reply icon's grandparent, so this depends on the icon
                // sitting two levels inside that view in the row layout; context must be a
                // FeedItemDetailActivity for the cast that follows.
                int bottom = ((View) v.getParent().getParent()).getBottom();
                ((FeedItemDetailActivity) context).replyToComment(commentId, clickedEntity.getUserId(), clickedEntity.getUserName(), bottom);
            }
        });

        holder.userIconView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The profile screen receives a User built from the comment author's id, name and
                // photo URL.
                Intent intent = new Intent(context, PersonalityOthersActivity.class);
                User user = new User();
                user.setUserId(clickedEntity.getUserId());
                user.setUserName(clickedEntity.getUserName());
                user.setIconUrl(clickedEntity.getUserPhotoUrl());
                intent.putExtra("USER", user);
                context.startActivity(intent);
            }
        });


        holder.upvoteView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 如果当前不可用
                if (!NetworkUtils.isNetworkAvailable()) {
                    ToastUtils2.showLong("网络不可用");
                    return;
                }
                //如果当前的赞是评论对应的初始赞的时候或者赞的数量
                if ((clickedEntity.isUpVote() || FeedDetailCommentAdapter.this.upvotedCountOverrides.containsKey(clickedEntity.getCommentId())) && !FeedDetailCommentAdapter.this.cancelledUpvoteOverrides.containsKey(commentId)) {
                    int count = 0;
                    // The local upvote count is preferred, and 0 falls back to the server count.
                    // Example: server count 5 with isUpVote true and no overrides gives 5, which
                    // becomes 4 and is stored as a cancellation.
                    if (FeedDetailCommentAdapter.this.upvotedCountOverrides.containsKey(commentId)) {
                        count = FeedDetailCommentAdapter.this.upvotedCountOverrides.get(commentId);
                    }
                    //如果对应的赞数量为0那么更新数字为clickedentity中
                    if (count == 0) {
                        count = clickedEntity.getUpvoteNum();
                    }
                    // A count of 0 leaves the view and maps unchanged and sends no request.
                    if (count > 0) {
                        count--;
                        FeedDetailCommentAdapter.this.sendUpvoteRequest(FeedDetailCommentAdapter.this.feedId, commentId, false);
                        int newCount = count;
                        FeedDetailCommentAdapter.this.updateUpvoteView((TextView) v, newCount, false);
                        FeedDetailCommentAdapter.this.upvotedCountOverrides.remove(commentId);
                        FeedDetailCommentAdapter.this.cancelledUpvoteOverrides.put(commentId, newCount);
                    }
                } else {
                    FeedDetailCommentAdapter.this.sendUpvoteRequest(FeedDetailCommentAdapter.this.feedId, commentId, true);
                    // The new count is the server count plus one, or the server count itself when
                    // the server already counts this user's upvote. For example, with a
                    // server count of 5, upvote shows 6, cancel shows 5, and upvote again shows 6.
                    int newCount = clickedEntity.getUpvoteNum();
                    if (!clickedEntity.isUpVote()) {
                        newCount += 1;
                    }
                    FeedDetailCommentAdapter.this.updateUpvoteView((TextView) v, newCount, true);
                    // Storing the count and removing any cancellation makes the next click take
                    // the cancel branch. After the cancel example above, this branch shows 5
                    // again, because isUpVote skips the +1.
                    FeedDetailCommentAdapter.this.upvotedCountOverrides.put(commentId, newCount);
                    FeedDetailCommentAdapter.this.cancelledUpvoteOverrides.remove(commentId);
                }
            }
        });
        return convertView;
    }

    public void setHighlightCommentId(long commentId) {
        this.highlightCommentId = commentId;
    }

    /**
     * Child views of one comment row, looked up once per inflate and stored as the row's tag.
     */
    static class CommentViewHolder {
        TextView userNameView;
        TextView timeView;
        TextView upvoteView;
        CircleImageView userIconView;
        ImageView replyView;
        TextView contentView;
    }


    /**
     * upvote true posts to the submit endpoint and false to the remove endpoint. Callers update the
     * view and the override maps without waiting for this response.
     */
    private void sendUpvoteRequest(long feedId, long commentId, boolean upvote) {
        // feedId is the value last passed to setFeedId, or 0 if it was never called.
        String url = upvote ? ObtezoUtils.apiBaseUrl + "/home_feed/submit_home_feed_upvote/" : ObtezoUtils.apiBaseUrl + "/home_feed/remove_home_feed_upvote/";
        FormRequest request = new FormRequest.Builder()
                .setUrl(url)
                .addCommonParams()
                .putLongParam("feed_id", feedId)
                .putLongParam("comment_id", commentId)
                .setListeners(new UpvoteResponseListener()).build();
        NetworkManager.getInstance().addRequest(request);
    }

    /**
     * upvoted true draws the upvoted style with the selected icon, and false draws the normal style.
     */
    private void updateUpvoteView(TextView view, int count, boolean upvoted) {
        view.setText(String.valueOf(count));
        if (upvoted) {
            view.setTextColor(Color.parseColor("#ff9115"));
            view.setCompoundDrawablesWithIntrinsicBounds(R.drawable.upvote_selected, 0, 0, 0);
        } else {
            view.setTextColor(Color.parseColor("#662c3544"));
            view.setCompoundDrawablesWithIntrinsicBounds(R.drawable.upvote_normal, 0, 0, 0);
        }
    }

    class UpvoteResponseListener extends GenericVolleyListener<String> {

        @Override
        public void onResponse(String response) {
            ApiResult result = ResponseDecoder.parseMeta(response);
            if (result != null && result.getStatus() == 0) {
            }

        }

        @Override
        public void onError(VolleyError error) {

        }
    }
}
