package stubserver;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Users, sessions (token -> user) and verification codes of the server stand-in, seeded from
 * data/users.json.
 */
public final class Users {
    /** cookie the stand-in sets on login, besides the token in WWW-Authenticate */
    public static final String SESSION_COOKIE = "sessionid";

    private final Map<Long, User> byId = new LinkedHashMap<Long, User>();
    private final Map<String, User> byToken = new HashMap<String, User>();
    /** phone -> {code id, code} */
    private final Map<String, String[]> codes = new HashMap<String, String[]>();
    private final java.util.Set<String> verified = new java.util.HashSet<String>();
    private long nextCodeId;
    private final SecureRandom random = new SecureRandom();
    private long nextId;

    Users() {
        reset();
    }

    public synchronized void reset() {
        byId.clear();
        byToken.clear();
        codes.clear();
        verified.clear();
        nextCodeId = 880001;
        nextId = 100001;
        for (Object o : Data.list("users.json")) {
            @SuppressWarnings("unchecked")
            Map<String, Object> m = (Map<String, Object>) o;
            long id = ((Number) m.get("id")).longValue();
            // the app sends ObtezoUtils.md5(password): the seed holds the plain password
            User u = new User(id, str(m.get("phone")), md5(str(m.get("password"))), str(m.get("name")));
            if (m.get("real_name") != null) u.realName = str(m.get("real_name"));
            if (m.get("avatar") != null) u.avatar = str(m.get("avatar"));
            if (m.get("gender") != null) u.gender = str(m.get("gender"));
            if (m.get("grade") != null) u.grade = str(m.get("grade"));
            if (m.get("birthday") != null) u.birthday = str(m.get("birthday"));
            if (m.get("qq") != null) u.qq = str(m.get("qq"));
            if (m.get("identity") != null) u.identity = str(m.get("identity"));
            if (m.get("cash") != null) u.cash = ((Number) m.get("cash")).doubleValue();
            if (m.get("coins") != null) u.coins = ((Number) m.get("coins")).intValue();
            if (m.get("extra") instanceof Map) {
                @SuppressWarnings("unchecked")
                Map<String, Object> extra = (Map<String, Object>) m.get("extra");
                u.extra.putAll(extra);
            }
            byId.put(id, u);
            nextId = Math.max(nextId, id + 1);
        }
    }

    private static String str(Object o) {
        return o == null ? "" : o.toString();
    }

    public synchronized User byId(long id) {
        return byId.get(id);
    }

    public synchronized User byPhone(String phone) {
        if (phone == null) return null;
        for (User u : byId.values()) {
            if (phone.equals(u.phone)) return u;
        }
        return null;
    }

    public synchronized User byInviteCode(String code) {
        if (code == null) return null;
        for (User u : byId.values()) {
            if (code.equalsIgnoreCase(u.inviteCode)) return u;
        }
        return null;
    }

    public synchronized User byOpenId(String source, String openId) {
        for (User u : byId.values()) {
            if (openId.equals(u.openIds.get(source))) return u;
        }
        return null;
    }

    public synchronized User byToken(String token) {
        return token == null ? null : byToken.get(token);
    }

    public synchronized List<User> all() {
        return new ArrayList<User>(byId.values());
    }

    /** A new account; phone may be null for a third-party account. */
    public synchronized User create(String phone, String password, String name) {
        long id = nextId++;
        User u = new User(id, phone, password, name != null ? name : "user" + id);
        byId.put(id, u);
        return u;
    }

    /** A new session token for u. */
    public synchronized String signIn(User u) {
        byte[] b = new byte[16];
        random.nextBytes(b);
        StringBuilder t = new StringBuilder();
        for (byte x : b) t.append(String.format("%02x", x & 0xff));
        String token = t.toString();
        byToken.put(token, u);
        return token;
    }

    public synchronized boolean signOut(String token) {
        return token != null && byToken.remove(token) != null;
    }

    /**
     * Sends a verification code to phone: six digits computed from the phone number and the code
     * id, which counts up over all codes sent. Returns the code id; the code replaces any earlier
     * one for that phone.
     */
    public synchronized long issueCode(String phone) {
        long id = nextCodeId++;
        long h = 7;
        for (char c : (phone + "#" + id).toCharArray()) h = h * 31 + c;
        String code = String.format("%06d", Math.abs(h % 1000000));
        codes.put(phone, new String[] {Long.toString(id), code});
        verified.remove(phone);
        return id;
    }

    /** The code last sent to phone (what the SMS would say), or null. */
    public synchronized String code(String phone) {
        String[] c = codes.get(phone);
        return c == null ? null : c[1];
    }

    /**
     * Whether code and codeId are the ones last sent to phone; a match marks the phone verified
     * (for /do_register/, which carries no code).
     */
    public synchronized boolean verify(String phone, String codeId, String code) {
        String[] c = codes.get(phone);
        boolean ok = c != null && c[0].equals(codeId) && c[1].equals(code);
        if (ok) verified.add(phone);
        return ok;
    }

    /** Whether the phone passed verify() since its last code was sent. */
    public synchronized boolean isVerified(String phone) {
        return verified.contains(phone);
    }

    /** Ends the verified state of a phone (after it was used to register or reset). */
    public synchronized void useVerification(String phone) {
        verified.remove(phone);
        codes.remove(phone);
    }

    public static String md5(String s) {
        try {
            byte[] d = java.security.MessageDigest.getInstance("MD5").digest(s.getBytes("UTF-8"));
            StringBuilder b = new StringBuilder();
            for (byte x : d) b.append(String.format("%02x", x & 0xff));
            return b.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
