package unnamed;

import com.huawei.hms.support.api.hwid.SignOutResult;

/**
 * HMSAgent sign-out result handler: return code (0 = success) and the sign-out result.
 */
public interface vl {
    void a(int rtnCode, SignOutResult signOutResult);
}
