/*
 * Top-up screen for the WPAY channel: a grid offers six fixed amounts, a tap stores the chosen
 * index and redraws the grid, and the pay button turns that index into a ChargeRequest handed to
 * submitOrder. The current cash balance is shown from UserInfo. On success the activity sets
 * RESULT_OK before the parent shows its success page.
 */
package com.obtezo.zuoyeshenqi.afanti.activity;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.TextView;

import com.obtezo.toptutor.R;
import com.obtezo.zuoyeshenqi.afanti.payment.PayChannel;
import com.obtezo.zuoyeshenqi.afanti.utils.UserInfo;

import java.util.Arrays;
import java.util.List;

import unnamed.ChargeRequest;
import unnamed.PayResult;
import unnamed.ToastUtils2;

public class WPayChargeActivity extends ChargeBaseActivity {

    private Button payButton;
    private GridView amountGrid;
    private TextView balanceText;
    /**
     * Shared by the pay button and the adapter; index order here is the grid order.
     */
    private List<Integer> amounts = Arrays.asList(10, 30, 50, 100, 200, 500);
    /**
     * -1 means no amount has been chosen yet and blocks payment.
     */
    private int selectedIndex = -1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setActionBarAsBack("账户充值");
        // Looks up the button, grid and balance view; it must run before setupListeners, which
        // uses all three.
        readExtras();
        setupListeners();
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_wpay_charge;
    }

    private void readExtras() {
        payButton = (Button) findViewById(R.id.btnWPayNext);
        amountGrid = (GridView) findViewById(R.id.grvWPay);
        balanceText = (TextView) findViewById(R.id.tvMyWalletBalance);
    }

    private void setupListeners() {
        payButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (selectedIndex == -1) {
                    ToastUtils2.showShort("请先选择金额");
                } else {
                    ChargeRequest request = new ChargeRequest();
                    request.setChannel(PayChannel.WPAY);
                    // The displayed amount is multiplied by 100, so selecting 50 sends 5000.
                    request.setAmount(amounts.get(selectedIndex) * 100);
                    submitOrder(request);
                }
            }
        });

        final AmountAdapter adapter = new AmountAdapter();
        amountGrid.setAdapter(adapter);
        amountGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                selectedIndex = position;
                // Redrawing every cell clears the old highlight and marks the new one.
                adapter.notifyDataSetChanged();
            }
        });

        // Read once here, so the text does not change while the screen stays open.
        balanceText.setText(UserInfo.getInstance().getCashBalance() + "元");
    }

    @Override
    public void showSuccessPage(PayResult result) {
        // Set before the parent's success handling so the caller receives RESULT_OK.
        setResult(RESULT_OK);
        super.showSuccessPage(result);
    }

    class AmountViewHolder {
        TextView label;
    }

    class AmountAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            // Fixed at six, the size of amounts; getView indexes amounts by position.
            return 6;
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            AmountViewHolder holder = null;
            // Reuses recycled cells through the holder stored in the view tag, so findViewById
            // runs only for new cells.
            if (convertView == null) {
                convertView = LayoutInflater.from(WPayChargeActivity.this)
                        .inflate(R.layout.item_wpay, null);
                holder = new AmountViewHolder();
                holder.label = (TextView) convertView.findViewById(R.id.tvItemWPay);
                convertView.setTag(holder);
            } else {
                holder = (AmountViewHolder) convertView.getTag();
            }

            // The selected cell gets the green text and selected background; all others are reset
            // to grey, since recycled cells may carry the old highlight.
            if (selectedIndex == position) {
                holder.label.setTextColor(Color.rgb(68, 176, 102));
                holder.label.setBackgroundResource(R.drawable.wpay_item_bg_selected);
            } else {
                holder.label.setTextColor(Color.rgb(170, 170, 177));
                holder.label.setBackgroundResource(R.drawable.wpay_item_bg);
            }
            holder.label.setText(amounts.get(position) + " 元");

            return convertView;
        }
    }
}
