/*
 * List adapter that shows replies to the user's own questions and opens the related post when a
 * row is tapped. getView binds each recycled row through a ViewHolder and attaches a
 * MyQuestionClickListener that captures the item's related post id. A tap first tries
 * MessageUtil's local copy of the post. If that is null, it requests the post through
 * NetworkManager2, and PostLoader parses the response and sends a success or failure Message back
 * to the listener's Handler. The Handler dismisses the dialog and routes the post to a chat or to
 * a question board.
 */
package unnamed;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.obtezo.toptutor.R;
import com.obtezo.zuoyeshenqi.afanti.application.LeshangxueApplication;
import com.obtezo.zuoyeshenqi.afanti.basicclass.Post;
import com.obtezo.zuoyeshenqi.afanti.basicclass.User;
import com.obtezo.zuoyeshenqi.afanti.fragment.MessagePagerFragment;
import com.obtezo.zuoyeshenqi.afanti.utils.UserInfo;
import com.obtezo.zuoyeshenqi.afanti.view.CircleImageView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;
import unnamed.MessageUtil.ListenerHolder;
import unnamed.MessageUtil.MessageCallback;

public class MessageMyQuestionAdapter extends MessageListAdapter {

	/**
	 * PostLoader sends these what codes, and the switch in the click listener's Handler uses them
	 * to tell success from failure.
	 */
	private static final int MSG_LOAD_SUCCESS = 26624;
	private static final int MSG_LOAD_FAILED = 26625;

	public MessageMyQuestionAdapter(
			ArrayList<MessageItem> messageList, Activity activity) {
		super(messageList, activity);
	}
	
	public MessageMyQuestionAdapter(
			ArrayList<MessageItem> messageList, Activity activity,
			MessagePagerFragment fragment) {
		super(messageList, activity, fragment);
	}
	
	/**
	 * Returns a row for the accept-reward hint. A recycled convertView comes back untouched, so
	 * the text and span are set only once, when the row is inflated.
	 */
	public View createAcceptToastView(View convertView) {
		if (convertView == null) {
			convertView = LayoutInflater.from(activity).inflate(
					R.layout.item_message_accept_toast, null);
			TextView textview = (TextView) convertView.findViewById(R.id.tvItemMessageAcceptToast);
			String text = "采纳满意答案，奖励1学币";
			
			SpannableString spanText = new SpannableString(text);
			// The span runs from index 7 to 12, end exclusive. That colours the last five
			// characters of the 12-character text, the reward part after the comma.
			spanText.setSpan(new ForegroundColorSpan(Color.YELLOW), 7, 12, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			textview.setText(spanText);
			
			
			ViewHolder vh = new ViewHolder();
			
			// The holder gets a callback that does nothing, so tapping this row has no effect.
			vh.setListener(new MessageCallback() {
				@Override
				public void onChanged() {
					
				}
			});
			convertView.setTag(vh);
		}
		return convertView;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		return bindQuestionView(position, convertView, parent);
	
	}
	
	public View bindQuestionView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			convertView = LayoutInflater.from(activity).inflate(
					R.layout.item_message_my_question, null);

			holder = new ViewHolder();
			holder.userIcon = (CircleImageView) convertView.findViewById(R.id.ivItemMessageQuestionUserIcon);
			holder.userName = (TextView) convertView.findViewById(R.id.tvItemMessageQuestionUserName);
			holder.time = (TextView) convertView.findViewById(R.id.tvItemMessageQuestionTime);
			holder.content = (TextView) convertView
					.findViewById(R.id.tvItemMessageQuestionContentText);
			holder.hasImage = (ImageView) convertView.findViewById(R.id.ivItemMessageQuestionHasImg);
			holder.describePic = (ImageView) convertView.findViewById(R.id.ivItemMessageQuestionDiscribePic);
			holder.showMoreLayout = (LinearLayout) convertView.findViewById(R.id.itemMessageQuestionShowMore);
			holder.userTag = (ImageView) convertView.findViewById(R.id.imvMessageUserTag);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		
		// This cast needs every entry in items to be a MyQuestionMessage; any other subclass
		// throws ClassCastException here.
		MyQuestionMessage item = (MyQuestionMessage) items.get(position);
		updateReadState(item.getStatus() == MessageItem.STATUS_NORMAL, holder.content, holder.hasImage, position);

		ImageLoader.showAvatarImage(holder.userIcon, item.getReplyUserPhotoUrl(), position);
		
		holder.userName.setText(item.getReplyUserName());
		holder.userName.setEllipsize(TextUtils.TruncateAt.END);
		
		holder.time.setText(TimeUtils.formatRelative(item.getTime() * 1000));

		String content = item.getCommentContent();
		// A null comment becomes empty text, so a recycled row does not keep showing the previous
		// item's content.
		holder.content.setText(content == null ? "" : content);
		
		ImageLoader.showImageIfPositive(holder.describePic, item.getThumbnailUrl(), R.drawable.question_thumb_background, position);
		// The show-more block is hidden on every bind.
		holder.showMoreLayout.setVisibility(View.GONE);
		// Every bind builds a new listener, and with it a new ProgressDialog and Handler. The
		// listener loads the post by its related post id.
		holder.setListener(new MyQuestionClickListener(item.getRelatedPostId(), item));
		
		// The space reserved beside the name is 241 dp when tags exist and 197 dp when they don't,
		// so a name without a tag icon gets 44 dp more room. The name's max width is the screen
		// width minus that reserve converted to pixels.
		int maxWidth;
		if(item.getTags()!=null){
			maxWidth = 241;
		}else{
			maxWidth = 241-44;
		}
		holder.userName.setMaxWidth(ScreenUtils.getScreenWidth(activity)-ScreenUtils.dpToPx(maxWidth, activity));
		
		//集成tag
		bindTags(holder,item, position);
		
		return convertView;
	}
	/*
	 * 绑定Tag图标
	 */
	private void bindTags(ViewHolder holder, MyQuestionMessage item, int pos) {
		if (item != null) {
			User.Tag[] tags = item.getTags();
			if (tags == null) {
				holder.userTag.setVisibility(View.GONE);
			} else {
				holder.userTag.setVisibility(View.VISIBLE);
				TagIconBinder.bindRightTagIcon(tags, holder.userTag, pos);
			}
		}
	}

	class ViewHolder extends ListenerHolder {
		public CircleImageView userIcon; 
		public TextView userName;
		public TextView time;
		
		public TextView content;
		public ImageView hasImage;
		
		public ImageView describePic;
		public LinearLayout showMoreLayout;
		public ImageView userTag;
	}

	
	/**
	 * Handles a tap on a question row. The dialog is shown before the lookup and is dismissed when
	 * a local post is found and on both Handler outcomes.
	 */
	class MyQuestionClickListener implements MessageCallback {
		private MyQuestionMessage item;
		private ProgressDialog dialog;
		private long postId;

		public MyQuestionClickListener(long postId, MyQuestionMessage messageItem) {
			this.item = messageItem;
	
			this.postId = postId;

			dialog = new ProgressDialog(activity);
			dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			dialog.setMessage("加载中..");
			dialog.setCanceledOnTouchOutside(false);
		}

		/**
		 * The listener is built inside getView, so this no-arg Handler binds to that thread's
		 * Looper. handleMessage therefore runs on the thread that can touch dialogs and start
		 * screens.
		 */
		Handler handler =new Handler(){
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case MSG_LOAD_SUCCESS:
					dialog.dismiss();
					Post post = (Post)msg.obj;
					// A plain post opens a chat with a User built from the replier's id, name and
					// photo; any other post opens the question board.
					if(PostChecks.isPlainPost(post))
						openChat(post, new User(item.getReplyUserId(),item.getReplyUserName(),item.getReplyUserPhotoUrl(),0,0,true), item, dialog);
					else
						openQuestionBoard(post,item,dialog);
					
					// A fetched post is saved locally only when its author is the signed-in user.
					// The database helper is opened just for this save and closed right after it.
					if(post.getUser()!=null&&post.getUser().getUserId()==UserInfo.getInstance().getUserId()){
						Context context = LeshangxueApplication.getGlobalContext();
						AppDatabaseHelper appDatabaseHelper = AppDatabaseHelper.getInstance(context, context.getResources().getString(R.string.db_name),UserInfo.getInstance().getUserId());
						QuestionManager.getInstance().savePost(post,appDatabaseHelper);
						appDatabaseHelper.closeDatabase();
					}
					break;
				case MSG_LOAD_FAILED:
					ToastUtils2.showShort("系统错误");
					dialog.dismiss();
					break;
				default:
					break;
				}			
			}
			
		};
	

		@Override
		public void onChanged() {
			AppLog.logDebug("MessageMyQuestion", "click, postId:" + postId);
			Analytics.startPageByName("message_clicked"+"_"+item.getPostId(), null);
			// Without a network, nothing happens beyond the toast from checkNetworkOrToast and the
			// analytics event already sent.
			if (CurrentNetworkState.checkNetworkOrToast()) {
				dialog.show();
				Post post = MessageUtil.getInstance().loadPost(postId);
				if (post != null) {
					dialog.dismiss();
					// 带上用户头像，头像在user类中

					post.getUser().iconURL = UserInfo.getInstance().iconURL;
					// Together with the icon line above, this replaces the cached author's icon
					// and certification with the signed-in user's before the post opens. The
					// network path leaves the fetched author as it is.
					post.getUser().setUserCertify(UserInfo.getInstance().getUserCertify());
					if(PostChecks.isPlainPost(post))
						openChat(post, new User(item.getReplyUserId(),item.getReplyUserName(),item.getReplyUserPhotoUrl(),0,0,true), item, dialog);
					else
						openQuestionBoard(post,item,dialog);
				} else {
					// On a cache miss, post is null here. PostLoader therefore starts with no post
					// and fills its own field from the response, and the dialog stays up until the
					// Handler answers.
					NetworkManager2.getInstance().getPost(postId, new PostLoader(post, handler));
				}
			}
		}
	}
	
	/**
	 * Volley listener that turns the raw response into a Message for the click listener's Handler.
	 */
	class PostLoader extends GenericVolleyListener<String> {
		private Handler handler;
		private Post post;
 
		PostLoader(Post post,Handler handler) {
			this.post = post;
			this.handler = handler;
		}

		@Override
		public void onError(VolleyError e) {
			handler.sendEmptyMessage(MSG_LOAD_FAILED);
		}

		@Override
		public void onResponse(String response) {
			try {
				// The response is a JSON array: index 0 holds a status that ResponseDecoder reads,
				// with 0 meaning success, and index 1 holds the post JSON. For example,
				// [statusText, postJson] with a status of 0 sends MSG_LOAD_SUCCESS carrying the
				// parsed Post.
				JSONArray resJson = new JSONArray(response);
				String results = resJson.getString(0);
				if (ResponseDecoder.getStatus(results) == 0) {
					JSONObject json = new JSONObject(resJson.getString(1));
					post = new Post(json);
					
					Message msg = new Message();
					msg.what=MSG_LOAD_SUCCESS;
					msg.obj=post;
					handler.sendMessage(msg);
				} else {
					handler.sendEmptyMessage(MSG_LOAD_FAILED);
				}
			} catch (Exception e) {
				// Any failure to parse or to read an index, such as a missing index 1, is logged
				// and reported as MSG_LOAD_FAILED, so the Handler still dismisses the dialog.
				AppLog.logVerbose("MessageAdapterMyQuestion", "error," + e);
				handler.sendEmptyMessage(MSG_LOAD_FAILED);
			}
		}
	}
	
	
}
