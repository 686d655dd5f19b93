package stubserver;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The question square. Posts (basicclass.Post(JSONObject) keys) and their
 * comments (Discussion(JSONObject) keys) are seeded from data/posts.json and grow by
 * submit_post (from a photo search) and direct_submit_post (multipart "pic"). A post's reward
 * is taken from the asker's coins when it is posted (status 24 with the pay choice when the
 * coins are short) and goes to the answerer whose answer is adopted (comment_feedback), who is
 * also sent a type-5 message. Lists are newest first, 10 a page.
 */
final class SquarePaths implements Paths {
    static final int PAGE = 10;
    static final int TARGET_HOMEWORK = 3;
    static final int SEEK_TEACHER = 1;

    static final class Post {
        long id;
        long userId;
        String title;
        String grade;
        String subject;
        int reward;
        long time;
        byte[] image;
        int district = 1;
        /** post_target: 1 a question (asking a teacher), 2 a 开小差 share, 3 homework */
        int target = SEEK_TEACHER;
        String filteredTag = "";
        /** the adopted answerer, 0 while unsolved */
        long adopted;
        final List<Map<String, Object>> comments = new ArrayList<Map<String, Object>>();
    }

    private StubServer server;
    private final Map<Long, Post> posts = new LinkedHashMap<Long, Post>();
    private long nextPost;
    private long nextComment;

    @Override
    public synchronized void reset() {
        posts.clear();
        nextPost = 5101;
        nextComment = 9101;
        Map<String, Object> data = Data.object("posts.json");
        long now = System.currentTimeMillis() / 1000;
        for (Object o : PracticePaths.list(data.get("posts"))) {
            Map<String, Object> m = PracticePaths.map(o);
            Post p = new Post();
            p.id = num(m.get("post_id"));
            p.userId = num(m.get("user_id"));
            p.title = String.valueOf(m.get("title"));
            p.grade = String.valueOf(m.get("grade"));
            p.subject = String.valueOf(m.get("subject"));
            p.reward = (int) num(m.get("reward"));
            p.time = now - num(m.get("minutes_ago")) * 60;
            p.image = Data.bytes(String.valueOf(m.get("image_file")));
            p.district = (int) num(m.get("district"));
            if (m.get("target") != null) p.target = (int) num(m.get("target"));
            for (Object c : PracticePaths.list(m.get("comments"))) {
                Map<String, Object> cm = PracticePaths.map(c);
                p.comments.add(Json.obj("comment_id", num(cm.get("comment_id")), "user_id", num(cm.get("user_id")),
                        "content", cm.get("content"), "time", now - num(cm.get("minutes_ago")) * 60));
            }
            posts.put(p.id, p);
        }
    }

    @Override
    public void register(StubServer s) {
        this.server = s;
        reset();

        // legacy [{status}, [posts]]: grade/subject (所有年级/所有学科 = any), post_district (2 =
        // the 晒一晒 district, else the main one), oldest_post_id on load-more (type 2),
        // friend_post=1 only the people the user follows
        s.any("/image_search/get_posts/", req -> {
            String grade = req.param("grade", "");
            String subject = req.param("subject", "");
            int district = req.intParam("post_district", 1) == 2 ? 2 : 1;
            long oldest = req.intParam("type", 1) == 2 ? req.intParam("oldest_post_id", 0) : 0;
            boolean friends = req.intParam("friend_post", 0) == 1;
            // One user's page (ViewPostsOfACertainUserFragment): post_type 1 the posts they asked,
            // 2 the posts they answered (commented on), in every district.
            long given = req.intParam("given_user_id", 0);
            int postType = req.intParam("post_type", 1);
            User me = req.user();
            List<Object> out = new ArrayList<Object>();
            synchronized (this) {
                for (Post p : newestFirst()) {
                    if (out.size() >= PAGE) break;
                    if (oldest > 0 && p.id >= oldest) continue;
                    if (given > 0 && postType == 1 && p.userId != given) continue;
                    if (given > 0 && postType == 2 && !commented(p, given)) continue;
                    if (given <= 0 && p.district != district) continue;
                    if (!grade.isEmpty() && !grade.startsWith("所有") && !grade.equals(p.grade)) continue;
                    if (!subject.isEmpty() && !subject.startsWith("所有") && !subject.equals(p.subject)) continue;
                    if (friends && (me == null || !Boolean.TRUE.equals(me.extra.get("follows:" + p.userId)))) continue;
                    out.add(postJson(p, req));
                }
            }
            return Reply.ok(out);
        });

        // {"status":0,"data":[posts that have answers]}, older than last_post_id when given
        s.any("/post/get_answered_posts/", req -> {
            long last = req.intParam("last_post_id", 0);
            List<Object> out = new ArrayList<Object>();
            synchronized (this) {
                for (Post p : newestFirst()) {
                    if (out.size() >= PAGE) break;
                    if ((last > 0 && p.id >= last) || p.comments.isEmpty()) continue;
                    out.add(postJson(p, req));
                }
            }
            return Reply.flat(0, "", out);
        });

        // {"status":0,"data":[FlyingInfo]}: the latest answers, newest first
        s.any("/post/get_flying_info/", req -> {
            List<Map<String, Object>> events = new ArrayList<Map<String, Object>>();
            synchronized (this) {
                for (Post p : posts.values()) {
                    for (Map<String, Object> c : p.comments) {
                        Map<String, Object> a = author(num(c.get("user_id")), req);
                        boolean adopted = p.adopted == num(c.get("user_id"));
                        events.add(Json.obj("time", c.get("time"), "user_id", a.get("user_id"), "user_name", a.get("user_name"),
                                "photo_url", a.get("user_photo_url"),
                                "content", (adopted ? "的回答被采纳，获得" + p.reward + "学币" : "回答了一道" + p.subject + "题"),
                                "highlight_content", p.subject, "time_str", ago(num(c.get("time"))),
                                "adopted_status", adopted ? 1 : 0, "user_certify", a.get("user_certify"),
                                "user_star", a.get("user_star"), "gold_teacher", "", "siyecao_url", ""));
                    }
                }
            }
            events.sort((x, y) -> Long.compare(num(y.get("time")), num(x.get("time"))));
            List<Object> out = new ArrayList<Object>();
            for (int i = 0; i < events.size() && i < PAGE; i++) {
                events.get(i).remove("time");
                out.add(events.get(i));
            }
            return Reply.flat(0, "", out);
        });

        s.any("/image_search/get_post/", req -> {
            synchronized (this) {
                Post p = posts.get((long) req.intParam("post_id", -1));
                if (p == null) return Reply.legacy(4, "问题不存在");
                return Reply.ok(postJson(p, req));
            }
        });

        // legacy [{status}, [comments]] newest first: type 1 those newer than latest_comment_id,
        // type 2 those older than oldest_comment_id
        s.any("/image_search/get_post_comments/", req -> {
            int type = req.intParam("type", 1);
            long latest = req.intParam("latest_comment_id", 0);
            long oldest = req.intParam("oldest_comment_id", 0);
            List<Object> out = new ArrayList<Object>();
            synchronized (this) {
                Post p = posts.get((long) req.intParam("post_id", -1));
                if (p == null) return Reply.legacy(4, "问题不存在");
                for (int i = p.comments.size() - 1; i >= 0 && out.size() < 20; i--) {
                    Map<String, Object> c = p.comments.get(i);
                    long id = num(c.get("comment_id"));
                    if (type == 2 ? (oldest > 0 && id >= oldest) : id <= latest) continue;
                    Map<String, Object> a = author(num(c.get("user_id")), req);
                    out.add(Json.obj("user_id", a.get("user_id"), "user_name", a.get("user_name"),
                            "user_photo_url", a.get("user_photo_url"), "user_certify", a.get("user_certify"),
                            "user_star", a.get("user_star"), "comment_id", id, "image_thumbnail_urls", "",
                            "image_urls", "", "audios", "", "comment_content", c.get("content"),
                            "comment_time", ago(num(c.get("time"))),
                            "status", p.adopted == num(c.get("user_id")) ? 1 : 0, "comment_num", 0));
                }
            }
            return Reply.ok(out);
        });

        s.any("/image_search/submit_post/", req -> {
            User me = req.user();
            if (me == null) return Reply.legacy(AccountPaths.NOT_SIGNED_IN, "用户未登录");
            SearchPaths.Search se = s.area(SearchPaths.class).search(req.intParam("image_search_id", -1));
            if (se == null) return Reply.legacy(4, "搜索记录不存在");
            return submit(req, me, se.image);
        });

        // {"status":0,"data":{pay,consume,coupon}} (SeekTeacherResult, amounts in fen): the
        // user's balance, the price of asking a teacher, the new-user coupon until it is used
        s.any("/post/pre_seek_for_help/", req -> {
            User me = req.user();
            if (me == null) return Reply.flat(AccountPaths.NOT_SIGNED_IN, "用户未登录", "");
            Map<String, Object> seek = PracticePaths.map(Data.object("posts.json").get("seek_teacher"));
            long price = num(seek.get("price_fen"));
            Map<String, Object> data = Json.obj(
                    "pay", Json.obj("title", "账户余额", "content", PayPaths.fen(me.cash) / 100.0 + "元", "money", PayPaths.fen(me.cash)),
                    "consume", Json.obj("title", "本次求助", "content", price / 100.0 + ",元", "money", price));
            Map<String, Object> coupon = coupon(me);
            if (coupon != null) data.put("coupon", coupon);
            return Reply.flat(0, "", data);
        });

        s.post("/image_search/direct_submit_post/", req -> {
            User me = req.user();
            if (me == null) return Reply.legacy(AccountPaths.NOT_SIGNED_IN, "用户未登录");
            byte[] pic = req.files.get("pic");
            if (pic == null || pic.length == 0) return Reply.legacy(4, "没有上传图片");
            return submit(req, me, pic);
        });

        s.get("/post/images/{id}", req -> {
            synchronized (this) {
                Post p = posts.get(num(parse(req.pathVar("id"))));
                if (p == null || p.image == null) return Reply.status(404, "");
                return Reply.bytes(p.image, "image/png");
            }
        });

        s.get("/post/share/{id}/", req -> {
            synchronized (this) {
                Post p = posts.get(num(parse(req.pathVar("id"))));
                if (p == null) return Reply.status(404, "");
                Reply r = Reply.text("<html><body><h3>" + p.title + "</h3><p>" + p.comments.size() + "个回答</p><img src=\""
                        + req.baseUrl() + "/post/images/" + p.id + "\"/></body></html>");
                r.contentType = "text/html; charset=utf-8";
                return r;
            }
        });

        // {"status":0,"msg":..,"data":{homework_remain}}: the daily quota less today's homework posts
        s.any("/answer/get_student_homework_remain/", req -> {
            User me = req.user();
            if (me == null) return Reply.flat(AccountPaths.NOT_SIGNED_IN, "用户未登录", Json.obj("homework_remain", 0));
            int quota = (int) num(Data.object("posts.json").get("homework_quota"));
            return Reply.flat(0, "", Json.obj("homework_remain", Math.max(0, quota - homeworkToday(me))));
        });

        // an answer to a post (view.ReplyView, multipart): post_id, content (comment_content
        // also taken); flat {status, msg, comment_id}; the asker gets a type-3 message
        s.any("/image_search/submit_comment/", req -> comment(req, false));
        // a reply inside the asker-answerer thread (ChatActivity's reply box): post_id, content,
        // reply_to (the other side's user id); flat {status, msg, comment_id}
        s.any("/image_search/submit_comment_for_dialogue/", req -> comment(req, true));

        // adopt the answer of reply_user_id: 0 + {in_my_notebook}; 1 not signed in, 2 not the
        // asker, 4 no such post / no answer by that user, 5 adopted already
        s.any("/image_search/comment_feedback/", req -> {
            User me = req.user();
            if (me == null) return Reply.legacy(AccountPaths.NOT_SIGNED_IN, "用户未登录");
            long answerer = req.intParam("reply_user_id", -1);
            Post p;
            synchronized (this) {
                p = posts.get((long) req.intParam("post_id", -1));
                if (p == null) return Reply.legacy(4, "问题不存在");
                if (p.userId != me.id) return Reply.legacy(2, "只有提问者可以采纳");
                if (p.adopted != 0) return Reply.legacy(5, "已经采纳过答案了");
                boolean answered = false;
                for (Map<String, Object> c : p.comments) answered |= num(c.get("user_id")) == answerer;
                if (!answered) return Reply.legacy(4, "该用户没有回答");
                p.adopted = answerer;
            }
            me.addCount("adoption_num", 1);
            User a = s.users().byId(answerer);
            if (a != null) {
                synchronized (a) {
                    a.coins += p.reward;
                }
                TaskPaths.bump(a, "adopted_num");
                Map<String, Object> content = postJson(p, req);
                content.put("reply_user_id", me.id);
                content.put("reply_user_name", me.name);
                content.put("reply_user_photo_url", me.avatar);
                content.put("target", messageTarget(p));
                s.area(MessagePaths.class).send(a.id, MessagePaths.ACCEPTED, content);
            }
            return Reply.ok(Json.obj("in_my_notebook", 0));
        });
    }

    private Reply comment(Request req, boolean dialogue) {
        User me = req.user();
        if (me == null) return Reply.flat(AccountPaths.NOT_SIGNED_IN, "用户未登录", null);
        String text = req.param("content", req.param("comment_content", "")).trim();
        if (text.isEmpty()) return Reply.flat(2, "回答内容不能为空", null);
        Post p;
        long id;
        synchronized (this) {
            p = posts.get((long) req.intParam("post_id", -1));
            if (p == null) return Reply.flat(4, "问题不存在", null);
            id = nextComment++;
            Map<String, Object> c = Json.obj("comment_id", id, "user_id", me.id, "content", text,
                    "time", System.currentTimeMillis() / 1000);
            if (dialogue) c.put("reply_to", (long) req.intParam("reply_to", 0));
            p.comments.add(c);
        }
        if (!dialogue) TaskPaths.bump(me, "participated_post_num");
        if (p.userId != me.id && server.users().byId(p.userId) != null) {
            Map<String, Object> content = postJson(p, req);
            content.put("reply_user_id", me.id);
            content.put("reply_user_name", me.name);
            content.put("reply_user_photo_url", me.avatar);
            content.put("comment_content", text);
            content.put("target", messageTarget(p));
            server.area(MessagePaths.class).send(p.userId, MessagePaths.POST_REPLY, content);
        }
        return Reply.json(Json.obj("status", 0, "msg", "", "comment_id", id));
    }

    /**
     * A new post from the signed-in user: the reward (0-50) is taken from the coins; when they
     * are short, 24 + {credit_balance, money_balance, credit_cost, money_cost, type} (the pay
     * choice of SubmitPostHelper); a homework post beyond the day's quota is 6.
     */
    private Reply submit(Request req, User me, byte[] image) {
        int reward = Math.max(0, Math.min(50, req.intParam("reward", 0)));
        int target = req.intParam("target", SEEK_TEACHER);
        if (target == TARGET_HOMEWORK
                && homeworkToday(me) >= num(Data.object("posts.json").get("homework_quota"))) {
            return Reply.legacy(6, "今天的作业批改次数已用完");
        }
        // cost_flag: 0 coins, else the pay dialog's choice: 1 coins (积分), 2 the balance
        int costFlag = req.intParam("cost_flag", 0);
        int moneyCost = reward * (int) num(Data.object("posts.json").get("coin_price_fen"));
        Map<String, Object> seek = PracticePaths.map(Data.object("posts.json").get("seek_teacher"));
        // a paid question to teachers (target 1, is_free 0) costs the price, less the user's coupon
        boolean paid = target == SEEK_TEACHER && req.intParam("is_free", 1) == 0;
        Map<String, Object> coupon = paid ? coupon(me) : null;
        long couponId = req.intParam("coupon_id", 0);
        if (paid && couponId != 0 && (coupon == null || num(coupon.get("coupon_id")) != couponId)) {
            return Reply.legacy(28, "优惠券已经被使用");
        }
        int price = paid ? (int) Math.max(0, num(seek.get("price_fen")) - (couponId != 0 ? num(coupon.get("money")) : 0)) : 0;
        synchronized (me) {
            if (paid && PayPaths.fen(me.cash) < price) return Reply.legacy(6, "余额不足");
            if (costFlag == 2) {
                if (PayPaths.fen(me.cash) < moneyCost + price) return Reply.legacy(6, "余额不足");
                me.cash -= moneyCost / 100.0;
            } else if (costFlag == 1 && me.coins < reward) {
                return Reply.legacy(15, "积分不足");
            } else if (me.coins < reward) {
                return Reply.legacy(24, "学币不足", Json.obj("credit_balance", me.coins, "money_balance", PayPaths.fen(me.cash),
                        "credit_cost", reward, "money_cost", moneyCost, "type", 3));
            } else {
                me.coins -= reward;
            }
            me.cash -= price / 100.0;
            if (couponId != 0) me.extra.put("seek_coupon_used", Boolean.TRUE);
        }
        Post p = new Post();
        synchronized (this) {
            p.id = nextPost++;
            p.userId = me.id;
            p.title = req.param("title", "");
            p.grade = req.param("grade", "");
            p.subject = req.param("subject", "");
            p.reward = reward;
            p.time = System.currentTimeMillis() / 1000;
            p.image = image;
            p.target = target;
            // a 开小差 share is listed in its own district (post_district 2)
            p.district = target == 2 ? 2 : 1;
            p.filteredTag = req.param("filtered_tag", "");
            posts.put(p.id, p);
        }
        TaskPaths.bump(me, "post_num");
        return Reply.ok(Json.obj("post_id", p.id));
    }

    /** where a reply or adoption message opens the post in the app: 1 the chat (a question to teachers), 2 the board */
    private static int messageTarget(Post p) {
        return p.target == SEEK_TEACHER ? 1 : 2;
    }

    /** the new-user coupon (coupon_id, money, content) while the user has not used it, else null */
    private static Map<String, Object> coupon(User me) {
        if (Boolean.TRUE.equals(me.extra.get("seek_coupon_used"))) return null;
        Object c = PracticePaths.map(Data.object("posts.json").get("seek_teacher")).get("new_user_coupon");
        return c == null ? null : PracticePaths.map(c);
    }

    private synchronized int homeworkToday(User me) {
        String today = new SimpleDateFormat("yyyyMMdd").format(new Date());
        SimpleDateFormat f = new SimpleDateFormat("yyyyMMdd");
        int n = 0;
        for (Post p : posts.values()) {
            if (p.userId == me.id && p.target == TARGET_HOMEWORK && f.format(new Date(p.time * 1000)).equals(today)) n++;
        }
        return n;
    }

    /** one post, or null (read by QuestionPaths for the dialogue and per-user comment lists) */
    synchronized Post post(long id) {
        return posts.get(id);
    }

    /** a user's posts, newest first, one page (another user's page: /get_other_user_info/) */
    synchronized List<Object> postsOf(long userId, Request req) {
        List<Object> out = new ArrayList<Object>();
        for (Post p : newestFirst()) {
            if (p.userId == userId && out.size() < PAGE) out.add(postJson(p, req));
        }
        return out;
    }

    private List<Post> newestFirst() {
        List<Post> l = new ArrayList<Post>(posts.values());
        l.sort((a, b) -> Long.compare(b.id, a.id));
        return l;
    }

    private static boolean commented(Post p, long userId) {
        for (Map<String, Object> c : p.comments) {
            if (num(c.get("user_id")) == userId) return true;
        }
        return false;
    }

    private Map<String, Object> postJson(Post p, Request req) {
        Map<String, Object> a = author(p.userId, req);
        String img = req.baseUrl() + "/post/images/" + p.id;
        int[] size = p.image == null ? null : SearchPaths.size(p.image);
        Map<String, Object> m = Json.obj("post_target", p.target, "user_id", a.get("user_id"),
                "user_name", a.get("user_name"), "user_photo_url", a.get("user_photo_url"),
                "user_certify", a.get("user_certify"), "user_star", a.get("user_star"),
                "post_id", p.id, "thumbnail_url", img, "photo_url", img, "post_title", p.title,
                "publish_time", ago(p.time), "publish_time_int", p.time, "reward", p.reward,
                "comment_num", p.comments.size(), "grade", p.grade, "subject", p.subject, "is_top", 0,
                "shared_url", req.baseUrl() + "/post/share/" + p.id + "/", "status", p.adopted != 0 ? 0 : 1,
                "filtered_tag", p.filteredTag);
        if (size != null) m.put("image_ratio", Json.write(Json.obj("width", size[0], "height", size[1])));
        return m;
    }

    /** a registered user's public block, else a seed author of data/posts.json */
    Map<String, Object> author(long id, Request req) {
        User u = server.users().byId(id);
        if (u != null) {
            return Json.obj("user_id", u.id, "user_name", u.name, "user_photo_url", u.avatar,
                    "user_certify", u.count("user_certify"), "user_star", u.count("user_star"));
        }
        for (Object o : PracticePaths.list(Data.object("posts.json").get("authors"))) {
            Map<String, Object> a = PracticePaths.map(o);
            if (num(a.get("user_id")) == id) return PracticePaths.map(Data.withBase(a, req.baseUrl()));
        }
        return Json.obj("user_id", id, "user_name", "用户" + id, "user_photo_url", "", "user_certify", 0, "user_star", 0);
    }

    static String ago(long time) {
        long s = System.currentTimeMillis() / 1000 - time;
        if (s < 60) return "刚刚";
        if (s < 3600) return s / 60 + "分钟前";
        if (s < 86400) return s / 3600 + "小时前";
        return new SimpleDateFormat("MM-dd").format(new Date(time * 1000));
    }

    static long num(Object o) {
        return o instanceof Number ? ((Number) o).longValue() : -1;
    }

    private static Long parse(String s) {
        try {
            return Long.parseLong(s);
        } catch (Exception e) {
            return -1L;
        }
    }
}
