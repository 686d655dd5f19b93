// Stand-in for the Huawei HMS pay result (not served): a type only; the stand-in never pays.
package com.huawei.hms.support.api.pay;

public class PayResultInfo {
}
