/*
 * Lists friends who can be asked for help, showing each one's avatar, name, balance, gender,
 * optional age and grade, tag icon and a selection checkbox. Selection state lives in the
 * selections list passed in, one Boolean per user at the same index. The adapter changes that list
 * in place, so the caller reads the choice from it. A tap on the row or on its checkbox goes
 * through toggleSelection, which allows at most three selected friends.
 */
package unnamed;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obtezo.toptutor.R;
import com.obtezo.zuoyeshenqi.afanti.basicclass.User;
import com.obtezo.zuoyeshenqi.afanti.view.SexualImageView;
import com.obtezo.zuoyeshenqi.afanti.view.VView;

import java.util.ArrayList;

/**
 * 求助-寻求好友列表adapter
 */
public class SeekHelpAdapter extends BaseAdapter {

    private ArrayList<User> users;
    private Context context;
    private Bitmap defaultBitmap;
    private static final String logTag = "SeekHelpAdapter:";
    /**
     * Must have at least as many entries as users, since getView reads selections.get(position)
     * for every row.
     */
    private ArrayList<Boolean> selections;

    public SeekHelpAdapter(ArrayList<User> users, Context context, ArrayList<Boolean> selections) {
        this.users = users;
        this.context = context;
        this.selections = selections;
    }

    @Override
    public int getCount() {
        return users == null ? 0 : users.size();
    }

    @Override
    public Object getItem(int position) {
        // Returns the position itself, not the User at that position.
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.item_activity_seek_friends_help, null);
            holder = new ViewHolder();
            holder.rootLayout = (RelativeLayout) convertView.findViewById(R.id.rlSeekHelp);
            holder.icon = (VView) convertView.findViewById(R.id.ivItemViewFriendsIcon);
            holder.name = (TextView) convertView.findViewById(R.id.tvItemViewFriendsName);
            holder.sexual = (SexualImageView) convertView.findViewById(R.id.ivItemViewFriendsSexual);
            holder.accountBalance = (TextView) convertView.findViewById(R.id.tvItemViewFriendsAccountBalance);
            holder.ageDivider = (TextView) convertView.findViewById(R.id.tvItemViewSeekHelpFriendsAgeDivider);
            holder.age = (TextView) convertView.findViewById(R.id.tvItemViewSeekHelpFriendsAge);
            holder.gradeDivider = (TextView) convertView.findViewById(R.id.tvItemViewSeekHelpFriendsGradeDivider);
            holder.grade = (TextView) convertView.findViewById(R.id.tvItemViewSeekHelpFriendsGrade);
            holder.checkBox = (CheckBox) convertView.findViewById(R.id.cbSelected);
            // 认证标识
            holder.userTag = (ImageView) convertView.findViewById(R.id.imvViewFriendsUserTag);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        User info = users.get(position);

        loadIcon(holder.icon, info.getIconUrl(), position, info.getCertify());
        holder.name.setText(info.getUserName());
        // The balance is shown as the number followed by the price unit string from resources.
        holder.accountBalance.setText(info.getAccount_balance() + context.getResources().getString(R.string.price_unit));
        holder.sexual.setSexual(info.getSextual());

        // A value containing the character 未 hides both the age and its divider; any other value
        // is shown with the divider.
        if (!info.getAge().contains("未")) {
            holder.ageDivider.setVisibility(View.VISIBLE);
            holder.age.setVisibility(View.VISIBLE);
            holder.age.setText(info.getAge());
        } else {
            holder.ageDivider.setVisibility(View.GONE);
            holder.age.setVisibility(View.GONE);
        }

        if (!info.getGrade().contains("未")) {
            holder.gradeDivider.setVisibility(View.VISIBLE);
            holder.grade.setVisibility(View.VISIBLE);
            holder.grade.setText(info.getGrade());
        } else {
            holder.gradeDivider.setVisibility(View.GONE);
            holder.grade.setVisibility(View.GONE);
        }
        // The checkbox is set from the selection list on every bind, so recycled rows show the
        // right state for their position.
        if (selections.get(position)) {
            holder.checkBox.setChecked(true);
        } else {
            holder.checkBox.setChecked(false);
        }

        // The listener is replaced on each bind so the captured position always matches the row
        // currently shown.
        holder.rootLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // v is the row layout here, so the checkbox is looked up inside it to pass the
                // same view the checkbox listener would pass.
                CheckBox checkBox = (CheckBox) v.findViewById(R.id.cbSelected);
                toggleSelection(checkBox, position);

            }
        });
        holder.checkBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CheckBox checkBox = (CheckBox) v;
                toggleSelection(checkBox, position);

            }
        });

        bindUserTags(holder, info, position);

        return convertView;
    }

    private void bindUserTags(ViewHolder holder, User info, int position) {
        if (info == null) {
            return;
        }
        // A null tag array hides the tag icon; otherwise TagIconBinder chooses which icon to show.
        User.Tag[] userTags = info.getUserTag();
        if (userTags == null) {
            holder.userTag.setVisibility(View.GONE);
            return;
        }
        holder.userTag.setVisibility(View.VISIBLE);
        TagIconBinder.bindRightTagIcon(userTags, holder.userTag, position);
    }

    /**
     * Counts the selected entries first. Example: with 3 already selected, tapping an unselected
     * friend gives checkedNum 3, shows the limit toast and unchecks the box, leaving selections
     * unchanged. Tapping a selected friend always deselects it, taking the count from 3 to 2, for
     * example. The box is set explicitly in every branch because a direct tap on a checkbox
     * toggles it before onClick runs, and the refused case has to undo that.
     */
    public void toggleSelection(CheckBox checkBox, int position) {
        int checkedNum = 0;
        for (boolean selection : selections) {
            checkedNum = selection ? ++checkedNum : checkedNum;
        }
        if (!selections.get(position) && checkedNum >= 3) {
            ToastUtils2.showLong("最多求助3个好友哦~");
            checkBox.setChecked(false);
        } else if (selections.get(position)) {
            checkBox.setChecked(false);
            selections.set(position, false);
        } else {
            checkBox.setChecked(true);
            selections.set(position, true);
        }

    }

    private void loadIcon(VView icon, String url, int position, VView.V state) {
        // Both the avatar view and its inner button are tagged with the row position before
        // AvatarLoader loads the avatar.
        icon.setTag(position);
        icon.getIbIcon().setTag(position);
        AvatarLoader.showAvatar(icon, url, state);
    }

    static class ViewHolder {
        RelativeLayout rootLayout;
        VView icon;
        TextView name;
        SexualImageView sexual;
        TextView ageDivider;
        TextView age;
        TextView gradeDivider;
        TextView grade;
        TextView accountBalance;
        CheckBox checkBox;
        ImageView userTag;
    }

}
