package stubserver;

import java.util.LinkedHashMap;
import java.util.Map;

/** A user account held by the server stand-in (in memory). */
public final class User {
    public final long id;
    public String phone;
    public String password;
    public String name;
    public String realName = "";
    public String avatar = "";
    /** as the app sends it to /change_user_info/ (gender) */
    public String gender = "";
    /** grade as the app sends it (e.g. "7") */
    public String grade = "";
    /** yyyyMMdd, as UserInfo parses "birthday" */
    public String birthday = "";
    public String qq = "";
    public String identity = "";
    /** money balance in yuan (pay_interface paths) */
    public double cash;
    /** 学币 (coins), sent as account_balance in the user block */
    public int coins;
    /** 0 normal, 16 member of an invite group (/send_invite_code/) */
    public int userType;
    public String inviteCode;
    /** the invite code this user used, or null */
    public String usedInviteCode;
    /** linked third-party accounts: source ("qq", "weixin", "huawei") -> open id */
    public final Map<String, String> openIds = new LinkedHashMap<String, String>();
    /** free-form per-user state other areas may keep (e.g. "tutor_minutes") */
    public final Map<String, Object> extra = new LinkedHashMap<String, Object>();

    User(long id, String phone, String password, String name) {
        this.id = id;
        this.phone = phone;
        this.password = password;
        this.name = name;
        this.inviteCode = Long.toString(id * 7919L + 100003L, 36).toUpperCase();
    }

    /**
     * The user block of the legacy replies (element 1 of /do_login/, /get_user_info/), with the
     * keys UserInfo.initWithJSONObject and basicclass.User read.
     */
    public Map<String, Object> toJson() {
        Map<String, Object> m = new LinkedHashMap<String, Object>();
        m.put("user_id", id);
        m.put("user_name", name);
        m.put("real_name", realName);
        m.put("user_photo_url", avatar);
        m.put("telephone", phone == null ? "" : phone);
        m.put("account_balance", coins);
        m.put("adopted_num", String.valueOf(count("adopted_num")));
        m.put("adoption_num", String.valueOf(count("adoption_num")));
        m.put("post_num", String.valueOf(count("post_num")));
        m.put("image_search_num", String.valueOf(count("image_search_num")));
        m.put("participated_post_num", String.valueOf(count("participated_post_num")));
        m.put("gender", gender);
        m.put("constellation", constellation());
        m.put("age", age());
        m.put("grade", grade);
        m.put("identity", identity);
        m.put("qq", qq);
        m.put("birthday", birthday);
        m.put("relation_type", 0);
        m.put("attention_num", count("attention_num"));
        m.put("fan_num", count("fan_num"));
        m.put("invite_code", inviteCode);
        m.put("used_invite_code", usedInviteCode == null ? "" : usedInviteCode);
        m.put("user_type", userType);
        m.put("user_certify", count("user_certify"));
        m.put("user_star", count("user_star"));
        m.put("user_id_secret", secretId());
        return m;
    }

    /** A counter kept in extra (other areas raise them), 0 when unset. */
    public int count(String key) {
        Object v = extra.get(key);
        return v instanceof Number ? ((Number) v).intValue() : 0;
    }

    public void addCount(String key, int delta) {
        extra.put(key, count(key) + delta);
    }

    public String secretId() {
        return Long.toHexString(id * 2654435761L & 0xffffffffL);
    }

    private String age() {
        if (birthday == null || birthday.length() != 8) return "";
        java.util.Calendar now = java.util.Calendar.getInstance();
        int y = Integer.parseInt(birthday.substring(0, 4));
        int md = Integer.parseInt(birthday.substring(4));
        int age = now.get(java.util.Calendar.YEAR) - y;
        if ((now.get(java.util.Calendar.MONTH) + 1) * 100 + now.get(java.util.Calendar.DAY_OF_MONTH) < md) age--;
        return String.valueOf(age);
    }

    private String constellation() {
        if (birthday == null || birthday.length() != 8) return "";
        int md = Integer.parseInt(birthday.substring(4));
        int[] ends = {120, 219, 321, 420, 521, 622, 723, 823, 923, 1024, 1123, 1222, 1232};
        String[] names = {"摩羯座", "水瓶座", "双鱼座", "白羊座", "金牛座", "双子座", "巨蟹座",
                "狮子座", "处女座", "天秤座", "天蝎座", "射手座", "摩羯座"};
        for (int i = 0; i < ends.length; i++) {
            if (md < ends[i]) return names[i];
        }
        return names[12];
    }
}
