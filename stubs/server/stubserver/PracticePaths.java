package stubserver;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Practice by knowledge point (all meta + data): the knowledge tree of a subject
 * (PracticeQuestionListActivity, PracticeKnowledgesPojo {items:[{id,name,children}]}), a practice
 * set (PracticeNewActivity, PracticeResultPojo {practice_id, items:[PracticeItemPojo]}), its
 * submission (PracticeNewActivity/PracticeAnswerActivity) and the records by month
 * (PracticeRecordsFragment, {month:[{name,total_count_monthly,right_rate_monthly,submits}]}).
 * Questions come from data/practice.json; a set prefers questions the user has not yet got right.
 * Sets and submissions are kept per user (or per install id for guests).
 */
final class PracticePaths implements Paths {
    private static final class Practice {
        long id;
        String owner;
        int grade;
        int subject;
        String point;
        List<Map<String, Object>> questions;
        boolean submitted;
    }

    private final Map<Long, Practice> practices = new LinkedHashMap<Long, Practice>();
    /** owner -> submits, oldest first */
    private final Map<String, List<Map<String, Object>>> submits = new LinkedHashMap<String, List<Map<String, Object>>>();
    /** owner -> question ids answered right */
    private final Map<String, java.util.Set<Long>> rightOnes = new LinkedHashMap<String, java.util.Set<Long>>();
    private long nextPractice = 90001;
    private long nextSubmit = 80001;

    @Override
    public synchronized void reset() {
        practices.clear();
        submits.clear();
        rightOnes.clear();
        nextPractice = 90001;
        nextSubmit = 80001;
    }

    @Override
    public void register(StubServer s) {
        s.get("/api/white_board/handouts/knowledge/", req -> {
            int subject = req.intParam("subject", -1);
            for (Object o : list(Data.object("practice.json").get("knowledge"))) {
                Map<String, Object> k = map(o);
                if (((Number) k.get("subject")).intValue() == subject) {
                    return Reply.meta(0, "", Json.obj("items", k.get("items")));
                }
            }
            return Reply.meta(0, "", Json.obj("items", new ArrayList<Object>()));
        });

        s.post("/api/practice/practices", req -> {
            long point = req.intParam("point_id", -1);
            Map<String, Object> data = Data.object("practice.json");
            int perSet = ((Number) data.get("per_set")).intValue();
            String owner = owner(req);
            List<Map<String, Object>> fresh = new ArrayList<Map<String, Object>>();
            List<Map<String, Object>> done = new ArrayList<Map<String, Object>>();
            synchronized (this) {
                java.util.Set<Long> right = rightOnes.get(owner);
                for (Object o : list(data.get("questions"))) {
                    Map<String, Object> q = map(o);
                    if (((Number) q.get("point_id")).longValue() != point) continue;
                    long qid = ((Number) q.get("question_id")).longValue();
                    (right != null && right.contains(qid) ? done : fresh).add(q);
                }
                fresh.addAll(done);
                List<Map<String, Object>> items = new ArrayList<Map<String, Object>>();
                String pointName = "";
                for (int i = 0; i < fresh.size() && i < perSet; i++) {
                    Map<String, Object> q = new LinkedHashMap<String, Object>(fresh.get(i));
                    pointName = String.valueOf(q.get("knowledge_point"));
                    q.remove("point_id");
                    q.put("status", 0);
                    q.put("submit_answer", "");
                    items.add(q);
                }
                if (items.isEmpty()) {
                    return Reply.meta(0, "该知识点暂无练习题", Json.obj("practice_id", 0, "items", items));
                }
                Practice p = new Practice();
                p.id = nextPractice++;
                p.owner = owner;
                p.grade = req.intParam("grade", 0);
                p.subject = req.intParam("subject", 0);
                p.point = pointName;
                p.questions = items;
                practices.put(p.id, p);
                return Reply.meta(0, "", Json.obj("practice_id", p.id, "items", items));
            }
        });

        // questions = [{question_id, status, submit_answer}]; right = submit_answer equals the
        // question's answer_option (the client's status is not trusted)
        s.post("/api/practice/submits", req -> {
            String owner = owner(req);
            synchronized (this) {
                Practice p = practices.get((long) req.intParam("practice_id", -1));
                if (p == null || !p.owner.equals(owner)) return Reply.meta(2, "练习不存在", null);
                if (p.submitted) return Reply.meta(3, "练习已提交", null);
                List<Object> answers;
                try {
                    answers = Json.parseList(req.param("questions", "[]"));
                } catch (RuntimeException e) {
                    return Reply.meta(4, "答案格式错误", null);
                }
                Map<Long, String> given = new java.util.HashMap<Long, String>();
                for (Object o : answers) {
                    Map<String, Object> a = map(o);
                    given.put(((Number) a.get("question_id")).longValue(), String.valueOf(a.get("submit_answer")));
                }
                int right = 0;
                java.util.Set<Long> rs = rightOnes.get(owner);
                if (rs == null) rightOnes.put(owner, rs = new java.util.HashSet<Long>());
                for (Map<String, Object> q : p.questions) {
                    long qid = ((Number) q.get("question_id")).longValue();
                    String a = given.get(qid);
                    if (a != null && a.equalsIgnoreCase(String.valueOf(q.get("answer_option")))) {
                        right++;
                        rs.add(qid);
                    }
                }
                p.submitted = true;
                Map<String, Object> sub = Json.obj("id", nextSubmit++, "practice_id", p.id, "grade", p.grade,
                        "subject", p.subject, "point", p.point, "right_count", right,
                        "total_count", p.questions.size(), "create_time", System.currentTimeMillis() / 1000);
                List<Map<String, Object>> mine = submits.get(owner);
                if (mine == null) submits.put(owner, mine = new ArrayList<Map<String, Object>>());
                mine.add(sub);
                return Reply.meta(0, "", Json.obj("submit_id", sub.get("id"), "right_count", right,
                        "total_count", p.questions.size()));
            }
        });

        // newest first, grouped by month (yyyyMM); submit_id = the last one already shown
        s.get("/api/practice/submits", req -> {
            String owner = owner(req);
            long before = req.intParam("submit_id", 0);
            int count = req.intParam("count", 20);
            long from = req.intParam("start_time", 0);
            long to = req.intParam("end_time", 0);
            SimpleDateFormat ym = new SimpleDateFormat("yyyyMM");
            Map<String, List<Object>> byMonth = new LinkedHashMap<String, List<Object>>();
            Map<String, int[]> totals = new LinkedHashMap<String, int[]>();
            synchronized (this) {
                List<Map<String, Object>> mine = submits.get(owner);
                List<Map<String, Object>> all = mine == null ? new ArrayList<Map<String, Object>>() : mine;
                // month totals over all of the month's submits
                for (Map<String, Object> sub : all) {
                    String m = ym.format(new Date(((Number) sub.get("create_time")).longValue() * 1000));
                    int[] t = totals.get(m);
                    if (t == null) totals.put(m, t = new int[2]);
                    t[0] += ((Number) sub.get("total_count")).intValue();
                    t[1] += ((Number) sub.get("right_count")).intValue();
                }
                int taken = 0;
                for (int i = all.size() - 1; i >= 0 && taken < count; i--) {
                    Map<String, Object> sub = all.get(i);
                    long id = ((Number) sub.get("id")).longValue();
                    long time = ((Number) sub.get("create_time")).longValue();
                    if (before > 0 && id >= before) continue;
                    if (from > 0 && time < from) continue;
                    if (to > 0 && time > to) continue;
                    String m = ym.format(new Date(time * 1000));
                    List<Object> l = byMonth.get(m);
                    if (l == null) byMonth.put(m, l = new ArrayList<Object>());
                    l.add(sub);
                    taken++;
                }
            }
            List<Object> months = new ArrayList<Object>();
            for (Map.Entry<String, List<Object>> e : byMonth.entrySet()) {
                int[] t = totals.get(e.getKey());
                months.add(Json.obj("name", e.getKey(), "total_count_monthly", t[0],
                        "right_rate_monthly", t[0] == 0 ? 0 : Math.round(t[1] * 100f / t[0]), "submits", e.getValue()));
            }
            return Reply.meta(0, "", Json.obj("month", months));
        });
    }

    private static String owner(Request req) {
        User me = req.user();
        return me != null ? "u" + me.id : "i" + req.param("install_id", "");
    }

    @SuppressWarnings("unchecked")
    static List<Object> list(Object o) {
        return (List<Object>) o;
    }

    @SuppressWarnings("unchecked")
    static Map<String, Object> map(Object o) {
        return (Map<String, Object>) o;
    }
}
