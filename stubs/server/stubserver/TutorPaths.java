package stubserver;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

/**
 * The tutoring tab and 1-to-1 sessions: the teacher list
 * (TeachersMainFragment through WBNetWorkManager.getTeachers, TutorHomeInfo.parseTeacherListResult)
 * and the home mix list (TutorHomeInfo.parseHomeData), the "inform teachers online" call, the
 * red-packet banner (RedPacketPojo), session start (TrainingApplier.handleApplyResult,
 * WhiteBoardConnectInfo.parseInfoList), the smart recommendation, tutor records (TutorRecordList)
 * and the student's comment (EvaluationTeacherActivity). Teachers come from data/teachers.json;
 * a teacher in an open session counts as busy.
 */
final class TutorPaths implements Paths {
    static final int PAGE = 10;
    private StubServer server;
    /** teacher id -> stars given by students (added to the seed star as an average) */
    private final Map<Long, List<Integer>> ratings = new java.util.HashMap<Long, List<Integer>>();

    @Override
    public void reset() {
        synchronized (ratings) {
            ratings.clear();
        }
    }

    @Override
    public void register(StubServer s) {
        this.server = s;

        // meta + {teacher_list:[..], call_teacher_online: 1 when an offline teacher of the filter can be
        // asked to come online (the list's "call a teacher" tip), else 0}, 10 a page; teacher_type 3 = followed only
        s.any("/white_board/teachers/", req -> {
            List<Map<String, Object>> found = filter(req);
            if (req.intParam("teacher_type", 0) == 3) { // 我的老师: the ones the user follows
                User me = req.user();
                for (java.util.Iterator<Map<String, Object>> it = found.iterator(); it.hasNext(); ) {
                    if (me == null || !Boolean.TRUE.equals(me.extra.get("follows:" + it.next().get("user_id")))) it.remove();
                }
            }
            sort(found, req.intParam("order", 0));
            int page = Math.max(0, req.intParam("page", 0));
            List<Object> out = new ArrayList<Object>();
            for (int i = page * PAGE; i < found.size() && i < (page + 1) * PAGE; i++) {
                out.add(teacherJson(found.get(i), req));
            }
            return Reply.meta(0, "", Json.obj("teacher_list", out, "call_teacher_online", callable(found)));
        });

        // meta + {teacher_num:{..}, banner_list, section_list, call_teacher_online (as above),
        // teacher_list:{all_teachers:[first teacher_num]}, red_packet_remind_newbie (the header that
        // opens GetRedPacketActivity, target_type 1) while the user has a packet to get}
        s.any("/white_board/teachers/mix_list/", req -> {
            List<Map<String, Object>> found = filter(req);
            sort(found, req.intParam("order", 0));
            int n = req.intParam("teacher_num", PAGE);
            List<Object> all = new ArrayList<Object>();
            for (int i = 0; i < found.size() && i < n; i++) all.add(teacherJson(found.get(i), req));
            User me = req.user();
            int attention = 0;
            int onlineAttention = 0;
            for (Map<String, Object> t : teachers()) {
                if (me != null && Boolean.TRUE.equals(me.extra.get("follows:" + t.get("user_id")))) {
                    attention++;
                    if (status(t) != 0) onlineAttention++;
                }
            }
            Map<String, Object> nums = Json.obj("online_tutor_num", online(found), "online_attention_num", onlineAttention,
                    "tutor_num", found.size(), "attention_num", attention);
            Map<String, Object> out = Json.obj("teacher_num", nums,
                    "banner_list", Data.withBase(data().get("banners"), req.baseUrl()),
                    "section_list", new ArrayList<Object>(),
                    "call_teacher_online", callable(found),
                    "teacher_list", Json.obj("all_teachers", all));
            Map<String, Object> p = me == null ? null : packetToGet(me);
            if (p != null) {
                out.put("red_packet_remind_newbie", Json.obj("remind", p.get("title"), "sub_remind", p.get("content"),
                        "button", "领取", "arrow", 1, "target_type", 1, "id", p.get("id"), "title", p.get("title"),
                        "content", p.get("content")));
            }
            return Reply.meta(0, "", out);
        });

        // meta status 0 with a message naming how many offline teachers of that grade/subject
        // were asked to come online; 1 when there is none to ask
        s.any("/white_board/teacher/inform_online/random/", req -> {
            int asked = 0;
            for (Map<String, Object> t : filter(req)) if (status(t) == 0) asked++;
            if (asked == 0) return Reply.meta(1, "暂时没有可以通知的老师", null);
            return Reply.meta(0, "已通知" + asked + "位老师上线，请稍候", null);
        });

        // meta + RedPacketPojo {id,title,content} of the running activity the user has not
        // claimed yet; no data when there is none
        s.get("/white_board/red_packet_activity/", req -> {
            Map<String, Object> p = packetToGet(req.user());
            if (p == null) return Reply.meta(0, "", null);
            return Reply.meta(0, "", Json.obj("id", p.get("id"), "title", p.get("title"), "content", p.get("content")));
        });

        // GetRedPacketActivity: claim the activity's packet once; meta + GetRedPackets
        // {instruction, items:[Bonus]}; 1 not signed in, 4 no such running activity, 5 claimed
        s.post("/white_board/{id}/red_packets/", req -> {
            User me = req.user();
            if (me == null) return Reply.meta(AccountPaths.NOT_SIGNED_IN, "用户未登录", null);
            String today = new java.text.SimpleDateFormat("yyyy-MM-dd").format(new java.util.Date());
            for (Object o : Data.list("red_packets.json")) {
                Map<String, Object> p = PracticePaths.map(o);
                if (!String.valueOf(p.get("id")).equals(req.pathVar("id"))) continue;
                if (today.compareTo(String.valueOf(p.get("start"))) < 0 || today.compareTo(String.valueOf(p.get("end"))) > 0) break;
                int coins = ((Number) p.get("coins")).intValue();
                synchronized (me) {
                    if (me.extra.containsKey("red_packet:" + p.get("id"))) return Reply.meta(5, "红包已经领取过了", null);
                    me.extra.put("red_packet:" + p.get("id"), today);
                    me.coins += coins;
                }
                long expire = System.currentTimeMillis() / 1000 + 30L * 86400;
                Map<String, Object> bonus = Json.obj("id", p.get("id") + "-" + me.id, "type", 3, "expire_time", expire,
                        "show_account", coins + "学币", "source", 1, "remain_day", "30",
                        "deadline", new java.text.SimpleDateFormat("yyyy-MM-dd").format(new java.util.Date(expire * 1000)),
                        "category", p.get("title"), "instruction", p.get("content"));
                return Reply.meta(0, "", Json.obj("instruction", p.get("content"), "items", Json.list(bonus)));
            }
            return Reply.meta(4, "活动已结束", null);
        });

        // meta + the teacher's profile (TeacherInfoActivity.parseTeacherInfo): name, photo, gender
        // M/F, "初中 数学", area, brief, tutor_num, star x10, comment_num (students' comments held
        // here), prices, wb_status (1 free, 2 busy, 3 offline), relation_type, teacher_type 1,
        // teacher_category (1 a 1-to-1 teacher: price, apply and comments shown; 2 a live-course
        // teacher only, data/live.json: the courses entry; 3 both), live_course_num,
        // online_remind 1 when the user asked to be told; 4 no such teacher
        s.get("/api/live/v1/teachers/{id}", req -> {
            String id = req.pathVar("id").replaceAll("\\D", "0");
            int lives = 0;
            Map<String, Object> live = null;
            for (Object c : PracticePaths.list(Data.object("live.json").get("courses"))) {
                if (String.valueOf(PracticePaths.map(c).get("teacher_id")).equals(id)) {
                    lives++;
                    live = PracticePaths.map(c);
                }
            }
            Map<String, Object> t = teacher(Long.parseLong(id));
            if (t == null && live == null) return Reply.meta(4, "老师不存在", null);
            if (t == null) {
                return Reply.meta(0, "", Json.obj("teacher_name", live.get("teacher_name"),
                        "teacher_image_url", Data.withBase(live.get("teacher_image_url"), req.baseUrl()),
                        "teacher_type", 1, "teacher_category", 2, "live_course_num", lives, "wb_status", 3));
            }
            Map<String, Object> j = teacherJson(t, req);
            int comments = commentsOf(t).size();
            User me = req.user();
            Map<String, Object> out = Json.obj("teacher_name", t.get("user_name"), "teacher_image_url", j.get("user_photo_url"),
                    "user_gender", ((Number) t.get("gender")).intValue() == 1 ? "M" : "F", "teacher_type", 1,
                    "teacher_category", lives > 0 ? 3 : 1,
                    "area", t.get("area"), "subject_grade", j.get("subject_grade"), "brief", t.get("brief"),
                    "tutor_num", j.get("tutor_num"), "star", j.get("star"), "comment_num", comments,
                    "price", t.get("price"), "price_unit", t.get("price_unit"),
                    "original_price", t.get("original_price"), "original_price_unit", t.get("original_price_unit"),
                    "wb_status", wire(t), "relation_type", j.get("relation_type"),
                    "word", t.get("comment_tag"), "live_course_num", lives,
                    "online_remind", me != null && me.extra.containsKey("remind:" + t.get("user_id")) ? 1 : 0);
            return Reply.meta(0, "", out);
        });

        // PUT: tell the user when the teacher comes online; DELETE: stop telling. meta 0 + message;
        // 1 not signed in, 4 no such teacher
        s.on("PUT", "/white_board/teacher/online_reminding/{id}/", req -> remind(req, true));
        s.on("DELETE", "/white_board/teacher/online_reminding/{id}/", req -> remind(req, false));

        // meta + {discovery_list:[{student_info, teacher_info, tutor_info}]}: finished 1-to-1
        // sessions held here (newest first) then the seed ones, of teachers matching grade
        // (stage), subject and gender; 10 at most. wb_status 1 free, 2 busy, 3 offline.
        s.get("/white_board/teachers/discovery_list/", req -> {
            List<Map<String, Object>> match = filter(req);
            List<Object> out = new ArrayList<Object>();
            List<Sessions.Record> done = new ArrayList<Sessions.Record>();
            for (User u : server.users().all()) {
                for (Sessions.Record r : server.sessions().of(u.id)) if (!r.active() && r.preorderId == null) done.add(r);
            }
            Collections.sort(done, (a, b) -> Long.compare(b.id, a.id));
            for (Sessions.Record r : done) {
                if (match.contains(r.teacher)) out.add(discovery(req, server.users().byId(r.studentId).name, r.teacher, r.id, r.duration(), r.studentComment));
            }
            for (Object o : (List<?>) data().get("discovery")) {
                Map<String, Object> d = PracticePaths.map(o);
                Map<String, Object> t = teacher(((Number) d.get("teacher_id")).longValue());
                if (match.contains(t)) out.add(discovery(req, String.valueOf(d.get("student_name")), t, 0, ((Number) d.get("duration")).longValue(), String.valueOf(d.get("content"))));
            }
            return Reply.meta(0, "", Json.obj("discovery_list", out.size() > PAGE ? out.subList(0, PAGE) : out));
        });

        // flat {status, msg, data: GetAssignInfoPojo}: the teachers the user follows (my_teacher),
        // the user's red packets (red_packet_info), one teacher_info per level_type (the lowest
        // price of that level), banner_list
        s.any("/white_board/wb_get_assign_info/", req -> {
            User me = req.user();
            List<Object> mine = new ArrayList<Object>();
            int online = 0;
            Map<Integer, Map<String, Object>> levels = new java.util.TreeMap<Integer, Map<String, Object>>();
            for (Map<String, Object> t : teachers()) {
                if (me != null && Boolean.TRUE.equals(me.extra.get("follows:" + t.get("user_id")))) {
                    mine.add(teacherJson(t, req));
                    if (status(t) != 0) online++;
                }
                int level = ((Number) t.get("level_type")).intValue();
                Map<String, Object> l = levels.get(level);
                if (l == null || Sessions.priceOf(t) < Integer.parseInt(String.valueOf(l.get("low")))) {
                    levels.put(level, Json.obj("level_type", level, "level", t.get("level"), "low", t.get("price"),
                            "price", String.valueOf(t.get("price")) + t.get("price_unit") + "起",
                            "portrait", Data.withBase(t.get("user_photo_url"), req.baseUrl())));
                }
            }
            List<Object> types = new ArrayList<Object>();
            for (Map<String, Object> l : levels.values()) {
                l.remove("low");
                types.add(l);
            }
            int packets = 0;
            if (me != null) {
                synchronized (me) {
                    for (String k : me.extra.keySet()) if (k.startsWith("red_packet:")) packets++;
                }
            }
            return Reply.flat(0, "", Json.obj(
                    "my_teacher", Json.obj("teacher_num", mine.size(), "online_teacher_num", online, "teachers", mine),
                    "red_packet_info", Json.obj("red_packet_status", packets > 0 ? 1 : 0,
                            "red_packet_remind", packets > 0 ? "你有" + packets + "个红包，辅导时可用" : ""),
                    "teacher_info", types,
                    "banner_list", Data.withBase(data().get("banners"), req.baseUrl())));
        });

        // the best free teacher (star) of that grade/subject/gender and level (level_type), then
        // as wb_prepare_connect; 206 none free
        s.any("/white_board/wb_assign_tutor/", req -> {
            User me = req.user();
            if (me == null) return Reply.legacy(AccountPaths.NOT_SIGNED_IN, "用户未登录");
            List<Map<String, Object>> found = filter(req);
            sort(found, 1);
            int level = req.intParam("level", 0);
            for (Map<String, Object> t : found) {
                if (status(t) == 1 && (level == 0 || level == ((Number) t.get("level_type")).intValue())) return connect(req, me, t);
            }
            return Reply.legacy(206, "暂时没有空闲的老师");
        });

        // legacy [{status}, {socket_info}, {student_info}, {teacher_info}, {tutor_info}]
        s.any("/white_board/wb_prepare_connect/", req -> {
            User me = req.user();
            if (me == null) return Reply.legacy(AccountPaths.NOT_SIGNED_IN, "用户未登录");
            Map<String, Object> t = teacher(req.intParam("teacher_id", -1));
            return connect(req, me, t);
        });

        // the best free teacher of that grade/subject (highest star), then as wb_prepare_connect
        s.any("/white_board/wb_smart_commend_teacher/", req -> {
            User me = req.user();
            if (me == null) return Reply.legacy(AccountPaths.NOT_SIGNED_IN, "用户未登录");
            List<Map<String, Object>> found = filter(req);
            sort(found, 1);
            for (Map<String, Object> t : found) {
                if (status(t) == 1) return connect(req, me, t);
            }
            return Reply.legacy(203, "暂时没有空闲的老师");
        });

        // legacy [{status}, [records]] newest first; last_record_id > 0 gives the older ones
        s.any("/white_board/wb_get_tutor_records/", req -> {
            User me = req.user();
            if (me == null) return Reply.legacy(AccountPaths.NOT_SIGNED_IN, "用户未登录");
            long last = req.intParam("last_record_id", 0);
            List<Object> out = new ArrayList<Object>();
            for (Sessions.Record r : s.sessions().of(me.id)) {
                if (r.preorderId != null || (last > 0 && r.id >= last)) continue;
                if (out.size() >= PAGE) break;
                Map<String, Object> t = r.teacher;
                out.add(Json.obj("tutor_record_id", r.id, "start_time", r.startTime, "duration", r.duration(),
                        "has_student_comment", r.commented ? 1 : 0, "image_url", "",
                        "grade", gradeOf(t), "subject", t.get("subject"), "teacher_comment", "",
                        "user_id", t.get("user_id"), "user_name", t.get("user_name"),
                        "photo_url", Data.withBase(t.get("user_photo_url"), req.baseUrl()),
                        "show_playback", r.active() ? 0 : 1, "consume", r.charged));
            }
            return Reply.ok(out);
        });

        s.any("/white_board/wb_get_student_comments/", this::comments);

        // legacy [{status}, Teacher] (EvaluationTeacherActivity, TutorHomeInfo.parseTeacherResponse);
        // 4 no such teacher
        s.any("/white_board/wb_get_teacher_info/", req -> {
            Map<String, Object> t = teacher(req.intParam("user_id", -1));
            if (t == null) return Reply.legacy(4, "老师不存在");
            return Reply.ok(teacherJson(t, req));
        });

        // legacy [{status}]: 2 bad star, 3 already commented, 4 no such record of the user
        s.any("/white_board/wb_submit_tutor_comment/", req -> {
            User me = req.user();
            if (me == null) return Reply.legacy(AccountPaths.NOT_SIGNED_IN, "用户未登录");
            Sessions.Record r = s.sessions().byId(req.intParam("tutor_record_id", -1));
            if (r == null || r.studentId != me.id) return Reply.legacy(4, "辅导记录不存在");
            int star = req.intParam("star", 0);
            if (star < 1 || star > 5) return Reply.legacy(2, "请选择评分");
            if (r.commented) return Reply.legacy(3, "已经评价过了");
            r.commented = true;
            r.commentTime = System.currentTimeMillis() / 1000;
            r.studentStars = star;
            r.studentComment = req.param("student_comment", "");
            synchronized (ratings) {
                List<Integer> l = ratings.get(r.teacherId());
                if (l == null) ratings.put(r.teacherId(), l = new ArrayList<Integer>());
                l.add(star);
            }
            return Reply.ok();
        });
    }

    /**
     * TeacherCommentActivity: legacy [{status}, {all_num, high_num, mid_num, low_num}, [{star,
     * student_comment, image_url, photo_url, user_name, comment_time (s)}]], the students' comments
     * on the teacher (user_id) held here, newest first, 10 a page: comment_type 0 all, 1 good (4-5
     * stars), 2 middle (3), 3 bad (1-2); comment_time > 0 gives the ones older than it.
     */
    private Reply comments(Request req) {
        Map<String, Object> t = teacher(req.intParam("user_id", -1));
        if (t == null) return Reply.legacy(4, "老师不存在");
        int type = req.intParam("comment_type", 0);
        long before = Long.parseLong(req.param("comment_time", "0").replaceAll("\\D", "0"));
        int[] counts = new int[4];
        List<Object> out = new ArrayList<Object>();
        for (Sessions.Record r : commentsOf(t)) {
            int kind = r.studentStars >= 4 ? 1 : r.studentStars == 3 ? 2 : 3;
            counts[0]++;
            counts[kind]++;
            if ((type != 0 && type != kind) || (before > 0 && r.commentTime >= before) || out.size() >= PAGE) continue;
            User student = server.users().byId(r.studentId);
            out.add(Json.obj("star", r.studentStars, "student_comment", r.studentComment, "image_url", "",
                    "photo_url", student == null ? "" : student.avatar, "user_name", student == null ? "" : student.name,
                    "comment_time", r.commentTime));
        }
        return Reply.ok(Json.obj("all_num", counts[0], "high_num", counts[1], "mid_num", counts[2], "low_num", counts[3]), out);
    }

    /** the commented records of a teacher, newest comment first */
    private List<Sessions.Record> commentsOf(Map<String, Object> t) {
        List<Sessions.Record> out = new ArrayList<Sessions.Record>();
        long id = ((Number) t.get("user_id")).longValue();
        for (User u : server.users().all()) {
            for (Sessions.Record r : server.sessions().of(u.id)) if (r.teacherId() == id && r.commented) out.add(r);
        }
        Collections.sort(out, (a, b) -> Long.compare(b.commentTime, a.commentTime));
        return out;
    }

    /** the running red-packet activity the user has not claimed yet (data/red_packets.json), or null */
    private static Map<String, Object> packetToGet(User me) {
        String today = new java.text.SimpleDateFormat("yyyy-MM-dd").format(new java.util.Date());
        for (Object o : Data.list("red_packets.json")) {
            Map<String, Object> p = PracticePaths.map(o);
            boolean running = today.compareTo(String.valueOf(p.get("start"))) >= 0
                    && today.compareTo(String.valueOf(p.get("end"))) <= 0;
            if (running && (me == null || !me.extra.containsKey("red_packet:" + p.get("id")))) return p;
        }
        return null;
    }

    private Reply remind(Request req, boolean on) {
        User me = req.user();
        if (me == null) return Reply.meta(AccountPaths.NOT_SIGNED_IN, "用户未登录", null);
        Map<String, Object> t = teacher(Long.parseLong(req.pathVar("id").replaceAll("\\D", "0")));
        if (t == null) return Reply.meta(4, "老师不存在", null);
        synchronized (me) {
            if (on) me.extra.put("remind:" + t.get("user_id"), Boolean.TRUE);
            else me.extra.remove("remind:" + t.get("user_id"));
        }
        return Reply.meta(0, on ? t.get("user_name") + "上线时会通知你" : "已取消上线提醒", null);
    }

    private Map<String, Object> discovery(Request req, String student, Map<String, Object> t, long recordId, long duration, String content) {
        return Json.obj("student_info", Json.obj("user_name", student),
                "teacher_info", Json.obj("user_id", t.get("user_id"), "user_name", t.get("user_name"),
                        "photo_url", Data.withBase(t.get("user_photo_url"), req.baseUrl()), "grade", gradeOf(t),
                        "subject", t.get("subject"), "price", t.get("price"), "price_unit", t.get("price_unit"),
                        "wb_status", wire(t), "level", t.get("level"), "level_type", t.get("level_type")),
                "tutor_info", Json.obj("tutor_record_id", recordId, "duration", duration, "image_url", "", "content", content));
    }

    /**
     * The user's tutoring packages (PayPaths) when none is in use: 300 one waits to be activated
     * (the app offers activation), 303 all have expired; 0 when one is in use, there is none, or
     * the user confirmed this status already (confirm_code, sent when the app retries).
     */
    private int packageStatus(Request req, User me) {
        List<Map<String, Object>> mine = server.area(PayPaths.class).packagesOf(req, me);
        boolean waiting = false;
        for (Map<String, Object> p : mine) {
            if ("使用中".equals(p.get("package_status"))) return 0;
            if ("激活".equals(p.get("package_status"))) waiting = true;
        }
        int status = mine.isEmpty() ? 0 : waiting ? 300 : 303;
        return status == req.intParam("confirm_code", 0) ? 0 : status;
    }

    /**
     * 201 the user is in a session already, 203 teacher offline (or unknown), 204 busy, 300/303
     * package waiting/expired (packageStatus), 307
     * coins short of min_minutes x price (with recharge_url), else 0 and a new tutor record.
     */
    private Reply connect(Request req, User me, Map<String, Object> t) {
        if (server.sessions().activeOf(me.id) != null) return Reply.legacy(201, "您正在辅导中");
        if (t == null || status(t) == 0) return Reply.legacy(203, "老师已下线");
        if (status(t) == 2) return Reply.legacy(204, "老师正忙");
        int pkg = packageStatus(req, me);
        if (pkg == 300) return Reply.legacy(300, "你有未激活的辅导套餐，激活后即可使用");
        if (pkg == 303) return Reply.legacy(303, "你的辅导套餐已过期，继续辅导将按学币计费");
        int need = Sessions.priceOf(t) * ((Number) data().get("min_minutes")).intValue();
        if (me.coins < need) {
            Map<String, Object> head = Json.obj("status", 307, "msg", "学币不足，至少需要" + need + "学币",
                    "recharge_url", Data.withBase(data().get("recharge_url"), req.baseUrl()));
            return Reply.json(Json.list(head));
        }
        Sessions.Record r = server.sessions().open(me, t, null);
        return Reply.ok(connectBlocks(req, me, r).toArray());
    }

    /** socket_info, student_info, teacher_info, tutor_info of a record (WhiteBoardConnectInfo). */
    static List<Object> connectBlocks(Request req, User me, Sessions.Record r) {
        Map<String, Object> t = r.teacher;
        List<Object> blocks = new ArrayList<Object>();
        blocks.add(Json.obj("socket_info", Json.obj("ip", StubServer.HOST, "port", WhiteBoardRelay.PORT)));
        blocks.add(Json.obj("student_info", Json.obj("sip_user_name", "s" + me.id, "sip_password", r.sipPassword,
                "sip_domain", StubServer.HOST, "wb_status", 1, "user_id", me.id, "session_id", r.sessionId)));
        blocks.add(Json.obj("teacher_info", Json.obj("user_id", t.get("user_id"), "user_name", t.get("user_name"),
                "user_photo_url", Data.withBase(t.get("user_photo_url"), req.baseUrl()), "subject", t.get("subject"),
                "sip_uri", "sip:t" + t.get("user_id") + "@" + StubServer.HOST, "wb_status", 2,
                "room", String.valueOf(r.id), "session", r.sessionId, "grade_range", gradeOf(t),
                "word", t.get("comment_tag"), "star", ((Number) t.get("star")).intValue(), "price", t.get("price"),
                "price_unit", t.get("price_unit"), "original_price", t.get("original_price"),
                "original_price_unit", t.get("original_price_unit"), "level", t.get("level"),
                "level_type", t.get("level_type"), "gender", t.get("gender"), "comment_tag", t.get("comment_tag"))));
        blocks.add(Json.obj("tutor_info", Json.obj("tutor_record_id", r.id, "image_url", "", "heartbeat", 5000,
                "heartbeat_check", 15000, "tutor_use_red_packet", 0, "tutor_red_packet_remind", "",
                "lesson_name", r.preorderId == null ? "" : "预约课程",
                "canned_replies", Data.object("teachers.json").get("canned_replies"))));
        return blocks;
    }

    static Map<String, Object> data() {
        return Data.object("teachers.json");
    }

    @SuppressWarnings("unchecked")
    static List<Map<String, Object>> teachers() {
        List<Map<String, Object>> out = new ArrayList<Map<String, Object>>();
        for (Object o : (List<Object>) data().get("teachers")) out.add((Map<String, Object>) o);
        return out;
    }

    static Map<String, Object> teacher(long id) {
        for (Map<String, Object> t : teachers()) {
            if (((Number) t.get("user_id")).longValue() == id) return t;
        }
        return null;
    }

    /** 1 free, 2 busy (seed, or in an open session), 0 offline */
    int status(Map<String, Object> t) {
        int st = ((Number) t.get("wb_status")).intValue();
        if (st == 1 && server.sessions().teacherBusy(((Number) t.get("user_id")).longValue())) return 2;
        return st;
    }

    /** wb_status as the app reads it: 1 free, 2 busy, 3 offline */
    private int wire(Map<String, Object> t) {
        return status(t) == 0 ? 3 : status(t);
    }

    private int online(List<Map<String, Object>> list) {
        int n = 0;
        for (Map<String, Object> t : list) if (status(t) != 0) n++;
        return n;
    }

    /** 1 when some teacher of the list is offline (one inform_online can ask), else 0 */
    private int callable(List<Map<String, Object>> list) {
        return online(list) < list.size() ? 1 : 0;
    }

    static String gradeOf(Map<String, Object> t) {
        @SuppressWarnings("unchecked")
        List<Object> g = (List<Object>) t.get("grades");
        return g.isEmpty() ? "" : String.valueOf(g.get(0));
    }

    /** 一..六年级 -> 小学, 七..九年级/初一..初三 -> 初中, 高一..高三 -> 高中; 全部/empty -> null */
    static String stage(String grade) {
        if (grade == null || grade.isEmpty() || grade.startsWith("全部") || grade.startsWith("所有")) return null;
        if (grade.startsWith("高")) return "高中";
        if (grade.startsWith("初") || grade.startsWith("七") || grade.startsWith("八") || grade.startsWith("九")) return "初中";
        if (grade.endsWith("年级") || grade.startsWith("小")) return "小学";
        return grade;
    }

    /** Teachers matching grade (by stage), subject and gender (1/2); 全部 or empty = any. */
    private List<Map<String, Object>> filter(Request req) {
        String stage = stage(req.param("grade"));
        String subject = req.param("subject", "");
        if (subject.startsWith("全部") || subject.startsWith("所有")) subject = "";
        int gender = req.intParam("gender", 0);
        List<Map<String, Object>> out = new ArrayList<Map<String, Object>>();
        for (Map<String, Object> t : teachers()) {
            if (stage != null && !((List<?>) t.get("grades")).contains(stage)) continue;
            if (!subject.isEmpty() && !subject.equals(t.get("subject"))) continue;
            if (gender != 0 && gender != ((Number) t.get("gender")).intValue()) continue;
            out.add(t);
        }
        return out;
    }

    /** 0 free first then busy then offline; 1 star; 2 tutor_num; 3 price low; 4 price high */
    private void sort(List<Map<String, Object>> list, final int order) {
        Collections.sort(list, new Comparator<Map<String, Object>>() {
            @Override
            public int compare(Map<String, Object> a, Map<String, Object> b) {
                switch (order) {
                    case 1:
                        return Double.compare(star(b), star(a));
                    case 2:
                        return Long.compare(((Number) b.get("tutor_num")).longValue(), ((Number) a.get("tutor_num")).longValue());
                    case 3:
                        return Integer.compare(Sessions.priceOf(a), Sessions.priceOf(b));
                    case 4:
                        return Integer.compare(Sessions.priceOf(b), Sessions.priceOf(a));
                    default:
                        return Integer.compare(rank(status(a)), rank(status(b)));
                }
            }
        });
    }

    private static int rank(int status) {
        return status == 1 ? 0 : status == 2 ? 1 : 2;
    }

    /** seed star averaged with the stars students gave (one decimal) */
    double star(Map<String, Object> t) {
        double seed = ((Number) t.get("star")).doubleValue();
        synchronized (ratings) {
            List<Integer> l = ratings.get(((Number) t.get("user_id")).longValue());
            if (l == null || l.isEmpty()) return seed;
            double sum = seed;
            for (int x : l) sum += x;
            return Math.round(sum / (l.size() + 1) * 10) / 10.0;
        }
    }

    private Map<String, Object> teacherJson(Map<String, Object> t, Request req) {
        User me = req.user();
        return Json.obj("user_id", t.get("user_id"), "user_name", t.get("user_name"),
                "user_photo_url", Data.withBase(t.get("user_photo_url"), req.baseUrl()),
                "brief", t.get("brief"), "subject_grade", gradeOf(t) + " " + t.get("subject"),
                "comment_tag", t.get("comment_tag"), "level", t.get("level"), "level_type", t.get("level_type"),
                "tutor_num", ((Number) t.get("tutor_num")).intValue() + countRecords(t), "star", Math.round(star(t) * 10),
                "price", t.get("price"), "price_unit", t.get("price_unit"),
                "original_price", t.get("original_price"), "original_price_unit", t.get("original_price_unit"),
                "wb_status", wire(t), "gender", t.get("gender"),
                "relation_type", me != null && Boolean.TRUE.equals(me.extra.get("follows:" + t.get("user_id"))) ? 2 : 1,
                "inform_teacher", 0);
    }

    /** finished sessions with this teacher held on this server */
    private int countRecords(Map<String, Object> t) {
        int n = 0;
        long id = ((Number) t.get("user_id")).longValue();
        for (User u : server.users().all()) {
            for (Sessions.Record r : server.sessions().of(u.id)) if (r.teacherId() == id && !r.active()) n++;
        }
        return n;
    }
}
