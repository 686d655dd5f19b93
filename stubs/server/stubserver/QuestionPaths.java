package stubserver;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Discussions of a square post: the dialogue between the asker and one answerer, the
 * answers grouped by answerer, reporting; shares, answer-view statistics and recommended tutors
 * (5.B). Reads the posts and comments kept by SquarePaths and the searches kept by SearchPaths.
 */
final class QuestionPaths implements Paths {
    private StubServer server;
    /** post:comment:type:user reported -> ids of the users who reported it */
    private final Map<String, List<Long>> reports = new HashMap<String, List<Long>>();
    /** user id (0 signed out) -> shares reported with state 1 */
    private final Map<Long, Integer> shares = new HashMap<Long, Integer>();
    /** answer views by image_search_id */
    private final Map<String, Integer> statistics = new LinkedHashMap<String, Integer>();

    @Override
    public synchronized void reset() {
        reports.clear();
        shares.clear();
        statistics.clear();
    }

    @Override
    public void register(StubServer s) {
        server = s;

        // [{status}, {user id: user block}, {user_adopted}, {begin, end}, [comments]], oldest first
        // as ChatActivity keeps them: refresh_type 1 the page before oldest_comment_id (pulled in
        // at the top), 2 those after latest_comment_id (a new follow-up, at the bottom), 3 the
        // latest page. begin is 0 when no older one asked for is left, end 0 when no newer one is.
        s.any("/image_search/get_dialogue_detail/", req -> {
            SquarePaths.Post p = s.area(SquarePaths.class).post(req.intParam("post_id", -1));
            if (p == null) return Reply.legacy(4, "问题不存在");
            long other = req.intParam("reply_user_id", -1);
            int type = req.intParam("refresh_type", 3);
            long latest = req.intParam("latest_comment_id", 0);
            long oldest = req.intParam("oldest_comment_id", 0);
            List<Map<String, Object>> dialogue = new ArrayList<Map<String, Object>>();
            synchronized (s.area(SquarePaths.class)) {
                for (Map<String, Object> c : p.comments) {
                    long uid = SquarePaths.num(c.get("user_id"));
                    long id = SquarePaths.num(c.get("comment_id"));
                    if (uid != other && uid != p.userId) continue;
                    if (type == 1 && oldest > 0 && id >= oldest) continue;
                    if (type == 2 && id <= latest) continue;
                    dialogue.add(c);
                }
            }
            int page = SquarePaths.PAGE * 2;
            // newer comments come first in a type 2 page, else the ones nearest the newest end
            int from = type == 2 ? 0 : Math.max(0, dialogue.size() - page);
            int to = Math.min(dialogue.size(), from + page);
            Map<String, Object> users = new LinkedHashMap<String, Object>();
            List<Object> out = new ArrayList<Object>();
            for (Map<String, Object> c : dialogue.subList(from, to)) {
                long id = SquarePaths.num(c.get("comment_id"));
                long uid = SquarePaths.num(c.get("user_id"));
                users.put(String.valueOf(uid), author(uid, req));
                Map<String, Object> m = Json.obj("user_id", uid, "comment_id", id, "image_thumbnail_urls", "",
                        "image_urls", "", "audios", "", "comment_content", c.get("content"),
                        "comment_time", SquarePaths.ago(SquarePaths.num(c.get("time"))), "status", p.adopted == uid ? 1 : 0,
                        "comment_num", 0);
                if (uid == p.userId && other > 0) {
                    m.put("reply_user_id", other);
                    m.put("reply_user_name", author(other, req).get("user_name"));
                }
                out.add(m);
            }
            // of the comments asked for, older ones are left before the page, newer ones after it
            boolean olderLeft = from > 0;
            boolean newerLeft = to < dialogue.size();
            Object first = out.isEmpty() ? 0 : ((Map<?, ?>) out.get(0)).get("comment_id");
            Object last = out.isEmpty() ? 0 : ((Map<?, ?>) out.get(out.size() - 1)).get("comment_id");
            return Reply.ok(users, Json.obj("user_adopted", p.adopted != 0 && p.adopted == other ? 1 : 0),
                    Json.obj("begin", olderLeft ? first : 0, "end", newerLeft ? last : 0), out);
        });

        // [{status}, [answers]]: each answerer's newest comment once, with comment_num = how many
        // comments that answerer left; refresh_type 2 only answerers active after latest_comment_id.
        s.any("/image_search/get_comments_by_user/", req -> {
            SquarePaths.Post p = s.area(SquarePaths.class).post(req.intParam("post_id", -1));
            if (p == null) return Reply.legacy(4, "问题不存在");
            int type = req.intParam("refresh_type", 1);
            long latest = req.intParam("latest_comment_id", 0);
            Map<Long, Map<String, Object>> newestOf = new LinkedHashMap<Long, Map<String, Object>>();
            Map<Long, Integer> counts = new HashMap<Long, Integer>();
            synchronized (s.area(SquarePaths.class)) {
                for (int i = p.comments.size() - 1; i >= 0; i--) {
                    Map<String, Object> c = p.comments.get(i);
                    long uid = SquarePaths.num(c.get("user_id"));
                    if (uid == p.userId) continue;
                    counts.put(uid, counts.containsKey(uid) ? counts.get(uid) + 1 : 1);
                    if (!newestOf.containsKey(uid)) newestOf.put(uid, c);
                }
            }
            List<Object> out = new ArrayList<Object>();
            for (Map.Entry<Long, Map<String, Object>> e : newestOf.entrySet()) {
                Map<String, Object> c = e.getValue();
                long id = SquarePaths.num(c.get("comment_id"));
                if (type == 2 && id <= latest) continue;
                Map<String, Object> a = author(e.getKey(), req);
                out.add(Json.obj("user_id", a.get("user_id"), "user_name", a.get("user_name"),
                        "user_photo_url", a.get("user_photo_url"), "user_certify", a.get("user_certify"),
                        "user_star", a.get("user_star"), "comment_id", id, "image_thumbnail_urls", "",
                        "image_urls", "", "audios", "", "comment_content", c.get("content"),
                        "comment_time", SquarePaths.ago(SquarePaths.num(c.get("time"))),
                        "status", p.adopted == e.getKey() ? 1 : 0, "comment_num", counts.get(e.getKey())));
            }
            return Reply.ok(out);
        });

        // a signed-in user reports a post (comment_id -1), a comment or a user once:
        // 4 unknown post or comment, 5 already reported
        s.any("/image_search/comment_report/", req -> {
            User me = req.user();
            if (me == null) return Reply.legacy(1, "用户未登录");
            long commentId = req.intParam("comment_id", -1);
            SquarePaths.Post p = s.area(SquarePaths.class).post(req.intParam("post_id", -1));
            boolean found = p != null && commentId == -1;
            if (p != null && commentId != -1) {
                synchronized (s.area(SquarePaths.class)) {
                    for (Map<String, Object> c : p.comments) found |= SquarePaths.num(c.get("comment_id")) == commentId;
                }
            }
            if (!found) return Reply.legacy(4, "内容不存在");
            String key = p.id + ":" + commentId + ":" + req.param("report_type", "1") + ":" + req.param("reported_user_id", "");
            synchronized (this) {
                List<Long> by = reports.get(key);
                if (by == null) reports.put(key, by = new ArrayList<Long>());
                if (by.contains(me.id)) return Reply.legacy(5, "已经举报过了");
                by.add(me.id);
                return Reply.ok(Json.obj("report_num", by.size()));
            }
        });

        // counts the views of each search's answer
        s.any("/image_search/afantix_statistic/", req -> {
            String searchId = req.param("image_search_id", "");
            synchronized (this) {
                statistics.put(searchId, statistics.containsKey(searchId) ? statistics.get(searchId) + 1 : 1);
                return Reply.ok(Json.obj("count", statistics.get(searchId)));
            }
        });

        // {status, data: {html_content}}: the tutors (data/teachers.json) teaching the subject of
        // the search's matched question, all of them when the search or its subject is unknown
        s.any("/white_board/wb_recommend_teacher/", req -> {
            SearchPaths.Search se = s.area(SearchPaths.class).search(req.intParam("image_search_id", -1));
            Object subject = se == null || se.question == null ? null : se.question.get("subject");
            StringBuilder html = new StringBuilder("<html><head><meta charset=\"utf-8\"></head><body>");
            int n = 0;
            for (Object o : PracticePaths.list(Data.object("teachers.json").get("teachers"))) {
                Map<String, Object> t = PracticePaths.map(o);
                if (subject != null && !subject.equals(t.get("subject"))) continue;
                html.append("<div class=\"teacher\"><b>").append(t.get("user_name")).append("</b> ")
                        .append(t.get("level")).append("<p>").append(t.get("brief")).append("</p><p>")
                        .append(t.get("price")).append(t.get("price_unit")).append("</p></div>");
                n++;
            }
            html.append("</body></html>");
            return Reply.flat(0, "", Json.obj("teacher_num", n, "html_content", html.toString()));
        });

        // share_state 1 (shared) is counted for the user; 0 started, 2 cancelled, 3 failed are not
        s.any("/image_search/do_share/{id}/", req -> {
            User me = req.user();
            long uid = me == null ? 0 : me.id;
            synchronized (this) {
                if ("1".equals(req.param("share_state"))) {
                    shares.put(uid, shares.containsKey(uid) ? shares.get(uid) + 1 : 1);
                }
                return Reply.ok(Json.obj("share_count", shares.containsKey(uid) ? shares.get(uid) : 0));
            }
        });
    }

    private Map<String, Object> author(long id, Request req) {
        return server.area(SquarePaths.class).author(id, req);
    }
}
