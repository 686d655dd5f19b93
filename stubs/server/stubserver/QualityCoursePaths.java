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
 * Quality-course lessons (ConnectionManager), the user's booked lessons from
 * data/quality_lessons.json, each starting `starts_in_minutes` after the server (re)started and
 * lasting `minutes`. lesson_status: 1 waiting (more than 10 minutes to go), 2 can start, 3 over.
 * GET /quality_course/lesson_orders/ (`state` 0 all, else that status; `last_record_id`: the lessons
 * after it): flat + {lesson_order_list: day title rows (type 1) and lesson rows (type 2)};
 * GET /quality_course/lesson_materials/{id}/: flat + {lesson_material:{material_images:{count,
 * image_urls}}} (no lesson_material when the lesson has none);
 * GET /quality_course/pre_connection/ (`lesson_record_id`): flat + the whiteboard connection blocks
 * of a new tutor record with the lesson's teacher; 3 not time yet (more than 10 minutes to go), 5
 * over, 201 the user is in a session, 204 the teacher is busy. All: 1 no user (the user is the one
 * last signed in on the device of install_id, see Request.deviceUser), 4 no such lesson of the user.
 */
final class QualityCoursePaths implements Paths {
    static final int EARLY_SECONDS = 600;

    private StubServer server;
    private long startedAt = System.currentTimeMillis() / 1000;

    @Override
    public void register(StubServer s) {
        server = s;
        s.get("/quality_course/lesson_orders/", req -> {
            User me = req.deviceUser();
            if (me == null) return Reply.flat(AccountPaths.NOT_SIGNED_IN, "用户未登录", null);
            int state = req.intParam("state", 0);
            String after = req.param("last_record_id", "");
            List<Map<String, Object>> mine = lessonsOf(me);
            Collections.sort(mine, new Comparator<Map<String, Object>>() {
                @Override
                public int compare(Map<String, Object> a, Map<String, Object> b) {
                    return Long.compare(startOf(a), startOf(b));
                }
            });
            if (!after.isEmpty()) {
                for (int i = 0; i < mine.size(); i++) {
                    if (after.equals(String.valueOf(mine.get(i).get("id")))) {
                        mine = new ArrayList<Map<String, Object>>(mine.subList(i + 1, mine.size()));
                        break;
                    }
                }
            }
            SimpleDateFormat day = new SimpleDateFormat("yyyy年MM月dd日");
            SimpleDateFormat clock = new SimpleDateFormat("HH:mm");
            List<Object> rows = new ArrayList<Object>();
            String lastDay = null;
            for (Map<String, Object> l : mine) {
                int status = statusOf(l);
                if (state != 0 && status != state) continue;
                long start = startOf(l);
                String d = day.format(new Date(start * 1000));
                if (!d.equals(lastDay)) {
                    rows.add(Json.obj("type", 1, "lesson_day_time", d));
                    lastDay = d;
                }
                Map<String, Object> t = TutorPaths.teacher(((Number) l.get("teacher_user_id")).longValue());
                long left = Math.max(0, start - now());
                Map<String, Object> row = Json.obj("type", 2, "id", l.get("id"), "lesson_name", l.get("lesson_name"),
                        "subject", l.get("subject"), "lesson_day_time", d,
                        "lesson_time_str", clock.format(new Date(start * 1000)) + "-" + clock.format(new Date(endOf(l) * 1000)),
                        "lesson_status", status, "teacher_comment", l.get("teacher_comment"),
                        "has_playback", l.containsKey("has_playback") ? l.get("has_playback") : 0,
                        "has_commented", 0, "teacher_user_id", l.get("teacher_user_id"),
                        "teacher_name", t == null ? "" : t.get("user_name"),
                        "teacher_photo_url", t == null ? "" : Data.withBase(t.get("user_photo_url"), req.baseUrl()),
                        "lesson_count_down", status == 1 ? countDown(left) : "",
                        "lesson_count_down_time", status == 3 ? 0 : left, "tutor_record_id", 0);
                rows.add(row);
            }
            return Reply.flat(0, "", Json.obj("lesson_order_list", rows));
        });

        s.get("/quality_course/lesson_materials/{id}/", req -> {
            User me = req.deviceUser();
            if (me == null) return Reply.flat(AccountPaths.NOT_SIGNED_IN, "用户未登录", null);
            Map<String, Object> l = lessonOf(me, req.pathVar("id"));
            if (l == null) return Reply.flat(4, "课程不存在", null);
            List<Object> images = PracticePaths.list(Data.withBase(l.get("material_images"), req.baseUrl()));
            Map<String, Object> data = new LinkedHashMap<String, Object>();
            if (!images.isEmpty()) {
                data.put("lesson_material", Json.obj("material_images", Json.obj("count", images.size(), "image_urls", images)));
            }
            return Reply.flat(0, "", data);
        });

        s.get("/quality_course/pre_connection/", req -> {
            User me = req.deviceUser();
            if (me == null) return Reply.flat(AccountPaths.NOT_SIGNED_IN, "用户未登录", null);
            Map<String, Object> l = lessonOf(me, req.param("lesson_record_id", ""));
            if (l == null) return Reply.flat(4, "课程不存在", null);
            int status = statusOf(l);
            if (status == 1) return Reply.flat(3, "课程还未开始，请在开课前10分钟进入", null);
            if (status == 3) return Reply.flat(5, "课程已结束", null);
            if (server.sessions().activeOf(me.id) != null) return Reply.flat(201, "您正在辅导中", null);
            long teacherId = ((Number) l.get("teacher_user_id")).longValue();
            Map<String, Object> t = TutorPaths.teacher(teacherId);
            if (t == null) return Reply.flat(4, "课程不存在", null);
            if (server.sessions().teacherBusy(teacherId)) return Reply.flat(204, "老师正忙", null);
            Sessions.Record r = server.sessions().open(me, t, "quality:" + l.get("id"));
            Map<String, Object> data = new LinkedHashMap<String, Object>();
            for (Object block : TutorPaths.connectBlocks(req, me, r)) data.putAll(PracticePaths.map(block));
            PracticePaths.map(data.get("tutor_info")).put("lesson_name", l.get("lesson_name"));
            return Reply.flat(0, "", data);
        });
    }

    @Override
    public void reset() {
        startedAt = System.currentTimeMillis() / 1000;
    }

    private static long now() {
        return System.currentTimeMillis() / 1000;
    }

    private long startOf(Map<String, Object> l) {
        return startedAt + ((Number) l.get("starts_in_minutes")).longValue() * 60;
    }

    private long endOf(Map<String, Object> l) {
        return startOf(l) + ((Number) l.get("minutes")).longValue() * 60;
    }

    private int statusOf(Map<String, Object> l) {
        if (now() >= endOf(l)) return 3;
        return startOf(l) - now() <= EARLY_SECONDS ? 2 : 1;
    }

    private static String countDown(long seconds) {
        long minutes = (seconds + 59) / 60;
        return minutes >= 60 ? "距开课" + minutes / 60 + "小时" + minutes % 60 + "分" : "距开课" + minutes + "分钟";
    }

    private static List<Map<String, Object>> lessonsOf(User me) {
        List<Map<String, Object>> out = new ArrayList<Map<String, Object>>();
        for (Object o : PracticePaths.list(Data.object("quality_lessons.json").get("lessons"))) {
            Map<String, Object> l = PracticePaths.map(o);
            if (((Number) l.get("user_id")).longValue() == me.id) out.add(l);
        }
        return out;
    }

    private static Map<String, Object> lessonOf(User me, String id) {
        for (Map<String, Object> l : lessonsOf(me)) if (String.valueOf(l.get("id")).equals(id)) return l;
        return null;
    }
}
