// Stand-in for Huawei HMS SDK com.huawei.hms.support.api.hwid.SignOutResult (not served): type only.
package com.huawei.hms.support.api.hwid;

public class SignOutResult {
}
