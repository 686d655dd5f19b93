/*
 * Renders a list of bonus tickets in one grey style. Each row reads one Bonus and picks its amount
 * layout from bonus.type, then applies the same grey backgrounds and text colour to every ticket
 * whatever its type. The list can be replaced with setBonuses or extended with addBonuses, and
 * both refresh the view. getBonus returns null for an out-of-range position, and getView then
 * binds nothing. The last row also shows a spacer view.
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

import java.util.ArrayList;
import java.util.List;

public class GrayBonusAdapter  extends BaseAdapter {

    private Context context;
    private List<Bonus> bonuses;


    public GrayBonusAdapter(Context context, List<Bonus> bonuses) {
        this.context = context;
        this.bonuses = bonuses;
    }

    @Override
    public int getCount() {
        return bonuses == null ? 0 : bonuses.size();
    }

    @Override
    public Object getItem(int position) {
        return getBonus(position);
    }

    public Bonus getBonus(int position) {
        // Guards the lookup so that a null list, an empty list or a position at or past the end
        // yields null instead of throwing.
        return bonuses == null || bonuses.size() == 0
                || position >= bonuses.size() ? null : bonuses.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        GrayPacketHolder holder = null;
        if (convertView == null) {
            convertView = LayoutInflater.from(context)
                    .inflate(R.layout.item_bonus1, null);
            holder = new GrayPacketHolder();
            holder.topBg = convertView.findViewById(R.id.item_red_packet_top_bg);
            holder.priceTag = convertView.findViewById(R.id.red_packet_price_tag);
            holder.amountInteger = (TextView) convertView.findViewById(R.id.red_packet_ticket_amount_integer);
            holder.amountDecimal = (TextView) convertView.findViewById(R.id.red_packet_ticket_amount_decimal);
            holder.ticketName = (TextView) convertView.findViewById(R.id.red_packet_ticket_name);
            holder.ticketTip = (TextView) convertView.findViewById(R.id.red_packet_ticket_tip);
            holder.deadline = (TextView) convertView.findViewById(R.id.red_packet_ticket_deadline);
            holder.dialogLine = convertView.findViewById(R.id.red_packet_dialog_line);
            holder.hideView = convertView.findViewById(R.id.red_packet_hide_view);
            convertView.setTag(holder);
        } else {
            holder = (GrayPacketHolder) convertView.getTag();
        }

        Bonus bonus = getBonus(position);
        if (bonus != null) {

            // Types 1, 2 and 4 need show_account to parse as an int, because Integer.parseInt
            // throws on other text; type 3 shows the text as given.
            switch (bonus.type) {
                case 1:
                    holder.priceTag.setVisibility(View.VISIBLE);
                    // The amount is read in hundredths: show_account 1250 gives a whole part of 12
                    // and a tenths digit of 5, shown as 12 and .5, while 1200 shows 12 with an
                    // empty decimal.
                    holder.amountInteger.setText(String.valueOf(getWholePart(Integer.parseInt(bonus.show_account))));
                    holder.amountInteger.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 40);
                    if (getTenthsDigit(Integer.parseInt(bonus.show_account)) > 0) {
                        holder.amountDecimal.setText("." + getTenthsDigit(Integer.parseInt(bonus.show_account)));
                    }else {
                        holder.amountDecimal.setText("");
                    }
                    break;
                case 2:
                    //折扣券
                    holder.priceTag.setVisibility(View.GONE);
                    // Discounts carry one implied decimal. For 85 the whole part is 8,
                    // getTenthsDigit gives 8, which is above 0, and the decimal text becomes .5
                    // plus the discount suffix. A value below 10, such as 9, has tenths digit 0
                    // and shows 0 with no decimal.
                    holder.amountInteger.setText(String.valueOf(getDiscountWhole(Integer.parseInt(bonus.show_account))));
                    holder.amountInteger.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 40);
                    if (getTenthsDigit(Integer.parseInt(bonus.show_account)) > 0) {
                        holder.amountDecimal.setText("." + getDiscountDecimal(Integer.parseInt(bonus.show_account)) + "折");
                    }else {
                        holder.amountDecimal.setText("");
                    }
                    break;
                case 3:
                    holder.priceTag.setVisibility(View.GONE);
                    holder.amountInteger.setText(bonus.show_account);
                    // Type 3 uses 24dip instead of 40dip because it shows the raw text rather than
                    // a number.
                    holder.amountInteger.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 24);
                    holder.amountDecimal.setText("");
                    break;
                case 4:
                    holder.priceTag.setVisibility(View.VISIBLE);
                    holder.amountInteger.setText(String.valueOf(getWholePart(Integer.parseInt(bonus.show_account))));
                    holder.amountInteger.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 40);
                    if (getTenthsDigit(Integer.parseInt(bonus.show_account)) > 0) {
                        holder.amountDecimal.setText("."+ getTenthsDigit(Integer.parseInt(bonus.show_account)));
                    }else {
                        holder.amountDecimal.setText("");
                    }
                    break;
            }

            // The grey backgrounds and colours are applied after the switch to every row, so a
            // recycled row cannot keep another style.
            holder.priceTag.setBackgroundResource(R.drawable.red_packet_dialog_price_large_gray);
            holder.topBg.setBackgroundResource(R.drawable.red_packet_dialog_top_large_gray);
            holder.dialogLine.setBackgroundResource(R.drawable.red_packet_line_gray);
            holder.amountInteger.setTextColor(context.getResources().getColor(R.color.red_packet_ticket3));
            holder.amountDecimal.setTextColor(context.getResources().getColor(R.color.red_packet_ticket3));
            holder.ticketName.setTextColor(context.getResources().getColor(R.color.red_packet_ticket3));
            holder.ticketTip.setTextColor(context.getResources().getColor(R.color.red_packet_ticket3));
            holder.deadline.setTextColor(context.getResources().getColor(R.color.red_packet_ticket3));

            // Each text is reset to empty when its value is missing, so a recycled row does not
            // show the previous ticket's text.
            if (!TextUtils.isEmpty(bonus.category)) {
                holder.ticketName.setText(bonus.category);
            } else {
                holder.ticketName.setText("");
            }

            if (!TextUtils.isEmpty(bonus.deadline)) {
                holder.deadline.setText("有效期至: " + bonus.deadline);
            } else {
                holder.deadline.setText("");
            }

            if (!TextUtils.isEmpty(bonus.instruction)) {
                holder.ticketTip.setText(bonus.instruction);
            } else {
                holder.ticketTip.setText("");
            }

            // Only the last row shows hideView and every other row hides it explicitly, because
            // views move between positions when recycled.
            if (position == getCount() - 1) {
                holder.hideView.setVisibility(View.VISIBLE);
            }else {
                holder.hideView.setVisibility(View.GONE);
            }

        }

        return convertView;
    }

    /**
     * 获取整数部分
     */
    private int getWholePart(int showAccount) {
        // Integer division drops the last two digits: 1250 / 100 = 12.
        return showAccount / 100;
    }

    /**
     * 获取小数部分
     */
    private int getTenthsDigit(int showAccount) {
        // Takes the tens digit of the last two digits: 1250 % 100 = 50 and 50 / 10 = 5; the
        // hundredths digit is never shown.
        return showAccount % 100 / 10;
    }

    /**
     * 折数的整数部分
     */
    private int getDiscountWhole(int showAccount) {
        // 85 / 10 = 8.
        return showAccount / 10;
    }

    /**
     * 折数的小数部分
     */
    private int getDiscountDecimal(int showAccount) {
        // 85 % 10 = 5.
        return showAccount % 10;
    }

    /**
     * A null argument is ignored and the current list stays. Otherwise the given reference is kept
     * by plain assignment and the view is refreshed.
     */
    public void setBonuses(List<Bonus> boundBonus) {
        if (boundBonus != null) {
            this.bonuses = boundBonus;
            notifyDataSetChanged();
        }
    }

    public void addBonuses(List<Bonus> availableBonus) {
        if (availableBonus != null) {
            // Appends into the held list, which is the same object the caller passed in, or a new
            // list when none was given.
            if (bonuses == null) {
                bonuses = new ArrayList<>();
            }
            bonuses.addAll(availableBonus);
            notifyDataSetChanged();
        }
    }

    static class GrayPacketHolder {
        View topBg;
        TextView amountInteger;
        TextView amountDecimal;
        TextView ticketName;
        TextView ticketTip;
        TextView deadline;
        View priceTag;
        View dialogLine;
        View hideView;
    }
}
