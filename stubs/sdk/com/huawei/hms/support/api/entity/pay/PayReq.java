// Stand-in for the Huawei HMS pay request entity (not served): the fields the app fills.
package com.huawei.hms.support.api.entity.pay;

public class PayReq {
    public String productName;
    public String productDesc;
    public String merchantId;
    public String applicationID;
    public String amount;
    public String requestId;
    public int sdkChannel;
    public String url;
    public String merchantName;
    public String serviceCatalog;
    public String sign;

    public String getAmount() {
        return amount;
    }

    public String getApplicationID() {
        return applicationID;
    }
}
