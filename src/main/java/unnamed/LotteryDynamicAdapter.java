/*
 * Binds reward records to list rows, each showing the record's user name and its total value as
 * plain decimal text, with inflated rows reused through a view holder kept in the row's tag.
 */
package unnamed;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.obtezo.toptutor.R;

import java.util.ArrayList;

public class LotteryDynamicAdapter extends BaseAdapter {

	private ArrayList<RewardRecord> records;
	private Context context;

	public LotteryDynamicAdapter(ArrayList<RewardRecord> result, Context context){
		this.records = result;
		this.context = context;
	}
	@Override
	public int getCount() {
		return records.size();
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
		LotteryDynamicViewHolder viewHolder;
		// A null convertView means there is no row to recycle, so the layout is inflated once and
		// both text views are cached in the tag. Reused rows skip the findViewById lookups.
		if(convertView == null){
			viewHolder = new LotteryDynamicViewHolder();
			convertView = LayoutInflater.from(context).inflate(R.layout.lottery_dynamic_item, null);
			viewHolder.detailView = (TextView) convertView.findViewById(R.id.tvItemLotteryDynamicDetail);
			viewHolder.nameView = (TextView) convertView.findViewById(R.id.tvItemLotteryDynamicUserName);
			convertView.setTag(viewHolder);
		}else{
			viewHolder = (LotteryDynamicViewHolder) convertView.getTag();
		}
		RewardRecord record = records.get(position);
		viewHolder.nameView.setText(record.getUserName());
		// toPlainString avoids exponent notation, so a value such as 1E+3 shows as 1000.
		viewHolder.detailView.setText(record.getTotalValue().toPlainString());
		return convertView;
	}
	
	static class LotteryDynamicViewHolder{
		TextView nameView;
		TextView detailView;
	}

}
