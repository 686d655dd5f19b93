/*
 * Lists recharge records, one row per Indent, each showing a title, the payment method and the
 * formatted charge time. Records arrive through setIndents, which only stores the reference, so a
 * redraw must be requested separately.
 */
package unnamed;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.obtezo.toptutor.R;
import com.obtezo.zuoyeshenqi.afanti.utils.Indent;

import java.util.List;

/**
 * 充值记录列表adapter
 */
public class IndentAdapter extends BaseAdapter {

    private List<Indent> indents = null;

    private Context context;

    public IndentAdapter(Context context) {
        this.context = context;
    }

    public void setIndents(List<Indent> indents) {
        this.indents = indents;
    }

    @Override
    public int getCount() {
        return indents != null ? indents.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        return indents != null ? indents.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0, so item ids cannot tell rows apart.
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        OrderHolder holder = null;
        if (convertView == null) {
            holder = new OrderHolder();
            convertView = LayoutInflater.from(context).inflate(R.layout.item_charge_list, null);

            holder.orderNum = (TextView) convertView.findViewById(R.id.tvOrderNum);
            holder.way = (TextView) convertView.findViewById(R.id.tvWay);
            holder.time = (TextView) convertView.findViewById(R.id.tvTime);

            convertView.setTag(holder);
        } else {
            holder = (OrderHolder) convertView.getTag();
        }

        Indent indent = indents.get(position);

        // A record without a charge code type gets a title built from two amounts, the credited
        // amount followed by the amount actually paid in brackets; otherwise the code type text is
        // the whole title.
        if (TextUtils.isEmpty(indent.getChargeCodeType())) {
            String orderDescribe = "充值" + Indent.formatAmount(indent.getChargeAmount()) + "元";
            orderDescribe += " (实付" + Indent.formatAmount(indent.getPayAmount()) + "元)";
            holder.orderNum.setText(orderDescribe);
        } else {
            holder.orderNum.setText(indent.getChargeCodeType());
        }

        holder.way.setText("支付方式: " + indent.getChargeType());

        holder.time.setText(Indent.formatDateTime(indent.getChargeTime()));

        return convertView;
    }

    static class OrderHolder {
        TextView orderNum;
        TextView way;
        TextView time;
    }
}
