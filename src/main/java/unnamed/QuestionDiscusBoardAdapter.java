/*
 * Feeds a list that shows a question header followed by its discussion comments, and lets the
 * asker accept one comment as the answer and users reply to a comment. Row 0 is always the
 * question; each later row p shows items[p - 1], and an empty list gets a placeholder row instead.
 * getItemViewType picks the row kind and getView sends each kind to its own builder, which reuses
 * a recycled view's holder where it can. The acceptingIndex field is shared between the reply
 * buttons and showReplyInput: a click stores the comment's index first, then showReplyInput reads
 * it to aim the ReplyView. Accepting marks the comment and the post as solved locally, starts
 * AcceptUserAnswerTask and refreshes the list.
 */
package unnamed;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.obtezo.toptutor.R;
import com.obtezo.zuoyeshenqi.afanti.activity.BackActionBarActivity;
import com.obtezo.zuoyeshenqi.afanti.activity.ChatActivity;
import com.obtezo.zuoyeshenqi.afanti.basicclass.Post;
import com.obtezo.zuoyeshenqi.afanti.basicclass.User;
import com.obtezo.zuoyeshenqi.afanti.utils.ObtezoUtils;
import com.obtezo.zuoyeshenqi.afanti.utils.UserInfo;
import com.obtezo.zuoyeshenqi.afanti.view.ReplyView;
import com.obtezo.zuoyeshenqi.afanti.view.VView;

import java.util.ArrayList;
import java.util.List;

/**
 * Also acts as the AcceptIndexListener, so other code can move acceptingIndex through
 * setAcceptingIndex.
 */
public class QuestionDiscusBoardAdapter extends BaseAdapter implements AcceptIndexListener{

	private static final String TAG = "QuestionDiscusBoardAdapter";
	private Post post;
	private List<Discussion> items;
	private BackActionBarActivity activity;
	/**
	 * Index into items (not a list position) of the comment being replied to; -1 means none.
	 */
	private int acceptingIndex;
	/**
	 * Most recent acceptingIndex that was not -1, kept by setLastIndex so clearing the index does
	 * not lose it.
	 */
	private int lastIndex;
	private ReplyView replyView;

	public QuestionDiscusBoardAdapter(Post post, ArrayList<Discussion> discussList,ReplyView replyView, BackActionBarActivity activity){
		this.post = post;
		this.items = discussList;
		this.replyView = replyView;
		this.activity = activity;

		this.resetIndices();
	}

	/*
	 * Both indices start unset (-1).
	 */
	private void resetIndices(){
		// -1 is the sentinel that acceptAnswer, acceptItem and setLastIndex test for.
		this.acceptingIndex = -1;
		this.lastIndex = -1;
	}

	@Override
	public int getCount() {
		// Row 0 is the question header, so a non-empty list needs size + 1 rows; an empty list
		// adds one more for the placeholder, giving 2 rows for 0 comments.
		return items.isEmpty() ? items.size() + 2 : items.size() + 1;
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public int getItemViewType(int position) {
		if(position == 0)
			return VIEWTYPE_QUESTION;
		
		if(items.isEmpty() && position == 1)
			return VIEWTYPE_EMPTY;
		
		if(position == items.size()+1)
			return VIEWTYPE_ACCEPTHINT;
		
		// Every comment row of a given post uses the same layout: plain posts use the discussion
		// layout, others the picture layout with accept controls.
		return PostChecks.isPlainPost(post) ? VIEWTYPE_DISCUSSION : VIEWTYPE_ANSWER;
	}
	
	/**
	 * ListView uses these as indices into its recycle pools, so they must stay distinct and within
	 * 0 to getViewTypeCount() - 1.
	 */
	final int VIEWTYPE_QUESTION = 0;
	final int VIEWTYPE_ANSWER = 3;
	final int VIEWTYPE_DISCUSSION = 2;
	final int VIEWTYPE_ACCEPTHINT = 1;
	final int VIEWTYPE_EMPTY = 4;
	
	@Override
	public int getViewTypeCount() {
		return 5;
	}

	@Override
	public View getView(final int position, View view, ViewGroup parent) {
		switch(getItemViewType(position)){
		case VIEWTYPE_QUESTION:
			// add information of question
			view = createQuestionView(view);
			break;
		case VIEWTYPE_DISCUSSION:
			// Row positions are shifted by the header, so position 3 shows items.get(2).
			view = createDiscussionView(view, position - 1);
			break;
		case VIEWTYPE_ANSWER:
			view = createPictureView(view, position - 1);
			break;
		case VIEWTYPE_ACCEPTHINT:
			view = createAcceptToastView(view);
			break;
		case VIEWTYPE_EMPTY:
			view = createEmptyView(view);
		default:
			break;
		}

		return view;
	}
	
	private View createEmptyView(View view){
		// Inflated anew on every call, so the spam image swap never has to be undone on a recycled
		// view.
		view = LayoutInflater.from(activity).inflate(R.layout.item_question_discus_board_empty, null);
		// change empty image for spam post
		if(post != null && post.isSpam() == true){
			ImageView imageView = (ImageView)view.findViewById(R.id.item_question_dis_empty_iv);
			imageView.setImageResource(R.drawable.spam_discus_empty);
		}
		
		return view;
	}

	private View createQuestionView(View view){
		QuestionHeaderHolder holder;
		// The tag is checked too, because a recycled view may carry no holder. Click handlers are
		// bound only when the view is first inflated; question info is rebound on every call.
		if(view == null || view.getTag() == null){
			view = LayoutInflater.from(activity).inflate(R.layout.item_question_discus_board_question, null);
			holder = new QuestionHeaderHolder(view);
			QuestionInfoViewHolderSetter.bindClickHandlers(holder, null, post, activity);
			view.setTag(holder);
		}else{
			holder = (QuestionHeaderHolder)view.getTag();
		}
		QuestionInfoViewHolderSetter.bindQuestionInfo(holder, null, post, activity, this);
		final double headerRatio = 0.4;  // header height ratio
		// Caps the header image at 40% of the screen; for example, a 1920-pixel-high screen gives
		// a 768-pixel limit.
		int maxHeight = (int)(ObtezoUtils.getScreenHeight()*(headerRatio));
		AppLog.logDebug(TAG, "max height : " + maxHeight);
		holder.blurImage.setMaxHeight(maxHeight);
		BitmapUtil.displayQuestionImage(holder.blurImage, R.drawable.question_thumb_background, null, post, true);
		
		return view;
	}
	
	private void bindAvatar(VView iconView, String iconUrl, int idx, VView.V certify){
		AvatarLoader.showAvatar(iconView, iconUrl, certify);
	}
	
	private void bindUserAvatar(VView iconView, User user, int idx){
		if(user == null)
			return;
		
		// get newest iconUrl
		if(user.getUserId() == UserInfo.getInstance().getUserId()){
			user = UserInfo.getInstance();
		}
		
		bindAvatar(iconView, user.getIconUrl(), idx, user.getCertify());
	}
	
	private View createPictureView(View view, final int position){
		QuestionDiscussHolder holder;
		// Only a null view triggers inflation; a recycled view is taken to carry a
		// QuestionDiscussHolder in its tag, since ListView recycles only within the same view
		// type.
		if(view == null) {
			view = LayoutInflater.from(activity).inflate(R.layout.item_question_discus_board_with_picture, null);
			holder = new QuestionDiscussHolder(view);
			view.setTag(holder);
		}else{
			holder = (QuestionDiscussHolder)view.getTag();
		}

		User user = items.get(position).getUser();
		holder.userName.setText(user.getUserName());
		holder.postTime.setText(items.get(position).getCommentTime());

		User reply = items.get(position).getReplyUser();
		// A reply user with no name counts as no reply, hiding both the prefix and the name.
		if(reply == null || reply.getUserName()==null || reply.getUserName().equals("")){
			holder.replyTo.setVisibility(View.GONE);
			holder.replyUserName.setVisibility(View.GONE);
		}else{
			holder.replyTo.setVisibility(View.VISIBLE);
			holder.replyUserName.setVisibility(View.VISIBLE);
			holder.replyUserName.setText(reply.getUserName());
		}

		Discussion item = items.get(position);
		// bind content to holder's component.
		DiscussionContentViewHolderSetter.bindContent(item, holder.contentHolder, position + 1, activity);
		// The click handler below re-checks the solve status at click time, so once an answer is
		// accepted, further clicks do nothing.
		bindAcceptButton(holder.acceptButton, position);
		holder.acceptButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(post == null){
					return;
				}
				if(post.getPostStatus().getSolveStatus()!=QuestionListItem.SOLVED){
					acceptAnswer(position);
				}
			}
		});
		
		holder.replyButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Stored before showReplyInput, which reads acceptingIndex to pick the comment.
				acceptingIndex = position;
				showReplyInput();
			}
		});

		bindTopVisibility(holder.acceptStatusIcon, position);

		ProfileClickListener listener = new ProfileClickListener(user, activity);
		ProfileClickListener replyListener = new ProfileClickListener(reply, activity);
		holder.userIcon.setOnClickListener(listener);
		holder.userName.setOnClickListener(listener);
		holder.replyUserName.setOnClickListener(replyListener);
		
		// Each bind attaches a new report dialog for this row's comment id, replacing the listener
		// left by any earlier row.
		bindItemClick(holder.reportButton, items.get(position).getCommentId());
		// Users cannot report their own comments; visibility is set in both branches because the
		// view may be recycled from another user's row.
		if(items.get(position).getUser().getUserId() == UserInfo.getInstance().getUserId()) {
			holder.reportButton.setVisibility(View.GONE);
		} else {
			holder.reportButton.setVisibility(View.VISIBLE);
		}
		
		bindUserAvatar(holder.userIcon, user, position);
		
		User commenter = items.get(position).getUser();
		
        // Tag icons appear only when the commenter has a tag; both branches set visibility so
        // recycled rows do not keep another user's icons.
        if(commenter.getUserTag() == null)
        {
        	holder.tagLeft.setVisibility(View.GONE);
        	holder.tagMid.setVisibility(View.GONE);
        	holder.tagRight.setVisibility(View.GONE);
        }
        else{
        	holder.tagLeft.setVisibility(View.VISIBLE);
        	holder.tagMid.setVisibility(View.VISIBLE);
        	holder.tagRight.setVisibility(View.VISIBLE);
            TagIconBinder.bindTagIcons(commenter.getUserTag(), holder.tagLeft,
            		holder.tagMid, holder.tagRight, position);
        }
		return view;
	}

	private View createDiscussionView(View view, final int position){
		QuestionDiscussHolder holder;
		if(view == null){
			view = LayoutInflater.from(activity).inflate(R.layout.item_discussion_by_user, null);
			holder = new QuestionDiscussHolder(view);
			view.setTag(holder);
		}else{
			holder = (QuestionDiscussHolder)view.getTag();
		}

		// bind other related view element, set visibility.
		DiscussionItemViewHolderSetter.bindDiscussionItem(post, items.get(position), holder, position, activity);

		holder.replyButton.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v){
				
				/*
				 * For plain posts, reply in the chat activity rather than the reply box.
				 */
				if(PostChecks.isPlainPost(post)){
					// The extras carry the post and the commenter so the chat opens with that
					// user.
					Bundle args = new Bundle();
					args.putParcelable("POST", post);
					args.putParcelable("USER", items.get(position).getUser());
					args.putBoolean("SHOW_KEYBOARD", true); // whether show keyboard when open chatroom.
					activity.startActivity(new Intent(activity, ChatActivity.class).putExtras(args));
					
				} else {
					// Non-plain posts reply through the shared ReplyView, which reads this index.
					acceptingIndex = position;
					showReplyInput();
				}
			}
		});

		return view;
	}
	
	private View createAcceptToastView(View view){
		// The styled text is built only when the view is first inflated; a recycled view already
		// holds it.
		if(view == null){
			view = LayoutInflater.from(activity).inflate(R.layout.item_message_accept_toast, null);
			TextView toastText = (TextView)view.findViewById(R.id.tvItemMessageAcceptToast);
			
			SpannableString spannable = new SpannableString("采纳满意答案，奖励1学币");
			// Colours the text from index 7 to its end (the string is 12 characters long) in
			// opaque yellow, ARGB 0xffffff00.
			spannable.setSpan(new ForegroundColorSpan(0xffffff00), 7, 12, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			toastText.setText(spannable);
		}

		
		return view;
	}

	private void bindItemClick(View bindView, long commentId){
		ReportPlayerDialog reportPlayerDialog;
		// The last ReportPlayerDialog argument is 4 when the post target is 2 and 2 otherwise; the
		// dialog itself serves as the click listener.
		if(post.getPostTarget() == 2){
			reportPlayerDialog = new ReportPlayerDialog(activity, post.getPostId(), commentId, 4);
		}else{
			reportPlayerDialog = new ReportPlayerDialog(activity, post.getPostId(), commentId, 2);
		}
		bindView.setOnClickListener(reportPlayerDialog);
	}

	@Override
	public void setAcceptingIndex(int acceptingIndex) {
		// Example: with acceptingIndex 3, setAcceptingIndex(5) gives lastIndex 3; then
		// setAcceptingIndex(-1) gives lastIndex 5, and a following setAcceptingIndex(2) leaves
		// lastIndex at 5 because the previous value was -1.
		this.setLastIndex(this.acceptingIndex);
		this.acceptingIndex = acceptingIndex;

	}
	
	public int getAcceptingIndex(){
		return this.acceptingIndex;
	}

	private void setLastIndex(int index){
		if(index != -1){
			this.lastIndex = index;
		}
	}

	public int getLastIndex(){
		return this.lastIndex;
	}

	private void acceptItem(){
		if(acceptingIndex == -1){
			// can't be! This should never happen.
			AppLog.logVerbose(TAG, "accepting index is -1. How can this happen?");
			return;
		}
		// Status 1 is the value bindTopVisibility shows as the accepted icon.
		items.get(acceptingIndex).setStatus(1);
		post.getPostStatus().markThisQuestionAsSolved();
		// Local state is updated before the server task and the refresh, so the rebind already
		// shows the accepted state.
		notifyAccepted(acceptingIndex);
		AppLog.logVerbose(TAG, "accepting "+acceptingIndex);
		notifyDataSetChanged();
	}

	private void bindAcceptButton(Button acceptButton, int index){
		// Because && binds tighter than ||, the button is hidden when the post has an owner other
		// than the signed-in user, or when the post is spam; a post with no owner keeps it visible
		// unless spam.
		if(post != null && (post.getUser() != null && post.getUser().getUserId() != UserInfo.getInstance().userID || post.isSpam())){
			acceptButton.setVisibility(View.INVISIBLE);
		}else{
			acceptButton.setVisibility(View.VISIBLE);
		}

		// Resets the text and enabled state on each bind, since a recycled button may carry the
		// accepted or disabled state of another row.
		showAcceptState(acceptButton);
		
		// Once the question is solved, every row shows the accepted state and skips the
		// own-comment check.
		if(post != null && post.getPostStatus() != null && post.getPostStatus().getSolveStatus() ==QuestionListItem.SOLVED){
			showAcceptedState(acceptButton);
			return;
		}

		// The asker's own comments cannot be accepted.
		if(items == null || items.get(index).getUser().getUserId() == UserInfo.getInstance().userID){
			setAcceptButtonDisabled(acceptButton, true);
		}
	}

	/***
	 * mark this answer as accepted and the question as solved.
	 */
	private void acceptAnswer(final int position){
		if(position == -1){
			// can't be! This should never happen.
			AppLog.logVerbose(TAG, "accepting index is -1. How can this happen?");
			return;
		}
		// Updates local data before notifyDataSetChanged, so the rebind shows the accepted icon
		// and, through the solved status, hides every accept button.
		items.get(position).setStatus(1);
		if(post != null){
			post.getPostStatus().markThisQuestionAsSolved();
		}
		
		notifyAccepted(position);
		notifyDataSetChanged();
	}

	private void showReplyInput(){

		replyView.requestFocus();
		Discussion item = items.get(acceptingIndex);
		// The hint names the commenter being replied to: 回复 followed by the user's name.
		replyView.setEditTextHint(acceptingIndex == -1 ? "回复" : "回复"+item.getUser().getUserName());

		// Plain posts aim the reply at the commenter's user id, others at the comment id.
		if(PostChecks.isPlainPost(post)){
			replyView.setReplyTarget(post.getPostId(), item.getUser().getUserId(), item.getUser().isAudioSupported());  // reply user
		} else {
			replyView.setReplyTarget(post.getPostId(), item.getCommentId(), item.getUser().isAudioSupported());
		}

		InputMethodManager imm = (InputMethodManager)activity.getSystemService(Context.INPUT_METHOD_SERVICE);
		// toggleSoftInput flips the keyboard's current state, so it opens when it was hidden after
		// the reply box takes focus.
		imm.toggleSoftInput(InputMethodManager.RESULT_UNCHANGED_SHOWN, 0);
	}

	private void bindTopVisibility(ImageView topView, final int index){
		// Both visibility branches are set because the row may be recycled from an accepted one.
		if(items.get(index).getStatus()==1){
			AppLog.logVerbose(TAG, "index "+index+" top visible");
			topView.setVisibility(View.VISIBLE);
		}else{
			topView.setVisibility(View.INVISIBLE);
		}
	}

	private void notifyAccepted(int index){
		final Discussion acceptedItem = items.get(index);
		// Sends the acceptance in the background; the caller has already updated local state, and
		// nothing here rolls it back.
		new AcceptUserAnswerTask(post, acceptedItem).execute();
	}

	private void showAcceptedState(Button acceptButton){
		// Disabled as well as hidden, so a click cannot fire even if the button becomes visible.
		acceptButton.setEnabled(false);
		acceptButton.setVisibility(View.INVISIBLE);
		acceptButton.setText("已采纳");
	}

	private void showAcceptState(Button acceptButton){
		acceptButton.setText("采纳");
		acceptButton.setEnabled(true);
	}
	private void setAcceptButtonDisabled(Button acceptButton, boolean disabled){
		// Does nothing when passed false, so it never re-enables a button; showAcceptState does
		// that.
		if(disabled){
			acceptButton.setVisibility(View.INVISIBLE);
			acceptButton.setEnabled(false);
			acceptButton.setText("采纳");
		}
	}
	
	public PopupWindow popupWindow;

}
