/*
 * Shows FriendRecord entries in rows inflated from item_myfriends_group and caches the child views
 * in a FriendViewHolder kept as the row tag. getView builds or reuses the holder and delegates to
 * bindItem. bindItem resets both images to fixed drawables, then fills or hides fields by the
 * record's type and formats the record time with formatDate. The constructor makes sure the list
 * is never null, so getCount and bindItem can index it directly.
 */
package unnamed;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.obtezo.toptutor.R;

import java.util.ArrayList;
import java.util.Calendar;

public class FriendListAdapter extends BaseAdapter {
	private Context context;
	private ArrayList<FriendRecord> items;
	private LayoutInflater inflater;

	public FriendListAdapter(Context context,
			ArrayList<FriendRecord> items) {
		this.context = context;
		this.inflater = LayoutInflater.from(this.context);
		// A non-empty list is kept by reference and shared with the caller. A null or empty one is
		// replaced by a new ArrayList owned by the adapter.
		if (null != items && items.size() > 0) {
			this.items = items;
		} else if (null == items) {
			this.items = new ArrayList<FriendRecord>();
		} else if (items.size() == 0) {
			this.items = new ArrayList<FriendRecord>();
		}
	}

	public int getCount() {
		return items.size();
	}

	public Object getItem(int position) {
		return null;
	}

	public long getItemId(int position) {
		return 0;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		// Logs once for every row bind, including recycled rows.
		AppLog.logDebug("MyFriendsAdapter getView",  "~~~~~~~~~~~~~~~~~~~~~~call getView~~~~~~~~~~~~~~~~~");
		FriendViewHolder holder;
		if (null == convertView) {
			holder = new FriendViewHolder();
			convertView = inflater.inflate(R.layout.item_myfriends_group, null);

			holder.avatarButton = (ImageButton) convertView
					.findViewById(R.id.ibMyFriendsAvatar);
			holder.nameView = (TextView) convertView
					.findViewById(R.id.tvMyFriendsName);
			holder.timeView = (TextView) convertView
					.findViewById(R.id.tvMyFriendsTime);
			holder.questionButton = (ImageButton) convertView
					.findViewById(R.id.ibMyFriendsQuestion);
			holder.gradeSubjectView = (TextView) convertView
					.findViewById(R.id.tvMyFriendsGradeSubject);
			holder.infoView = (TextView) convertView
					.findViewById(R.id.tvMyFriendsInformation);
			holder.coinsView = (TextView) convertView
					.findViewById(R.id.tvMyFriendsCoins);
			holder.replysView = (TextView) convertView
					.findViewById(R.id.tvMyFriendsReplys);
			holder.coinsIcon = (ImageView) convertView
					.findViewById(R.id.ivIconCoins);
			holder.replysIcon = (ImageView) convertView
					.findViewById(R.id.ivIconReplys);
			convertView.setTag(holder);
		} else {
			holder = (FriendViewHolder) convertView.getTag();
		}
		bindItem(holder, position);
		return convertView;
	}

	static class FriendViewHolder {
		ImageButton avatarButton = null;
		TextView nameView = null;
		TextView timeView = null;
		ImageButton questionButton = null;
		TextView gradeSubjectView = null;
		TextView infoView = null;
		TextView coinsView = null;
		TextView replysView = null;
		ImageView coinsIcon= null;
		ImageView replysIcon = null;
	}
	
	public void bindItem(FriendViewHolder holder, int position) {
		// Both images are reset on every bind so that a recycled row never keeps another record's
		// pictures.
		holder.avatarButton.setImageDrawable(context.getResources().getDrawable(R.drawable.question_user_icon));
		holder.questionButton.setImageDrawable(context.getResources().getDrawable(R.drawable.question_thumb_background));
		int type = items.get(position).getType();
		// Type 0 fills and shows every field and shows the coin and reply icons. Types 1 and 2 set
		// only the name, time and info and hide the grade/subject, coin and reply views and both
		// icons. Other types change nothing.
		if(type == 0) {
			holder.nameView.setText(items.get(position).getName());
			String timeStr = formatDate(items.get(position).getTime());
			holder.timeView.setText(timeStr);
			// Grade and subject are joined with no separator between them.
			holder.gradeSubjectView.setText(items.get(position).getGrade() + items.get(position).getSubject());
			holder.infoView.setText(items.get(position).getInformation());
			// Appending "" turns the numbers into text; setText with an int would be read as a
			// string resource id.
			holder.coinsView.setText(items.get(position).getCoins()+"");
			holder.replysView.setText(items.get(position).getReplies()+"");
			holder.gradeSubjectView.setVisibility(View.VISIBLE);
			holder.coinsView.setVisibility(View.VISIBLE);
			holder.replysView.setVisibility(View.VISIBLE);
			holder.coinsIcon.setVisibility(View.VISIBLE);
			holder.replysIcon.setVisibility(View.VISIBLE);
		}else if(type == 1 || type == 2) {
			holder.nameView.setText(items.get(position).getName());
			String timeStr = formatDate(items.get(position).getTime());
			holder.timeView.setText(timeStr);
			holder.infoView.setText(items.get(position).getInformation());
			holder.gradeSubjectView.setVisibility(View.GONE);
			holder.coinsView.setVisibility(View.GONE);
			holder.replysView.setVisibility(View.GONE);
			holder.coinsIcon.setVisibility(View.GONE);
			holder.replysIcon.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Builds a "year-month-day   hour:minute" string in the device's default time zone from epoch
	 * milliseconds. There are three spaces between date and time, and no field is zero-padded, so
	 * hour 9 and minute 7 give "9:7", not "09:07".
	 */
	public String formatDate(long time) {
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(time);
		
		String result = "";
		String year = c.get(Calendar.YEAR)+"";
		// Calendar.MONTH is zero-based
		String month = (c.get(Calendar.MONTH) + 1)+"";
		String day = c.get(Calendar.DAY_OF_MONTH)+"";
		String hour = c.get(Calendar.HOUR_OF_DAY)+"";
		String minute = c.get(Calendar.MINUTE)+"";
		result += year;
		result += "-" + month;
		result += "-" + day;
		result += "   ";
		result += hour;
		result += ":" + minute;
		
		return result;
	}
}
