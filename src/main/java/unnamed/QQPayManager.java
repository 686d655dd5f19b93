/*
 * A lazily created singleton holds pending orders keyed by serial number, plus one listener.
 */
package unnamed;

import java.util.HashMap;
import java.util.Map;

/**
 * Holds the QQ wallet orders in flight and the screen waiting for their outcome.
 */
public class QQPayManager {
    public interface QQPayListener {
        void onQQPaySuccess(QQPayInfo info);
    }

    private static QQPayManager instance;

    private final Map<String, QQPayInfo> payInfos = new HashMap<>();
    private QQPayListener callback;

    /**
     * synchronized so that two threads calling first cannot create two instances.
     */
    public static synchronized QQPayManager getInstance() {
        if (instance == null) {
            instance = new QQPayManager();
        }
        return instance;
    }

    public void addPayInfo(QQPayInfo info) {
        // An order with the same serial number replaces the earlier one.
        payInfos.put(info.getSerialNumber(), info);
    }

    public void setCallback(QQPayListener callback) {
        // Only one listener is held; a new one replaces the old, and null clears it.
        this.callback = callback;
    }
}
