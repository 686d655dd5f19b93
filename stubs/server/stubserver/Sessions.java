package stubserver;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Whiteboard tutor records of the server stand-in: one record per 1-to-1 session (started by
 * /white_board/wb_prepare_connect/ or wb_smart_commend_teacher) or booked class (preorder
 * connect_info). The HTTP areas open them; WhiteBoardRelay checks connects against them and ends
 * them on leave, which fixes the duration and charges the student price x started minutes.
 */
public final class Sessions {
    public static final class Record {
        public final long id;
        public final long studentId;
        public final Map<String, Object> teacher;
        /** preorder id for a booked class, else null */
        public final String preorderId;
        public final long startTime = System.currentTimeMillis() / 1000;
        public final String sessionId;
        public final String sipPassword;
        public long endTime;
        /** coins charged when the session ended */
        public int charged;
        public int studentStars;
        public String studentComment = "";
        public boolean commented;
        /** when the student commented (s) */
        public long commentTime;
        /** users watching the class (a parent through observe_info) */
        public final java.util.Set<Long> observers = new java.util.HashSet<Long>();
        /** the drawing messages relayed in the session, as {timestamp (ms), value: the message} (replay); the tests read it while the relay adds */
        public final List<Map<String, Object>> messages = new java.util.concurrent.CopyOnWriteArrayList<Map<String, Object>>();

        Record(long id, long studentId, Map<String, Object> teacher, String preorderId, String sessionId, String sipPassword) {
            this.id = id;
            this.studentId = studentId;
            this.teacher = teacher;
            this.preorderId = preorderId;
            this.sessionId = sessionId;
            this.sipPassword = sipPassword;
        }

        public boolean active() {
            return endTime == 0;
        }

        public long teacherId() {
            return ((Number) teacher.get("user_id")).longValue();
        }

        /** seconds, up to now while active */
        public long duration() {
            return (active() ? System.currentTimeMillis() / 1000 : endTime) - startTime;
        }
    }

    private final Map<Long, Record> records = new LinkedHashMap<Long, Record>();
    private final SecureRandom random = new SecureRandom();
    private long nextId = 700001;
    private final Users users;

    Sessions(Users users) {
        this.users = users;
    }

    /** Keeps a message relayed in a record's room for its replay. */
    public synchronized void keep(long id, Map<String, Object> msg) {
        Record r = records.get(id);
        if (r != null && r.active()) r.messages.add(Json.obj("timestamp", System.currentTimeMillis(), "value", msg));
    }

    /** Record ids are not reused: a late message on a connection of before the reset finds no record. */
    public synchronized void reset() {
        records.clear();
    }

    public synchronized Record open(User student, Map<String, Object> teacher, String preorderId) {
        Record r = new Record(nextId++, student.id, teacher, preorderId, hex(8), hex(8));
        records.put(r.id, r);
        return r;
    }

    public synchronized Record byId(long id) {
        return records.get(id);
    }

    /** The active session of a student (or the teacher side of one), or null. */
    public synchronized Record activeOf(long userId) {
        for (Record r : records.values()) {
            if (r.active() && (r.studentId == userId || r.teacherId() == userId || r.observers.contains(userId))) return r;
        }
        return null;
    }

    public synchronized boolean teacherBusy(long teacherId) {
        for (Record r : records.values()) {
            if (r.active() && r.preorderId == null && r.teacherId() == teacherId) return true;
        }
        return false;
    }

    /** A student's records, newest first. */
    public synchronized List<Record> of(long studentId) {
        List<Record> out = new ArrayList<Record>();
        for (Record r : records.values()) {
            if (r.studentId == studentId) out.add(0, r);
        }
        return out;
    }

    /**
     * Ends an active record: fixes the end time and charges the student the teacher's price per
     * started minute (price in coins/minute, free for booked classes), at most the balance.
     */
    public synchronized void end(long id) {
        Record r = records.get(id);
        if (r == null || !r.active()) return;
        r.endTime = System.currentTimeMillis() / 1000;
        if (r.preorderId == null) {
            long minutes = (r.duration() + 59) / 60;
            int price = priceOf(r.teacher);
            User u = users.byId(r.studentId);
            if (u != null) {
                r.charged = (int) Math.min(u.coins, minutes * price);
                u.coins -= r.charged;
            }
        }
    }

    static int priceOf(Map<String, Object> teacher) {
        Object p = teacher.get("price");
        try {
            return p == null ? 0 : (int) Math.ceil(Double.parseDouble(p.toString()));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private String hex(int bytes) {
        byte[] b = new byte[bytes];
        random.nextBytes(b);
        StringBuilder t = new StringBuilder();
        for (byte x : b) t.append(String.format("%02x", x & 0xff));
        return t.toString();
    }
}
