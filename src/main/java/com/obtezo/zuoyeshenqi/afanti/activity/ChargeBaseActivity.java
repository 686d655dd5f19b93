/*
 * Provides the payment flow shared by recharge screens. submitOrder checks that the chosen channel
 * can run (for WeChat and QQ, that the app is installed and recent enough), shows a progress
 * dialog and asks PayRequester to prepare the order. The reply arrives in onOrderResponse, which
 * routes QQ orders to processQqOrder and all others to processOrderResponse. These either launch
 * the channel (CmbPayActivity for result, the QQ wallet through qqOpenApi, or HMS pay) or show a
 * toast and post a PayEvent. Alipay, QQ and PayCallback results that succeed reach
 * showSuccessPage, which builds an Indent, opens ChargeSuccessfulActivity and finishes. HMS
 * success calls onHuaweiPaySuccess, which is empty here so subclasses can override it.
 */
package com.obtezo.zuoyeshenqi.afanti.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.huawei.android.hms.agent.HMSAgent;
import com.huawei.hms.support.api.entity.pay.PayReq;
import com.huawei.hms.support.api.pay.PayResultInfo;
import com.obtezo.zuoyeshenqi.afanti.basicclass.WhiteBoardExtraData;
import com.obtezo.zuoyeshenqi.afanti.payment.PayChannel;
import com.obtezo.zuoyeshenqi.afanti.utils.Indent;
import com.obtezo.zuoyeshenqi.afanti.utils.ObtezoUtils;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.tencent.mobileqq.openpay.api.IOpenApi;
import com.tencent.mobileqq.openpay.api.OpenApiFactory;
import com.tencent.mobileqq.openpay.data.pay.PayApi;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.FormRequest;
import unnamed.AlipayResult;
import unnamed.ApiResponse;
import unnamed.HuaweiPayCallback;
import unnamed.HuaweiPayInfo;
import unnamed.Logger;
import unnamed.EventDispatcher;
import unnamed.PayCallback;
import unnamed.PayEvent;
import unnamed.ChargeRequest;
import unnamed.PayRequester;
import unnamed.PayResponseUtils;
import unnamed.PayResult;
import unnamed.PayStatusResult;
import unnamed.QQPayInfo;
import unnamed.QQPayManager;
import unnamed.NetworkManager;
import unnamed.ResponseListener;
import unnamed.ToastUtil;
import unnamed.WechatPayManager;
import unnamed.WechatPayResult;

public abstract class ChargeBaseActivity extends BackActionBarActivity implements PayCallback, QQPayManager.QQPayListener, WechatPayManager.PayCompleteListener {

    private static final String TAG = "ChargeBaseActivity";

    /**
     * Compared only as msg.what values in messageHandler, so they just need to be distinct from
     * each other.
     */
    private static final int MSG_ALIPAY = 42284;
    private static final int MSG_WECHAT_PAY = 10834;
    private static final int MSG_QQ_PAY = 12965;

    enum PayStatus {
        IDLE,
        PREPARING,
        PREPARED,
        PAYING
    }

    protected PayStatus payStatus = PayStatus.IDLE;

    /**
     * Both are created in onCreate. wxApi is used for the WeChat install and version checks, and
     * qqOpenApi for the QQ checks and execApi.
     */
    IWXAPI wxApi;
    IOpenApi qqOpenApi;

    /**
     * Used when processOrderResponse starts CmbPayActivity for a result.
     */
    protected final int CMB_PAY_REQUEST_CODE = 1000;

    /**
     * Read from the launching intent in readExtras and forwarded unchanged under "wbExtraData" to
     * ChargeSuccessfulActivity; stays null when the intent had no extras.
     */
    private WhiteBoardExtraData whiteBoardExtraData;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The WeChat SDK reads the application context, which an activity has only once attached.
        wxApi = WXAPIFactory.createWXAPI(this, null);

        // The same app id is used in launchQqPay for api.appId and inside callbackScheme.
        qqOpenApi = OpenApiFactory.getInstance(this, "YOUR_QQ_APP_ID");
        readExtras();
    }

    @Override
    public void submitOrder(ChargeRequest order) {
        if (payStatus != PayStatus.IDLE) {
        }
        // Shown before the channel checks. Each early return below dismisses it; otherwise
        // onOrderResponse dismisses it once the server answers.
        showProgressDialog("正在发起订单...");
        if (order == null || order.getChannel() == null) {
        } else {
            switch (order.getChannel()) {
                // These channels need no client-side check before the order request.
                case WPAY:
                case ALIPAY:
                case CMB:
                case HUAWEI:
                    break;
                case WECHAT:
                    // Checks for WeChat: the app is installed, then it reports an API level of at
                    // least PAY_SUPPORTED_SDK_INT. A failure dismisses the dialog, shows a toast,
                    // posts a PayEvent and returns without contacting the server.
                    if (!wxApi.isWXAppInstalled()) {
                        dismissProgress();
                        ToastUtil.showShort("您还没有安装微信哦");
                        EventDispatcher.getDefault().post(new PayEvent());
                        return;
                    }

                    if (wxApi.getWXAppSupportAPI() < com.tencent.mm.opensdk.constants.Build.PAY_SUPPORTED_SDK_INT) {
                        dismissProgress();
                        ToastUtil.showShort("当前版本微信不支持该功能");
                        EventDispatcher.getDefault().post(new PayEvent());
                        return;
                    }
                    break;

                case QQPAY:
                    // QQ follows the same early-return pattern: first the app must be installed,
                    // then it must support the "pay" API.
                    if (!qqOpenApi.isMobileQQInstalled()) {
                        dismissProgress();
                        ToastUtil.showShort("若没安装QQ，请在安装后再支付哦");
                        EventDispatcher.getDefault().post(new PayEvent());
                        return;
                    }
                    if (!qqOpenApi.isMobileQQSupportApi("pay")) {
                        dismissProgress();
                        ToastUtil.showShort("您还没有安装QQ哦");
                        EventDispatcher.getDefault().post(new PayEvent());
                        return;
                    }
                    break;
                default:
                    dismissProgress();
                    ToastUtil.showShort("抱歉，当前暂不支持支付");
                    EventDispatcher.getDefault().post(new PayEvent());
                    break;
            }
        }
        // Orders that pass their channel checks reach this call.
        requestOrder(order);
    }

    private void requestOrder(final ChargeRequest order) {
        // Success and error both go to onOrderResponse; a network error is passed as null. The
        // order is captured so the reply handler knows the channel.
        PayRequester.getInstance().preparePay(order, new ResponseListener<String>() {
            @Override
            public void onResponse(String response) {
                onOrderResponse(response, order);
            }

            @Override
            public void onError(VolleyError error) {
                onOrderResponse(null, order);
            }
        });
    }

    private void onOrderResponse(String response, ChargeRequest order) {
        dismissProgress();
        // QQ replies are parsed as meta/data by PayResponseUtils; other channels use a JSON array
        // with the status string first.
        if (order.getChannel() == PayChannel.QQPAY) {
            processQqOrder(order, response);
        } else {
            processOrderResponse(order, response);
        }
    }

    /**
     * Created in a field initializer, so it binds to the Looper of the thread building the
     * activity. MSG_ALIPAY carries an AlipayResult in obj. MSG_WECHAT_PAY carries a ChargeRequest in
     * obj and the response under "RESPONSE". MSG_QQ_PAY carries a WechatPayResult.
     */
    private Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_ALIPAY:
                    AlipayResult alipayResult = (AlipayResult) msg.obj;
                    if (alipayResult != null) {
                        AlipayResult.AlipayResultStatus status = alipayResult.getResultStatus();

                        Logger.logDebug(TAG, "alipay result " + alipayResult.getResultStatus().getResultCode());

                        // Result code "9000" goes straight to the success page. "8000" shows a
                        // confirmation-pending toast and still shows the success page. Any other
                        // code shows a failure toast and deletes the consume record for the order
                        // number.
                        if (status != null && TextUtils.equals(status.getResultCode(), "9000")) {
                            showSuccessPage(alipayResult);
                        } else if (status != null && TextUtils.equals(status.getResultCode(), "8000")) {
                            ToastUtil.showLong("支付结果确认中");
                            showSuccessPage(alipayResult);
                        } else {
                            ToastUtil.showLong("支付失败");
                            requestConsumeRecord(alipayResult.getOrderNo());
                        }
                    }
                    break;
                case MSG_WECHAT_PAY:
                    // Dismisses progress, then runs the same parsing as the network path, with the
                    // raw reply read from the "RESPONSE" key.
                    dismissProgress();
                    Bundle bundle = msg.getData();
                    String response = bundle.getString("RESPONSE");
                    ChargeRequest order = (ChargeRequest) msg.obj;
                    processOrderResponse(order, response);
                    break;
                case MSG_QQ_PAY:
                    WechatPayResult result = (WechatPayResult) msg.obj;
                    // Succeeds only when the result map's "result" entry equals "success";
                    // otherwise a failure toast is shown and the consume record is deleted.
                    if (result != null && result.getResultMap() != null && TextUtils.equals((String) result.getResultMap().get("result"), "success")) {
                        showSuccessPage(result);
                    } else {
                        ToastUtil.showLong("支付失败");
                        requestConsumeRecord(result.getOrderNo());
                    }
                    break;
            }
        }
    };

    /**
     * Matches the MSG_ALIPAY branch but has no "8000" case, so only "9000" reaches the success
     * page and every other code counts as a failure.
     */
    private void handleAlipayResult(AlipayResult alipayResult) {
        if (alipayResult != null) {
            AlipayResult.AlipayResultStatus status = alipayResult.getResultStatus();

            Logger.logDebug(TAG, "alipay result " + alipayResult.getResultStatus().getResultCode());

            if (status != null && TextUtils.equals(status.getResultCode(), "9000")) {
                showSuccessPage(alipayResult);
            } else {
                ToastUtil.showLong("支付失败");
                requestConsumeRecord(alipayResult.getOrderNo());
            }
        }
    }

    /**
     * Same test as the MSG_QQ_PAY branch, run directly instead of through the handler.
     */
    private void handleWechatResult(WechatPayResult result) {
        if (result != null && result.getResultMap() != null && TextUtils.equals((String) result.getResultMap().get("result"), "success")) {
            showSuccessPage(result);
        } else {
            ToastUtil.showLong("支付失败");
            requestConsumeRecord(result.getOrderNo());
        }
    }

    private void processQqOrder(ChargeRequest order, String response) {
        // A null or empty reply means the request failed: show a short toast and post a PayEvent.
        if (TextUtils.isEmpty(response)) {
            ToastUtil.showShort("网络连接错误,请稍后重试");
            EventDispatcher.getDefault().post(new PayEvent());
        } else {
            // A null meta shows a check-network toast. Code 0 parses the data into QQPayInfo and
            // launches the wallet. Any other code shows the server message. None of these branches
            // posts a PayEvent, and a JSON error is only printed.
            ApiResponse meta = PayResponseUtils.parseMeta(response);
            if (meta == null) {
                ToastUtil.showLong("请检查网络!");
            } else if (meta.getCode() == 0) {
                String data = PayResponseUtils.getData(response);
                try {
                    JSONObject mJSONObject = new JSONObject(data);
                    QQPayInfo payPager = new QQPayInfo(mJSONObject, order);
                    launchQqPay(payPager);
                } catch (JSONException e) {
                    e.printStackTrace();
                }


            } else {
                ToastUtil.showLong(meta.getMessage());
            }
        }
    }

    /**
     * The reply is an array: index 0 is a status string, index 1 the payload. Status 0 runs the
     * channel-specific step. Status 2 shows the server message as a long toast, and any other
     * status shows it as a short toast; both post a PayEvent. Any exception, such as malformed
     * JSON or a missing index, shows the network-error toast, logs the error and posts a PayEvent.
     */
    private void processOrderResponse(ChargeRequest order, String response) {
        if (response == null) {
            ToastUtil.showShort("网络连接错误,请稍后重试");
            EventDispatcher.getDefault().post(new PayEvent());
        } else {
            try {
                JSONArray mJSONArray = new JSONArray(response);
                if (PayResponseUtils.getStatus(mJSONArray.getString(0)) == 0) {
                    if (order != null && order.getChannel() != null) {
                        switch (order.getChannel()) {
                            case ALIPAY:
                                // Alipay takes no further step here.
                                break;

                            case WECHAT:
                                // For WECHAT and WPAY, total_fee from the payload replaces the
                                // order amount and keeps the current amount when the key is
                                // absent. For example, amount 500 with {"total_fee":600} becomes
                                // 600, and with no total_fee it stays 500.
                                JSONObject weChat = new JSONObject(mJSONArray.getString(1));
                                order.setAmount(weChat.optInt("total_fee", order.getAmount()));
                                break;
                            case WPAY:
                                JSONObject wPay = new JSONObject(mJSONArray.getString(1));
                                order.setAmount(wPay.optInt("total_fee", order.getAmount()));
                                break;
                            case CMB:
                                JSONObject cmb = new JSONObject(mJSONArray.getString(1));
                                // org.json optString returns "" for a missing key, so
                                // CmbPayActivity always receives both extras.
                                String cmbUrl = cmb.optString("cmb_url");
                                String para = cmb.optString("para");

                                Intent intent = new Intent(this, CmbPayActivity.class);
                                intent.putExtra("cmb_url", cmbUrl);
                                intent.putExtra("para", para);
                                startActivityForResult(intent, CMB_PAY_REQUEST_CODE);

                                break;
                            case HUAWEI:
                                // The whole reply array, not just index 1, is handed to
                                // HuaweiPayInfo.
                                HuaweiPayInfo info = new HuaweiPayInfo(mJSONArray);
                                launchHuaweiPay(info);
                                break;
                            default:
                                ToastUtil.showShort("抱歉，当前暂不支持支付");
                                break;
                        }
                    } else {
                        // UNKNOWN channel
                    }
                } else if (PayResponseUtils.getStatus(mJSONArray.getString(0)) == 2) {
                    ToastUtil.showLong(PayResponseUtils.getMsg(mJSONArray.getString(0)));
                    EventDispatcher.getDefault().post(new PayEvent());
                } else {
                    ToastUtil.showShort(PayResponseUtils.getMsg(mJSONArray.getString(0)));
                    EventDispatcher.getDefault().post(new PayEvent());
                }
            } catch (Exception e) {
                ToastUtil.showShort("网络连接错误,请稍后重试");
                Logger.logVerbose(TAG, "processRequestResponse error " + e);
                EventDispatcher.getDefault().post(new PayEvent());
            }
        }
    }

    private void launchQqPay(QQPayInfo payPager) {
        // An empty token only shows a toast; the request is still built, and checkParams decides
        // whether execApi runs.
        if (TextUtils.isEmpty(payPager.getTokenId())) {

            Toast.makeText(this, "tokenId is null.",
                    Toast.LENGTH_LONG).show();
        }
        // Per-order values come from QQPayInfo. The app id, callback scheme and bargainor id are
        // constants, and sigType declares the signature type of sig.
        final PayApi api = new PayApi();
        api.appId = "YOUR_QQ_APP_ID";
        api.serialNumber = payPager.getSerialNumber();
        api.callbackScheme = "qwalletYOUR_QQ_APP_ID";
        api.tokenId = payPager.getTokenId();
        api.pubAcc = "";
        api.pubAccHint = "";
        api.nonce = payPager.getNonce();
        api.timeStamp = payPager.getTimeStamp();
        api.bargainorId = "YOUR_QQ_BARGAINOR_ID";
        api.sig = payPager.getSig();
        api.sigType = "HMAC-SHA1";
        // When checkParams fails the wallet is not opened, but the pay info and callback below are
        // still registered.
        if (api.checkParams()) {
            qqOpenApi.execApi(api);

        }
        // set callback
        QQPayManager.getInstance().addPayInfo(payPager);
        // Registers this activity as QQPayManager's listener, so onQQPaySuccess can later bring a
        // QQPayInfo back to showSuccessPage.
        QQPayManager.getInstance().setCallback(this);
    }


    @Override
    public void showSuccessPage(PayResult result) {
        Indent mIndent = new Indent();
        mIndent.setChargeNo(result.getSerialNumber());
        if (result.getPaidAmount() != 0)
            mIndent.setChargeAmount(result.getPaidAmount());
        else
            mIndent.setChargeAmount(result.getAmount());
        // Current time in epoch seconds, narrowed to int.
        mIndent.setChargeTime((int) (System.currentTimeMillis() / 1000));
        mIndent.setChargeType(result.getChannel().getStringValue());
        mIndent.setProductName(result.getProductName());
        mIndent.setProductDesc(result.getProductDesc());
        mIndent.setProductType(result.getProductType());
        mIndent.setProductId(result.getProductId());
        mIndent.setCouponId(result.getCouponId());
        mIndent.setGiftAmount(result.getGiftAmount());
        mIndent.setOrderType(result.getOrderType());

        Bundle bundle = new Bundle();
        bundle.putParcelable("wbExtraData", whiteBoardExtraData);
        bundle.putParcelable("INDENT", mIndent);
        startActivity(new Intent(ChargeBaseActivity.this, ChargeSuccessfulActivity.class).putExtras(bundle));
        // Finishing removes the charge screen, so Back from the success page does not return to
        // it.
        finish();
    }

    private void readExtras() {
        Bundle b = getIntent().getExtras();
        if (b != null) {
            whiteBoardExtraData = (WhiteBoardExtraData) b.getParcelable("wbExtraData");
        }
    }

    @Override
    public void onPayResult(PayStatusResult result) {
        // Only error code 0 has an effect; any other code shows no toast and posts no PayEvent.
        if (result.getErrorCode() == 0) {
            showSuccessPage(result);
        }
    }

    private void requestConsumeRecord(String orderNo) {
        // Sends a DELETE to consume_records/<orderNo>/ without waiting for the reply, then posts a
        // PayEvent. A null or empty order number does nothing, not even the event.
        if (!TextUtils.isEmpty(orderNo)) {
            String url = ObtezoUtils.apiBaseUrl + "/pay_interface/consume_records/" + orderNo + "/";
            FormRequest request = new FormRequest.Builder().setUrl(url).setMethod(Request.Method.DELETE).addCommonParams().build();
            NetworkManager.getInstance().addRequest(request);
            EventDispatcher.getDefault().post(new PayEvent());
        }
    }

    @Override
    public void onQQPaySuccess(QQPayInfo info) {
        showSuccessPage(info);
    }

    protected void launchHuaweiPay(final HuaweiPayInfo info) {
        PayReq payReq = buildHuaweiRequest(info);
        // The tag is the literal string "TAG", not the TAG constant.
        Logger.logVerbose("TAG", "payReq:" + payReq.getAmount() + ":::" + payReq.getApplicationID());
        HMSAgent.Pay.pay(payReq, new HuaweiPayCallback() {
            @Override
            public void onResult(int retCode, PayResultInfo createOrderResult) {

                // Success needs retCode 0 and a non-null result. Codes 30000 and 13 show the
                // cancelled toast. Every other code, listed or not, shows the same failure toast.
                if (retCode == 0 && createOrderResult != null) {
                    onHuaweiPaySuccess(info);
                } else if (retCode == 30000 || retCode == 13) {
                    ToastUtil.showShort("支付已取消");
                } else if (retCode == -1005 || retCode == 30002 || retCode == 30005) {
                    ToastUtil.showShort("支付失败");
                } else {
                    ToastUtil.showShort("支付失败");
                }
            }

        });
    }

    private PayReq buildHuaweiRequest(HuaweiPayInfo info) {
        // When info or its pay request is null, a toast is shown and an empty PayReq is returned,
        // and launchHuaweiPay still passes it to HMSAgent.Pay.pay. Otherwise each field is copied
        // one-to-one from the pay request.
        PayReq req = new PayReq();

        if (info == null || info.getPayRequest() == null) {
            ToastUtil.showShort("华为支付，参数错误");
        } else {
            req.productName = info.getPayRequest().getProductName();
            req.productDesc = info.getPayRequest().getProductDesc();
            req.merchantId = info.getPayRequest().getMerchantId();
            req.applicationID = info.getPayRequest().getApplicationId();
            req.amount = info.getPayRequest().getAmount();
            req.requestId = info.getPayRequest().getRequestId();
            req.sdkChannel = info.getPayRequest().getSdkChannel();
            req.url = info.getPayRequest().getUrl();
            req.merchantName = info.getPayRequest().getMerchantName();

            req.serviceCatalog = info.getPayRequest().getServiceCatalog();
            req.sign = info.getPayRequest().getSign();
        }

        return req;
    }

    /**
     * Empty hook, so a successful HMS payment shows nothing in the base class unless a subclass
     * overrides it.
     */
    protected void onHuaweiPaySuccess(HuaweiPayInfo info) {

    }
}
