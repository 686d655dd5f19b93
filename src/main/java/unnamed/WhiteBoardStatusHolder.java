/*
 * Declares only a callback interface: one method takes a status code, and the other takes a
 * status, a message and whiteboard connection info.
 */
package unnamed;

import com.obtezo.zuoyeshenqi.afanti.whiteboard.WhiteBoardConnectInfo;

public class WhiteBoardStatusHolder {
    public interface StatusCallback {
        void onStatus(int status);
        void onResult(int status, String msg, WhiteBoardConnectInfo connectInfo);
    }
}
