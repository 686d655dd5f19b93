/*
 * Shows a receipt after a recharge. The order (an Indent) and optional whiteboard data come from
 * the starting intent, and the receipt views are filled according to the order's status code. It
 * also refreshes the user's cached balance and membership fields in UserInfo from the server. When
 * the order carries an extraOne value, a browser page is opened after a two-second progress
 * dialog. readIntentExtras must run before initViews and needsRedirect, since both read the indent
 * field it sets.
 */
package com.obtezo.zuoyeshenqi.afanti.activity;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.obtezo.toptutor.R;
import com.obtezo.zuoyeshenqi.afanti.basicclass.WhiteBoardExtraData;
import com.obtezo.zuoyeshenqi.afanti.fragment.LiveMainFragment;
import com.obtezo.zuoyeshenqi.afanti.payment.PayUtils;
import com.obtezo.zuoyeshenqi.afanti.utils.Indent;
import com.obtezo.zuoyeshenqi.afanti.utils.ObtezoUtils;
import com.obtezo.zuoyeshenqi.afanti.utils.UserInfo;

import org.json.JSONArray;
import org.json.JSONObject;

import unnamed.ActivityRouter;
import unnamed.AppLog;
import unnamed.GenericVolleyListener;
import unnamed.ResponseDecoder;
import unnamed.SimpleDialog;
import unnamed.WBNetWorkManager;

/**
 * 充值成功
 */
public class ChargeSuccessfulActivity extends BackActionBarActivity {
    /**
     * Log tag for refreshCashBalance failures.
     */
    private static final String TAG = "ChargeSuccessfulActivity";
    private WhiteBoardExtraData whiteBoardExtraData;
    private Indent indent;
    private TextView amountView, orderNumView, timeView, wayView, cardTitleView,validityTipView,
            validityView;
    private ImageView successImageView;
    private int indentType;
    /**
     * Created while the activity is constructed on the main thread, so the delayed redirect
     * runnable runs on the UI thread.
     */
    private Handler handler = new Handler();
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setActionBarAsBack("充值成功");
        readIntentExtras();
        initViews();
        // Asynchronous. Its result updates only the shared UserInfo state and does not change any
        // view on this screen.
        requestCashBalance();
        if(needsRedirect()){
            showProgressDialog("正在跳转充值活动页面...");
            // After 2000 ms the dialog is dismissed and the browser opens extraOne under
            // "TARGET_URL". This activity is not finished, so back returns to the receipt.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    dismissProgress();
                    Intent intent = new Intent(ChargeSuccessfulActivity.this, BrowserNewActivity.class);
                    intent.putExtra("TARGET_URL", indent.extraOne);
                    startActivity(intent);
                }
            },2000);
        }
    }

    private boolean needsRedirect() {
        // Redirect only when there is an order and its extraOne string is non-empty.
        return this.indent != null  && !TextUtils.isEmpty(indent.extraOne);
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_charge_success;
    }

    private void readIntentExtras() {
        Bundle extras = getIntent().getExtras();
        // Assumes the intent carries extras. Either parcelable may be missing, in which case it is
        // null, and initViews then skips filling the receipt.
        whiteBoardExtraData = extras.getParcelable("wbExtraData");
        indent = extras.getParcelable("INDENT");
    }
    private void requestCashBalance() {
        WBNetWorkManager.getInstance().getRemainBalance(new GenericVolleyListener<String>() {
            @Override
            public void onErrorResponse(VolleyError error) {
                refreshCashBalance(null);
            }

            @Override
            public void onResponse(String response) {
                refreshCashBalance(response);
            }
        });
    }

    /**
     * The error path passes null, which does nothing. A response is expected as a JSON array:
     * element 0 is the meta string checked for status 0, and element 1 is an object with
     * remain_balance (an int), member_user, member_deadline and member_remain_days. Fields are
     * written one by one, so if a later key is missing, the exception is logged and the earlier
     * writes stay.
     */
    public void refreshCashBalance(String response) {
        if (!TextUtils.isEmpty(response)) {
            try {
                JSONArray jsonArray = new JSONArray(response);
                int status = ResponseDecoder.getStatus(jsonArray.getString(0));
                if (status == 0) {
                    JSONObject jsonObject = jsonArray.getJSONObject(1);
                    String remainBalance = PayUtils.formatFenToYuan(jsonObject.getInt("remain_balance"));
                    if (remainBalance != null) {
                        // Writes the balance only when the formatted value differs from the cached
                        // one.
                        if (!TextUtils.equals(remainBalance, UserInfo.getInstance().getCashBalance())) {
                            UserInfo.getInstance().setCashBalance(remainBalance);
                        }
                    }

                    UserInfo.getInstance().setIsVip(jsonObject.getInt("member_user"));
                    UserInfo.getInstance().setVipValidity(jsonObject.getString("member_deadline"));
                    UserInfo.getInstance().setVipDate(jsonObject.getInt("member_remain_days"));
                }
            } catch (Exception e) {
                AppLog.logVerbose(TAG, "refreshCashBalance, error " + e);
            }
        }
    }

    private void initViews() {
        cardTitleView = (TextView) findViewById(R.id.recharge_card_title);
        successImageView = (ImageView) findViewById(R.id.charge_success_img);
        orderNumView = (TextView) findViewById(R.id.tvOrderNum);
        timeView = (TextView) findViewById(R.id.tvTime);
        wayView = (TextView) findViewById(R.id.tvWay);
        amountView = (TextView) findViewById(R.id.tvAmount);
        validityTipView = (TextView) findViewById(R.id.tvCardValidityPeriodTip);
        validityView = (TextView) findViewById(R.id.tvCardValidityPeriod);

        // Status code 1 and any unknown code both get the plain cash layout: the image is hidden
        // and the amount is shown as "+<formatted amount>元". Codes 2 and 3 are card purchases.
        // They differ only in image, and code 3 can also show the dialog.
        if (indent != null) {
            indentType = indent.getStatusCode();
            switch (indentType) {
                case 1:
                    cardTitleView.setText("充值成功");
                    successImageView.setVisibility(View.GONE);
                    amountView.setVisibility(View.VISIBLE);
                    amountView.setText("+" + PayUtils.formatFenToYuan(indent.getChargeAmount()) + "元");
                    validityTipView.setVisibility(View.GONE);
                    validityView.setText("阿凡题辅导充值");
                    break;
                case 3:
                    cardTitleView.setText(indent.getStatusText());
                    successImageView.setBackgroundResource(R.drawable.charge_success);
                    validityTipView.setVisibility(View.VISIBLE);
                    String indentStatus = indent.getStatusDetail();
                    // Only a detail with exactly one colon is used. For "label:value", "value" is
                    // shown. For "a:b:c" the split gives 3 parts, so the layout text is kept.
                    if (!TextUtils.isEmpty(indentStatus) && indentStatus.indexOf(":") != -1) {
                        String[] str = indentStatus.split(":");
                        if (str.length == 2) {
                            validityView.setText(str[1]);
                        }
                    }
                    // The follow-up dialog appears only when the flag count is exactly 1.
                    if(indent.getFlagCount()==1){
                        showSuccessDialog();
                    }
                    break;
                case 2:
                    cardTitleView.setText(indent.getStatusText());
                    successImageView.setBackgroundResource(R.drawable.charge_success_vip);
                    validityTipView.setVisibility(View.VISIBLE);
                    String statusDetail = indent.getStatusDetail();
                    if (!TextUtils.isEmpty(statusDetail) && statusDetail.indexOf(":") != -1) {
                        String[] str = statusDetail.split(":");
                        if (str.length == 2) {
                            validityView.setText(str[1]);
                        }
                    }
                    break;
                default:
                    cardTitleView.setText("充值成功");
                    successImageView.setVisibility(View.GONE);
                    amountView.setVisibility(View.VISIBLE);
                    amountView.setText("+" + PayUtils.formatFenToYuan(indent.getChargeAmount()) + "元");
                    validityTipView.setVisibility(View.GONE);
                    validityView.setText("阿凡题辅导充值");
                    break;
            }
            // Order number, time and payment way are filled for every status code.
            orderNumView.setText(String.valueOf(indent.getChargeNo()));
            timeView.setText(Indent.formatDateTime(indent.getChargeTime()));
            wayView.setText(indent.getChargeType());
        }
    }


    private void navigateToHome() {
        Bundle bundle = new Bundle();
        if (whiteBoardExtraData != null) {
            bundle.putParcelable("wbExtraData", whiteBoardExtraData);
        }else {
            bundle.putParcelable("wbExtraData", new WhiteBoardExtraData(-1, -1, 1, ""));
        }
        Intent intent = new Intent();
        intent.setClass(this, MainActivity.class).putExtra("TARGET_TAB", ActivityRouter.getTabName(30));
        intent.putExtras(bundle);
        startActivity(intent);
    }

    private void navigateToLiveTab() {
        LiveMainFragment.forceGradeRefresh = true;
        Intent intent = new Intent();
        intent.setClass(this, MainActivity.class).putExtra("TARGET_TAB", ActivityRouter.getTabName(40));
        startActivity(intent);
    }

    /**
     * The positive button dismisses the dialog and opens the recharge cards list. The negative
     * button only dismisses it.
     */
    private void showSuccessDialog(){
        SimpleDialog simpleDialog = new SimpleDialog(this);
        simpleDialog.setTitle(getResources().getString(R.string.charge_success_dialog_tip));
        simpleDialog.setPositiveButton(getResources().getString(R.string.charge_success_dialog_submit), new SimpleDialog.DialogClickListener() {
            @Override
            public void onClick(Dialog dialog) {
                dialog.dismiss();
                Intent intent = new Intent(ChargeSuccessfulActivity.this, RechargeCardsActivity.class);
                startActivity(intent);
            }

        });
        simpleDialog.setNegativeButton(getResources().getString(R.string.charge_success_dialog_cancel), new SimpleDialog.DialogClickListener() {
            @Override
            public void onClick(Dialog dialog) {
                dialog.dismiss();
            }
        });
        simpleDialog.createDialog().show();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Resets the shared static counter in ObtezoUtils to 0 whenever this screen is destroyed.
        ObtezoUtils.activityCount = 0;
    }
}
