/*
 * Standalone snapshot of the install id, app version and request platform, taken at construction.
 * These are the same three values BaseRequest gathers.
 */
package unnamed;

import com.obtezo.zuoyeshenqi.afanti.utils.ObtezoUtils;
import com.obtezo.zuoyeshenqi.afanti.utils.UserInfo;

public class DeviceInfo2 {
    private String install_id;
    private String version;
    private String platform;
    public DeviceInfo2() {
        install_id = UserInfo.getInstance().getInstallId();
        version = ObtezoUtils.getAppVersion();
        platform = ObtezoUtils.getRequestPlatform();
    }
}
