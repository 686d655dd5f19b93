/*
 * Answers the live-course routes from the course tree that Data gives for live.json, and keeps
 * operations, comments and bookings in memory until reset(). course() derives course_class_num and
 * course_status from a course's classes: 1 if any class has status 1, else 0 if any has status 0,
 * else 3. Room timing counts from startedAt. For example, starts_in_minutes 45 opens the room 15
 * minutes after startedAt, so secondsToOpen() gives 900 right after a reset.
 */
package stubserver;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Live broadcast classes, courses and classes from data/live.json:
 * GET /api/live/v1/merchant/courses (`subject`: meta + {courses:[Course], subjects:[...]}, the
 * subjects of all courses, the courses of the asked subject or all), GET .../courses/{id}
 * (meta + the course with course_details:[ClassInfo]), GET /api/live/v1/merchant/classes/{id}
 * (meta + LiveTraining; 3009 with the seconds until the room opens, 30 minutes before the start,
 * for a class not open yet), GET .../classes/{id}/record (meta + LivePlayBack), POST
 * /api/live/v2/classes/{class_id}/operations (`operation`, kept per class), POST
 * /api/live/v1/classes/{class_id}/comments (a rating; marks the class commented for that user),
 * POST /api/live/v2/opcoupons/{id}/coupons (meta 0 + the coupon with its recommended courses;
 * 3007 + the coupon when the user claimed it before), GET /api/live/v1/teachers/{id}/courses (that teacher's courses), GET /api/live/v1/app/courses
 * and /api/live/v1/app/courses/{id} (the course shop). Booked classes: GET/POST
 * /white_board/appointment/student/teachers/{id}/schedules/ (GetSchedules for 7 days; POST
 * start_times: 0 booked, 38 + {items} taken, 37 too few remain_periods) and GET /white_board/appointment/check/. All need a signed-in user except the shop.
 */
final class LivePaths implements Paths {
    static final int NO_SUCH = 404;
    static final int NOT_OPEN = 3009;
    static final int ALREADY_CLAIMED = 3007;
    static final int NEED_PERIODS = 37;
    static final int TAKEN = 38;

    /** teacherId:timestamp:userId of the booked periods */
    private final List<String> bookings = new ArrayList<String>();

    private final Map<String, List<String>> operations = new LinkedHashMap<String, List<String>>();
    private final Map<String, Map<String, Object>> comments = new LinkedHashMap<String, Map<String, Object>>();
    private long startedAt = System.currentTimeMillis();

    @Override
    public void register(StubServer s) {
        s.get("/api/live/v1/merchant/courses", req -> {
            User me = req.user();
            if (me == null) return Reply.meta(AccountPaths.NOT_SIGNED_IN, "用户未登录", null);
            String subject = req.param("subject", "");
            List<Object> subjects = new ArrayList<Object>();
            List<Object> out = new ArrayList<Object>();
            for (Map<String, Object> c : courses(req)) {
                if (!subjects.contains(c.get("subject"))) subjects.add(c.get("subject"));
                if (subject.isEmpty() || subject.equals(c.get("subject"))) out.add(course(c));
            }
            return Reply.meta(0, "", Json.obj("courses", out, "subjects", subjects));
        });

        s.get("/api/live/v1/merchant/courses/{id}", req -> {
            User me = req.user();
            if (me == null) return Reply.meta(AccountPaths.NOT_SIGNED_IN, "用户未登录", null);
            Map<String, Object> c = courseById(req, req.pathVar("id"));
            if (c == null) return Reply.meta(NO_SUCH, "课程不存在", null);
            Map<String, Object> out = course(c);
            List<Object> classes = new ArrayList<Object>();
            for (Object o : PracticePaths.list(c.get("classes"))) {
                Map<String, Object> k = PracticePaths.map(o);
                classes.add(Json.obj("class_id", k.get("class_id"), "class_name", k.get("class_name"),
                        "class_brief", k.get("class_brief"), "class_status", k.get("class_status"),
                        "is_commented", commented(me, String.valueOf(k.get("class_id"))) ? 1 : 0,
                        "is_student_room_available", roomOpen(k) ? 1 : 0));
            }
            out.put("course_details", classes);
            return Reply.meta(0, "", out);
        });

        s.get("/api/live/v1/merchant/classes/{id}", req -> {
            User me = req.user();
            if (me == null) return Reply.meta(AccountPaths.NOT_SIGNED_IN, "用户未登录", null);
            Map<String, Object>[] found = classById(req, req.pathVar("id"));
            if (found == null) return Reply.meta(NO_SUCH, "课堂不存在", null);
            Map<String, Object> c = found[0], k = found[1];
            int status = ((Number) k.get("class_status")).intValue();
            if (status == 0 && !roomOpen(k)) {
                return Reply.meta(NOT_OPEN, String.valueOf(secondsToOpen(k)), null);
            }
            Map<String, Object> t = base(c, k);
            t.put("student_id", me.id);
            t.put("student_nickname", me.name);
            t.put("student_token", "st" + me.id + "-" + k.get("class_id"));
            t.put("k_key", "k" + k.get("class_id"));
            t.put("classroom_number", k.get("classroom_number"));
            t.put("chat_interval", k.containsKey("chat_interval") ? k.get("chat_interval") : 3000);
            t.put("chat_words_limit", k.containsKey("chat_words_limit") ? k.get("chat_words_limit") : 50);
            t.put("fast_comments", k.containsKey("fast_comments") ? k.get("fast_comments") : new ArrayList<Object>());
            t.put("is_origin_nickname", 0);
            t.put("is_silenced", 0);
            t.put("student_count", 40);
            return Reply.meta(0, "", t);
        });

        s.get("/api/live/v1/merchant/classes/{id}/record", req -> {
            User me = req.user();
            if (me == null) return Reply.meta(AccountPaths.NOT_SIGNED_IN, "用户未登录", null);
            Map<String, Object>[] found = classById(req, req.pathVar("id"));
            if (found == null) return Reply.meta(NO_SUCH, "课堂不存在", null);
            Map<String, Object> p = base(found[0], found[1]);
            p.put("student_nickname", me.name);
            p.put("classroom_number", found[1].get("classroom_number"));
            Object records = found[1].get("records");
            p.put("records", records == null ? new ArrayList<Object>() : records);
            return Reply.meta(0, "", p);
        });

        s.post("/api/live/v2/classes/{class_id}/operations", req -> {
            User me = req.user();
            if (me == null) return Reply.meta(AccountPaths.NOT_SIGNED_IN, "用户未登录", null);
            String op = req.param("operation", "");
            if (op.isEmpty()) return Reply.meta(1, "缺少参数", null);
            synchronized (operations) {
                String key = req.pathVar("class_id");
                if (!operations.containsKey(key)) operations.put(key, new ArrayList<String>());
                operations.get(key).add(me.id + ":" + op);
            }
            return Reply.meta(0, "", null);
        });

        s.post("/api/live/v1/classes/{class_id}/comments", req -> {
            User me = req.user();
            if (me == null) return Reply.meta(AccountPaths.NOT_SIGNED_IN, "用户未登录", null);
            String id = req.pathVar("class_id");
            if (classById(req, id) == null) return Reply.meta(NO_SUCH, "课堂不存在", null);
            synchronized (comments) {
                if (comments.containsKey(me.id + ":" + id)) return Reply.meta(2, "已评价", null);
                comments.put(me.id + ":" + id, new LinkedHashMap<String, Object>(req.form));
            }
            return Reply.meta(0, "", null);
        });

        s.post("/api/live/v2/opcoupons/{id}/coupons", req -> {
            User me = req.user();
            if (me == null) return Reply.meta(AccountPaths.NOT_SIGNED_IN, "用户未登录", null);
            Map<String, Object> op = null;
            Object tree = Data.withBase(Data.object("live.json"), req.baseUrl());
            for (Object o : PracticePaths.list(PracticePaths.map(tree).get("opcoupons"))) {
                if (String.valueOf(PracticePaths.map(o).get("opcoupon_id")).equals(req.pathVar("id"))) op = PracticePaths.map(o);
            }
            if (op == null) return Reply.meta(NO_SUCH, "优惠券不存在", null);
            Map<String, Object> coupon = new LinkedHashMap<String, Object>(op);
            List<Object> recommended = new ArrayList<Object>();
            for (Object id : PracticePaths.list(op.get("recommend_courses"))) {
                Map<String, Object> c = courseById(req, String.valueOf(id));
                if (c != null) recommended.add(course(c));
            }
            coupon.put("recommend_courses", recommended);
            String key = "coupon:" + op.get("opcoupon_id");
            synchronized (me) {
                boolean again = Boolean.TRUE.equals(me.extra.get(key));
                me.extra.put(key, Boolean.TRUE);
                return Reply.meta(again ? ALREADY_CLAIMED : 0, again ? "已经领取过" : "", coupon);
            }
        });

        s.get("/white_board/appointment/student/teachers/{id}/schedules/", req -> {
            // The next 7 days (date yyyyMMdd), three periods a day; a period already booked by anyone
            // is "BOOKED", a free one "OPEN" (the state SchedulingTimeAdapter lets the student pick).
            List<Object> items = new ArrayList<Object>();
            java.util.Calendar day = java.util.Calendar.getInstance();
            day.set(java.util.Calendar.HOUR_OF_DAY, 0);
            day.set(java.util.Calendar.MINUTE, 0);
            day.set(java.util.Calendar.SECOND, 0);
            day.set(java.util.Calendar.MILLISECOND, 0);
            java.text.SimpleDateFormat f = new java.text.SimpleDateFormat("yyyyMMdd");
            String today = f.format(day.getTime());
            for (int d = 0; d < 7; d++) {
                List<Object> slots = new ArrayList<Object>();
                int free = 0;
                for (int h : new int[] {9, 15, 19}) {
                    long ts = day.getTimeInMillis() / 1000 + h * 3600L;
                    boolean taken = booked(req.pathVar("id"), ts);
                    if (!taken) free++;
                    slots.add(slot(ts, taken));
                }
                items.add(Json.obj("date", f.format(day.getTime()), "period_num", free, "schedules", slots));
                day.add(java.util.Calendar.DAY_OF_MONTH, 1);
            }
            return Reply.meta(0, "", Json.obj("current_date", today, "items", items));
        });

        s.post("/white_board/appointment/student/teachers/{id}/schedules/", req -> {
            User me = req.user();
            if (me == null) return Reply.meta(AccountPaths.NOT_SIGNED_IN, "用户未登录", null);
            String[] times = req.param("start_times", "").split(",");
            List<Long> wanted = new ArrayList<Long>();
            for (String t : times) {
                if (t.trim().isEmpty()) continue;
                try {
                    wanted.add(Long.parseLong(t.trim()));
                } catch (NumberFormatException e) {
                    return Reply.meta(1, "参数错误", null);
                }
            }
            if (wanted.isEmpty()) return Reply.meta(1, "请选择课时", null);
            synchronized (bookings) {
                // 38 + the taken periods (ScheduleConfirmDialog marks them and offers the rest)
                List<Object> taken = new ArrayList<Object>();
                for (Long ts : wanted) {
                    if (booked(req.pathVar("id"), ts)) taken.add(slot(ts, true));
                }
                if (!taken.isEmpty()) return Reply.meta(TAKEN, "所选时段已被预约", Json.obj("items", taken));
                synchronized (me) {
                    // each period costs one of the student's remaining lesson periods
                    if (me.count("remain_periods") < wanted.size()) {
                        return Reply.meta(NEED_PERIODS, "剩余课时不足，请先购买课时", null);
                    }
                    me.addCount("remain_periods", -wanted.size());
                }
                for (Long ts : wanted) bookings.add(req.pathVar("id") + ":" + ts + ":" + me.id);
            }
            return Reply.meta(0, "", Json.obj("booked", wanted.size()));
        });

        s.get("/white_board/appointment/check/", req -> Reply.meta(0, "", Json.obj("server_time", System.currentTimeMillis() / 1000)));

        s.get("/api/live/v1/teachers/{id}/courses", req -> {
            List<Object> out = new ArrayList<Object>();
            for (Map<String, Object> c : courses(req)) {
                if (String.valueOf(c.get("teacher_id")).equals(req.pathVar("id"))) out.add(course(c));
            }
            return Reply.meta(0, "", Json.obj("courses", out));
        });

        s.get("/api/live/v1/app/courses", req -> {
            List<Object> out = new ArrayList<Object>();
            for (Map<String, Object> c : courses(req)) out.add(course(c));
            return Reply.meta(0, "", Json.obj("courses", out));
        });

        s.get("/api/live/v1/app/courses/{id}", req -> {
            Map<String, Object> c = courseById(req, req.pathVar("id"));
            if (c == null) return Reply.meta(NO_SUCH, "课程不存在", null);
            return Reply.meta(0, "", course(c));
        });
    }

    @Override
    public void reset() {
        synchronized (operations) {
            operations.clear();
        }
        synchronized (comments) {
            comments.clear();
        }
        synchronized (bookings) {
            bookings.clear();
        }
        startedAt = System.currentTimeMillis();
    }

    /** One period (SchedulesPojo): an hour from ts, "OPEN" or "BOOKED". */
    private static Map<String, Object> slot(long ts, boolean taken) {
        java.text.SimpleDateFormat hour = new java.text.SimpleDateFormat("HH:mm");
        return Json.obj("timestamp", ts, "state", taken ? "BOOKED" : "OPEN",
                "time_range", hour.format(new java.util.Date(ts * 1000)) + "-" + hour.format(new java.util.Date(ts * 1000 + 3600000L)));
    }

    private boolean booked(String teacherId, long ts) {
        synchronized (bookings) {
            for (String b : bookings) if (b.startsWith(teacherId + ":" + ts + ":")) return true;
            return false;
        }
    }

    /** The operations reported for a class, as "userId:operation". */
    List<String> operations(String classId) {
        synchronized (operations) {
            List<String> l = operations.get(classId);
            return l == null ? new ArrayList<String>() : new ArrayList<String>(l);
        }
    }

    private boolean commented(User me, String classId) {
        synchronized (comments) {
            return comments.containsKey(me.id + ":" + classId);
        }
    }

    private long secondsToOpen(Map<String, Object> k) {
        Object m = k.get("starts_in_minutes");
        long startsAt = startedAt + (m == null ? 0 : ((Number) m).longValue()) * 60000L;
        long opensAt = startsAt - 30 * 60000L;
        return Math.max(0, (opensAt - System.currentTimeMillis()) / 1000);
    }

    private boolean roomOpen(Map<String, Object> k) {
        int status = ((Number) k.get("class_status")).intValue();
        if (status != 0) return status == 1;
        return ((Number) k.get("is_student_room_available")).intValue() == 1 || (k.containsKey("starts_in_minutes") && secondsToOpen(k) == 0);
    }

    private static Map<String, Object> base(Map<String, Object> c, Map<String, Object> k) {
        return Json.obj("class_id", k.get("class_id"), "class_name", k.get("class_name"),
                "teacher_name", c.get("teacher_name"), "teacher_id", c.get("teacher_id"),
                "class_status", k.get("class_status"), "classroom_domain", k.get("classroom_domain"),
                "relation_type", 0);
    }

    private static Map<String, Object> course(Map<String, Object> c) {
        Map<String, Object> out = new LinkedHashMap<String, Object>(c);
        Object classes = out.remove("classes");
        out.put("course_class_num", PracticePaths.list(classes).size());
        int status = 3;
        for (Object o : PracticePaths.list(classes)) {
            int st = ((Number) PracticePaths.map(o).get("class_status")).intValue();
            if (st == 1) status = 1;
            else if (st == 0 && status != 1) status = 0;
        }
        out.put("course_status", status);
        return out;
    }

    private static List<Map<String, Object>> courses(Request req) {
        List<Map<String, Object>> out = new ArrayList<Map<String, Object>>();
        Object tree = Data.withBase(Data.object("live.json"), req.baseUrl());
        for (Object o : PracticePaths.list(PracticePaths.map(tree).get("courses"))) out.add(PracticePaths.map(o));
        return out;
    }

    private static Map<String, Object> courseById(Request req, String id) {
        for (Map<String, Object> c : courses(req)) if (String.valueOf(c.get("course_id")).equals(id)) return c;
        return null;
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object>[] classById(Request req, String id) {
        for (Map<String, Object> c : courses(req)) {
            for (Object o : PracticePaths.list(c.get("classes"))) {
                Map<String, Object> k = PracticePaths.map(o);
                if (String.valueOf(k.get("class_id")).equals(id)) return new Map[] {c, k};
            }
        }
        return null;
    }
}
