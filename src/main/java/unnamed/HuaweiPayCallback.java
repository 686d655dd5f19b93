/*
 * One-method callback that carries the HMS pay status code and its result object.
 */
package unnamed;

import com.huawei.hms.support.api.pay.PayResultInfo;

/**
 * Result of an HMS pay call: retCode 0 with a result is paid.
 */
public interface HuaweiPayCallback {
    void onResult(int retCode, PayResultInfo result);
}
