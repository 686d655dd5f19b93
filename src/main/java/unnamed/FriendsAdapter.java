/*
 * Shows users as list rows. Each row binds a User's name, balance, sex icon and avatar, plus age
 * and grade that can be hidden, a follow button, a tag icon and a level image. Rows are recycled
 * through a ViewHolder kept in the view's tag, so getView sets every field again, visibility
 * included, on each bind. A click on the follow button is handed to FollowController. When a level
 * image finishes loading, notifyDataSetChanged is called so the rows are bound again. After
 * binding, the side widgets are measured so the name can be capped to the screen width that is
 * left.
 */
package unnamed;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.obtezo.toptutor.R;
import com.obtezo.zuoyeshenqi.afanti.activity.BackActionBarActivity;
import com.obtezo.zuoyeshenqi.afanti.basicclass.User;
import com.obtezo.zuoyeshenqi.afanti.utils.UserInfo;
import com.obtezo.zuoyeshenqi.afanti.view.FcloverView;
import com.obtezo.zuoyeshenqi.afanti.view.FollowImageButton;
import com.obtezo.zuoyeshenqi.afanti.view.SexualImageView;
import com.obtezo.zuoyeshenqi.afanti.view.VView;

import java.util.ArrayList;

public class FriendsAdapter extends BaseAdapter {

	private ArrayList<User> users;
	private BackActionBarActivity activity;

	public FriendsAdapter(ArrayList<User> users, BackActionBarActivity activity) {
		this.users = users;
		this.activity = activity;
	}

	@Override
	public int getCount() {
		// A null list counts as empty, so the list shows no rows instead of failing.
		return users == null ? 0 : users.size();
	}

	@Override
	public Object getItem(int i) {

		return null;
	}

	@Override
	public long getItemId(int i) {

		return 0;
	}

	@Override
	public View getView(final int position, View view, ViewGroup viewgroup) {

		ViewHolder holder;

		if (view == null) {
			view = LayoutInflater.from(activity).inflate(
					R.layout.item_fragment_view_friends, null);
			holder = new ViewHolder();
			holder.userName = (TextView) view
					.findViewById(R.id.tvItemViewFriendsUserName);
			holder.sexualImage = (SexualImageView) view
					.findViewById(R.id.ivItemViewFriendsSexual);
			holder.accountBalance = (TextView) view
					.findViewById(R.id.tvItemViewFriendsAccountBalance);
			holder.ageLabel = (TextView) view
					.findViewById(R.id.tvItemViewFriendsAge);
			holder.ageText = (TextView) view
					.findViewById(R.id.tvItemViewFriendsAge);
			holder.gradeLabel = (TextView) view
					.findViewById(R.id.tvItemViewFriendsGrade);
			holder.gradeText = (TextView) view
					.findViewById(R.id.tvItemViewFriendsGrade);
			holder.followButton = (FollowImageButton) view
					.findViewById(R.id.imbItemViewFriendsFollow);
			holder.tagImage = (ImageView) view.findViewById(R.id.imvMyFriendsUserTag);
			holder.fcloverView = (FcloverView) view.findViewById(R.id.ivFclover);
			holder.iconView = (VView) view.findViewById(R.id.ivUserIcon);
			// The holder goes into the tag so that a recycled row skips the findViewById lookups
			// in this branch.
			view.setTag(holder);
		} else {
			holder = (ViewHolder) view.getTag();
		}

		// This line reads the list without a null check, unlike getCount; position stays below the
		// count that getCount reported.
		final User user = users.get(position);
		holder.userName.setText(user.getUserName());
		holder.accountBalance.setText(user.getAccount_balance() + activity.getResources().getString(
				R.string.price_unit));
		holder.sexualImage.setSexual(user.getSextual());

		AvatarLoader.showAvatarWithListener(holder.iconView, user.iconURL, user.getCertify());

		// A value containing 未 hides the field and its label. Both branches set visibility because
		// a recycled row may still hold the previous user's state.
		if (!user.getAge().contains("未")) {
			holder.ageLabel.setVisibility(View.VISIBLE);
			holder.ageText.setVisibility(View.VISIBLE);
			holder.ageText.setText(user.getAge());
		} else {
			holder.ageLabel.setVisibility(View.GONE);
			holder.ageText.setVisibility(View.GONE);
		}

		if (!user.getGrade().contains("未")) {
			holder.gradeLabel.setVisibility(View.VISIBLE);
			holder.gradeText.setVisibility(View.VISIBLE);
			holder.gradeText.setText(user.getGrade());
		} else {
			holder.gradeLabel.setVisibility(View.GONE);
			holder.gradeText.setVisibility(View.GONE);
		}

		// The signed-in user's own row gets no follow button. INVISIBLE keeps the button's space,
		// so it is still measured and subtracted below.
		if(user.getUserId() == UserInfo.getInstance().getUserId()){
			holder.followButton.setVisibility(View.INVISIBLE);
		} else {
			holder.followButton.setVisibility(View.VISIBLE);
			holder.followButton.setState(user.getRelationType());
			holder.followButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Each click builds a new controller for the clicked button and the user
					// captured for this row.
					new FollowController((FollowImageButton) v, user, activity).toggle();
				}
			});
		}
		bindTags(holder, user, position);
		holder.fcloverView.loadLevelImage(user.getFcloverLevel(), new FcloverView.OnLoadCompleteListener() {
			@Override
			public void onLoadComplete() {
				// Binding again after the image arrives lets the measurement below use the loaded
				// image's width.
				notifyDataSetChanged();
			}
		});
		// UNSPECIFIED makes each widget report its natural size with no parent limit, because the
		// row may not be laid out yet.
		int spec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
		holder.followButton.measure(spec,spec);
		holder.tagImage.measure(spec,spec);
		holder.fcloverView.measure(spec, spec);
		holder.sexualImage.measure(spec, spec);

		// The user name gets the screen width left over by the other widgets of the row
		int maxWidth = ScreenUtils.getScreenWidth(activity) - holder.followButton.getMeasuredWidth();
		// For example, take a 1080 px screen, a 150 px follow button, and dipToPx giving 222 for
		// 74 and 15 for 5. With a tag of 60, a level image of 45 and a sex icon of 30, the name
		// gets 1080 − 150 − 222 − 75 − 60 − 45 = 528 px.
		maxWidth -= ScreenUtils.dipToPx(74, activity);
		maxWidth -= holder.tagImage.getMeasuredWidth() +  ScreenUtils.dipToPx(5, activity);
		maxWidth -= holder.fcloverView.getMeasuredWidth() + ScreenUtils.dipToPx(5, activity);
		maxWidth -= holder.sexualImage.getMeasuredWidth() + ScreenUtils.dipToPx(5, activity);
		holder.userName.setMaxWidth(maxWidth);
		return view;
	}

	private void bindTags(ViewHolder holder, User user, int position) {
		if (user == null)
			return;
		User.Tag[] tags = user.getUserTag();
		// A null tag array hides the icon and returns. Otherwise the icon is shown and
		// TagIconBinder picks its image for this position.
		if(tags == null){
			holder.tagImage.setVisibility(View.GONE);
			return;
		} else {
			holder.tagImage.setVisibility(View.VISIBLE);
		}
		TagIconBinder.bindRightTagIcon(tags, holder.tagImage, position);
	}

	/**
	 * Holds the row's child views so that a recycled row reuses them without new lookups.
	 */
	static class ViewHolder {
		TextView userName;
		SexualImageView sexualImage;
		TextView accountBalance;
		TextView ageLabel;
		TextView ageText;
		TextView gradeLabel;
		TextView gradeText;
		FollowImageButton followButton;
		ImageView tagImage;
		FcloverView fcloverView;
		VView iconView;
	}

}
