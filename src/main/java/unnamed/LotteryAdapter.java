/*
 * Lists LotteryRecord entries in rows inflated from lottery_item, with a holder that caches the
 * date, time and detail text views. Each bind turns the record's creation time from seconds into
 * milliseconds and formats the date and the time separately through TimeUtils. setResultText then
 * picks the detail text by the record type.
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

public class LotteryAdapter extends BaseAdapter {
	private Context context;
	private ArrayList<LotteryRecord> records;

	public LotteryAdapter(Context context, ArrayList<LotteryRecord> records) {
		this.context = context;
		this.records = records;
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
	public View getView(int position, View view, ViewGroup parent) {
		LotteryViewHolder holder;
		if (null == view) {
			holder = new LotteryViewHolder();
			view = LayoutInflater.from(context).inflate(R.layout.lottery_item, null);
			holder.dateView = (TextView) view.findViewById(R.id.tvItemLotteryDate);
			holder.timeView = (TextView) view.findViewById(R.id.tvItemLotteryTime);
			holder.detailView = (TextView) view.findViewById(R.id.tvItemLotteryDetail);
			view.setTag(holder);
		} else {
			holder = (LotteryViewHolder) view.getTag();
		}
		LotteryRecord record = records.get(position);
		// The stored time is in seconds, and multiplying by the long literal 1000L keeps the
		// product in long arithmetic, so it cannot overflow int. For example, 1,700,000,000
		// seconds becomes 1,700,000,000,000 ms.
		long time = record.getCreateTime() * 1000L;
		holder.dateView.setText(TimeUtils.formatDate(time));
		holder.timeView.setText(TimeUtils.formatTime(time));
		setResultText(holder.detailView, record);

		return view;
	}

	static class LotteryViewHolder {
		public TextView dateView;
		public TextView timeView;
		public TextView detailView;
	}

	/**
	 * Types 0 and 1 get different prefixes around the same value and the "Q币" suffix. Any other
	 * type leaves whatever text the recycled view already had.
	 */
	private void setResultText(TextView detailView, LotteryRecord record) {
		if (record.getType() == 0) {
			detailView.setText("摇中" + record.getValue() + "Q币");
		} else if (record.getType() == 1) {
			detailView.setText("抢中" + record.getValue() + "Q币");
		}
	}
}
