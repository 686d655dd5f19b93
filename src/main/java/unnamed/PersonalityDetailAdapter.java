/*
 * Lists a fixed array of option strings as rows with a checkbox, ticking the row whose text equals
 * selectedOption. In display mode 2 each row also shows the icon at the same index in iconResIds.
 */
package unnamed;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.obtezo.toptutor.R;

public class PersonalityDetailAdapter extends BaseAdapter {

	private int displayMode = 1;
	private int[] iconResIds;
	private String[] options;
	private LayoutInflater inflater;
	/**
	 * Must be non-null, since getView calls equals on it for every row.
	 */
	private String selectedOption;

	public PersonalityDetailAdapter(Context context, String[] options, String selectedOption){
		this.options = options;
		this.selectedOption = selectedOption;
		inflater = LayoutInflater.from(context);
	}

	/**
	 * 设置显示模式
	 *
	 * @param displayMode  2 为图片模式，其他为文本模式
	 * @param iconResIds 当displayMode 设定为 2 时需要传入的图标资源
	 * */
	public void setDisplayMode(int displayMode, int[] iconResIds){
		// In mode 2 the icon array needs an entry for every option position. Neither setter
		// refreshes the list, so callers must notify the adapter after changing these values.
		this.displayMode = displayMode;
		this.iconResIds = iconResIds;
	}

	public void setSelectedOption(String selectedOption){
		this.selectedOption = selectedOption;
	}

	@Override
	public int getCount() {
		return options.length;
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		DetailViewHolder viewHolder;
		if(convertView == null){
			viewHolder = new DetailViewHolder();
			convertView = inflater.inflate(R.layout.item_change_personality_detail, null);
			viewHolder.checkBox = (CheckBox)convertView.findViewById(R.id.cbChangePersonalityDetailCheck);
			viewHolder.icon = (ImageView)convertView.findViewById(R.id.ivChangePersonalityDetailIcon);
			viewHolder.label = (TextView)convertView.findViewById(R.id.tvChangePersonalityDetailType);
			convertView.setTag(viewHolder);
		}else {
			viewHolder = (DetailViewHolder)convertView.getTag();
		}

		//默认为文本
		viewHolder.icon.setVisibility(View.INVISIBLE);
		// The icon was made invisible first, keeping its space, so a recycled row drops an icon
		// from an earlier mode-2 bind; mode 2 then shows it again.
		viewHolder.label.setText(options[position]);
		viewHolder.checkBox.setVisibility(View.VISIBLE);
		// Options match by exact string equality, so more than one row is ticked if the array
		// holds duplicates.
		if(selectedOption.equals(options[position])){
			viewHolder.checkBox.setChecked(true);
		} else {
			viewHolder.checkBox.setChecked(false);
		}
		if(displayMode == 2){
			viewHolder.icon.setVisibility(View.VISIBLE);
			viewHolder.icon.setBackgroundResource(iconResIds[position]);
		}
		return convertView;
	}

	public class DetailViewHolder{
		public ImageView icon;
		public TextView label;
		public CheckBox checkBox;
	}
}
