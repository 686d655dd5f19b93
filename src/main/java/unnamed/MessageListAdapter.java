/*
 * Base for the message-list adapters. It holds the items, the hosting activity and an optional
 * pager fragment, and gives subclasses shared helpers. updateReadState colours a row title and
 * picks an attachment icon by read state. The open helpers mark the item handled, close any
 * progress dialog, start the target screen and then ask the fragment to refresh its counts.
 * Subclasses supply getView, and because getItem and getItemId return fixed null and 0, they read
 * items by position directly.
 */
package unnamed;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.obtezo.toptutor.R;
import com.obtezo.zuoyeshenqi.afanti.activity.ChatActivity;
import com.obtezo.zuoyeshenqi.afanti.activity.QuestionDiscusBoardActivity;
import com.obtezo.zuoyeshenqi.afanti.activity.ViewFriendsActivity;
import com.obtezo.zuoyeshenqi.afanti.basicclass.Post;
import com.obtezo.zuoyeshenqi.afanti.basicclass.User;
import com.obtezo.zuoyeshenqi.afanti.fragment.MessagePagerFragment;

import java.util.ArrayList;

public abstract class MessageListAdapter extends BaseAdapter {
    /**
     * May be null, in which case getCount reports 0.
     */
    protected ArrayList<MessageItem> items;
    protected Activity activity;
    /**
     * Null when built with the two-argument constructor, which makes refreshFragment do nothing.
     */
    protected MessagePagerFragment fragment;
    protected OnItemActionListener replyListener;

    public MessageListAdapter(ArrayList<MessageItem> items, Activity activity) {
        this.items = items;
        this.activity = activity;
    }

    public MessageListAdapter(ArrayList<MessageItem> items, Activity activity, MessagePagerFragment fragment) {
        this.items = items;
        this.activity = activity;
        this.fragment = fragment;
    }

    @Override
    public abstract View getView(int position, View convertView, ViewGroup parent);

    @Override
    public int getCount() {
        return items == null ? 0 : items.size();
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    public void setReplyListener(OnItemActionListener listener) {
        replyListener = listener;
    }

    /**
     * 根据是否已读更新标题的颜色
     */
    protected void updateReadState(boolean isHandled, TextView titleText, ImageView iconImage, int position) {
        // Read rows get the message_title_readed colour and the plain icons; unread rows get
        // message_title_unread and the no_read icons. A null title or icon view is skipped. Item
        // types other than MyQuestionMessage and MessageMyReply leave the icon as it was, which on
        // a recycled row can be a stale icon.
        if (isHandled) {
            //设置标题颜色
            if( titleText != null){
                titleText.setTextColor(activity.getResources().getColor(R.color.message_title_readed));
            }

            // position must index into items; an empty list skips the icon.
            if (iconImage != null && items != null && !items.isEmpty()) {
                MessageItem item = items.get(position);
                if (item instanceof MyQuestionMessage) {
                    MyQuestionMessage question = (MyQuestionMessage) item;
                    //设置小图标
                    iconImage.setVisibility(View.VISIBLE);
                    // Both flags at 1 give the combined icon; otherwise image wins over audio, and
                    // neither hides the icon. For example, image 1 and audio 0 give
                    // common_has_pic.
                    if(question.getCommentHasImage() == 1 && question.getCommentHasAudio() == 1){
                        iconImage.setImageResource(R.drawable.common_has_pic_and_audio);
                    }else {
                        if(question.getCommentHasImage() == 1){
                            iconImage.setImageResource(R.drawable.common_has_pic);
                        }else if(question.getCommentHasAudio() == 1){
                            iconImage.setImageResource(R.drawable.common_has_audio);
                        }else {
                            iconImage.setVisibility(View.GONE);
                        }
                    }
                } else if (item instanceof MessageMyReply) {
                    MessageMyReply myReply = (MessageMyReply) item;
                    //设置小图标
                    iconImage.setVisibility(View.VISIBLE);
                    if(myReply.getCommentHasImage() == 1 && myReply.getCommentHasAudio() == 1){
                        iconImage.setImageResource(R.drawable.common_has_pic_and_audio);
                    }else {
                        if(myReply.getCommentHasImage() == 1){
                            iconImage.setImageResource(R.drawable.common_has_pic);
                        }else if(myReply.getCommentHasAudio() == 1){
                            iconImage.setImageResource(R.drawable.common_has_audio);
                        }else {
                            iconImage.setVisibility(View.GONE);
                        }
                    }
                }
            }
        } else {
            if(titleText != null){
                titleText.setTextColor(activity.getResources().getColor(R.color.message_title_unread));
            }

            // Same icon choice as the read branch, but with the no_read drawables.
            if (iconImage != null && items != null && !items.isEmpty()) {
                MessageItem item = items.get(position);
                if (item instanceof MyQuestionMessage) {
                    MyQuestionMessage question = (MyQuestionMessage) item;
                    //设置小图标
                    iconImage.setVisibility(View.VISIBLE);
                    if(question.getCommentHasImage() == 1 && question.getCommentHasAudio() == 1){
                        iconImage.setImageResource(R.drawable.common_has_pic_and_audio_no_read);
                    }else {
                        if(question.getCommentHasImage() == 1){
                            iconImage.setImageResource(R.drawable.common_has_pic_no_read);
                        }else if(question.getCommentHasAudio() == 1){
                            iconImage.setImageResource(R.drawable.common_has_audio_no_read);
                        }else {
                            iconImage.setVisibility(View.GONE);
                        }
                    }
                } else if (item instanceof MessageMyReply) {
                    MessageMyReply myReply = (MessageMyReply) item;
                    //设置小图标
                    iconImage.setVisibility(View.VISIBLE);
                    if(myReply.getCommentHasImage() == 1 && myReply.getCommentHasAudio() == 1){
                        iconImage.setImageResource(R.drawable.common_has_pic_and_audio_no_read);
                    }else {
                        if(myReply.getCommentHasImage() == 1){
                            iconImage.setImageResource(R.drawable.common_has_pic_no_read);
                        }else if(myReply.getCommentHasAudio() == 1){
                            iconImage.setImageResource(R.drawable.common_has_audio_no_read);
                        }else {
                            iconImage.setVisibility(View.GONE);
                        }
                    }
                }
            }
        }
    }

    /**
     * 更新messae的数字信息
     */
    public void refreshFragment() {
        if (fragment != null) {
            fragment.refreshCounts();
        }
    }

    protected void openQuestionBoard(final Post post, MessageItem item, ProgressDialog progressDialog) {
        // The item is marked handled before refreshFragment runs at the end.
        item.markHandled();
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        Intent discussBoard = new Intent(activity, QuestionDiscusBoardActivity.class).putExtra("POST", post);
        activity.startActivity(discussBoard);
        refreshFragment();
    }

    protected void openFriends(MessageItem item) {
        item.markHandled();
        Intent intent = new Intent(activity, ViewFriendsActivity.class).putExtra("IS_FROM_NOTIFICATION", true);
        activity.startActivity(intent);
        refreshFragment();
    }

    /**
     * Type of the replyListener field set through setReplyListener.
     */
    interface OnItemActionListener {
        void onItemAction(MessageItem item);
    }

    protected void openChat(Post post, User asker, MessageItem item, ProgressDialog progressDialog) {
        // Unlike the other helpers, this one passes PostChecks.isPlainPost(post) to markHandled.
        item.markHandled(PostChecks.isPlainPost(post));

        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }

        // The post and the asker travel as parcelables under POST and USER, with
        // ENABLE_ORIGIN_QUESTION set to true.
        Bundle args = new Bundle();
        args.putParcelable("POST", post);
        args.putParcelable("USER", asker);
        args.putBoolean("ENABLE_ORIGIN_QUESTION", true);
        Intent chatRoom = new Intent(activity, ChatActivity.class).putExtras(args);
        activity.startActivity(chatRoom);
        refreshFragment();
    }
}
