package stubserver;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Booked classes (tab 课程): the student's preorders, upcoming (category 1, CourseFragment)
 * or past (category 2, HistoryCourseFragment), as meta + CourseResultPojo {server_time, role,
 * records:[{date_day, items:[CourseRecordItemPojo]}]}; and a class's connect info
 * (WhiteBoardClassEntry: connect_info for the STUDENT, observe_info for PARENTS; meta + the
 * WhiteBoardConnectInfo.parseInfo blocks). Preorders come from data/preorders.json, their times
 * counted in minutes from the last reset; a class can be entered from 15 minutes before its start
 * until its end (item status 1).
 */
final class CoursePaths implements Paths {
    static final int PAGE = 10;
    static final long ENTER_EARLY = 15 * 60;
    private StubServer server;
    private long base = System.currentTimeMillis() / 1000;

    @Override
    public void reset() {
        base = System.currentTimeMillis() / 1000;
    }

    @Override
    public void register(StubServer s) {
        this.server = s;

        s.get("/white_board/appointment/student/preorders/", req -> {
            User me = req.user();
            if (me == null) return Reply.meta(AccountPaths.NOT_SIGNED_IN, "用户未登录", null);
            final boolean upcoming = req.intParam("category", 1) != 2;
            long now = System.currentTimeMillis() / 1000;
            List<Map<String, Object>> mine = new ArrayList<Map<String, Object>>();
            boolean student = false;
            for (Map<String, Object> p : preorders()) {
                boolean isStudent = num(p.get("student_id")) == me.id;
                if (!isStudent && num(p.get("parent_id")) != me.id) continue;
                student |= isStudent;
                if ((end(p) > now) == upcoming) mine.add(p);
            }
            Collections.sort(mine, new Comparator<Map<String, Object>>() {
                @Override
                public int compare(Map<String, Object> a, Map<String, Object> b) {
                    return upcoming ? Long.compare(start(a), start(b)) : Long.compare(start(b), start(a));
                }
            });
            String last = req.param("last_item_id", "");
            int from = 0;
            for (int i = 0; i < mine.size(); i++) {
                if (String.valueOf(mine.get(i).get("id")).equals(last)) from = i + 1;
            }
            SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd");
            Map<String, List<Object>> days = new LinkedHashMap<String, List<Object>>();
            for (int i = from; i < mine.size() && i < from + PAGE; i++) {
                Map<String, Object> p = mine.get(i);
                String d = day.format(new Date(start(p) * 1000));
                List<Object> l = days.get(d);
                if (l == null) days.put(d, l = new ArrayList<Object>());
                l.add(item(p, me, now, req));
            }
            List<Object> records = new ArrayList<Object>();
            for (Map.Entry<String, List<Object>> e : days.entrySet()) {
                records.add(Json.obj("date_day", e.getKey(), "items", e.getValue()));
            }
            return Reply.meta(0, "", Json.obj("server_time", now, "role",
                    student || mine.isEmpty() ? "STUDENT" : "PARENTS", "records", records));
        });

        s.get("/white_board/appointment/student/preorder/{id}/connect_info/", req -> enter(req, true));
        s.get("/white_board/appointment/student/preorder/{id}/observe_info/", req -> enter(req, false));

        // replay of a held session (WhiteBoardPlaybackActivity.PlaybackInfo): legacy [{status},
        // {json_url, audio_url, audio_timespan (ms the recording starts)}]; 222 client older than
        // the replay format (playback_version 31); 4 no record the user may replay; 5 still running
        s.any("/white_board/wb_get_audio_video_info/", req -> {
            User me = req.user();
            if (me == null) return Reply.legacy(AccountPaths.NOT_SIGNED_IN, "用户未登录");
            if (req.intParam("playback_version", 0) < REPLAY_VERSION) return Reply.legacy(222, "版本太旧");
            Sessions.Record r = replayable(req.intParam("tutor_record_id", -1), me);
            if (r == null) return Reply.legacy(4, "辅导记录不存在");
            if (r.active()) return Reply.legacy(5, "辅导还未结束");
            String at = req.baseUrl() + "/white_board/playback/" + r.id;
            return Reply.ok(Json.obj("json_url", at + "/draw.json", "audio_url", at + "/audio.wav",
                    "audio_timespan", r.startTime * 1000));
        });
        // the drawing JSON: {data_protocol, data: [{timestamp, value: relayed message}]}, tcp when
        // the messages were kept as whole messages (strings), udp when as packet batches
        s.get("/white_board/playback/{id}/draw.json", req -> {
            Sessions.Record r = server.sessions().byId(parseId(req.pathVar("id")));
            if (r == null || r.active()) return Reply.status(404, "no such replay");
            List<Object> data = new ArrayList<Object>(r.messages);
            boolean udp = !data.isEmpty() && PracticePaths.map(PracticePaths.map(data.get(0)).get("value")).get("message") instanceof List;
            return Reply.json(Json.obj("data_protocol", udp ? "udp" : "tcp", "data", data));
        });
        // the recording: silence as long as the session (8 kHz, 8-bit mono WAV)
        s.get("/white_board/playback/{id}/audio.wav", req -> {
            Sessions.Record r = server.sessions().byId(parseId(req.pathVar("id")));
            if (r == null || r.active()) return Reply.status(404, "no such replay");
            return Reply.bytes(silence((int) Math.max(1, r.duration())), "audio/wav");
        });
    }

    static final int REPLAY_VERSION = 31;

    /** a record the user held as student or watched as observer, or a 1-to-1 session (the discovery list offers those) */
    private Sessions.Record replayable(long id, User me) {
        Sessions.Record r = server.sessions().byId(id);
        synchronized (server.sessions()) {
            return r != null && (r.studentId == me.id || r.observers.contains(me.id) || r.preorderId == null) ? r : null;
        }
    }

    private static long parseId(String s) {
        try {
            return Long.parseLong(s);
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    private static byte[] silence(int seconds) {
        int n = seconds * 8000;
        java.nio.ByteBuffer b = java.nio.ByteBuffer.allocate(44 + n).order(java.nio.ByteOrder.LITTLE_ENDIAN);
        b.put("RIFF".getBytes()).putInt(36 + n).put("WAVEfmt ".getBytes()).putInt(16).putShort((short) 1)
                .putShort((short) 1).putInt(8000).putInt(8000).putShort((short) 1).putShort((short) 8)
                .put("data".getBytes()).putInt(n);
        for (int i = 0; i < n; i++) b.put((byte) 0x80);
        return b.array();
    }

    /**
     * 0 + connect blocks; 201 the user is in another session; 404 no such class of this user;
     * 2 not open yet; 3 over. The student's entry opens (or reuses) the class's tutor record;
     * a parent may watch only while the student's record is open.
     */
    private Reply enter(Request req, boolean asStudent) {
        User me = req.user();
        if (me == null) return Reply.meta(AccountPaths.NOT_SIGNED_IN, "用户未登录", null);
        Map<String, Object> p = null;
        for (Map<String, Object> x : preorders()) {
            if (String.valueOf(x.get("id")).equals(req.pathVar("id"))
                    && num(x.get(asStudent ? "student_id" : "parent_id")) == me.id) p = x;
        }
        if (p == null) return Reply.meta(404, "课程不存在", null);
        long now = System.currentTimeMillis() / 1000;
        if (now < start(p) - ENTER_EARLY) return Reply.meta(2, "课程还未开始，请在开课前15分钟进入", null);
        if (now >= end(p)) return Reply.meta(3, "课程已结束", null);
        Sessions.Record r = recordOf(p, true);
        if (asStudent) {
            Sessions.Record busy = server.sessions().activeOf(me.id);
            if (busy != null && busy != r) return Reply.meta(201, "您正在辅导中", null);
            if (r == null) {
                Map<String, Object> t = TutorPaths.teacher(num(p.get("teacher_id")));
                r = server.sessions().open(me, t, String.valueOf(p.get("id")));
            }
        } else if (r == null) {
            return Reply.meta(2, "学生还未进入课堂", null);
        } else {
            synchronized (server.sessions()) {
                r.observers.add(me.id);
            }
        }
        Map<String, Object> data = new LinkedHashMap<String, Object>();
        for (Object block : TutorPaths.connectBlocks(req, me, r)) data.putAll(PracticePaths.map(block));
        return Reply.meta(0, "", data);
    }

    private Map<String, Object> item(Map<String, Object> p, User me, long now, Request req) {
        Map<String, Object> t = TutorPaths.teacher(num(p.get("teacher_id")));
        Sessions.Record r = recordOf(p, false);
        boolean open = now >= start(p) - ENTER_EARLY && now < end(p);
        return Json.obj("id", p.get("id"), "name", p.get("name"), "category", p.get("category"),
                "start_time", start(p), "end_time", end(p), "enter_time", start(p) - ENTER_EARLY,
                "status", open ? 1 : 0, "teacher_user_id", t == null ? 0 : t.get("user_id"),
                "teacher_name", t == null ? "" : t.get("user_name"),
                "teacher_comment", p.containsKey("teacher_comment") ? p.get("teacher_comment") : "",
                "tutor_record_id", r == null ? 0 : r.id,
                "photo_url", t == null ? "" : Data.withBase(t.get("user_photo_url"), req.baseUrl()),
                "teacher_level", t == null ? "" : t.get("level"),
                "student_commented", r != null && r.commented ? 1 : 0, "prepare_type", p.get("prepare_type"),
                "has_feedback", p.containsKey("has_feedback") ? p.get("has_feedback") : 0,
                "show_playback", r != null && !r.active() ? 1 : 0);
    }

    /** the newest tutor record held for this class (only an open one when activeOnly) */
    private Sessions.Record recordOf(Map<String, Object> p, boolean activeOnly) {
        for (Sessions.Record r : server.sessions().of(num(p.get("student_id")))) {
            if (String.valueOf(p.get("id")).equals(r.preorderId) && (!activeOnly || r.active())) return r;
        }
        return null;
    }

    private long start(Map<String, Object> p) {
        return base + num(p.get("start_in_minutes")) * 60;
    }

    private long end(Map<String, Object> p) {
        return start(p) + num(p.get("duration_minutes")) * 60;
    }

    private static long num(Object o) {
        return o instanceof Number ? ((Number) o).longValue() : -1;
    }

    static List<Map<String, Object>> preorders() {
        List<Map<String, Object>> out = new ArrayList<Map<String, Object>>();
        for (Object o : Data.list("preorders.json")) out.add(PracticePaths.map(o));
        return out;
    }
}
