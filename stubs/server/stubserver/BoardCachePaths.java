/*
 * Serves, for the record id in the path, a copy of that whiteboard record's relayed messages taken
 * from server.sessions(). A non-numeric id is looked up as -1, and an unknown record answers meta
 * 4 with an empty object.
 */
package stubserver;

import java.util.ArrayList;

/**
 * The drawing kept so far in a running (or ended) whiteboard session, for a client that joins late
 * or reconnects (WBNetWorkManager.getTutorRecordCache, replayed by WhiteBoardDataManager /
 * CanvasUtil): meta + {items: [{timestamp, value: relayed "message" action}]}.
 */
final class BoardCachePaths implements Paths {
    private StubServer server;

    public void register(StubServer s) {
        server = s;
        s.get("/white_board/tutor_records/{id}/cache/", req -> {
            long id;
            try {
                id = Long.parseLong(req.pathVar("id"));
            } catch (NumberFormatException e) {
                id = -1;
            }
            Sessions.Record r = server.sessions().byId(id);
            if (r == null) return Reply.meta(4, "辅导记录不存在", Json.obj());
            // The copy is taken while holding the sessions object's lock, so the reply is built
            // from a fixed list even if more messages are added meanwhile.
            synchronized (server.sessions()) {
                return Reply.meta(0, "", Json.obj("items", new ArrayList<Object>(r.messages)));
            }
        });
    }

    /**
     * Nothing to clear here, because the messages live in server.sessions().
     */
    public void reset() {
    }
}
