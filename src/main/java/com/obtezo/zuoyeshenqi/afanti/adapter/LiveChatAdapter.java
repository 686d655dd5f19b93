/*
 * Renders live chat messages as single HTML-formatted lines, each prefixed with the sender's name.
 * createView reuses the ChatViewHolder kept in a row's tag when there is one, strips one outer
 * span wrapper from the message, and gives the name a font color by role. The current user, when
 * an attendee, is shown as 我 instead of by name, and hosts, panelists and everyone else each get
 * their own color.
 */
package com.obtezo.zuoyeshenqi.afanti.adapter;

import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.gensee.routine.UserInfo;
import com.obtezo.toptutor.R;

import java.io.Serializable;

import unnamed.ArrayItemAdapter;

public class LiveChatAdapter extends ArrayItemAdapter<LiveChatAdapter.ChatEntity> {
    /**
     * Set by setUserInfo; while null, no message is shown as the viewer's own.
     */
    UserInfo currentUser;
    public class ChatViewHolder {
        TextView nameView;
        public ChatViewHolder(View itemView) {
            nameView = (TextView) itemView.findViewById(R.id.tv_name);
        }
    }

    public static class ChatEntity implements Serializable {
        public String content;
        public UserInfo userInfo;
    }

    public void setUserInfo(UserInfo userInfo) {
        this.currentUser = userInfo;
    }

    @Override
    public View createView(int position, View convertView, ViewGroup parent) {
        ChatViewHolder viewHolder;
        // A recycled view without a tag is inflated again, because the holder is read from the
        // tag.
        if(convertView==null||convertView.getTag()==null){
            convertView = getInflater(parent.getContext()).inflate(R.layout.list_cell_chat, null);
            viewHolder = new ChatViewHolder(convertView);
            convertView.setTag(viewHolder);
        }else{
            viewHolder = (ChatViewHolder) convertView.getTag();
        }
        ChatEntity chatEntity = items.get(position);
        if(chatEntity!=null){
            String content = chatEntity.content == null ? "" : chatEntity.content;
            // Both tag cases have the same length, so cutting by the lowercase tag lengths works
            // for either, for example "<span>hi</span>" becomes "hi". A pair with mismatched case
            // is left as it is.
            if ((content.startsWith("<span>") && content.endsWith("</span>"))
                    || (content.startsWith("<SPAN>") && content.endsWith("</SPAN>"))) {
                content = content.substring("<span>".length(), content.length() - "</span>".length());
            }
            content = "<font color=\"#2c3544\">" + content + "</font>";
            if(chatEntity.userInfo!=null){
                String username;
                // A message counts as the viewer's own only when its sender is an attendee and the
                // ids match.
                if(chatEntity.userInfo.IsAttendee()&&currentUser!=null&&currentUser.getId()==chatEntity.userInfo.getId()){
                    username = "<font color=\"#FFCC00\">我</font>";
                    content = username+"   "+content;
                }else if(chatEntity.userInfo.IsHost()){
                    username = chatEntity.userInfo.getName();
                    username = "<font color=\"#f65c5c\">"+username+"</font>";
                    content = username+"   "+content;
                }else if(chatEntity.userInfo.IsPanelist()){
                    username = chatEntity.userInfo.getName();
                    username = "<font color=\"#0099dd\">"+username+"</font>";
                    content = username+"   "+content;
                }else {
                    username = chatEntity.userInfo.getName();
                    username = "<font color=\"#97d8d0\">"+username+"</font>";
                    content = username+"   "+content;
                }

                viewHolder.nameView.setText(Html.fromHtml(content));
            }
        }
        return convertView;
    }

}
