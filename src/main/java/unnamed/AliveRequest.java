/*
 * Holds a type and an install id set at construction. Its request goes to a fixed path under the
 * alive base URL, not the general API base.
 */
package unnamed;

import com.obtezo.zuoyeshenqi.afanti.utils.ObtezoUtils;

/**
 * 记录移动端的活跃度信息，请求报文
 */
public class AliveRequest extends ApiRequest {

    private int type;

    private String install_id;

    public AliveRequest(int type, String install_id) {
        this.type = type;
        this.install_id = install_id;
    }

    public String getInstallId() {
        return install_id;
    }

    public void setInstallId(String install_id) {
        this.install_id = install_id;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    @Override
    public String getUrl() {
        return ObtezoUtils.aliveBaseUrl + "/today_i_am_alive/";
    }
}
