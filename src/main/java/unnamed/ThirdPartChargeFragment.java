/*
 * Lets the user pick a top-up amount from a fixed grid and pay it by WeChat or Alipay, or open a
 * separate bank-card screen. Tapping a grid cell stores selectedIndex, redraws the grid to
 * highlight that cell, and asks the server for a tip for that amount in cents. The tip replaces
 * tipsView's text when the reply has status 0. The WeChat and Alipay buttons build a ChargeRequest
 * from the same selectedIndex and pass it to the listener field inherited from ListenerFragment.
 * The cash balance label is refreshed from UserInfo on each resume.
 */
package unnamed;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.obtezo.toptutor.R;
import com.obtezo.zuoyeshenqi.afanti.activity.WPayChargeActivity;
import com.obtezo.zuoyeshenqi.afanti.payment.PayChannel;
import com.obtezo.zuoyeshenqi.afanti.utils.UserInfo;

import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ThirdPartChargeFragment extends ListenerFragment {

    private static final String TAG = "ThirdPartChargeFragment";
    /**
     * Amounts are in yuan and indexed by selectedIndex; the adapter's hard-coded count of 6 relies
     * on this list having six entries.
     */
    private List<Integer> amounts = Arrays.asList(10, 30, 50, 100, 200, 500);
    /**
     * -1 means no amount is chosen yet, and createPayment refuses to build a request in that
     * state.
     */
    private int selectedIndex = -1;

    private GridView amountGrid;
    private TextView tipsView;
    private LinearLayout wechatButton, alipayButton, bankCardButton;
    private TextView cashBalanceView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_third_part_charge, container, false);
        bindViews(view);
        setupListeners();
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // A null or empty balance shows an empty label; otherwise the suffix is appended, so
        // "12.5" is shown as "12.5元".
        setCashBalance(TextUtils.isEmpty(UserInfo.getInstance().getCashBalance()) ? "" : UserInfo.getInstance().getCashBalance() + "元");
    }

    private void bindViews(View view) {
        cashBalanceView = (TextView) view.findViewById(R.id.tvThirdPartFragmentCashBalance);
        wechatButton = (LinearLayout) view.findViewById(R.id.llThirdPartChargeWechat);
        alipayButton = (LinearLayout) view.findViewById(R.id.llThirdPartChargeAlipay);
        bankCardButton = (LinearLayout) view.findViewById(R.id.llThirdPartChargeBankCard);
        amountGrid = (GridView) view.findViewById(R.id.grvWPay);
        tipsView = (TextView) view.findViewById(R.id.tvSelectedTips);
    }

    /**
     * Does nothing if called before onCreateView has bound the label.
     */
    public void setCashBalance(String cashBalance) {
        if (cashBalanceView != null) {
            cashBalanceView.setText(cashBalance);
        }
    }

    private void setupListeners() {
        loadData();
        refreshState();
        wechatButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ChargeRequest payment = createPayment(PayChannel.WECHAT);
                if (payment != null && listener != null) {
                    listener.submitOrder(payment);
                }
            }
        });
        alipayButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ChargeRequest payment = createPayment(PayChannel.ALIPAY);
                if (payment != null && listener != null) {
                    listener.submitOrder(payment);
                }
            }
        });
        bankCardButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Activity activity = getActivity();
                if (activity != null) {
                    // Started through the host activity, so result code 165 comes back to the
                    // activity's onActivityResult, not to this fragment.
                    activity.startActivityForResult(new Intent(activity, WPayChargeActivity.class), 165);
                }
            }
        });
        // Final so the item-click listener below can call notifyDataSetChanged on it.
        final ChargeAmountAdapter adapter = new ChargeAmountAdapter();
        amountGrid.setAdapter(adapter);
        amountGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                selectedIndex = position;
                // The redraw makes getView move the highlight to the new cell; the amount is then
                // sent in cents, so picking 50 sends 5000.
                adapter.notifyDataSetChanged();
                int target = amounts.get(selectedIndex);
                fetchPayInfo(100 * target);
            }
        });
    }

    /**
     * Returns null after a toast when nothing is selected. Otherwise it fills in the channel and
     * the amount in cents, e.g. index 3 gives 100 yuan, which is 10000.
     */
    private ChargeRequest createPayment(PayChannel channel) {
        ChargeRequest info = null;
        if (selectedIndex == -1) {
            ToastUtils2.showShort("请先选择金额");
        } else {
            info = new ChargeRequest();
            info.setChannel(channel);
            info.setAmount(amounts.get(selectedIndex) * 100);
        }
        return info;
    }


    private void loadData() {

    }

    private void refreshState() {

    }

    private void fetchPayInfo(int amountInCents) {
        WBNetWorkManager.getInstance().prepayMessage(amountInCents,
                new GenericVolleyListener<String>() {

                    @Override
                    public void onSuccess(String response) {
                        showResponseMessage(response);
                    }

                    @Override
                    public void onError(VolleyError error) {
                        // On a network error, null is passed, so the previous tip text stays
                        // unchanged.
                        showResponseMessage(null);
                    }
                });
    }

    /**
     * Expects a JSON array whose first element is a JSON object string carrying a status and
     * "msg". A null reply or a non-zero status leaves the tip as it is, and parse failures are
     * only logged.
     */
    private void showResponseMessage(String response) {
        if (response != null) {
            try {
                JSONArray jsonArray = new JSONArray(response);
                int statusCode = ResponseDecoder.getStatus(jsonArray.getString(0));
                if (statusCode == 0) {
                    JSONObject mainObject = new JSONObject(jsonArray.getString(0));
                    String msg = mainObject.getString("msg");
                    tipsView.setText(msg);
                }
            } catch (JSONException e) {
                AppLog.logVerbose(TAG, "onPostExecute() error: " + e);
            }
        }
    }

    class ChargeAmountAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            // Must equal amounts.size(); a larger count would make getView throw on amounts.get.
            return 6;
        }

        @Override
        public Object getItem(int position) {
            // The click listener reads amounts directly, so getItem is never relied on.
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            AmountViewHolder holder;
            // View-holder pattern: the cell is inflated and its label looked up once, then cached
            // in the tag for recycled views.
            if (convertView == null) {
                convertView = LayoutInflater.from(getActivity()).inflate(
                        R.layout.item_wpay, null);
                holder = new AmountViewHolder();
                holder.label = (TextView) convertView.findViewById(R.id.tvItemWPay);
                convertView.setTag(holder);
            } else {
                holder = (AmountViewHolder) convertView.getTag();
            }
            // The selected cell gets white text on the pressed background; every other cell is
            // grey on the normal background.
            if (selectedIndex == position) {
                holder.label.setTextColor(Color.rgb(255, 255, 255));
                holder.label.setBackgroundResource(R.drawable.teachers_item_button_d);
            } else {
                holder.label.setTextColor(Color.rgb(170, 170, 177));
                holder.label.setBackgroundResource(R.drawable.wpay_item_bg);
            }
            // Renders e.g. "30 元".
            holder.label.setText(amounts.get(position) + " 元");
            return convertView;
        }

        class AmountViewHolder {
            TextView label;
        }
    }
}
