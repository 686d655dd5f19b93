package stubserver;

import java.util.Map;

/**
 * The signed-in user's own data: /get_user_info/ (GetUserInfoTask, legacy [{status}, {user}]),
 * the student account with lesson periods (PersonalityFragment.fetchPeriodsInfo, meta + data
 * PeriodsInfoBody), the profile edits of PersonalityDetailActivity, other users' info and
 * following.
 */
final class UserPaths implements Paths {
    @Override
    public void register(StubServer s) {
        s.any("/get_user_info/", req -> {
            User me = req.user();
            return me == null ? Reply.legacy(AccountPaths.NOT_SIGNED_IN, "用户未登录") : Reply.ok(me.toJson());
        });

        // {"meta":{..},"data":{"periods":{"tutored":{num,description},"not_tutored":{..}},"report":bool}}
        s.get("/white_board/appointment/student/account/", req -> {
            User me = req.user();
            if (me == null) {
                return Reply.meta(AccountPaths.NOT_SIGNED_IN, "用户未登录", null);
            }
            Map<String, Object> periods = Json.obj(
                    "tutored", Json.obj("num", me.count("tutored_periods"), "description", "已上课时"),
                    "not_tutored", Json.obj("num", me.count("remain_periods"), "description", "剩余课时"));
            return Reply.meta(0, "", Json.obj("periods", periods, "report", me.count("reports") > 0));
        });

        s.post("/change_user_name/", req -> {
            User me = req.user();
            if (me == null) return Reply.legacy(AccountPaths.NOT_SIGNED_IN, "用户未登录");
            String name = req.param("new_user_name", "").trim();
            if (name.isEmpty() || name.length() > 16) {
                return Reply.legacy(2, "昵称长度应为1-16个字");
            }
            for (User u : s.users().all()) {
                if (u != me && name.equals(u.name)) return Reply.legacy(4, "该昵称已被使用");
            }
            me.name = name;
            return Reply.ok();
        });
        s.post("/change_user_real_name/", req -> {
            User me = req.user();
            if (me == null) return Reply.legacy(AccountPaths.NOT_SIGNED_IN, "用户未登录");
            String name = req.param("new_user_real_name", "").trim();
            if (name.isEmpty() || name.length() > 10) {
                return Reply.legacy(2, "姓名长度应为1-10个字");
            }
            me.realName = name;
            return Reply.ok();
        });
        // one field per call, named by the parameter: gender, identity, grade, qq, birth_date
        s.post("/change_user_info/", req -> {
            User me = req.user();
            if (me == null) return Reply.legacy(AccountPaths.NOT_SIGNED_IN, "用户未登录");
            if (req.has("gender")) {
                me.gender = req.param("gender");
            } else if (req.has("identity")) {
                me.identity = req.param("identity");
            } else if (req.has("grade")) {
                me.grade = req.param("grade");
            } else if (req.has("qq")) {
                String qq = req.param("qq");
                if (!qq.matches("\\d{5,12}")) return Reply.legacy(2, "QQ号格式不正确");
                me.qq = qq;
            } else if (req.has("birth_date")) {
                String date = req.param("birth_date");
                if (!date.matches("(19|20)\\d{2}(0[1-9]|1[0-2])(0[1-9]|[12]\\d|3[01])")) {
                    return Reply.legacy(2, "日期格式不正确");
                }
                me.birthday = date;
                Map<String, Object> u = me.toJson();
                return Reply.ok(Json.obj("age", u.get("age"), "constellation", u.get("constellation")));
            } else {
                return Reply.legacy(2, "没有要修改的信息");
            }
            return Reply.ok();
        });

        s.any("/get_other_user_info/", req -> {
            User other = s.users().byId(req.intParam("other_user_id", -1));
            if (other == null) return Reply.legacy(4, "用户不存在");
            Map<String, Object> u = other.toJson();
            u.remove("telephone");
            u.remove("qq");
            u.remove("account_balance");
            u.put("account_balance", 0);
            User me = req.user();
            u.put("relation_type", me == null ? 1 : relation(me, other));
            return Reply.ok(u, s.area(SquarePaths.class).postsOf(other.id, req));
        });
        // follow (cancel=1 to unfollow)
        s.post("/attention/", req -> {
            User me = req.user();
            if (me == null) return Reply.legacy(AccountPaths.NOT_SIGNED_IN, "用户未登录");
            User other = s.users().byId(req.intParam("attentioned_user_id", -1));
            if (other == null) return Reply.legacy(4, "用户不存在");
            if (other == me) return Reply.legacy(2, "不能关注自己");
            boolean cancel = req.intParam("cancel", 0) > 0;
            String key = "follows:" + other.id;
            boolean following = Boolean.TRUE.equals(me.extra.get(key));
            if (cancel && following) {
                me.extra.remove(key);
                me.addCount("attention_num", -1);
                other.addCount("fan_num", -1);
            } else if (!cancel && !following) {
                me.extra.put(key, Boolean.TRUE);
                me.addCount("attention_num", 1);
                other.addCount("fan_num", 1);
            }
            return Reply.ok(Json.obj("relation_type", relation(me, other)));
        });
    }

    /**
     * FollowController's relation types: 1 none, 2 I follow them, 3 they follow me, 4 both (2 and
     * 4 make the button unfollow).
     */
    static int relation(User me, User other) {
        int r = 1;
        if (Boolean.TRUE.equals(me.extra.get("follows:" + other.id))) r += 1;
        if (Boolean.TRUE.equals(other.extra.get("follows:" + me.id))) r += 2;
        return r;
    }
}
