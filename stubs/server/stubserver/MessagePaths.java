package stubserver;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Messages: /image_search/get_message/ (MessagePuller: legacy [{status}, [messages]],
 * each {message_type, message_id, message_sent_time, message_content (JSON text), push_type,
 * message_target_id}, as AppMessageManager.processReceivedMessage reads them), and the read and
 * receipt marks. Messages to a user are made by the other areas (send: a reply to the user's post
 * is type 3, an adopted answer type 5); system messages (type 1) are data/system_messages.json.
 * All share one id sequence (the app keys its messages by id): a user's messages are numbered after
 * the system messages, and a system message goes out when its id is above last_sys_message_id or
 * last_message_id.
 */
final class MessagePaths implements Paths {
    static final int SYSTEM = 1;
    static final int POST_REPLY = 3;
    static final int ACCEPTED = 5;

    private final List<Map<String, Object>> messages = new ArrayList<Map<String, Object>>();
    /** message id -> "read" / "received" per user ("<user>:<id>") */
    private final Map<String, String> marks = new LinkedHashMap<String, String>();
    private long nextId = firstUserId();
    /** when the system messages were "sent": the last reset */
    private long systemTime = System.currentTimeMillis() / 1000;

    @Override
    public synchronized void reset() {
        systemTime = System.currentTimeMillis() / 1000;
        messages.clear();
        marks.clear();
        nextId = firstUserId();
    }

    private static long firstUserId() {
        long last = 0;
        for (Object o : Data.list("system_messages.json")) {
            last = Math.max(last, ((Number) PracticePaths.map(o).get("id")).longValue());
        }
        return last + 1;
    }

    /** A message to one user; content is the JSON object that goes as message_content text. */
    synchronized long send(long toUserId, int type, Map<String, Object> content) {
        long id = nextId++;
        messages.add(Json.obj("message_type", type, "message_id", id,
                "message_sent_time", System.currentTimeMillis() / 1000,
                "message_content", Json.write(content), "push_type", 0, "message_target_id", toUserId));
        return id;
    }

    synchronized boolean isRead(long userId, long messageId) {
        return "read".equals(marks.get(userId + ":" + messageId));
    }

    @Override
    public void register(StubServer s) {
        s.any("/image_search/get_message/", req -> {
            User me = req.user();
            long lastId = req.intParam("last_message_id", 0);
            long lastSys = req.intParam("last_sys_message_id", 0);
            List<Object> out = new ArrayList<Object>();
            for (Object o : Data.list("system_messages.json")) {
                Map<String, Object> m = PracticePaths.map(Data.withBase(o, req.baseUrl()));
                long id = ((Number) m.get("id")).longValue();
                if (id <= lastSys && id <= lastId) continue;
                Map<String, Object> content = new LinkedHashMap<String, Object>(m);
                content.remove("id");
                // Every system message gets the same sent time, the time of the last reset, rather
                // than a time of its own.
                out.add(Json.obj("message_type", SYSTEM, "message_id", id, "message_sent_time", systemTime,
                        "message_content", Json.write(content), "push_type", 0));
            }
            if (me != null) {
                synchronized (this) {
                    for (Map<String, Object> m : messages) {
                        if (((Number) m.get("message_target_id")).longValue() == me.id
                                && ((Number) m.get("message_id")).longValue() > lastId) {
                            out.add(m);
                        }
                    }
                }
            }
            return Reply.ok(out);
        });

        // read_message_ids = "3;5;9;" (ReadStatusManager; "," also taken); 0 + {read_num} of this
        // user's messages marked
        s.any("/mark_read_message/", req -> {
            User me = req.user();
            if (me == null) return Reply.legacy(AccountPaths.NOT_SIGNED_IN, "用户未登录");
            int n = 0;
            synchronized (this) {
                for (String id : req.param("read_message_ids", "").split("[,;]")) {
                    if (id.trim().isEmpty()) continue;
                    if (own(me, id.trim())) {
                        marks.put(me.id + ":" + id.trim(), "read");
                        n++;
                    }
                }
            }
            return Reply.ok(Json.obj("read_num", n));
        });

        // receive_message_id, push_type: 0; 4 not a message of this user
        s.any("/mark_receive_message/", req -> {
            User me = req.user();
            String id = req.param("receive_message_id", "");
            synchronized (this) {
                if (me == null || !own(me, id)) return Reply.legacy(4, "消息不存在");
                String key = me.id + ":" + id;
                if (!"read".equals(marks.get(key))) marks.put(key, "received");
            }
            return Reply.ok();
        });
    }

    private boolean own(User me, String id) {
        for (Map<String, Object> m : messages) {
            if (String.valueOf(m.get("message_id")).equals(id)
                    && ((Number) m.get("message_target_id")).longValue() == me.id) return true;
        }
        return false;
    }
}
