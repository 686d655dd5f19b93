/*
 * Registers the account handlers on a StubServer, and every handler reads and changes the user
 * store reached through s.users(). A code issued by get_verification_code2 is what
 * verify_verification_code, do_register and reset_password later check. Register and reset spend a
 * phone's verification through useVerification only once they succeed, so a rejected attempt can
 * be retried with the same code. Coins, group invite codes and third-party display names come from
 * account.json through settings(). Logins hand out session tokens that do_logout signs out again.
 * The "huawei" paths answer in the meta shape; all others use the legacy one.
 */
package stubserver;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;
import java.util.Map;

/**
 * Account paths: verification codes (RegisterActivity, VerificationActivity),
 * register and password reset (PasswordSettingActivity through NetworkManager2), login
 * (LoginApi), third-party login, invite codes (InviteFriendActivity) and logout. Legacy replies:
 * [{"status":s,"msg":m}, {data}].
 */
final class AccountPaths implements Paths {
    /** legacy status for "user not signed in" (InviteFriendActivity case 1) */
    static final int NOT_SIGNED_IN = 1;
    /**
     * Matched against the whole string by String.matches: 13012345678 passes, while a ten-digit
     * number, a leading 2 or any spaces fail.
     */
    private static final String PHONE = "1\\d{10}";

    @Override
    public void register(StubServer s) {
        s.post("/get_verification_code2/", req -> sendCode(s, req));
        s.post("/verify_verification_code/", req -> {
            String phone = req.param("telephone_num", "");
            // The code id from get_verification_code2 and the typed code are checked together. A
            // wrong pair and an unknown phone both answer status 3.
            if (!s.users().verify(phone, req.param("verification_code_id", ""), req.param("verification_code", ""))) {
                return Reply.legacy(3, "验证码错误");
            }
            return Reply.ok();
        });
        s.post("/do_register/", req -> {
            String phone = req.param("telephone_num", "");
            String password = req.param("password", "");
            // The order of checks decides the status: a registered phone gets 4 even when it is
            // unverified, and an empty password is only reported (2) once verification has passed.
            if (s.users().byPhone(phone) != null) {
                return Reply.legacy(4, "该手机号已注册，请直接登录");
            }
            if (!s.users().isVerified(phone)) {
                return Reply.legacy(5, "请先验证手机号");
            }
            if (password.isEmpty()) {
                return Reply.legacy(2, "请设置密码");
            }
            // New-user coins come from new_user_coins in account.json; when that is missing or not
            // a number, num gives 0.
            User u = s.users().create(phone, password, null);
            u.coins = num(settings().get("new_user_coins"));
            s.users().useVerification(phone);
            return Reply.ok(u.toJson());
        });
        s.post("/reset_password/", req -> {
            String phone = req.param("telephone_num", "");
            String password = req.param("new_password", "");
            // Either an earlier verify_verification_code for this phone, or a code id and code
            // sent with this request, lets the reset through.
            boolean codeOk = s.users().isVerified(phone)
                    || s.users().verify(phone, req.param("verification_code_id", ""), req.param("verification_code", ""));
            if (!codeOk) {
                return Reply.legacy(3, "验证码错误");
            }
            if (password.isEmpty()) {
                return Reply.legacy(2, "请设置密码");
            }
            User owner = s.users().byPhone(phone);
            // reset_type "2" attaches the phone and password to the signed-in account; any other
            // value resets the password of the account that already owns the phone.
            if ("2".equals(req.param("reset_type"))) {
                // binding a phone to the signed-in (third-party) account
                User me = req.user();
                if (me == null) {
                    return Reply.legacy(NOT_SIGNED_IN, "用户未登录");
                }
                // A phone already on this same account may be bound again. Only a different owner
                // is refused with status 4.
                if (owner != null && owner != me) {
                    return Reply.legacy(4, "该手机号已被其他账号绑定");
                }
                me.phone = phone;
                me.password = password;
                s.users().useVerification(phone);
                return Reply.ok(me.toJson());
            }
            // A plain reset needs an existing account; status 4 here means "not registered",
            // unlike its meaning in do_register.
            if (owner == null) {
                return Reply.legacy(4, "该手机号未注册");
            }
            owner.password = password;
            s.users().useVerification(phone);
            return Reply.ok();
        });
        s.post("/do_login/", req -> {
            String phone = req.param("telephone_num", "");
            User u = s.users().byPhone(phone);
            if (u == null) {
                return Reply.legacy(4, "该手机号未注册");
            }
            // The password is compared as an exact string with the stored one, and a missing
            // parameter counts as an empty string.
            if (!req.param("password", "").equals(u.password)) {
                return Reply.legacy(2, "密码错误");
            }
            return signedIn(s, u, "登录成功");
        });
        s.post("/third_login/", req -> {
            String source = req.param("source", "");
            String openId;
            // QQ needs a non-empty openid and an access_token parameter; only the token's presence
            // is checked, never its value.
            if ("qq".equals(source)) {
                openId = req.param("openid", "");
                if (openId.isEmpty() || !req.has("access_token")) {
                    return Reply.legacy(2, "授权失败");
                }
            } else if ("weixin".equals(source)) {
                // the stand-in's WeChat account id is derived from the auth code
                String code = req.param("code", "");
                if (code.isEmpty()) {
                    return Reply.legacy(2, "授权失败");
                }
                // The same code always yields the same id, "wx" plus the first 16 characters of
                // Users.md5(code), and so the same account; a new code yields a new account.
                openId = "wx" + Users.md5(code).substring(0, 16);
            } else {
                return Reply.legacy(2, "不支持的登录方式");
            }
            User u = s.users().byOpenId(source, openId);
            // A first third-party login creates an account with no phone and an empty password.
            // Its name is the source's entry in third_party_names followed by the new id (entry
            // "Q", id 12 gives "Q12"), and a missing entry gives "null12".
            if (u == null) {
                @SuppressWarnings("unchecked")
                Map<String, Object> names = (Map<String, Object>) settings().get("third_party_names");
                u = s.users().create(null, "", null);
                u.name = String.valueOf(names.get(source)) + u.id;
                u.openIds.put(source, openId);
                u.coins = num(settings().get("new_user_coins"));
            }
            return signedIn(s, u, "登录成功");
        });
        s.post("/send_invite_code/", req -> {
            User me = req.user();
            if (me == null) {
                return Reply.legacy(NOT_SIGNED_IN, "用户未登录");
            }
            String code = req.param("invite_code", "").trim();
            // Each user may use one code only. A second try answers 5 and returns the code used
            // before.
            if (me.usedInviteCode != null) {
                return Reply.legacy(5, "你已使用过一次邀请码", Json.obj("invite_code", me.usedInviteCode));
            }
            @SuppressWarnings("unchecked")
            List<Object> groups = (List<Object>) settings().get("group_invite_codes");
            // Group codes are matched ignoring case after the trim, and before any user's invite
            // code. A match sets userType 16 and answers status 16 rather than 0, with no coins.
            for (Object g : groups) {
                if (String.valueOf(g).equalsIgnoreCase(code)) {
                    me.userType = 16;
                    me.usedInviteCode = code;
                    return Reply.legacy(16, "成功加入卓越群组");
                }
            }
            // The trimmed code is looked up among users' own invite codes; none matching gives
            // status 4.
            User inviter = s.users().byInviteCode(code);
            if (inviter == null) {
                return Reply.legacy(4, "邀请码无效");
            }
            if (inviter == me) {
                return Reply.legacy(6, "不能使用自己的邀请码");
            }
            me.usedInviteCode = code;
            // Both sides are rewarded from account.json, invite_reward_coins for the user and
            // inviter_reward_coins for the inviter; a missing value adds 0.
            me.coins += num(settings().get("invite_reward_coins"));
            inviter.coins += num(settings().get("inviter_reward_coins"));
            return Reply.ok();
        });
        // Huawei id (channel cn_afanti_huawei): meta 0 + {"user_info":{user}} when linked, else
        // meta 1 and the app asks to bind a phone, then /api/hw/binding/ links the signed-in user
        s.post("/api/hw/login/", req -> {
            // An unknown openid creates no account: meta 1 tells the app to bind a phone first.
            User u = s.users().byOpenId("huawei", req.param("openid", ""));
            if (u == null) {
                return Reply.meta(1, "请绑定您的手机号", null);
            }
            // The token travels the same two ways as in signedIn, but the user sits inside
            // user_info of a meta reply.
            String token = s.users().signIn(u);
            return Reply.meta(0, "登录成功", Json.obj("user_info", u.toJson()))
                    .withToken(token).cookie(Users.SESSION_COOKIE, token);
        });
        s.post("/api/hw/binding/", req -> {
            User me = req.user();
            if (me == null) {
                return Reply.meta(NOT_SIGNED_IN, "用户未登录", null);
            }
            String openId = req.param("openid", "");
            if (openId.isEmpty()) {
                return Reply.meta(2, "参数错误", null);
            }
            User other = s.users().byOpenId("huawei", openId);
            // An openid already on this same account may be bound again. One held by another
            // account is refused with meta 4.
            if (other != null && other != me) {
                return Reply.meta(4, "该华为帐号已绑定其他手机号", null);
            }
            me.openIds.put("huawei", openId);
            return Reply.meta(0, "绑定成功", null);
        });
        // Accepts any method. Both the header token and the cookie token are signed out, since a
        // client may carry either, and the Max-Age=0 cookie tells the client to drop its copy.
        s.any("/do_logout/", req -> {
            s.users().signOut(req.token());
            s.users().signOut(req.cookies.get(Users.SESSION_COOKIE));
            return Reply.ok().header("Set-Cookie", Users.SESSION_COOKIE + "=; Path=/; Max-Age=0");
        });
    }

    /** [{"status":0,"msg":..}, {user}] with the new token in WWW-Authenticate and a session cookie. */
    static Reply signedIn(StubServer s, User u, String msg) {
        // Every login issues a fresh token through signIn. It goes both in WWW-Authenticate and in
        // the session cookie.
        String token = s.users().signIn(u);
        return Reply.legacy(0, msg, u.toJson()).withToken(token).cookie(Users.SESSION_COOKIE, token);
    }

    /**
     * secret_param = Base64 (with line breaks) of {"install_id","tele","aim","type"}; aim 1
     * register, 2/3 reset password, 4 bind phone (absent otherwise).
     */
    private static Reply sendCode(StubServer s, Request req) {
        // The MIME decoder accepts the line breaks in secret_param. Any RuntimeException from
        // decoding or parsing the JSON answers status 3 instead of failing the request.
        Map<String, Object> p;
        try {
            String json = new String(Base64.getMimeDecoder().decode(req.param("secret_param", "")), StandardCharsets.UTF_8);
            p = Json.parseObject(json);
        } catch (RuntimeException e) {
            return Reply.legacy(3, "参数错误");
        }
        // A missing tele becomes an empty string and so fails PHONE with status 31.
        String phone = p.get("tele") == null ? "" : p.get("tele").toString();
        if (!phone.matches(PHONE)) {
            return Reply.legacy(31, "请输入正确的手机号");
        }
        // A non-numeric aim (for example the string "1") counts as 0 and skips both registration
        // checks, as do aim 4 and an absent aim.
        int aim = p.get("aim") instanceof Number ? ((Number) p.get("aim")).intValue() : 0;
        boolean registered = s.users().byPhone(phone) != null;
        if (aim == 1 && registered) {
            return Reply.legacy(4, "该手机号已注册，请直接登录");
        }
        if ((aim == 2 || aim == 3) && !registered) {
            return Reply.legacy(4, "该手机号未注册");
        }
        // The returned id is what the client sends back later as verification_code_id.
        long id = s.users().issueCode(phone);
        return Reply.legacy(0, "验证码已发送", Json.obj("verification_code_id", id));
    }

    /**
     * The file is looked up through Data on every call, not held in a field.
     */
    private static Map<String, Object> settings() {
        return Data.object("account.json");
    }

    /**
     * Anything that is not a Number, null included, gives 0; a fractional value is truncated, so
     * 10.9 gives 10.
     */
    private static int num(Object o) {
        return o instanceof Number ? ((Number) o).intValue() : 0;
    }
}
