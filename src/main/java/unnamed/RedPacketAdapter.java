/*
 * Shows bonus coupons, with each row laid out by the bonus type code. Types 1 and 4 show a money
 * amount in hundredths, split into whole and tenths parts. Type 2 shows a discount value in
 * tenths, and type 3 shows the raw text. show_account is parsed as an integer for types 1, 2 and
 * 4. Type 4 gets one set of backgrounds and colours, and every other type gets another. setBonuses
 * swaps the list and redraws.
 */
package unnamed;

import android.content.Context;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.obtezo.toptutor.R;
import com.obtezo.zuoyeshenqi.afanti.basicclass.Bonus;

import java.util.List;

public class RedPacketAdapter extends BaseAdapter {

    private List<Bonus> bonuses;
    private Context context;

    public RedPacketAdapter(Context context, List<Bonus> bonuses){
        this.context = context;
        this.bonuses = bonuses;
    }

    @Override
    public int getCount() {
        // A null list shows no rows.
        return bonuses == null ? 0 : bonuses.size();
    }

    public Bonus getBonus(int i) {
        // This returns null for a null or empty list or for an index above the size.
        return null == bonuses || bonuses.size() == 0 || i > bonuses.size() ? null : bonuses.get(i);
    }

    @Override
    public Object getItem(int i) {
        return getBonus(i);
    }

    @Override
    public long getItemId(int i) {
        // The position is used as the row id.
        return i;
    }

    static class ViewHolder {
        View topBackground;
        View priceTag;
        TextView integerText;
        TextView decimalText;
        TextView nameText;
        TextView tipText;
        TextView deadlineText;
        View divider;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        ViewHolder viewHolder;
        if (view == null){
            view = LayoutInflater.from(context).inflate(R.layout.item_red_packet, null);
            viewHolder = new ViewHolder();
            viewHolder.topBackground = view.findViewById(R.id.item_red_packet_top_bg);
            viewHolder.priceTag = view.findViewById(R.id.red_packet_price_tag);
            viewHolder.integerText = (TextView) view.findViewById(R.id.red_packet_ticket_amount_integer);
            viewHolder.decimalText = (TextView) view.findViewById(R.id.red_packet_ticket_amount_decimal);
            viewHolder.nameText = (TextView) view.findViewById(R.id.red_packet_ticket_name);
            viewHolder.tipText = (TextView) view.findViewById(R.id.red_packet_ticket_tip);
            viewHolder.deadlineText = (TextView) view.findViewById(R.id.red_packet_ticket_deadline);
            viewHolder.divider = view.findViewById(R.id.red_packet_dialog_line);

            view.setTag(viewHolder);
        }else{
            viewHolder = (ViewHolder)view.getTag();
        }
        Bonus bonus = getBonus(i);
            if (null != bonus) {
                // Only codes 1 to 4 set the amount fields. Any other code skips them but still
                // goes through the colour and text steps below.
                switch (bonus.type) {
                    case 1: {
                        viewHolder.priceTag.setVisibility(View.VISIBLE);
                        viewHolder.priceTag.setBackgroundResource(R.drawable.red_packet_dialog_price_oran);
                        // Integer.parseInt throws NumberFormatException on non-numeric text. For
                        // example, "1250" gives a whole part of 12 and a tenths digit of 5, shown
                        // as "12" and ".5"; the hundredths digit is dropped.
                        viewHolder.integerText.setText(String.valueOf(getIntegerAmount(Integer.parseInt(bonus.show_account))));
                        viewHolder.integerText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 33);
                        // The decimal part is shown only when the tenths digit is non-zero. For
                        // example, "1200" and "1205" both show "12" with an empty decimal part.
                        if (getTenthsDigit(Integer.parseInt(bonus.show_account)) > 0) {
                            viewHolder.decimalText.setText("." +  getTenthsDigit(Integer.parseInt(bonus.show_account)));
                        }else {
                            viewHolder.decimalText.setText("");
                        }
                    }
                    break;
                    case 4: {
                        viewHolder.priceTag.setVisibility(View.VISIBLE);
                        // Type 4 matches type 1 except for the price tag drawable.
                        viewHolder.priceTag.setBackgroundResource(R.drawable.red_packet_dialog_price);
                        viewHolder.integerText.setText(String.valueOf(getIntegerAmount(Integer.parseInt(bonus.show_account))));
                        viewHolder.integerText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 33);
                        if (getTenthsDigit(Integer.parseInt(bonus.show_account)) > 0) {
                            viewHolder.decimalText.setText("." + getTenthsDigit(Integer.parseInt(bonus.show_account)));
                        }else {
                            viewHolder.decimalText.setText("");
                        }
                    }
                    break;
                    case 2: {
                        viewHolder.priceTag.setVisibility(View.GONE);
                        // The value is in tenths. For example, "85" gives 8, and the test below
                        // reads 8 as non-zero, so the decimal text becomes ".5" followed by the 折
                        // suffix.
                        viewHolder.integerText.setText(String.valueOf(getDiscountInteger(Integer.parseInt(bonus.show_account))));
                        viewHolder.integerText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 33);
                        if (getTenthsDigit(Integer.parseInt(bonus.show_account)) > 0) {
                            viewHolder.decimalText.setText("." + getDiscountDigit(Integer.parseInt(bonus.show_account)) + "折");
                        }else {
                            viewHolder.decimalText.setText("");
                        }
                    }
                    break;
                    case 3: {
                        viewHolder.priceTag.setVisibility(View.GONE);
                        // Type 3 shows the raw string in a smaller 22dp font, with no price tag
                        // and no decimal part.
                        viewHolder.integerText.setText(bonus.show_account);
                        viewHolder.integerText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 22);
                        viewHolder.decimalText.setText("");
                    }
                }

                // Only type 4 gets the ticket1 drawables and colour. Every other type, including
                // 1, gets the oran drawables and the ticket2 colour.
                if (bonus.type == 4) {
                    viewHolder.topBackground.setBackgroundResource(R.drawable.red_packet_dialog_top);
                    viewHolder.divider.setBackgroundResource(R.drawable.red_packet_line);
                    viewHolder.integerText.setTextColor(context.getResources().getColor(R.color.red_packet_ticket1));
                    viewHolder.decimalText.setTextColor(context.getResources().getColor(R.color.red_packet_ticket1));
                    viewHolder.nameText.setTextColor(context.getResources().getColor(R.color.red_packet_ticket1));
                    viewHolder.deadlineText.setTextColor(context.getResources().getColor(R.color.red_packet_ticket1));
                } else {
                    viewHolder.topBackground.setBackgroundResource(R.drawable.oran_packet_dialog_top);
                    viewHolder.divider.setBackgroundResource(R.drawable.red_packet_line_oran);
                    viewHolder.integerText.setTextColor(context.getResources().getColor(R.color.red_packet_ticket2));
                    viewHolder.decimalText.setTextColor(context.getResources().getColor(R.color.red_packet_ticket2));
                    viewHolder.nameText.setTextColor(context.getResources().getColor(R.color.red_packet_ticket2));
                    viewHolder.deadlineText.setTextColor(context.getResources().getColor(R.color.red_packet_ticket2));
                }

                // Each text field is set to "" when its value is empty, so a recycled row does not
                // keep the previous coupon's text.
                if (!TextUtils.isEmpty(bonus.category)) {
                    viewHolder.nameText.setText(bonus.category);
                } else {
                    viewHolder.nameText.setText("");
                }
                if (!TextUtils.isEmpty(bonus.instruction)) {
                    viewHolder.tipText.setText(bonus.instruction);
                } else {
                    viewHolder.tipText.setText("");
                }
                if (!TextUtils.isEmpty(bonus.deadline)) {
                    // The deadline is prefixed with a "valid until" label.
                    viewHolder.deadlineText.setText("有效期至:" + bonus.deadline);
                } else {
                    viewHolder.deadlineText.setText("");
                }
            }
        return view;
    }

    private int getIntegerAmount(int amount) {
        // The amount is in hundredths, so 1250 gives 12.
        return amount / 100;
    }

    private int getTenthsDigit(int amount) {
        // 1250 % 100 is 50, and 50 / 10 gives 5.
        return (amount % 100) / 10;
    }

    private int getDiscountInteger(int discount){
        // A discount of 85 gives 8.
        return discount / 10;
    }

    private int getDiscountDigit(int discount){
        // A discount of 85 gives 5.
        return discount % 10;
    }

    public void setBonuses(List<Bonus> bonuses){
        // A null list is ignored and the current list stays.
        if (bonuses != null){
            this.bonuses = bonuses;
        notifyDataSetChanged();
        }
}}
