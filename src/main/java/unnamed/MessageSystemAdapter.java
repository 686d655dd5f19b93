/*
 * List adapter for the system tab, which mixes two kinds of row: follow notices from other users
 * and system notices. getView fills the shared layout according to type. SystemClickListener
 * either opens the friends screen or marks a system notice handled, refreshes counts and routes to
 * its target activity. Both paths act only after the network check passes.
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

public class MessageSystemAdapter extends MessageListAdapter {

	private static final int MSG_LOAD_SUCCESS = 26624;
	private static final int MSG_LOAD_FAILED = 26625;

	public MessageSystemAdapter(
			ArrayList<MessageItem> messageList, Activity activity) {
		super(messageList, activity);
	}
	
	public MessageSystemAdapter(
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
					R.layout.item_message_system, null);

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
		
		MessageSystem item = (MessageSystem) items.get(position);
		int type=item.getType();
		
		
		holder.time.setText(TimeUtils.formatRelative(item.getTime() * 1000));

		// A follow notice shows the follower's avatar and name along with the focus text, and
		// collapses the title and content with GONE.
		if (type == MessageItem.TYPE_FRIEND_FOCUS) {
			updateReadState(item.getStatus() == MessageItem.STATUS_NORMAL, holder.focusText, null, position);

			ImageLoader.showAvatarImage(holder.userIcon, item.getUserPhotoUrl(), position);
			holder.userName.setText(item.getUserName());

			holder.focusText.setVisibility(View.VISIBLE);
			holder.title.setVisibility(View.GONE);
			holder.content.setVisibility(View.GONE);

		} else if(type==MessageItem.TYPE_SYSTEM){
			// A system notice uses the fixed avatar and name. The focus text is made INVISIBLE so
			// it keeps its space.
			holder.userIcon.setImageResource(R.drawable.personality_avator);
			holder.userName.setText("阿凡题系统消息");
			
			holder.focusText.setVisibility(View.INVISIBLE);
			holder.title.setVisibility(View.VISIBLE);
			holder.content.setVisibility(View.VISIBLE);

			holder.title.setText(item.getTitle());
			holder.content.setText(item.getContent());
			
			updateReadState(item.getStatus() == MessageItem.STATUS_NORMAL, holder.content, null, position);
			updateReadState(item.getStatus() == MessageItem.STATUS_NORMAL, holder.title, null, position);
		}	
		
		// Types other than follow and system only get their time set here. They still receive a
		// listener, but a tap on them only sends the analytics event and passes the network check.
		holder.setListener(new SystemClickListener(type, item,holder.content));
		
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

	class SystemClickListener implements MessageCallback {
		private int type;
		private MessageItem item;
		private TextView contentView;
		
		public SystemClickListener(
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
				// A follow notice opens the friends screen without marking the item handled.
				if (type == MessageItem.TYPE_FRIEND_FOCUS) {
					openFriends(item);
				} else if (type == MessageItem.TYPE_SYSTEM) {
					// The item is marked first, and counts refresh whatever markHandled returns.
					// The fragment takes precedence over a MessageActivity host.
					item.markHandled();
					
					if (fragment != null) {
						fragment.refreshCounts();
					} else if (activity instanceof MessageActivity) {
						((MessageActivity) activity).refreshCounts();
					}
				
						// A non-zero target id triggers navigation, and an id of 34 first sets
						// ChargeActivity.activeInstances to 10.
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
}
