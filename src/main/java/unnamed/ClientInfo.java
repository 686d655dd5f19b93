/*
 * Field initializers read the install id, channel, version name and a fresh PhoneInfo every time
 * an instance is created.
 */
package unnamed;

import com.obtezo.zuoyeshenqi.afanti.utils.UserInfo;

/**
 * 客户端信息
 */
public class ClientInfo {
    public String installId = UserInfo.getInstance().getInstallId();
    public String downloadChannel = AppBootstrap.getChannelName();
    public String version = AppBootstrap.getAppVersionName();
    public PhoneInfo phoneInfo = new PhoneInfo();
}
