/*
 * Shows feed-activity messages in a list, each row with the sender, avatar, relative time, message
 * text and the user's own quoted comment. A stored read time splits new messages from old ones.
 * Building the adapter reads the previous read time and then stores the first item's time, so the
 * next adapter treats only later items as new. getView places a history header above the first old
 * row and hides the divider just above it. It also wires clicks to the comment detail screen, to
 * the sender's profile and, for one message type, to a reply callback.
 */
package unnamed;

import android.app.Activity;
import android.content.Intent;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obtezo.toptutor.R;
import com.obtezo.zuoyeshenqi.afanti.basicclass.User;
import com.obtezo.zuoyeshenqi.afanti.feeds.ui.FeedItemDetailActivity;
import com.obtezo.zuoyeshenqi.afanti.fragment.MessagePagerFragment;
import com.obtezo.zuoyeshenqi.afanti.utils.UserInfo;
import com.obtezo.zuoyeshenqi.afanti.view.CircleImageView;

import java.util.ArrayList;
import unnamed.MessageUtil.ListenerHolder;
import unnamed.MessageUtil.MessageCallback;

/**
 * Adapter for feed messages
 */
public class MessageFeedsAdapter extends MessageListAdapter {
    private OnReplyClickListener replyClickListener;
    private long lastReadTime;

    public MessageFeedsAdapter(ArrayList<MessageItem> items, Activity activity) {
        super(items, activity);
        // The old value is read before it is overwritten, so this adapter still separates messages
        // from before and after the previous visit.
        lastReadTime = MessageCache.getFeedReadTime();
        if (items != null && items.size() > 0) {
            MessageCache.setFeedReadTime(items.get(0).getTime());
        }
    }

    public MessageFeedsAdapter(ArrayList<MessageItem> items, Activity activity, MessagePagerFragment fragment) {
        super(items, activity, fragment);
        // Same read-time handling as the two-argument constructor.
        lastReadTime = MessageCache.getFeedReadTime();
        if (items != null && items.size() > 0) {
            MessageCache.setFeedReadTime(items.get(0).getTime());
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // Rows are inflated once and then recycled, with the ViewHolder kept in the tag. Every
        // view state set below must therefore be set on each call, or values from an earlier row
        // stay on screen.
        if (convertView == null) {
            convertView = LayoutInflater.from(activity).inflate(R.layout.item_message_feeds, null);
            holder = new ViewHolder();
            holder.bottomDivider = convertView.findViewById(R.id.viewItemMessageFeedsBottom);
            holder.historyLayout = (LinearLayout) convertView.findViewById(R.id.llItemMessageFeedsHistory);
            holder.iconImage = (CircleImageView) convertView.findViewById(R.id.imvItemMessageFeedsIcon);
            holder.usernameText = (TextView) convertView.findViewById(R.id.tvMessageFeedsUsername);
            holder.timeText = (TextView) convertView.findViewById(R.id.tvItemMessageFeedsTime);
            holder.contentText = (TextView) convertView.findViewById(R.id.tvItemMessageFeedsContent);
            holder.origText = (TextView) convertView.findViewById(R.id.tvItemMessageFeedsOrig);
            holder.replyText = (TextView) convertView.findViewById(R.id.tvItemMessageFeedsReply);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        updateSeparators(position, holder.historyLayout, holder.bottomDivider);

        // The cast expects every item in this adapter to be a FeedMessage; any other MessageItem
        // throws ClassCastException.
        final FeedMessage message = (FeedMessage) items.get(position);
        holder.usernameText.setText(message.getUserName());
        holder.usernameText.setEllipsize(TextUtils.TruncateAt.END); // 在末尾加上省略号
        AvatarLoader.showAvatarImage(holder.iconImage, message.getUserPhotoUrl(), position);
        // Message time is in seconds and is scaled to milliseconds for the formatter; for example,
        // 1600000000 becomes 1600000000000.
        holder.timeText.setText(TimeUtils.formatRelative(message.getTime() * 1000L));
        holder.contentText.setText(message.getDisplayText());

        String myName = UserInfo.getInstance().getDisplayName();
        // The colour span covers the name plus the full-width colon, so only the comment text
        // keeps the default colour. For the name "Ann" it spans 0 to 4.
        SpannableString str = new SpannableString(myName + "：" + message.getCommentContent());
        str.setSpan(new ForegroundColorSpan(activity.getResources().getColor(R.color.text_dark_gray)),
                0, myName.length() + 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        holder.origText.setText(str);

        holder.origText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent toDetail = new Intent(activity, FeedItemDetailActivity.class);
                toDetail.putExtra(FeedItemDetailActivity.EXTRA_FEED_ID, message.getFeedId());
                toDetail.putExtra(FeedItemDetailActivity.EXTRA_STCID, message.getCommentId());
                toDetail.putExtra(FeedItemDetailActivity.EXTRA_CAN_COMMENT, true);
                activity.startActivity(toDetail);
                // Counts are refreshed right after the detail screen is started.
                refreshFragment();
            }
        });

        holder.setListener(new MessageUtil.MessageCallback() {
            @Override
            public void onChanged() {
            }
        });

        final User user = new User(message.getUserId(), message.getUserName(), message.getUserPhotoUrl(), 0, 0);
        // One listener serves clicks on both the name and the avatar.
        ProfileClickListener listener = new ProfileClickListener(user, activity);
        holder.usernameText.setOnClickListener(listener);
        holder.iconImage.setOnClickListener(listener);

        // Only type 13 rows show the reply button. Other rows use INVISIBLE, which keeps the
        // button's space in the layout.
        holder.replyText.setVisibility(message.getType() == 13 ? View.VISIBLE : View.INVISIBLE);
        holder.replyText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reply clicks are ignored until setReplyListener has supplied a listener.
                if (replyClickListener != null) {
                    replyClickListener.onReplyClick(message.getFeedId(), message.getReplyCommentId(), message.getUserId(), message.getUserName());
                }
            }
        });

        return convertView;
    }

    /**
     * This overload takes an OnReplyClickListener and stores it in this class's own field, apart
     * from the parent's replyListener.
     */
    public void setReplyListener(OnReplyClickListener listener) {
        this.replyClickListener = listener;
    }

    /**
     * A row shows the history header when the row above is newer than lastReadTime and this row is
     * not; the row just above that boundary hides its bottom divider. With lastReadTime 100 and
     * times 300, 200, 90, row 1 hides its divider and row 2 shows both the header and its divider.
     * This relies on items being sorted newest first.
     */
    private void updateSeparators(int position, View historyLayout, View bottomDivider) {
        int historyVisibility;
        int dividerVisibility;
        if (position > 0 && items.get(position - 1).getTime() > lastReadTime && items.get(position).getTime() <= lastReadTime) {
            historyVisibility = View.VISIBLE;
            dividerVisibility = View.VISIBLE;
        } else {
            historyVisibility = View.GONE;
            if (items.size() - 1 > position && items.get(position).getTime() > lastReadTime && items.get(position + 1).getTime() <= lastReadTime) {
                dividerVisibility = View.GONE;
            } else {
                dividerVisibility = View.VISIBLE;
            }
        }
        historyLayout.setVisibility(historyVisibility);
        bottomDivider.setVisibility(dividerVisibility);
    }

    public interface OnReplyClickListener {
        public void onReplyClick(long feedId, long commentId, int replyUserId, String replyUserName);
    }

    static class ViewHolder extends MessageUtil.ListenerHolder {
        public TextView contentText;
        public TextView timeText;
        public TextView usernameText;
        public CircleImageView iconImage;
        public TextView origText;
        public TextView replyText;
        public LinearLayout historyLayout;
        public View bottomDivider;
    }
}
