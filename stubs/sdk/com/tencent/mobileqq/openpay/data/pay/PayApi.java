// Stand-in for the QQ wallet pay request (vendor jar, not served): the fields the app fills.
package com.tencent.mobileqq.openpay.data.pay;

import android.text.TextUtils;

public class PayApi {
    public String appId;
    public String serialNumber;
    public String callbackScheme;
    public String tokenId;
    public String pubAcc;
    public String pubAccHint;
    public String nonce;
    public long timeStamp;
    public String bargainorId;
    public String sig;
    public String sigType;

    /** The request must name the app, the order and its signature. */
    public boolean checkParams() {
        return !TextUtils.isEmpty(appId) && !TextUtils.isEmpty(serialNumber) && !TextUtils.isEmpty(tokenId)
                && !TextUtils.isEmpty(nonce) && !TextUtils.isEmpty(bargainorId) && !TextUtils.isEmpty(sig)
                && !TextUtils.isEmpty(callbackScheme) && timeStamp > 0;
    }
}
