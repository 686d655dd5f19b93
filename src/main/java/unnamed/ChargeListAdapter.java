/*
 * Feeds a wallet-style list whose first row is a summary header and whose remaining rows are
 * consumption records. Callers push the record list and the header values through the setters.
 * Position 0 is then built by getHeadView2, and every later position by getExpenseView, which
 * reads record position - 1. Header taps open the recharge and bonus screens, and a record tap
 * opens a detail screen keyed by that record's user and tutoring ids. The setters only store
 * values, so the caller must trigger a redraw itself.
 */
package unnamed;

import android.content.Context;
import android.content.Intent;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obtezo.toptutor.R;
import com.obtezo.zuoyeshenqi.afanti.activity.BonusActivity;
import com.obtezo.zuoyeshenqi.afanti.activity.ChargeActivity;
import com.obtezo.zuoyeshenqi.afanti.activity.ConsumptionDetailsActivity;
import com.obtezo.zuoyeshenqi.afanti.utils.Expense;
import com.obtezo.zuoyeshenqi.afanti.utils.Indent;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

/**
 * 消费明细列表adapter
 */
public class ChargeListAdapter extends BaseAdapter {

    public static final int TYPE_ITEM = 1;
    public static final int TYPE_FOOTER = 3;

    private List<Expense> expenses = null;

    private Context context;

    /**
     * Both amounts start at -1. For luckmoneyAmount any negative value keeps the bonus panel from
     * being made visible, while headAmount is passed straight to Indent.formatAmount.
     */
    private int headAmount = -1;
    private int luckmoneyAmount = -1;
    private boolean showVipPanel = false;
    private String useLifeText;
    private int countDownDays;

    public ChargeListAdapter(Context context) {
        this.context = context;
    }

    /**
     * Stores the reference without calling notifyDataSetChanged; a null list makes getCount return
     * 0, so even the header row is not shown.
     */
    public void setExpenses(List<Expense> expenses) {
        this.expenses = expenses;
    }

    public void setHeadAmount(int amount) {
        headAmount = amount;
    }

    public void setShowVipPanel(boolean showPanel) {
        showVipPanel = showPanel;
    }

    public void setUseLifeText(String use) {
        useLifeText = use;
    }

    public void setCountDownDays(int days) {
        countDownDays = days;
    }

    public void setLuckmoneyAmount(int luckmoneyAmount) {
        this.luckmoneyAmount = luckmoneyAmount;
    }

    @Override
    public int getCount() {
        // Adds one row for the header: with 3 expenses the count is 4, and positions 1 to 3 map to
        // expenses 0 to 2.
        return expenses != null ? expenses.size() + 1 : 0;
    }

    @Override
    public Object getItem(int position) {
        return expenses != null ? expenses.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getViewTypeCount() {
        // Two view types, 0 for the header and 1 for records, make the list recycle each kind only
        // into its own positions, so the getTag casts to HeadHolder or ExpenseHolder always match
        // the view handed back.
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        return position == 0 ? 0 : 1;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        return position == 0 ?
                getHeadView2(convertView) : getExpenseView(position, convertView);
    }

    public View getHeadView2(View convertView) {
        AppLog.logDebug("chargeListAdapter", "getHeadView()");
        HeadHolder holder = null;
        if (convertView == null) {
            holder = new HeadHolder();
            convertView = LayoutInflater.from(context).inflate(R.layout.item_charge_list_head, null);

            holder.partingLine = (LinearLayout) convertView.findViewById(R.id.llPartingLine);
            holder.expenseCalendar = (LinearLayout) convertView.findViewById(R.id.llExpenseCalendar);
            holder.tipsImage = (LinearLayout) convertView.findViewById(R.id.llTipsImage);
            holder.headAmount = (TextView) convertView.findViewById(R.id.tvHeadAmount);
            holder.vipPanel = (RelativeLayout) convertView.findViewById(R.id.rlVipPannel);
            holder.useLife = (TextView) convertView.findViewById(R.id.tvUseLife);
            holder.countDownDate = (TextView) convertView.findViewById(R.id.tvCountDownDate);

            holder.luckmoneyPanel = (RelativeLayout) convertView.findViewById(R.id.rlLuckmoneyPanel);
            holder.luckmoneyAmount = (TextView) convertView.findViewById(R.id.tvLuckmoneyAmount);

            convertView.setTag(holder);
        } else {
            holder = (HeadHolder) convertView.getTag();
        }

        // The VIP panel is filled only when showVipPanel is true. The count-down line is built as
        // HTML so that the number of days can carry its own font colour.
        if (showVipPanel) {
            holder.vipPanel.setVisibility(View.VISIBLE);
            holder.useLife.setText(useLifeText);
            String countDownText = "剩余<font color='#ffa524'>"
                    + countDownDays + "</font>天";
            // Zero remaining days replaces the count with an expires-today message instead of
            // showing 0.
            if (countDownDays == 0) {
                countDownText = "<font color='#ffa524'>今天到期</font>";
            }
            holder.countDownDate.setText(Html.fromHtml(countDownText));
        }

        //点击进入充值页
        holder.vipPanel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the recharge screen with TARGET_TABLE set to 1.
                context.startActivity(new Intent(context, ChargeActivity.class).putExtra("TARGET_TABLE", 1));
            }
        });

        holder.headAmount.setText(Indent.formatAmount(headAmount));

        // Zero counts as a value to show; only a negative amount, such as the -1 default, leaves
        // the panel without being made visible.
        if (luckmoneyAmount >= 0) {
            holder.luckmoneyPanel.setVisibility(View.VISIBLE);
            holder.luckmoneyAmount.setText("" + luckmoneyAmount);
        }
        //点击进入我的红包
        holder.luckmoneyPanel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Intent intent = new Intent(context, BonusActivity.class);
                context.startActivity(intent);
            }
        });
        return convertView;
    }

    static class HeadHolder {
        LinearLayout partingLine;
        LinearLayout expenseCalendar;
        LinearLayout tipsImage;
        TextView headAmount;
        RelativeLayout vipPanel;
        TextView useLife;
        TextView countDownDate;

        RelativeLayout luckmoneyPanel;
        TextView luckmoneyAmount;
    }

    static class ExpenseHolder {
        RelativeLayout consumeItem;
        ImageView teacherIcon;
        TextView teacherName;
        TextView subject;
        TextView amount;
        TextView time;
    }

    public View getExpenseView(final int position, View convertView) {
        ExpenseHolder holder = null;
        if (convertView == null) {
            holder = new ExpenseHolder();
            convertView = LayoutInflater.from(context).inflate(R.layout.item_my_wallet, null);

            holder.consumeItem = (RelativeLayout) convertView.findViewById(R.id.rlConsumeItem);
            holder.teacherIcon = (ImageView) convertView.findViewById(R.id.imbTeacherIcon);
            holder.teacherName = (TextView) convertView.findViewById(R.id.tvTeacherName);
            holder.subject = (TextView) convertView.findViewById(R.id.tvSubject);
            holder.amount = (TextView) convertView.findViewById(R.id.tvAmount);
            holder.time = (TextView) convertView.findViewById(R.id.tvTime);
            convertView.setTag(holder);
        } else {
            holder = (ExpenseHolder) convertView.getTag();
        }
        // Offsets by one because position 0 is the header row.
        final Expense expense = expenses.get(position - 1);

        ImageLoader.getInstance().displayImage(expense.getUserPhotoUrl(), holder.teacherIcon);

        holder.teacherName.setText(expense.getUserName());

        String subjectText = expense.getGrade()
                + expense.getSubject() + "  "
                + Expense.formatChineseDuration(expense.getDuration());
        holder.subject.setText(subjectText);

        // An unpaid record (isPay 0) shows a pending label and a placeholder time instead of an
        // amount. A paid record with memberType 1 shows a membership label. Any other paid record
        // shows its amount negated with a yuan suffix.
        if (expense.getIsPay() == 0) {
            holder.amount.setText("待支付");
            holder.time.setText("-- -- ");
        } else {
            if (expense.getMemberType() == 1) { //会员时长消费
                holder.amount.setText("会员消费");
            }else {
                holder.amount.setText("-" + Indent.formatAmount(expense.getConsumeAmount()) + "元");
            }
            holder.time.setText(Indent.formatDateTime(expense.getConsumeTime()));
        }

        holder.consumeItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //跳转到消费信息的详情
                Intent intent = new Intent(context, ConsumptionDetailsActivity.class);
                // The detail screen receives the record's user id and tutoring record id as
                // TEACHER_ID and TUTOR_ID.
                intent.putExtra("TEACHER_ID", expense.getUserId());
                intent.putExtra("TUTOR_ID", expense.getTutorRecordId());
                context.startActivity(intent);
            }
        });

        AppLog.logDebug("ChargeListAdapter", "expens " + position);
        return convertView;
    }
}
