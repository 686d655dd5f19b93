/*
 * Builds main-menu rows from MenuItem2 entries that each carry a title, an icon resource, a
 * red-point key, a target activity class and a selected flag. getView reuses or creates a
 * MenuViewHolder. Position 0 is then rebuilt as the account entry from the global login status and
 * UserInfo; every other position just shows its icon. Every row finally sets its red point from
 * RedPointRegistry by key and shows the item's title. The account branch writes its title back
 * into the MenuItem2 itself, so the list entry changes as a side effect of drawing.
 */
package unnamed;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obtezo.toptutor.R;
import com.obtezo.zuoyeshenqi.afanti.application.LeshangxueApplication;
import com.obtezo.zuoyeshenqi.afanti.utils.ObtezoUtils.LoginStatus;
import com.obtezo.zuoyeshenqi.afanti.utils.UserInfo;
import com.obtezo.zuoyeshenqi.afanti.view.VView;

import java.util.List;

@Deprecated
public class MainMenuAdapter extends BaseAdapter {
	private Context context;
	private List<MenuItem2> menuItems;
	private LayoutInflater inflater;

	public static class MenuItem2 {
		private String title;
		private int iconRes;
		private String redPointKey;
		private Class<?> targetActivity;
		private boolean selected;

		public MenuItem2(String title, String redPointKey, int iconRes, Class<?> targetActivity) {
			this.title = title;
			this.redPointKey = redPointKey;
			this.iconRes = iconRes;
			this.targetActivity = targetActivity;
		}

		public int getIconRes() {
			return iconRes;
		}

		public void setIconRes(int iconRes) {
			this.iconRes = iconRes;
		}

		public String getTitle() {
			return title;
		}

		public void setTitle(String title) {
			this.title = title;
		}

		public String getRedPointKey() {
			return redPointKey;
		}

		public void setRedPointKey(String redPointKey) {
			this.redPointKey = redPointKey;
		}

		public Class<?> getTargetActivity() {
			return targetActivity;
		}

		public void setTargetActivity(Class<?> targetActivity) {
			this.targetActivity = targetActivity;
		}

		public boolean isSelected() {
			return selected;
		}

		public void setSelected(boolean selected) {
			this.selected = selected;
		}
	}

	public MainMenuAdapter(Context context, List<MenuItem2> menuItems2) {
		this.context = context;
		inflater = LayoutInflater.from(this.context);
		menuItems = menuItems2;
	}

	@Override
	public int getCount() {
		// A null list counts as empty. getItem and getView still index the list directly.
		return menuItems == null ? 0 : menuItems.size();
	}

	@Override
	public Object getItem(int position) {
		return menuItems.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the row id.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		MenuViewHolder holder;
		if (null == convertView) {
			holder = new MenuViewHolder();
			convertView = inflater.inflate(R.layout.item_main_menu, null);
			holder.iconView = (VView) convertView.findViewById(R.id.ivMainMenuItemIcon);
			holder.titleView = (TextView) convertView.findViewById(R.id.tvMainMenuItemATitle);
			holder.contentView = (TextView) convertView.findViewById(R.id.tvMainMenuItemAContent);
			holder.redPointView = (ImageView) convertView.findViewById(R.id.ivRedPointMainOverflow);
			convertView.setTag(holder);
		} else {
			holder = (MenuViewHolder) convertView.getTag();
		}

		MenuItem2 item = (MenuItem2) menuItems.get(position);
		if (position == 0) {// 第一条特殊处理
			LoginStatus status = LeshangxueApplication.getGlobalContext().getLoginStatus();
			if(status == LoginStatus.ANONYMOUS_USER_S){//未登录
				// Overwrites the title stored in the item, so the entry keeps this text until a
				// later bind sets it again.
				item.setTitle("注册/登录");
				holder.iconView.setImageResource(R.drawable.icon_main_menu_persion_nolog);
				holder.contentView.setVisibility(View.GONE);
				LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
				// setMargins takes pixels, so these offsets do not scale with screen density.
				layoutParams.setMargins(26,45,0,0);
				holder.titleView.setLayoutParams(layoutParams);
			}else {
				// Falls back to the generic title when the user name is empty.
				item.setTitle(TextUtils.isEmpty(UserInfo.getInstance().getUserName()) ? "个人" : UserInfo.getInstance().getUserName());
				holder.contentView.setVisibility(View.VISIBLE);
				// Only a successful account login reads as logged in. Any other non-anonymous
				// status shows the network failure text.
				if(LeshangxueApplication.getGlobalContext().getLoginStatus() == LoginStatus.ACCOUNT_LOGIN_SUCCESS_S){//已登录
					holder.contentView.setText("已登录");
				}else{//登录失败
					holder.contentView.setText("登录失败，请检查网络");
				}
				//加载头像
				if(UserInfo.getInstance().iconURL!=null&&UserInfo.getInstance().iconURL.length()>0){
					AvatarImageUtil.showAvatarWithListener(holder.iconView, UserInfo.getInstance().iconURL, UserInfo.getInstance().getCertify());
				}else{//加载默认图标
					holder.iconView.setImageResource(R.drawable.icon_main_menu_persion_log);
				}
			}
			// The certification mark is applied to the account row in every login state, including
			// anonymous.
			holder.iconView.setV(UserInfo.getInstance().getCertify());
		} else {// 设置icon
			holder.iconView.setImageResource(item.getIconRes());
			holder.contentView.setVisibility(View.GONE);
		}
		//加载红点
		if(TextUtils.isEmpty(item.getRedPointKey())){//key空，隐藏红点
		    holder.redPointView.setVisibility(View.GONE);
        }else {
            // A non-empty key is looked up in the registry on each bind, so the dot follows the
            // registry's current visibility whenever the list redraws.
            holder.redPointView.setVisibility(RedPointRegistry.getInstance().getPoint(item.getRedPointKey()).isVisible() ? View.VISIBLE : View.GONE);
        }
		//加载title
		holder.titleView.setText(item.getTitle());

		return convertView;
	}

	static class MenuViewHolder {// 主菜单布局
		VView iconView = null;
		ImageView redPointView = null;//红点
		TextView titleView = null;
		TextView contentView = null;
	}
}
