package stubserver;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Push registration: /update_user_push_info/ (PushInfoRequest through GsonRequest, read
 * as BaseModel {status, msg}). The push channel and push user id are kept per install (and the
 * signed-in user); 0 stored or changed, 4 the same ids were recorded before (the receivers take
 * both as accepted), 2 an id is missing.
 */
final class PushPaths implements Paths {
    /** install id -> "channel|push user id|app user id" */
    private final Map<String, String> registrations = new LinkedHashMap<String, String>();

    @Override
    public synchronized void reset() {
        registrations.clear();
    }

    @Override
    public void register(StubServer s) {
        s.any("/update_user_push_info/", req -> {
            String channel = req.param("push_channel_id", "");
            String pushUser = req.param("push_user_id", "");
            if (channel.isEmpty() || pushUser.isEmpty()) {
                return Reply.flat(2, "缺少推送参数", null);
            }
            User me = req.user();
            String value = channel + "|" + pushUser + "|" + (me == null ? "" : me.id);
            synchronized (this) {
                String before = registrations.put(req.param("install_id", ""), value);
                return value.equals(before) ? Reply.flat(4, "已记录", null) : Reply.flat(0, "", null);
            }
        });
    }
}
