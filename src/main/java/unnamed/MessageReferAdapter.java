/*
 * List adapter that shows every entry as a system notice, with a fixed avatar and name plus the
 * entry's title and content. When the network is up, a tap marks the item handled and refreshes
 * unread counts on the fragment or on a MessageActivity host. It then routes to a target activity
 * when one is set.
 */
package unnamed;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.obtezo.toptutor.R;
import com.obtezo.zuoyeshenqi.afanti.activity.ChargeActivity;
import com.obtezo.zuoyeshenqi.afanti.activity.MessageActivity;
import com.obtezo.zuoyeshenqi.afanti.fragment.MessagePagerFragment;
import com.obtezo.zuoyeshenqi.afanti.view.CircleImageView;

import java.util.ArrayList;
import unnamed.MessageUtil.ListenerHolder;
import unnamed.MessageUtil.MessageCallback;

public class MessageReferAdapter extends MessageListAdapter {

	private static final int MSG_LOAD_SUCCESS = 26624;
	private static final int MSG_LOAD_FAILED = 26625;

	public MessageReferAdapter(
			ArrayList<MessageItem> messageList, Activity activity) {
		super(messageList, activity);
	}
	
	public MessageReferAdapter(
			ArrayList<MessageItem> messageList, Activity activity,
			MessagePagerFragment fragment) {
		super(messageList, activity, fragment);
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			holder = new ViewHolder();   
			convertView = LayoutInflater.from(activity).inflate(
					R.layout.item_message_refer, null);

			holder.focusText = (TextView) convertView.findViewById(R.id.tvMessageSystemFriendFocusU);
			holder.userName = (TextView) convertView.findViewById(R.id.tvMessageSystemFriendUsername);
			holder.userIcon = (CircleImageView) convertView.findViewById(R.id.ivItemMessageSystemUserIcon);
			holder.time = (TextView) convertView.findViewById(R.id.tvItemMessageSystemTime);
			holder.title = (TextView) convertView
					.findViewById(R.id.tvMessageSystemTitle);
			holder.content = (TextView) convertView
					.findViewById(R.id.tvMessageSystemContent);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		
		// Rows do not branch on type, so every entry must be a MessageSystem; type is kept only
		// for the click log.
		MessageSystem item = (MessageSystem) items.get(position);
		int type=item.getType();
		
		
		holder.time.setText(TimeUtils.formatRelative(item.getTime() * 1000));
			
		holder.userIcon.setImageResource(R.drawable.personality_avator);
		holder.userName.setText("阿凡题系统消息");
			
		// INVISIBLE, unlike GONE, hides the focus text but keeps its space in the layout.
		holder.focusText.setVisibility(View.INVISIBLE);
		holder.title.setVisibility(View.VISIBLE);
		holder.content.setVisibility(View.VISIBLE);

		holder.title.setText(item.getTitle());
		holder.content.setText(item.getContent());
		
		// The title and the content get the same read styling, both taken from the status.
		updateReadState(item.getStatus() == MessageItem.STATUS_NORMAL, holder.content, null, position);
		updateReadState(item.getStatus() == MessageItem.STATUS_NORMAL, holder.title, null, position);
			
		holder.setListener(new ReferClickListener(type, item,holder.content));
		
		return convertView;
	}

	class ViewHolder extends ListenerHolder {
		CircleImageView userIcon;
		TextView userName;
		TextView time;
		TextView focusText;
		TextView content;
		TextView title;
	}

	class ReferClickListener implements MessageCallback {
		private int type;
		private MessageItem item;
		private TextView contentView;
		
		public ReferClickListener(
				int type, MessageItem item,TextView contentView) {
			this.type = type;
			this.item = item;
			this.contentView=contentView;
		}

		@Override
		public void onChanged() {
			Analytics.startPageByName("message_clicked"+"_"+item.getPostId(), null);
			if (CurrentNetworkState.checkNetworkOrToast()) {
				AppLog.logDebug("MessageSystem", "item click, type:" + type);
				// The item is marked before the counts are refreshed. markHandled's boolean is
				// ignored, so the counts refresh even when nothing changed.
				item.markHandled();
				
				// The fragment takes precedence. With no fragment, counts refresh only if the host
				// activity is a MessageActivity.
				if (fragment != null) {
					fragment.refreshCounts();
				} else if (activity instanceof MessageActivity) {
					((MessageActivity) activity).refreshCounts();
				}
			
					// A target activity id of 0 means no navigation. An id of 34 also sets
					// ChargeActivity.activeInstances to 10 before ActivityRouter opens the target.
					if (((MessageSystem) item).getTargetActivityId() != 0) {
						if (((MessageSystem) item).getTargetActivityId() == 34) {
							//充值
							ChargeActivity.activeInstances = 10;
						}
						ActivityRouter.openMessageFromActivity(item, activity);
					}
			}
		}
	}
}
