/*
 * Feeds a swipe-to-delete list of practice records in which month header rows and record rows
 * share one list. getItemViewType reads each record's isHeader flag, and getView inflates and
 * binds the matching layout, so the two kinds of row are recycled separately. Record rows show
 * subject, point, counts and grade. A tap forwards the position to a registered listener, and the
 * delete button closes the swipe menu and hands the record to the owning activity. The list itself
 * is replaced, appended to or trimmed by callers through setRecords, addRecords and removeRecord.
 */
package unnamed;

import android.annotation.SuppressLint;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obtezo.toptutor.R;
import com.obtezo.zuoyeshenqi.afanti.practice.PracticeRecordActivity;
import com.obtezo.zuoyeshenqi.afanti.practice.pojo.PracticeRecordPojo;
import com.obtezo.zuoyeshenqi.afanti.practice.widget.SwipeMenuLayout;

import java.util.List;

/**
 * 练习记录列表适配器
 *
 */
public class PracticeRecordAdapter extends BaseAdapter {

    private PracticeRecordActivity activity;

    private LayoutInflater inflater;

    /**
     * Header and item records in display order. The adapter reads and mutates this same list
     * object, and getRecords hands it out to callers.
     */
    private List<PracticeRecordPojo> records;

    public static final int TYPE_HEADER = 0;
    public static final int TYPE_ITEM = 1;
    /**
     * Must equal the number of distinct values getItemViewType returns, because ListView keeps one
     * recycle pool per view type.
     */
    private final int viewTypeCount = 2;

    @Override
    public Object getItem(int position) {
        return getRecord(position);
    }

    public PracticeRecordAdapter(PracticeRecordActivity activity, List<PracticeRecordPojo> records) {
        this.activity = activity;
        this.inflater = LayoutInflater.from(activity);
        this.records = records;
    }

    @Override
    public int getCount() {
        return records != null ? records.size() : 0;
    }

    public PracticeRecordPojo getRecord(int position) {
        return records != null ? records.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final PracticeRecordPojo record = getRecord(position);
        // A null entry leaves the row unbound and returns convertView as passed in.
        if (null != record) {
            int type = getItemViewType(position);
            final ViewHolder holder;
            if (null == convertView) {
                // Since convertView is recycled per view type, a reused view's tag holds a holder
                // built for the same type.
                convertView = inflateItemView(type, parent);
                holder = createViewHolder(type, convertView);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            // Header holders fill only headerText and item holders only the item fields, so this
            // branch must agree with getItemViewType.
            if (record.isHeader) {
                // 月标记头
                holder.headerText.setText(record.headerTip);
            } else {
                // item
                final String gradeName = PracticeSession.gradeName(record.grade);
                final String itemTitle = PracticeSession.subjectName(record.subject) + "-" + record.point;

                holder.pointText.setText(itemTitle);
                // Example: 10 done and 8 right produce 做了10道，做对8道 followed by the grade name in
                // parentheses.
                holder.descText.setText("做了" + record.total_count + "道，做对" + record.right_count + "道(" + gradeName + ")");

                // 点击条目
                holder.itemLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (itemClickListener != null) {
                            itemClickListener.onItemClick(position);
                        }
                    }
                });

                // 删除操作
                holder.deleteButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Closes the open swipe menu first, then passes the record to the
                        // activity. This adapter does not remove it from its own list here.
                        holder.swipeLayout.closeMenu();
                        if (activity != null) {
                            activity.deleteRecord(record);
                        }
                    }
                });

            }
        }
        return convertView;
    }

    @SuppressLint("InflateParams")
    private View inflateItemView(int type, ViewGroup parent) {
        View view = null;
        // A type other than the two constants leaves view null. getItemViewType only ever returns
        // those two.
        switch (type) {
            case TYPE_HEADER:
                // header
                view = inflater.inflate(R.layout.item_practice_record_header, parent, false);
                break;
            case TYPE_ITEM:
                // item
                view = inflater.inflate(R.layout.item_practice_record, parent, false);
                break;
        }

        return view;
    }

    private ViewHolder createViewHolder(int type, View view) {
        ViewHolder holder = new ViewHolder();
        switch (type) {
            case TYPE_HEADER:
                holder.headerText = (TextView) view.findViewById(R.id.item_header_tip);
                break;
            case TYPE_ITEM:
                holder.itemLayout = (RelativeLayout)view.findViewById(R.id.item_practice_record);
                holder.pointText = (TextView) view.findViewById(R.id.item_point_str);
                holder.descText = (TextView) view.findViewById(R.id.item_desc);

                holder.swipeLayout = (SwipeMenuLayout) view.findViewById(R.id.swipe_menu_layout);
                holder.deleteButton = (RelativeLayout) view.findViewById(R.id.btn_delete);
                break;

        }

        return holder;
    }

    @Override
    public int getItemViewType(int position) {
        PracticeRecordPojo record = getRecord(position);
        // A null entry is treated as an item row.
        return record != null && record.isHeader ? TYPE_HEADER : TYPE_ITEM;
    }

    @Override
    public int getViewTypeCount() {
        return viewTypeCount;
    }

    static class ViewHolder {

        RelativeLayout itemLayout;

        TextView pointText;
        TextView descText;

        TextView headerText;

        SwipeMenuLayout swipeLayout;
        RelativeLayout deleteButton;
    }

    public void setRecords(List<PracticeRecordPojo> records) {
        this.records = records;
        notifyDataSetChanged();
    }

    public void addRecords(List<PracticeRecordPojo> records) {
        // Appends to the existing list object, so the list given to the constructor or setRecords
        // must be mutable.
        this.records.addAll(records);
        notifyDataSetChanged();
    }

    public List<PracticeRecordPojo> getRecords() {
        return this.records;
    }

    public void removeRecord(PracticeRecordPojo record) {
        if (this.records != null) {
            // List.remove matches by equals, so the same object handed out by the delete button is
            // found. The list is redrawn only when something was removed.
            boolean hasDel = this.records.remove(record);
            Log.e("TAG", "hasDel:" + hasDel);
            if (hasDel) {
                notifyDataSetChanged();
            }
        }
    }

    public interface OnItemClickListener {
        void onItemClick(int position);
    }

    /**
     * Optional. When null, taps on item rows do nothing.
     */
    private OnItemClickListener itemClickListener;

    public void setOnItemClickListener(OnItemClickListener itemClickListener) {
        this.itemClickListener = itemClickListener;
    }
}
