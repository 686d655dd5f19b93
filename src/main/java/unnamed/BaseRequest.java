/*
 * Reads the install id, app version and request platform whenever a subclass is built, so each
 * request subclass carries these three values with its own fields.
 */
package unnamed;

import com.obtezo.zuoyeshenqi.afanti.utils.ObtezoUtils;
import com.obtezo.zuoyeshenqi.afanti.utils.UserInfo;

public abstract class BaseRequest extends ApiRequest {

    private String install_id;
    private String version;
    private String platform;

    public BaseRequest() {
        install_id = UserInfo.getInstance().getInstallId();
        version = ObtezoUtils.getAppVersion();
        platform = ObtezoUtils.getRequestPlatform();
    }
}
