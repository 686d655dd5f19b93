/*
 * Shows wallet expense records, picking one of two row layouts from each record's type. Type 1
 * rows show a tutoring session (pending or paid, member, package or cash) and open
 * ConsumptionDetailsActivity on tap. Type 2 rows show help requests charged in coins, cash or
 * package, and type 3 rows show live classes. Both type 1 and type 3 use the consume layout; type
 * 2 uses the answer layout. Holders come from ChargeListAdapter.ExpenseHolder and are created per
 * layout, so only the views that layout has are filled in.
 */
package unnamed;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obtezo.toptutor.R;
import com.obtezo.zuoyeshenqi.afanti.activity.ConsumptionDetailsActivity;
import com.obtezo.zuoyeshenqi.afanti.utils.Expense;
import com.obtezo.zuoyeshenqi.afanti.utils.Indent;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

public class ExpenseListAdapter extends BaseAdapter {

    private List<Expense> expenses;
    private Context context;
    private LayoutInflater inflater;

    /**
     * View type ids returned by getItemViewType, which must stay below getViewTypeCount (2).
     */
    final private int typeHelp = 2;
    final private int typeConsume = 0;
    final private int typeAnswer = 1;

    public ExpenseListAdapter(Context context, List<Expense> expenses) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        this.expenses = expenses;
    }

    @Override
    public int getCount() {
        return this.expenses.size();
    }

    @Override
    public Object getItem(int idx) {
        return null;
    }

    @Override
    public long getItemId(int idx) {
        return 0;
    }

    @Override
    public int getItemViewType(int pos) {

        // Expense type 1 maps to 0 and type 2 to 1. Any other type, such as 3, falls to the
        // consume layout. Example: a type 3 record inflates item_my_wallet.
        switch (expenses.get(pos).getType()) {
            case 1:
                return typeConsume;
            case 2:
                return typeAnswer;
            default:
                return typeConsume;
        }
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public View getView(int pos, View convertView, ViewGroup parent) {
        return bindExpenseView(pos, convertView);
    }

    public View bindExpenseView(final int pos, View convertView) {

        // The view type is computed first so a fresh view gets the matching layout and holder; a
        // recycled view already matches because the list reuses by view type.
        int type = getItemViewType(pos);
        ChargeListAdapter.ExpenseHolder holder;
        if (convertView == null) {
            convertView = inflateItemLayout(type);
            holder = createHolder(type, convertView);
            convertView.setTag(holder);
        } else {
            holder = (ChargeListAdapter.ExpenseHolder) convertView.getTag();
        }

        final Expense expense = expenses.get(pos);
        if (expense != null) {
            if (expense.getType() == 1) {
                ImageLoader.getInstance().displayImage(expense.getUserPhotoUrl(), holder.teacherIcon);
                holder.teacherName.setText(expense.getUserName());
                // The subject line joins grade and subject directly, then two spaces and the
                // duration formatted by Expense.formatClock.
                holder.subject.setText(expense.getGrade() + expense.getSubject() + "  " + Expense.formatClock((long) expense.getDuration()));
                // getIsPay 0 means unpaid: the amount shows a pending label and the time shows a
                // placeholder instead of a date.
                if (expense.getIsPay() == 0) {
                    holder.amount.setText("待支付");
                    holder.time.setText("-- -- ");
                } else {
                    // Paid rows label member type 1 as member consumption and type 2 as a package;
                    // any other member type shows the formatted amount with a leading minus and a
                    // yuan suffix.
                    if (expense.getMemberType() == 1) {
                        holder.amount.setText("会员消费");
                    } else if(expense.getMemberType() == 2){
                        holder.amount.setText("套餐");
                    } else {

                        holder.amount.setText("-" + Indent.formatAmount(expense.getConsumeAmount()) + "元");
                    }
                    holder.time.setText(Indent.formatDateTime(expense.getConsumeTime()));
                }
                holder.consumeItem.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(context, ConsumptionDetailsActivity.class);
                        intent.putExtra("TEACHER_ID", expense.getUserId());
                        intent.putExtra("TUTOR_ID", expense.getTutorRecordId());
                        context.startActivity(intent);
                    }
                });
            } else if (expense.getType() == 2) {
                holder.teacherIcon.setBackgroundResource(R.drawable.item_help_icon);
                holder.teacherName.setText("求助老师");
                holder.time.setText(Indent.formatDateTime(expense.getConsumeTime()));
                // costFlag 1 shows the raw amount in study coins, 2 the formatted amount in yuan,
                // and 3 a package label; any other flag leaves the amount text as it was.
                switch(expense.getCostFlag()){
                    case 1:
                        holder.amount.setText("-" + expense.getConsumeAmount() + "学币");
                        break;
                    case 2:
                        holder.amount.setText("-" + Indent.formatAmount(expense.getConsumeAmount()) + "元");
                        break;
                    case 3:
                        holder.amount.setText("套餐");
                        break;
                }
                // The click handler is cleared on type 2 and type 3 rows so a recycled type 1 view
                // stops opening the details screen.
                holder.consumeItem.setOnClickListener(null);
            } else if (expense.getType() == 3) {
                ImageLoader.getInstance().displayImage(expense.getUserPhotoUrl(), holder.teacherIcon);
                holder.teacherName.setText(expense.getUserName());
                holder.subject.setText(expense.getGrade() + expense.getSubject() + "  直播课");
                holder.time.setText(Indent.formatDateTime(expense.getConsumeTime()));
                holder.amount.setText("-" + Indent.formatAmount(expense.getConsumeAmount()) + "元");
                holder.consumeItem.setOnClickListener(null);
            }

            Logger.logDebug("ChargeListAdapter", "expens " + pos);
        }
        return convertView;
    }

    private ChargeListAdapter.ExpenseHolder createHolder(int type, View convertView) {
        ChargeListAdapter.ExpenseHolder holder = new ChargeListAdapter.ExpenseHolder();
        switch (type) {
            case typeConsume:
                holder.consumeItem = (RelativeLayout) convertView.findViewById(R.id.rlConsumeItem);
                holder.teacherIcon = (ImageView) convertView.findViewById(R.id.imbTeacherIcon);
                holder.teacherName = (TextView) convertView.findViewById(R.id.tvTeacherName);
                // The subject view is looked up only for the consume layout; the answer holder
                // leaves subject null, and type 2 binding never uses it.
                holder.subject = (TextView) convertView.findViewById(R.id.tvSubject);
                holder.amount = (TextView) convertView.findViewById(R.id.tvAmount);
                holder.time = (TextView) convertView.findViewById(R.id.tvTime);
                break;
            case typeAnswer:
                holder.consumeItem = (RelativeLayout) convertView.findViewById(R.id.rlConsumeItem);
                holder.teacherIcon = (ImageView) convertView.findViewById(R.id.imbTeacherIcon);
                holder.teacherName = (TextView) convertView.findViewById(R.id.tvTeacherName);
                holder.amount = (TextView) convertView.findViewById(R.id.tvAmount);
                holder.time = (TextView) convertView.findViewById(R.id.tvTime);
                break;
        }
        return holder;
    }


    @SuppressLint("InflateParams")
    private View inflateItemLayout(int type) {

        // Stays null for a type outside the two ids, which getItemViewType never returns.
        View view = null;
        switch (type) {
            case typeConsume:
                view = inflater.inflate(R.layout.item_my_wallet, null);
                break;
            case typeAnswer:
                view = inflater.inflate(R.layout.item_my_wallet_answer, null);
                break;
        }
        return view;
    }

    public void setExpenses(List<Expense> expenses) {
        // A null list is ignored, keeping the current data and skipping the refresh.
        if (expenses != null) {
            this.expenses = expenses;
            this.notifyDataSetChanged();
        }
    }
}
