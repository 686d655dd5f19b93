package stubserver;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Home tab and feeds (IndexFragment, HomepageInflater, ClassifyInflater, CollectionInflater,
 * FeedItemDetailActivity, ReplyPublishView), mistake diagnosis reports (DiagnosisActivity,
 * UploadImageActivity, DiagnosisHistoryActivity) and appointment event tracking. Seed:
 * data/home.json (index, categories, series, feeds, comments), images in data/home_images/.
 */
final class HomePaths implements Paths {
    static final class Comment {
        long id;
        long feedId;
        long userId;
        String userName;
        String photo = "";
        String content;
        long time;
        long replyCommentId;
        long replyUserId;
        String replyUserName = "";
        int seedUpvotes;
        final Set<Long> upvoters = new HashSet<Long>();
    }

    static final class Report {
        long id;
        long userId;
        int grade;
        int subject;
        long time;
        List<String> images = new ArrayList<String>();
    }

    private final List<Comment> comments = new ArrayList<Comment>();
    /** user id -> collected feed ids (in collect order) */
    private final Map<Long, List<Long>> collections = new LinkedHashMap<Long, List<Long>>();
    private final Map<Long, byte[]> mistakeImages = new LinkedHashMap<Long, byte[]>();
    private final Map<Long, Long> mistakeImageOwner = new LinkedHashMap<Long, Long>();
    private final List<Report> reports = new ArrayList<Report>();
    private final List<Map<String, Object>> events = new ArrayList<Map<String, Object>>();
    private long nextComment;
    private long nextImage;
    private long nextReport;

    @Override
    public synchronized void reset() {
        comments.clear();
        collections.clear();
        mistakeImages.clear();
        mistakeImageOwner.clear();
        reports.clear();
        events.clear();
        nextComment = 9001;
        nextImage = 1;
        nextReport = 1;
        long t = System.currentTimeMillis() / 1000 - 86400;
        for (Object o : PracticePaths.list(home().get("comments"))) {
            Map<String, Object> m = PracticePaths.map(o);
            Comment c = new Comment();
            c.id = nextComment++;
            c.feedId = num(m.get("feed_id"));
            c.userName = String.valueOf(m.get("user_name"));
            c.content = String.valueOf(m.get("comment_content"));
            c.seedUpvotes = (int) num(m.get("upvote_num"));
            c.time = t + c.id;
            comments.add(c);
        }
    }

    /** the tracked appointment events, {action, msg, user_id} (for tests) */
    synchronized List<Map<String, Object>> events() {
        return new ArrayList<Map<String, Object>>(events);
    }

    @Override
    public void register(StubServer s) {
        reset();

        // meta + IndexPojo {banners, payment_status, activity, section_info}; payment_status: the
        // user has charged money (PayPaths: a prepaid card), else false
        s.get("/white_board/appointment/student/index/", req -> {
            Map<String, Object> index = new LinkedHashMap<String, Object>(
                    PracticePaths.map(Data.withBase(home().get("index"), req.baseUrl())));
            User me = req.user();
            index.put("payment_status", me != null && me.count("charged_fen") > 0);
            return Reply.meta(0, "", index);
        });
        s.get("/home/images/{name}", req -> {
            byte[] b = req.pathVar("name").matches("[A-Za-z0-9_]+\\.png") ? Data.bytes("home_images/" + req.pathVar("name")) : null;
            return b == null ? Reply.status(404, "not found") : Reply.bytes(b, "image/png");
        });

        // meta + FeedHomePage {category_list, feed_data_info_list}: feeds by show_order, those
        // after latest_order_id (0 = first page), page_size a page
        s.any("/home_feed/get_home_feed_page/", req -> {
            Map<String, Object> page = new LinkedHashMap<String, Object>();
            page.put("category_list", Data.withBase(home().get("categories"), req.baseUrl()));
            page.put("feed_data_info_list", page(feedsWhere(null, 0), req.param("latest_order_id", "0"), req));
            return Reply.meta(0, "", page);
        });

        // meta + FeedClassifyEntity {feed_data_detail:{feed_data_detail_list, category_data |
        // series_data}} for category_id or series_id; 4 unknown
        s.any("/home_feed/get_home_feed_column_list/", req -> {
            String key = req.has("category_id") ? "category_id" : req.has("series_id") ? "series_id" : null;
            if (key == null) return Reply.meta(2, "参数错误", null);
            long id = num(req.param(key));
            Map<String, Object> header = find(key.equals("category_id") ? "categories" : "series", key, id, req);
            if (header == null) return Reply.meta(4, "栏目不存在", null);
            Map<String, Object> detail = Json.obj("feed_data_detail_list",
                    page(feedsWhere(key, id), req.param("latest_order_id", "0"), req));
            detail.put(key.equals("category_id") ? "category_data" : "series_data", header);
            return Reply.meta(0, "", Json.obj("feed_data_detail", detail));
        });

        // meta + data:[FeedInfo] of the user's collected feeds by show_order (the start_id cursor's
        // order, whatever order they were collected in), after start_id (a show_order)
        s.any("/home_feed/get_home_feed_collection/", req -> {
            User me = req.user();
            if (me == null) return Reply.meta(AccountPaths.NOT_SIGNED_IN, "用户未登录", null);
            List<Map<String, Object>> mine = new ArrayList<Map<String, Object>>();
            synchronized (this) {
                List<Long> ids = collections.get(me.id);
                if (ids != null) {
                    for (Long id : ids) {
                        Map<String, Object> f = feed(id);
                        if (f != null) mine.add(f);
                    }
                }
            }
            mine.sort(Comparator.comparingLong(HomePaths::showOrder));
            return Reply.meta(0, "", page(mine, req.param("start_id", "0"), req));
        });

        // feed_id: collect (cancel=1: uncollect) a feed: meta 0 + {collected}
        s.any("/home_feed/collect_home_feed/", req -> {
            User me = req.user();
            if (me == null) return Reply.meta(AccountPaths.NOT_SIGNED_IN, "用户未登录", null);
            long id = num(feedIdOf(req));
            if (feed(id) == null) return Reply.meta(4, "内容不存在", null);
            boolean remove = req.intParam("cancel", 0) == 1;
            synchronized (this) {
                List<Long> ids = collections.computeIfAbsent(me.id, k -> new ArrayList<Long>());
                ids.remove(id);
                if (!remove) ids.add(id);
            }
            return Reply.meta(0, "", Json.obj("collected", remove ? 0 : 1));
        });

        // meta + FeedDetailEntity of feed_id (sent as "?feed_id" by PATH_HOME_FEED_INFO's "?")
        s.get("/home_feed/get_home_feed_info/", req -> {
            Map<String, Object> f = feed(num(feedIdOf(req)));
            if (f == null) return Reply.meta(4, "内容不存在", null);
            User me = req.user();
            Map<String, Object> cat = find("categories", "category_id", num(f.get("category_id")), req);
            Map<String, Object> d = new LinkedHashMap<String, Object>();
            d.put("title", f.get("title"));
            d.put("subtitle", f.get("subtitle"));
            d.put("target_url", pageUrl(f, req));
            d.put("share_target_url", pageUrl(f, req));
            d.put("detail", f.get("detail"));
            d.put("tag_id", 0);
            d.put("series_id", f.get("series_id"));
            d.put("category_id", f.get("category_id"));
            d.put("feed_type", f.get("feed_type"));
            d.put("can_share", f.get("can_share"));
            d.put("can_comment", f.get("can_comment"));
            d.put("category", cat == null ? "" : cat.get("name"));
            d.put("collected", me != null && collected(me.id, num(f.get("feed_id"))) ? 1 : 0);
            d.put("share_image_url", req.baseUrl() + "/home/images/feed.png");
            d.put("share_title", f.get("title"));
            d.put("is_share", Boolean.TRUE.equals(f.get("can_share")) ? 1 : 0);
            d.put("share_origin_image", req.baseUrl() + "/home/images/feed.png");
            return Reply.meta(0, "", d);
        });
        s.get("/home_feed/pages/{id}/", req -> {
            Map<String, Object> f = feed(num(req.pathVar("id")));
            if (f == null) return Reply.status(404, "not found");
            Reply r = Reply.text("<html><head><meta charset=\"utf-8\"><title>" + f.get("title") + "</title></head><body><h1>"
                    + f.get("title") + "</h1><p>" + f.get("detail") + "</p></body></html>");
            r.contentType = "text/html; charset=utf-8";
            return r;
        });

        // meta + FeedCommentsEntity {hot_comment_list (upvotes >= hot_upvotes, most first),
        // comment_list (newest first), current_comment_list (comment_id and its replies), total}
        s.get("/home_feed/get_home_feed_comment/", req -> {
            long feedId = num(feedIdOf(req));
            if (feed(feedId) == null) return Reply.meta(4, "内容不存在", null);
            User me = req.user();
            long focus = num(req.param("comment_id", "0"));
            int hotMin = (int) num(home().get("hot_upvotes"));
            List<Comment> all = new ArrayList<Comment>();
            synchronized (this) {
                for (Comment c : comments) if (c.feedId == feedId) all.add(c);
            }
            all.sort((a, b) -> Long.compare(b.id, a.id));
            List<Object> hot = new ArrayList<Object>();
            List<Object> latest = new ArrayList<Object>();
            List<Object> current = new ArrayList<Object>();
            List<Comment> byVotes = new ArrayList<Comment>(all);
            byVotes.sort((a, b) -> upvotes(b) - upvotes(a));
            for (Comment c : byVotes) if (upvotes(c) >= hotMin) hot.add(json(c, me));
            for (Comment c : all) {
                latest.add(json(c, me));
                if (focus > 0 && (c.id == focus || c.replyCommentId == focus)) current.add(json(c, me));
            }
            return Reply.meta(0, "", Json.obj("hot_comment_list", hot, "comment_list", latest,
                    "current_comment_list", current, "total", all.size()));
        });

        // meta + FeedCommentEntity; 4 unknown feed / reply target, 5 comments closed
        s.post("/home_feed/submit_home_feed_comment/", req -> {
            User me = req.user();
            if (me == null) return Reply.meta(AccountPaths.NOT_SIGNED_IN, "用户未登录", null);
            Map<String, Object> f = feed(num(feedIdOf(req)));
            if (f == null) return Reply.meta(4, "内容不存在", null);
            if (!Boolean.TRUE.equals(f.get("can_comment"))) return Reply.meta(5, "该内容不允许评论", null);
            String content = req.param("comment_content", "").trim();
            if (content.isEmpty()) return Reply.meta(2, "评论内容不能为空", null);
            Comment c = new Comment();
            c.feedId = num(f.get("feed_id"));
            c.userId = me.id;
            c.userName = me.name;
            c.photo = me.avatar;
            c.content = content;
            c.time = System.currentTimeMillis() / 1000;
            long replyTo = num(req.param("reply_comment_id", "0"));
            synchronized (this) {
                if (replyTo > 0) {
                    Comment target = comment(replyTo);
                    if (target == null || target.feedId != c.feedId) return Reply.meta(4, "回复的评论不存在", null);
                    c.replyCommentId = replyTo;
                    c.replyUserId = target.userId;
                    c.replyUserName = target.userName;
                }
                c.id = nextComment++;
                comments.add(c);
            }
            return Reply.meta(0, "", json(c, me));
        });

        // comment_id: meta 0 + {upvote_num}; 4 unknown comment
        s.any("/home_feed/submit_home_feed_upvote/", req -> upvote(req, true));
        s.any("/home_feed/remove_home_feed_upvote/", req -> upvote(req, false));

        // multipart pic: meta + {image_id}
        s.post("/api/mistake/reports/upload", req -> {
            User me = req.user();
            if (me == null) return Reply.meta(AccountPaths.NOT_SIGNED_IN, "用户未登录", null);
            byte[] pic = req.files.get("pic");
            if (pic == null || pic.length == 0) return Reply.meta(2, "没有上传图片", null);
            long id;
            synchronized (this) {
                id = nextImage++;
                mistakeImages.put(id, pic);
                mistakeImageOwner.put(id, me.id);
            }
            return Reply.meta(0, "", Json.obj("image_id", String.valueOf(id)));
        });

        // GET: meta + {reports:[{grade,subject,create_time,report_url}]} newest first, filtered by
        // start_time/end_time/grade/subject, page (from 1) x count (default 20)
        s.get("/api/mistake/reports", req -> {
            User me = req.user();
            if (me == null) return Reply.meta(AccountPaths.NOT_SIGNED_IN, "用户未登录", null);
            long from = num(req.param("start_time", "0"));
            long to = num(req.param("end_time", "0"));
            int grade = req.intParam("grade", 0);
            int subject = req.intParam("subject", 0);
            int count = Math.max(1, req.intParam("count", 20));
            int skip = Math.max(0, req.intParam("page", 1) - 1) * count;
            List<Object> out = new ArrayList<Object>();
            synchronized (this) {
                for (int i = reports.size() - 1; i >= 0; i--) {
                    Report r = reports.get(i);
                    if (r.userId != me.id || (from > 0 && r.time < from) || (to > 0 && r.time > to)
                            || (grade > 0 && r.grade != grade) || (subject > 0 && r.subject != subject)) continue;
                    if (skip-- > 0) continue;
                    if (out.size() == count) break;
                    out.add(Json.obj("grade", r.grade, "subject", r.subject, "create_time", r.time,
                            "report_url", reportUrl(r, req)));
                }
            }
            return Reply.meta(0, "", Json.obj("reports", out));
        });
        // POST: grade, subject, source, image_search_id_list (the uploaded image ids as a JSON
        // array of strings, UploadImgAdapter.toJson): meta + {report_url}; 2 no images, 4 an id not uploaded by the user
        s.post("/api/mistake/reports", req -> {
            User me = req.user();
            if (me == null) return Reply.meta(AccountPaths.NOT_SIGNED_IN, "用户未登录", null);
            Report r = new Report();
            r.userId = me.id;
            r.grade = req.intParam("grade", 0);
            r.subject = req.intParam("subject", 0);
            r.time = System.currentTimeMillis() / 1000;
            synchronized (this) {
                for (String id : req.param("image_search_id_list", "").split("[\\[\\]\"#,;\\s]+")) {
                    if (id.isEmpty()) continue;
                    Long owner = mistakeImageOwner.get(num(id));
                    if (owner == null || owner != me.id) return Reply.meta(4, "图片不存在", null);
                    r.images.add(id);
                }
                if (r.images.isEmpty()) return Reply.meta(2, "请先上传错题图片", null);
                r.id = nextReport++;
                reports.add(r);
            }
            return Reply.meta(0, "", Json.obj("report_url", reportUrl(r, req)));
        });
        s.get("/api/mistake/reports/{id}/page", req -> {
            Report r;
            synchronized (this) {
                long id = num(req.pathVar("id"));
                r = null;
                for (Report x : reports) if (x.id == id) r = x;
            }
            if (r == null) return Reply.status(404, "not found");
            String text = String.valueOf(home().get("report_page")).replace("{grade}", String.valueOf(r.grade))
                    .replace("{subject}", String.valueOf(r.subject)).replace("{count}", String.valueOf(r.images.size()))
                    .replace("{time}", new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date(r.time * 1000)));
            Reply page = Reply.text("<html><head><meta charset=\"utf-8\"></head><body><p>" + text + "</p></body></html>");
            page.contentType = "text/html; charset=utf-8";
            return page;
        });

        // actions (and msgs), kept in order: meta 0; 2 no actions
        s.post("/white_board/appointment/event_tracking/", req -> {
            String actions = req.param("actions", "");
            if (actions.isEmpty()) return Reply.meta(2, "参数错误", null);
            User me = req.user();
            synchronized (this) {
                events.add(Json.obj("action", actions, "msg", req.param("msgs", ""), "user_id", me == null ? 0 : me.id));
            }
            return Reply.meta(0, "", null);
        });
    }

    private Reply upvote(Request req, boolean add) {
        User me = req.user();
        if (me == null) return Reply.meta(AccountPaths.NOT_SIGNED_IN, "用户未登录", null);
        synchronized (this) {
            Comment c = comment(num(req.param("comment_id", "0")));
            if (c == null) return Reply.meta(4, "评论不存在", null);
            if (add) c.upvoters.add(me.id);
            else c.upvoters.remove(me.id);
            return Reply.meta(0, "", Json.obj("upvote_num", upvotes(c), "is_upvoted", add));
        }
    }

    private static Map<String, Object> home() {
        return Data.object("home.json");
    }

    private static String feedIdOf(Request req) {
        return req.param("feed_id", req.param("?feed_id", "0"));
    }

    private static long num(Object o) {
        if (o instanceof Number) return ((Number) o).longValue();
        try {
            return o == null ? 0 : Long.parseLong(o.toString().trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static Map<String, Object> feed(long id) {
        for (Object o : PracticePaths.list(home().get("feeds"))) {
            Map<String, Object> f = PracticePaths.map(o);
            if (num(f.get("feed_id")) == id) return f;
        }
        return null;
    }

    /** feeds of data order; show_order is the position (1, 2, ...) */
    private static List<Map<String, Object>> feedsWhere(String key, long id) {
        List<Map<String, Object>> out = new ArrayList<Map<String, Object>>();
        for (Object o : PracticePaths.list(home().get("feeds"))) {
            Map<String, Object> f = PracticePaths.map(o);
            if (key == null || num(f.get(key)) == id) out.add(f);
        }
        return out;
    }

    private static Map<String, Object> find(String list, String key, long id, Request req) {
        for (Object o : PracticePaths.list(home().get(list))) {
            Map<String, Object> m = PracticePaths.map(o);
            if (num(m.get(key)) == id) return PracticePaths.map(Data.withBase(m, req.baseUrl()));
        }
        return null;
    }

    /** the FeedInfo entities after the cursor (a show_order; "0" = from the start) */
    private List<Object> page(List<Map<String, Object>> feeds, String after, Request req) {
        int size = (int) num(home().get("page_size"));
        long cursor = num(after);
        List<Object> out = new ArrayList<Object>();
        for (Map<String, Object> f : feeds) {
            long order = showOrder(f);
            if (order <= cursor) continue;
            if (out.size() == size) break;
            out.add(info(f, req));
        }
        return out;
    }

    private static long showOrder(Map<String, Object> f) {
        List<Object> all = PracticePaths.list(home().get("feeds"));
        for (int i = 0; i < all.size(); i++) {
            if (num(PracticePaths.map(all.get(i)).get("feed_id")) == num(f.get("feed_id"))) return i + 1;
        }
        return 0;
    }

    private Map<String, Object> info(Map<String, Object> f, Request req) {
        String img = req.baseUrl() + "/home/images/feed.png";
        Map<String, Object> basic = new LinkedHashMap<String, Object>();
        basic.put("feed_id", f.get("feed_id"));
        basic.put("title", f.get("title"));
        basic.put("subtitle", f.get("subtitle"));
        basic.put("target_url", pageUrl(f, req));
        basic.put("share_target_url", pageUrl(f, req));
        basic.put("layout_style", f.get("layout_style"));
        basic.put("feed_type", f.get("feed_type"));
        basic.put("show_order", String.valueOf(showOrder(f)));
        basic.put("on_off", 1);
        basic.put("attached_label", "");
        basic.put("platform", 0);
        basic.put("share_image_url", img);
        basic.put("can_comment", f.get("can_comment"));
        Map<String, Object> m = new LinkedHashMap<String, Object>();
        m.put("category", find("categories", "category_id", num(f.get("category_id")), req));
        m.put("series", find("series", "series_id", num(f.get("series_id")), req));
        m.put("feed_basic", basic);
        int n = num(f.get("layout_style")) == 2 ? 3 : 1;
        List<Object> images = new ArrayList<Object>();
        for (int i = 0; i < n; i++) {
            images.add(Json.obj("image_id", i + 1, "image_url", img, "target_url", pageUrl(f, req),
                    "is_playable_source", num(f.get("feed_type")) == 2 ? 1 : 0, "width", 320, "height", 200,
                    "title", f.get("title")));
        }
        m.put("image_info_list", images);
        return m;
    }

    private static String pageUrl(Map<String, Object> f, Request req) {
        return req.baseUrl() + "/home_feed/pages/" + f.get("feed_id") + "/";
    }

    private synchronized boolean collected(long userId, long feedId) {
        List<Long> ids = collections.get(userId);
        return ids != null && ids.contains(feedId);
    }

    private Comment comment(long id) {
        for (Comment c : comments) if (c.id == id) return c;
        return null;
    }

    private static int upvotes(Comment c) {
        return c.seedUpvotes + c.upvoters.size();
    }

    private Map<String, Object> json(Comment c, User me) {
        Map<String, Object> m = new LinkedHashMap<String, Object>();
        m.put("comment_id", c.id);
        m.put("feed_id", String.valueOf(c.feedId));
        m.put("reply_comment_id", c.replyCommentId);
        m.put("comment_content", c.content);
        m.put("comment_time", c.time);
        m.put("is_deleted", false);
        m.put("upvote_num", upvotes(c));
        m.put("is_upvoted", me != null && c.upvoters.contains(me.id));
        m.put("reply_user_id", c.replyUserId);
        m.put("reply_user_name", c.replyUserName);
        m.put("user_id", c.userId);
        m.put("user_name", c.userName);
        m.put("user_photo_url", c.photo);
        return m;
    }

    private static String reportUrl(Report r, Request req) {
        return req.baseUrl() + "/api/mistake/reports/" + r.id + "/page";
    }
}
