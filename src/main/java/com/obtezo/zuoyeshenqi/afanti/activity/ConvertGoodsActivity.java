/*
 * Runs the screen for redeeming one mall item: it shows the item passed in the launching intent,
 * prefills the contact form from UserInfo, and submits an exchange request. onCreate must call
 * bindViews first, because loadGoodsItem and setupForm use the bound views, and loadGoodsItem must
 * come before setupForm, which branches on mallItem's type. A submit click passes a two-second
 * throttle and field validation, then disables the button and sends the form through
 * NetworkManager2.mallExchange. The reply ends on one of two timed paths. The success path opens
 * the mall record page and finishes this screen; the failure path re-enables the button.
 */
package com.obtezo.zuoyeshenqi.afanti.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.obtezo.toptutor.R;
import com.obtezo.zuoyeshenqi.afanti.basicclass.MallItem;
import com.obtezo.zuoyeshenqi.afanti.utils.ObtezoUtils;
import com.obtezo.zuoyeshenqi.afanti.utils.UserInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import unnamed.GetUserInfoTask;
import unnamed.PayResponseUtils;
import unnamed.ResponseListener;
import unnamed.NetworkManager2;
import unnamed.Logger;
import unnamed.ImageLoadHelper;
import unnamed.ToastUtil;

public class ConvertGoodsActivity extends BackActionBarActivity{

    /**
     * The launching intent must carry a MallItem under this key, because loadGoodsItem
     * dereferences it with no null check.
     */
    public static final String goodsItemKey="GOODSITEM";
    private EditText nameEdit;
    private EditText qqEdit;
    private EditText phoneEdit;
    private EditText addressEdit;
    private EditText commonsEdit;
    private LinearLayout addressLayout;
    private LinearLayout spareLayout;
    private Button submitButton;
    private TextView tvGoodsName;
    private TextView tvGoodsDetails;
    private TextView tvGoodsPrice;
    private ImageView imageView;
    private MallItem mallItem;
    /**
     * Starting at 0 means the first click always passes isClickAllowed, since any real clock time
     * minus 0 exceeds 2000.
     */
    private long lastClickTime = 0;
    /**
     * Serves both as the click throttle window and as the delay before the progress dialog closes
     * on either result path.
     */
    private static final long clickIntervalMs=2000;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setActionBarAsBack("兑换商品");
        bindViews();
        loadGoodsItem();
        setupForm();
    }

    private void loadGoodsItem(){
        mallItem=getIntent().getParcelableExtra(goodsItemKey);
        // Prefixing with "" turns each value into text, so setText always gets a CharSequence.
        tvGoodsDetails.setText(""+mallItem.getDescription());
        tvGoodsName.setText(""+mallItem.getName());
        tvGoodsPrice.setText(""+mallItem.getPrice());
        // With no image URL, the ImageView keeps whatever the layout gives it.
        if(mallItem.getImageUrl()!=null){
            ImageLoadHelper.displayImageCached(imageView,mallItem.getImageUrl(),true);
        }
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_convert_goods;
    }

    private void bindViews(){
        nameEdit= (EditText) findViewById(R.id.etConvertGoodsName);
        phoneEdit= (EditText) findViewById(R.id.etConvertGoodsPhone);
        qqEdit= (EditText) findViewById(R.id.etConvertGoodsQQ);
        addressEdit= (EditText) findViewById(R.id.etConvertGoodsAddress);
        commonsEdit= (EditText) findViewById(R.id.etConvertGoodsCommons);
        addressLayout= (LinearLayout) findViewById(R.id.llConvertGoodsAddress);
        tvGoodsName= (TextView) findViewById(R.id.tvConvertGoodsName);
        tvGoodsDetails= (TextView) findViewById(R.id.tvConvertGoodsDetails);
        tvGoodsPrice= (TextView) findViewById(R.id.tvConvertGoodsPrice);
        imageView= (ImageView) findViewById(R.id.ivConvertGoodsImg);
        submitButton= (Button) findViewById(R.id.btnConvertGoodsSubmit);
    }

    /**
     * Passing true shows the dialog and disables the button, so no second request can start while
     * one is pending. Passing false shows msg, or the default success text with the item price
     * when msg is null, then leaves after the delay. That path never re-enables the button because
     * the activity finishes.
     */
    private void updateSubmitState(boolean sending, String msg){
        if(sending){
            showProgressDialog("提交申请中");
            submitButton.setEnabled(false);
            submitButton.setText("正在申请");
        }else{
            if(msg!=null){
                updateProgressDialog(msg);
            }else{
                updateProgressDialog("申请成功，等待审核，学币-"+mallItem.getPrice());
            }
            // TimerTask runs on the Timer's own thread, so the view and activity calls are posted
            // back with runOnUiThread.
            Timer timer = new Timer();
            timer.schedule(new TimerTask() {

                @Override
                public void run() {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            dismissProgress();
                            // Opens MallActivity on the exchange-record page of the API base URL.
                            Intent intent=new Intent(ConvertGoodsActivity.this,MallActivity.class)
                                    .putExtra("HAS_HISTORY", false)
                                    .putExtra("TARGET_URL", ObtezoUtils.apiBaseUrl+"/get_mall_record/");
                            startActivity(intent);
                            ConvertGoodsActivity.this.finish();
                        }
                    });
                }

            }, clickIntervalMs);
        }

    }

    /**
     * Keeps the failure text on screen for clickIntervalMs, then restores the button label and
     * enables it so the user can retry.
     */
    private void showSubmitFailure(){
        updateProgressDialog("申请失败！请稍后重试");
        Timer timer = new Timer();
        timer.schedule(new TimerTask() {

            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        dismissProgress();
                        submitButton.setEnabled(true);
                        submitButton.setText("申请兑换");
                    }
                });
            }

        }, clickIntervalMs);
    }

    /**
     * A rejected click leaves lastClickTime unchanged. For example, a last accepted click at 9000
     * ms and a new one at 10000 ms gives 1000 < 2000, so it is dropped. A click at 11000 ms would
     * then pass.
     */
    private boolean isClickAllowed(){
        long currentTime = System.currentTimeMillis();
        if (( currentTime - lastClickTime) >= clickIntervalMs) {
            lastClickTime = currentTime;
            return true;
        }
        return false;
    }

    /**
     * A null view, or text that is empty after trimming (such as "   "), counts as unfilled.
     */
    private boolean isFieldFilled(EditText v){
        return v != null&&!v.getText().toString().trim().equals("");
    }

    /**
     * Always adds exactly one string to validateError, even on success, so the caller can read
     * index 0. With name and QQ empty, the message is the prefix followed by " 姓名  QQ ".
     */
    private boolean validateFields(ArrayList<String> validateError){
        boolean success=true;
        StringBuilder errorBuilder=new StringBuilder();
        errorBuilder.append("请将以下信息补充完整：");
        if(!isFieldFilled(nameEdit)){
            success=false;
            errorBuilder.append(" 姓名 ");
        }
        if(!isFieldFilled(phoneEdit)){
            success=false;
            errorBuilder.append(" 电话 ");
        }
        if(!isFieldFilled(qqEdit)){
            success=false;
            errorBuilder.append(" QQ ");
        }
        // goods of type 1 need a delivery address
        if(mallItem.getType()==1){
            if(!isFieldFilled(addressEdit)){
                success=false;
                errorBuilder.append(" 收货地址 ");
            }
        }
        validateError.add(errorBuilder.toString());
        return success;
    }

    private void setupForm() {

        // The stored QQ is shown only if Integer.parseInt accepts it. Any exception is logged and
        // leaves the field empty. Parsing also strips leading zeros, so "0123" is shown as "123".
        String qq= UserInfo.getInstance().getQQ();

        try {
            int iqq = Integer.parseInt(qq);

            qqEdit.setText(iqq + "");
        } catch (Exception exp) {
            Logger.logInfo("ConvertGoodsActivity", "qq error: " + exp.toString());
        }

        phoneEdit.setText(UserInfo.getInstance().getTelephone());
        // Type 1 shows the address row, types 2 and 3 hide it, and any other type keeps the
        // layout's visibility. Only type 1 requires an address in validateFields.
        switch (mallItem.getType()){
            case 1:
                addressLayout.setVisibility(View.VISIBLE);
                break;
            case 2:
            case 3:
                addressLayout.setVisibility(View.GONE);
                break;
            default:
                break;
        }

        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clicks inside the throttle window are ignored with no feedback.
                if (isClickAllowed()) {
                    final ArrayList<String> validateError = new ArrayList<>();
                    if (!validateFields(validateError)) {
                        ToastUtil.showShort(validateError.get(0));
                        return;
                    }
                    int userId = UserInfo.getInstance().getUserId();
                    int goodsId = (mallItem).getGoodsId();
                    String inputPhone = phoneEdit.getText().toString();
                    String inputQQ = qqEdit.getText().toString();
                    String inputName = nameEdit.getText().toString();
                    // The address field is read and sent even when its row is hidden.
                    String inputAddr = addressEdit.getText().toString();
                    String inputCommons = commonsEdit.getText().toString();
                    // The dialog is shown and the button disabled before the request goes out, so
                    // a slow reply cannot be submitted twice.
                    updateSubmitState(true, null);
                    Map<String, String> params = new HashMap<>();
                    params.put("user_id", String.valueOf(userId));
                    params.put("goods_id", String.valueOf(goodsId));
                    params.put("telephone", inputPhone);
                    params.put("qq", inputQQ);
                    params.put("user_name", inputName);
                    params.put("address", inputAddr);
                    params.put("note", inputCommons);
                    NetworkManager2.getInstance().mallExchange(params, new ResponseListener<String>() {
                        @Override
                        public void onError(VolleyError e) {
                            Logger.logVerbose(ConvertGoodsActivity.class.getSimpleName(), "mallExchange request ERROR");
                            showSubmitFailure();
                        }

                        @Override
                        public void onResponse(String response) {
                            // Runs on every reply that reaches onResponse, whichever branch
                            // follows.
                            GetUserInfoTask getUserInfoTask = new GetUserInfoTask();
                            getUserInfoTask.load();
                            // RESULT_OK is set before the body is inspected, so it also holds when
                            // the reply ends in showSubmitFailure.
                            setResult(RESULT_OK);
                            // The "Timeout" check comes first. Such a reply shows a network notice
                            // but still takes the success path to the record page.
                            if (!TextUtils.isEmpty(response) && response.contains("Timeout")) {
                                updateSubmitState(false, "网络异常，请在网络良好情况查看“我的物品”");
                            } else if (!TextUtils.isEmpty(response) && 0 == PayResponseUtils.getStatus(response)) {
                                updateSubmitState(false,null);
                            } else {
                                showSubmitFailure();
                            }
                        }
                    });
                }
            }
        });

    }

}
