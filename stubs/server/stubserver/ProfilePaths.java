package stubserver;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Profile and friends: the following / fans lists (ViewFriendsFragment, SeekHelpActivity) from the
 * follow relations /attention/ keeps (user extra "follows:{id}"), the post supplement of
 * ModifyPostHelper, and the avatar upload of ChangeUserPhotoTask.
 */
final class ProfilePaths implements Paths {
    static final int PAGE = 20;
    static final int FOLLOWING = 1;
    static final int FANS = 2;

    private final Map<Long, byte[]> photos = new LinkedHashMap<Long, byte[]>();

    @Override
    public synchronized void reset() {
        photos.clear();
    }

    @Override
    public void register(StubServer s) {
        reset();
        // [{status:0}, [user]]: whom other_user_id (else me) follows (1) or who follows them (2),
        // by user id, those after last_user_id, PAGE a page
        s.post("/get_related_users/", req -> {
            User me = req.user();
            long ofId = req.intParam("other_user_id", 0);
            if (ofId <= 0 && me == null) return Reply.legacy(AccountPaths.NOT_SIGNED_IN, "用户未登录");
            User of = ofId > 0 ? s.users().byId(ofId) : me;
            if (of == null) return Reply.legacy(4, "用户不存在");
            int type = req.intParam("relationship_type", FOLLOWING);
            if (type != FOLLOWING && type != FANS) return Reply.legacy(2, "参数错误");
            long last = req.intParam("last_user_id", 0);
            List<Object> out = new ArrayList<Object>();
            for (User u : s.users().all()) {
                if (u == of || (last > 0 && u.id <= last)) continue;
                boolean related = type == FOLLOWING
                        ? Boolean.TRUE.equals(of.extra.get("follows:" + u.id))
                        : Boolean.TRUE.equals(u.extra.get("follows:" + of.id));
                if (!related) continue;
                Map<String, Object> j = u.toJson();
                j.remove("telephone");
                j.remove("qq");
                j.put("account_balance", 0);
                j.put("relation_type", me == null ? 1 : me == u ? 1 : UserPaths.relation(me, u));
                out.add(j);
            }
            out.sort((a, b) -> Long.compare(((Number) ((Map<?, ?>) a).get("user_id")).longValue(),
                    ((Number) ((Map<?, ?>) b).get("user_id")).longValue()));
            return Reply.ok(out.size() > PAGE ? new ArrayList<Object>(out.subList(0, PAGE)) : out);
        });

        // the asker adds to a post: title (the whole new text), reward (raising it takes the
        // difference from the coins: 24 short), seek_help "#id#id" (must be users); 2 not the
        // asker, 3 reward lowered, 4 unknown post
        s.post("/image_search/modify_post/", req -> {
            User me = req.user();
            if (me == null) return Reply.legacy(AccountPaths.NOT_SIGNED_IN, "用户未登录");
            SquarePaths.Post p = s.area(SquarePaths.class).post(req.intParam("post_id", -1));
            if (p == null) return Reply.legacy(4, "帖子不存在");
            if (p.userId != me.id) return Reply.legacy(2, "只能修改自己的帖子");
            for (String id : req.param("seek_help", "").split("#")) {
                if (id.isEmpty()) continue;
                try {
                    if (s.users().byId(Long.parseLong(id)) == null) return Reply.legacy(4, "求助的好友不存在");
                } catch (NumberFormatException e) {
                    return Reply.legacy(4, "求助的好友不存在");
                }
            }
            int reward = Math.min(50, req.intParam("reward", p.reward));
            synchronized (p) {
                if (reward < p.reward) return Reply.legacy(3, "悬赏不能减少");
                synchronized (me) {
                    if (me.coins < reward - p.reward) return Reply.legacy(24, "学币不足");
                    me.coins -= reward - p.reward;
                }
                p.reward = reward;
                if (req.has("title")) p.title = req.param("title");
            }
            return Reply.legacy(0, "修改成功");
        });

        // multipart user_photo: 0 + {user_photo_url}, the image then served at /user/photos/{id}
        s.post("/change_user_photo/", req -> {
            User me = req.user();
            if (me == null) return Reply.legacy(AccountPaths.NOT_SIGNED_IN, "用户未登录");
            byte[] img = req.files.get("user_photo");
            if (img == null || img.length == 0) return Reply.legacy(2, "没有上传图片");
            long version;
            synchronized (this) {
                photos.put(me.id, img);
                version = System.currentTimeMillis();
            }
            me.avatar = req.baseUrl() + "/user/photos/" + me.id + "?v=" + version;
            return Reply.ok(Json.obj("user_photo_url", me.avatar));
        });
        s.get("/user/photos/{id}", req -> {
            byte[] img;
            synchronized (this) {
                img = photos.get(Long.parseLong(req.pathVar("id").replaceAll("\\D", "0")));
            }
            if (img == null) return Reply.status(404, "not found");
            return Reply.bytes(img, img.length > 3 && img[1] == 'P' && img[2] == 'N' ? "image/png" : "image/jpeg");
        });
    }
}
