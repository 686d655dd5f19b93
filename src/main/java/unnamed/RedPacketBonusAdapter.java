/*
 * Renders bonus tickets whose colours and action button depend on bonus.type. Type 4 is drawn in
 * one style, with a recharge button that opens an in-app browser page. Types 1 to 3 share a second
 * style, with a button that restarts the main screen on a tab chosen by bonus.source. The amount
 * area is laid out by a type switch, using integer helpers that split show_account into whole and
 * fractional digits. setBonuses replaces the list and addBonuses extends it, and each is followed
 * by a redraw.
 */
package unnamed;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.obtezo.toptutor.R;
import com.obtezo.zuoyeshenqi.afanti.activity.BrowserNewActivity;
import com.obtezo.zuoyeshenqi.afanti.activity.ChargeActivity;
import com.obtezo.zuoyeshenqi.afanti.activity.MainActivity;
import com.obtezo.zuoyeshenqi.afanti.basicclass.Bonus;

import java.util.ArrayList;
import java.util.List;

/**
 * 根据红包类型，获取对应的类型数据，返回对应的view
 */

public class RedPacketBonusAdapter extends BaseAdapter {

    private Context context;
    private List<Bonus> bonuses;

    public RedPacketBonusAdapter(Context context, List<Bonus> bonuses) {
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

    /**
     * Returns null for a null or empty list, or for a position at or beyond the size; getView then
     * leaves that row unbound.
     */
    public Bonus getBonus(int position) {
        return bonuses == null || bonuses.size() == 0
                || position >= bonuses.size() ? null : bonuses.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        RedPacketHolder holder = null;
        if (convertView == null) {
            convertView = LayoutInflater.from(context)
                    .inflate(R.layout.item_bonus1, null);
            holder = new RedPacketHolder();
            holder.topBg = convertView.findViewById(R.id.item_red_packet_top_bg);
            holder.priceTag = convertView.findViewById(R.id.red_packet_price_tag);
            holder.button = (Button) convertView.findViewById(R.id.item_red_packet_btn);
            holder.amountInteger = (TextView) convertView.findViewById(R.id.red_packet_ticket_amount_integer);
            holder.amountDecimal = (TextView) convertView.findViewById(R.id.red_packet_ticket_amount_decimal);
            holder.ticketName = (TextView) convertView.findViewById(R.id.red_packet_ticket_name);
            holder.ticketTip = (TextView) convertView.findViewById(R.id.red_packet_ticket_tip);
            holder.deadline = (TextView) convertView.findViewById(R.id.red_packet_ticket_deadline);
            holder.dialogLine = convertView.findViewById(R.id.red_packet_dialog_line);
            convertView.setTag(holder);
        } else {
            holder = (RedPacketHolder) convertView.getTag();
        }

        final Bonus bonus = getBonus(position);
        if (bonus != null) {

            // Types 1, 2 and 4 need show_account to parse as an int, because Integer.parseInt
            // throws otherwise; type 3 shows the text as given, at 24dip.
            switch (bonus.type) {
                case 1:
                    holder.priceTag.setVisibility(View.VISIBLE);
                    // Types 1 and 4 each set their own price-tag background because a recycled row
                    // may still carry the other type's background.
                    holder.priceTag.setBackgroundResource(R.drawable.red_packet_dialog_price_large_oran);
                    // The amount is read in hundredths: 1250 shows 12 with .5, while 1200 shows 12
                    // with an empty decimal.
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
                    // Discounts carry one implied decimal: 85 shows 8 and then .5 with the
                    // discount suffix, while 9 has tenths digit 0 and shows 0 with no decimal.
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
                    holder.amountInteger.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 24);
                    holder.amountDecimal.setText("");
                    break;
                case 4:
                    holder.priceTag.setVisibility(View.VISIBLE);
                    holder.priceTag.setBackgroundResource(R.drawable.red_packet_dialog_price_large);
                    holder.amountInteger.setText(String.valueOf(getWholePart(Integer.parseInt(bonus.show_account))));
                    holder.amountInteger.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 40);
                    if (getTenthsDigit(Integer.parseInt(bonus.show_account)) > 0) {
                        holder.amountDecimal.setText("."+ getTenthsDigit(Integer.parseInt(bonus.show_account)));
                    }else {
                        holder.amountDecimal.setText("");
                    }
                    break;
            }

            // 类型4显示红色，否则显示橙色
            if (bonus.type == 4){
                holder.topBg.setBackgroundResource(R.drawable.red_packet_dialog_top_large);
                holder.dialogLine.setBackgroundResource(R.drawable.red_packet_line);
                holder.amountInteger.setTextColor(context.getResources().getColor(R.color.red_packet_ticket1));
                holder.amountDecimal.setTextColor(context.getResources().getColor(R.color.red_packet_ticket1));
                holder.ticketName.setTextColor(context.getResources().getColor(R.color.red_packet_ticket1));
                holder.deadline.setTextColor(context.getResources().getColor(R.color.red_packet_ticket1));
            }else {
                // Every type other than 4, unknown types included, lands in this branch, so each
                // row gets explicit colours and no recycled row keeps the type-4 style.
                holder.topBg.setBackgroundResource(R.drawable.oran_packet_dialog_top_large);
                holder.dialogLine.setBackgroundResource(R.drawable.red_packet_line_oran);
                holder.amountInteger.setTextColor(context.getResources().getColor(R.color.red_packet_ticket2));
                holder.amountDecimal.setTextColor(context.getResources().getColor(R.color.red_packet_ticket2));
                holder.ticketName.setTextColor(context.getResources().getColor(R.color.red_packet_ticket2));
                holder.deadline.setTextColor(context.getResources().getColor(R.color.red_packet_ticket2));
            }

            // The button's visibility, colours, text and listener are all set on every bind from
            // the type, and any type outside 1 to 4 hides the button.
            if (bonus.type == 4){
                holder.button.setVisibility(View.VISIBLE);
                holder.button.setTextColor(context.getResources().getColor(R.color.red_packet_ticket1));
                holder.button.setBackgroundResource(R.drawable.shape_read_package_red_btn);
                holder.button.setText("去充值");
                holder.button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The URL comes from the stored preference whiteborad_recharge_url, falls
                        // back to a ChargeActivity constant when that is unset, and is handed to
                        // the browser screen as TARGET_URL.
                        String itemUrl = AppPreferences.getInstance().getString("whiteborad_recharge_url", ChargeActivity.HUAWEI_PAY_URL);
                        Intent intentBrowser = new Intent(context, BrowserNewActivity.class);
                        Bundle bundle = new Bundle();
                        bundle.putString("TARGET_URL", itemUrl);
                        intentBrowser.putExtras(bundle);
                        context.startActivity(intentBrowser);
                    }
                });
            }else if (bonus.type == 1 || bonus.type == 2 || bonus.type == 3){
                holder.button.setVisibility(View.VISIBLE);
                holder.button.setTextColor(context.getResources().getColor(R.color.red_packet_ticket2));
                holder.button.setBackgroundResource(R.drawable.shape_read_package_yellow_btn);
                // Source 2 labels the button for choosing a course and later opens the live tab;
                // any other source labels it for tutoring and opens the tab name that
                // ActivityRouter returns for 30.
                if (bonus.source == 2) {
                    holder.button.setText("去选课");
                }else {
                    holder.button.setText("去辅导");
                }
                holder.button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(context, MainActivity.class);
                        // NEW_TASK combined with CLEAR_TASK discards the activities already in the
                        // task, so MainActivity starts as the only screen, and the start also
                        // works from a non-activity context.
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        if (bonus.source == 2) {
                            intent.putExtra("TARGET_TAB", "直播");
                        }else {
                            intent.putExtra("TARGET_TAB", ActivityRouter.getTabName(30));
                        }
                        context.startActivity(intent);
                    }
                });
            }else {
                holder.button.setVisibility(View.GONE);
            }

            // Missing texts are written as empty strings so that recycled rows do not keep the
            // previous ticket's fields.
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
        }

        return convertView;
    }

    /**
     * 获取整数部分
     */
    private int getWholePart(int showAccount) {
        // 1250 / 100 = 12.
        return showAccount / 100;
    }

    /**
     * 获取小数部分
     */
    private int getTenthsDigit(int showAccount) {
        // 1250 % 100 = 50 and 50 / 10 = 5; only one fractional digit is ever displayed.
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
     * A null argument is ignored and the current list stays. A non-null list is kept by reference
     * and the view is refreshed.
     */
    public void setBonuses(List<Bonus> boundBonus) {
        if (boundBonus != null) {
            this.bonuses = boundBonus;
            notifyDataSetChanged();
        }
    }

    public void addBonuses(List<Bonus> availableBonus) {
        if (availableBonus != null) {
            // Appends into the list passed to the constructor or to setBonuses, so the caller's
            // list grows as well, or into a new list when none was given.
            if (bonuses == null) {
                bonuses = new ArrayList<>();
            }
            bonuses.addAll(availableBonus);
            notifyDataSetChanged();
        }
    }

    static class RedPacketHolder {
        View topBg;
        TextView amountInteger;
        TextView amountDecimal;
        TextView ticketName;
        TextView ticketTip;
        TextView deadline;
        View priceTag;
        Button button;
        View dialogLine;
    }
}
