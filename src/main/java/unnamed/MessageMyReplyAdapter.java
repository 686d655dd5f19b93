/*
 * List adapter for replies to, and adoptions of, the user's answers, with the same load-then-open
 * flow as the question list. getView fills a recycled row according to the item's type and to
 * whether the item quotes one of the user's comments, then attaches a MyReplyClickListener. A tap
 * reads the post through MessageUtil.loadPostDetail. On a null result it fetches the post through
 * NetworkManager2, and MyReplyPostLoader parses the response and sends a Message to the listener's
 * Handler. The Handler then opens a chat with the signed-in user or opens the question board.
 */
package unnamed;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.obtezo.toptutor.R;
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

public class MessageMyReplyAdapter extends MessageListAdapter {

	/**
	 * MyReplyPostLoader sends these what codes, and the switch in the click listener's Handler
	 * reads them.
	 */
	private static final int MSG_LOAD_SUCCESS = 26624;
	private static final int MSG_LOAD_FAILED = 26625;

	public MessageMyReplyAdapter(
			ArrayList<MessageItem> messageList, Activity activity) {
		super(messageList, activity);
	}
	
	public MessageMyReplyAdapter(
			ArrayList<MessageItem> messageList, Activity activity,
			MessagePagerFragment fragment) {
		super(messageList, activity, fragment);
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			convertView = LayoutInflater.from(activity).inflate(
					R.layout.item_message_my_reply, null);

			holder = new ViewHolder();
			holder.userIcon = (CircleImageView) convertView.findViewById(R.id.ivItemMessageReplyUserIcon);
			holder.userName = (TextView) convertView.findViewById(R.id.tvMessageMyReplyUsername);
			holder.time = (TextView) convertView.findViewById(R.id.tvItemMessageReplyTime);
			holder.replyMeLayout = (LinearLayout) convertView.findViewById(R.id.llItemMessageReplyReplyMe);
			holder.replyCommonText = (TextView) convertView
					.findViewById(R.id.tvMessageMyReplyReplyCommon);
			holder.hasImage = (ImageView) convertView.findViewById(R.id.ivItemMessageReplyHasImg);
			holder.adoptMeText = (TextView) convertView.findViewById(R.id.tvMessageMyReplyAdoptMe);
			holder.commonText = (TextView) convertView
					.findViewById(R.id.tvMessageMyReplyMyCommonText);
			holder.commonPic = (ImageView) convertView.findViewById(R.id.ivMessageMyReplyMyCommonPic);
			holder.userTag = (ImageView) convertView.findViewById(R.id.imvMessageReplyUserTag);
			
			holder.commonLayout=(RelativeLayout)convertView.findViewById(R.id.rlMessageMyReplyMyCommon);
			holder.describePic = (ImageView) convertView.findViewById(R.id.ivItemMessageQuestionDiscribePic);
			
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		
		// This cast holds only if every entry is a MessageMyReply.
		MessageMyReply item = (MessageMyReply) items.get(position);
		// For comments, read styling goes to the reply text and the image flag; for adoptions, it
		// goes to the adopt text. Other types get no read-state update here.
		if(item.getType()==MessageItem.TYPE_COMMENT){
			updateReadState(item.getStatus() == MessageItem.STATUS_NORMAL, holder.replyCommonText, holder.hasImage, position);
		}else if(item.getType()==MessageItem.TYPE_ADOPT){
			updateReadState(item.getStatus() == MessageItem.STATUS_NORMAL, holder.adoptMeText, null, position);
		}
		
		holder.userName.setText(item.getReplyUserName());
		holder.userName.setEllipsize(TextUtils.TruncateAt.END);
		ImageLoader.showAvatarImage(holder.userIcon, item.getReplyUserPhotoUrl(), position);
		holder.time.setText(TimeUtils.formatRelative(item.getTime() * 1000));
		
		// A reply comment id of 0 means no comment of the user's is quoted, so the question
		// thumbnail is shown in place of the quoted block.
		if(item.getReplyCommentId()==0){
			holder.commonLayout.setVisibility(View.GONE);
			holder.describePic.setVisibility(View.VISIBLE);
			ImageLoader.showImageIfPositive(holder.describePic, item.getThumbnailUrl(), R.drawable.question_thumb_background, position);
		}else{
			holder.commonLayout.setVisibility(View.VISIBLE);
			holder.describePic.setVisibility(View.GONE);
			holder.commonText.setText(item.getMyContent());
			// When the quoted comment has an image, TextEllipsizer gets the content, the picture,
			// the text view and the display so it can lay them out together. Without an image, the
			// full text set above stays as it is.
			if(item.getMyContentHasImage()==0){
				holder.commonPic.setVisibility(View.GONE);
			}else{
				holder.commonPic.setVisibility(View.VISIBLE);
				Display display = activity.getWindowManager().getDefaultDisplay();
				TextEllipsizer.ellipsizeText(item.getMyContent(),holder.commonPic,holder.commonText,display);
			}
		}
		
		// This second pass sets visibility by type. Comments show the reply block with its text,
		// and adoptions show only the adopt note. Each branch sets both views, so a recycled row
		// does not keep the other layout.
		if(item.getType()==MessageItem.TYPE_COMMENT){
			holder.adoptMeText.setVisibility(View.GONE);
			holder.replyMeLayout.setVisibility(View.VISIBLE);
			holder.replyCommonText.setText(item.getReplyContent());
		}else if(item.getType()==MessageItem.TYPE_ADOPT){
			holder.adoptMeText.setVisibility(View.VISIBLE);
			holder.replyMeLayout.setVisibility(View.GONE);
		}	
		
		// Loading uses getRelatedPostId(), while analytics uses getPostId().
		holder.setListener(new MyReplyClickListener(item.getRelatedPostId(), item));
		
		//集成tag
		bindTags(holder,item, position);
		
		// Uses the same width reserve as the question list: 241 dp with tags and 197 dp without,
		// subtracted from the screen width.
		int maxWidth;
		if(item.getTags()!=null){
			maxWidth = 241;
		}else{
			maxWidth = 241-44;
		}
		holder.userName.setMaxWidth(ScreenUtils.getScreenWidth(activity)-ScreenUtils.dpToPx(maxWidth, activity));
		
		return convertView;
	}

	/*
	 * 绑定Tag图标
	 */
	private void bindTags(ViewHolder holder, MessageMyReply item, int pos) {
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
		CircleImageView userIcon;
		TextView userName;
		TextView time;
		LinearLayout replyMeLayout;
		TextView replyCommonText;
		ImageView hasImage;
		
		TextView adoptMeText;
		
		RelativeLayout commonLayout;
		TextView commonText;
		ImageView commonPic;
		ImageView userTag;//身份标识
		
		ImageView describePic;
	}

	/**
	 * Handles a tap on a reply row. The last loaded post is kept in a field, and the dialog is
	 * dismissed on every result.
	 */
	class MyReplyClickListener implements MessageCallback {
		private Post post;
		private MessageMyReply item;
		private ProgressDialog dialog;

		private long postId;

		public MyReplyClickListener(long postId, MessageMyReply messageItem) {
			this.item = messageItem;
			this.postId = postId;

			dialog = new ProgressDialog(activity);
			dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			dialog.setMessage("加载中..");
			dialog.setCanceledOnTouchOutside(false);
		}

		/**
		 * A plain post opens a chat whose other party is the signed-in user from UserInfo, not the
		 * replier.
		 */
		private void openPost(Post post,MessageMyReply item,ProgressDialog dialog) {
			openChat(post,UserInfo.getInstance(),item,dialog);
		}
		
		/**
		 * This Handler is created while the listener is built inside getView, so its messages are
		 * handled on that thread's Looper.
		 */
		Handler handler =new Handler(){
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				// Unlike the question list, this path only opens a fetched post and never saves it
				// locally.
				case MSG_LOAD_SUCCESS:
					dialog.dismiss();
					Post post = (Post)msg.obj;
					if(PostChecks.isPlainPost(post))
						openPost(post, item,dialog);
					else
						openQuestionBoard(post,item,dialog);
					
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
			AppLog.logDebug("MyReply", "item click, postID:" + postId);
			Analytics.startPageByName("message_clicked"+"_"+item.getPostId(), null);
			if (CurrentNetworkState.checkNetworkOrToast()) {
				dialog.show();
				// Loads by related post id through loadPostDetail, and a non-null result opens at
				// once. A null result falls back to a network fetch whose loader starts with that
				// null post.
				post = MessageUtil.getInstance().loadPostDetail(postId);
				if (post != null) {
					dialog.dismiss();
					if(PostChecks.isPlainPost(post))
						openPost(post, item,dialog);
					else
						openQuestionBoard(post,item,dialog);
				} else {
					//后台获取
					NetworkManager2.getInstance().getPost(postId, new MyReplyPostLoader(post,handler));
				}
			}
		}
	}

	class MyReplyPostLoader extends GenericVolleyListener<String> {
		private Post post;
		private Handler handler;
	
		MyReplyPostLoader(Post post, Handler handler) {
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
				JSONArray resJson = new JSONArray(response);
				String results = resJson.getString(0);
				// The status sits at index 0, and a ResponseDecoder result of 0 means success; the
				// post JSON sits at index 1. Any other status, or an exception, sends
				// MSG_LOAD_FAILED so the dialog closes.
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
				AppLog.logVerbose("MessageAdapterMyQuestion", "error," + e);
				handler.sendEmptyMessage(MSG_LOAD_FAILED);
			}
		}
	}
}
