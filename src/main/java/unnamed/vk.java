package unnamed;

import com.huawei.hms.support.api.hwid.SignInHuaweiId;

/**
 * HMSAgent sign-in result handler: return code (0 = success) and the signed-in account.
 */
public interface vk {
    void a(int rtnCode, SignInHuaweiId signInHuaweiId);
}
