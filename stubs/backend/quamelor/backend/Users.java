// Part of the backend stand-in for the app's server (see BackendServer).
package quamelor.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

import quamelor.backend.BackendServer.ApiError;
import quamelor.backend.BackendServer.Page;
import quamelor.backend.BackendServer.Request;

import static quamelor.backend.BackendServer.obj;
import static quamelor.backend.BackendServer.result;

/**
 * Users and their api tokens, the SMS-code flows (login, password restore, account deletion;
 * codes go to the log and to {@link #sms}), profile details, passwords, avatars, follows,
 * notification settings, push tokens and the people lists (followers, following, contacts,
 * recommendations).
 */
public class Users {

    public static final int NICK_TAKEN = 6501;
    public static final int NICK_INVALID = 6502;
    public static final int PASSWORD_TOO_SHORT = 6503;
    public static final int PHONE_INVALID = 6504;
    public static final int SMS_MINUTE_LATER = 6506;
    public static final int NO_SMS = 6507;
    public static final int NO_ATTEMPTS = 6508;
    public static final int LOGIN_PASSWORD_WRONG = 6600;
    public static final int CODE_WRONG = 6601;
    public static final int PASSWORD_WRONG = 6602;
    /** The app's Constants MIN_PASSWORD_LENGTH. */
    public static final int MIN_PASSWORD_LENGTH = 5;
    static final String[] SETTINGS = {"chat_message", "post_comment", "follow", "post_like", "mention"};

    public static class User {
        public final String id;
        public String nick;
        public String fullName;
        public String status;
        public String phone;
        public String password;
        public String avatarId;
        public final long createdAt;
        /** chat_message, post_comment, follow, post_like, mention: "on", "followed" or "off". */
        public final Map<String, String> settings = new LinkedHashMap<>();

        User(String id, long createdAt) {
            this.id = id;
            this.createdAt = createdAt;
            for (String s : SETTINGS) {
                settings.put(s, "on");
            }
        }

        @Override
        public String toString() {
            return "User{" + id + " @" + nick + " " + phone + "}";
        }
    }

    /** An SMS the server would have sent. */
    public static class Sms {
        public final String phone;
        public final String code;
        /** "login", "restore" or "delete". */
        public final String purpose;
        public final long time;

        Sms(String phone, String code, String purpose, long time) {
            this.phone = phone;
            this.code = code;
            this.purpose = purpose;
            this.time = time;
        }

        @Override
        public String toString() {
            return purpose + " code " + code + " to " + phone;
        }
    }

    /** A registered push token. */
    public static class PushToken {
        public final String userId;
        public final String token;
        public final Map<String, String> fields;

        PushToken(String userId, String token, Map<String, String> fields) {
            this.userId = userId;
            this.token = token;
            this.fields = fields;
        }
    }

    /** A code sent by SMS and the token the client must send back with it. */
    static class Ticket {
        String token;
        String phone;
        String code;
        String purpose;
        String userId;
        int attempts;
    }

    private final BackendServer s;
    private final Random random = new Random();

    public final Map<String, User> byId = new LinkedHashMap<>();
    /** api_token to user id. */
    public final Map<String, String> tokens = new LinkedHashMap<>();
    public final List<Sms> sms = new ArrayList<>();
    /** follower id to (followed user or band id to the time of following). */
    public final Map<String, LinkedHashMap<String, Long>> follows = new HashMap<>();
    public final Map<String, PushToken> pushTokens = new LinkedHashMap<>();
    /** Users whose accounts were deleted. */
    public final List<User> deleted = new ArrayList<>();
    final Map<String, Ticket> tickets = new HashMap<>();
    /** Wait between two SMS to one phone (error 6506 inside it). */
    static final long SMS_INTERVAL_MS = 60000;
    /** Wrong codes allowed per SMS before error 6508. */
    static final int CODE_ATTEMPTS = 3;

    Users(BackendServer s) {
        this.s = s;
    }

    void routes() {
        s.route("/api/users/auth/login_token.json", r -> sendCode(r, "login"));
        s.route("/api/users/auth/restore_password_token.json", r -> sendCode(r, "restore"));
        s.route("/api/users/auth/code.json", this::code);
        s.route("/api/users/auth/restore_code.json", this::restoreCode);
        s.route("/api/users/auth/login.json", this::login);
        s.route("/api/users.json", this::details);
        s.route("/api/users/auth/set_credentials.json", this::setCredentials);
        s.route("/api/users/upload_avatar", this::uploadAvatar);
        s.route("/api/users/auth/update_password.json", this::updatePassword);
        s.route("/api/users/auth/delete_account_token", this::deleteAccountToken);
        s.route("/api/users/auth/delete_account", this::deleteAccount);
        s.route("/api/users/auth/remove_user", this::removeUser);
        s.route("/api/users/follow", r -> follow(r, true));
        s.route("/api/users/unfollow", r -> follow(r, false));
        s.route("/api/users/followers", r -> followList(r, true));
        s.route("/api/users/following", r -> followList(r, false));
        s.route("/api/users/find_by_phone_numbers", this::findByPhones);
        s.route("/api/users/recommendations", this::recommendations);
        s.route("/api/users/details/push_notifications.json", this::pushSettings);
        s.route("/api/push_notification_tokens/create", this::pushTokenCreate);
        s.route("/unregister", this::pushTokenRemove);
    }

    // ---------------------------------------------------------------- reading (also for tests)

    public User get(String id) {
        return id == null ? null : byId.get(id);
    }

    public User byToken(String token) {
        return token == null ? null : get(tokens.get(token));
    }

    public User byNick(String nick) {
        if (nick == null) {
            return null;
        }
        String n = nick.startsWith("@") ? nick.substring(1) : nick;
        for (User u : byId.values()) {
            if (u.nick != null && u.nick.equalsIgnoreCase(n)) {
                return u;
            }
        }
        return null;
    }

    public User byPhone(String phone) {
        String digits = digits(phone);
        if (digits.isEmpty()) {
            return null;
        }
        for (User u : byId.values()) {
            if (digits.equals(digits(u.phone))) {
                return u;
            }
        }
        return null;
    }

    /** The code of the latest SMS, or null. */
    public String lastSmsCode() {
        return sms.isEmpty() ? null : sms.get(sms.size() - 1).code;
    }

    /** The code of the latest SMS to the phone (compared by digits), or null. */
    public String lastSmsCode(String phone) {
        Sms last = lastSms(phone);
        return last == null ? null : last.code;
    }

    /** The latest SMS to the phone (compared by digits), or null. */
    Sms lastSms(String phone) {
        for (int i = sms.size() - 1; i >= 0; i--) {
            if (digits(sms.get(i).phone).equals(digits(phone))) {
                return sms.get(i);
            }
        }
        return null;
    }

    /** The users of an id-to-time map (a band's members, requests or invitations, a post's likes), latest first. */
    List<User> usersOf(LinkedHashMap<String, Long> m) {
        List<User> list = new ArrayList<>();
        for (String id : m.keySet()) {
            User u = get(id);
            if (u != null) {
                list.add(u);
            }
        }
        Collections.reverse(list);
        return list;
    }

    public boolean isFollowing(String followerId, String targetId) {
        LinkedHashMap<String, Long> m = follows.get(followerId);
        return m != null && m.containsKey(targetId);
    }

    /** Ids of the users and bands the user follows. */
    public List<String> followedIds(String userId) {
        LinkedHashMap<String, Long> m = follows.get(userId);
        return m == null ? new ArrayList<String>() : new ArrayList<>(m.keySet());
    }

    /** Ids of the users who follow the user or band. */
    public List<String> followerIds(String targetId) {
        List<String> ids = new ArrayList<>();
        for (Map.Entry<String, LinkedHashMap<String, Long>> e : follows.entrySet()) {
            if (e.getValue().containsKey(targetId)) {
                ids.add(e.getKey());
            }
        }
        return ids;
    }

    // ---------------------------------------------------------------- seeding (for tests)

    /** Adds a ready user (as if registered through the SMS flow) and returns it. */
    public User add(String nick, String phone, String password) {
        synchronized (s) {
            User u = new User(s.newId(), s.now());
            u.nick = nick;
            u.phone = phone;
            u.password = password;
            byId.put(u.id, u);
            return u;
        }
    }

    /** Issues a new api token for the user, as a login would. */
    public String issueToken(User u) {
        synchronized (s) {
            String token = "tok" + s.newId() + Long.toHexString(random.nextLong() & 0xffffffffL);
            tokens.put(token, u.id);
            return token;
        }
    }

    /** The user's first api token, issued if there is none yet. */
    public String tokenOf(User u) {
        synchronized (s) {
            for (Map.Entry<String, String> e : tokens.entrySet()) {
                if (e.getValue().equals(u.id)) {
                    return e.getKey();
                }
            }
            return issueToken(u);
        }
    }

    /** Makes the follower follow the user or band. */
    public void follow(User follower, String targetId) {
        synchronized (s) {
            LinkedHashMap<String, Long> m = follows.get(follower.id);
            if (m == null) {
                m = new LinkedHashMap<>();
                follows.put(follower.id, m);
            }
            if (!m.containsKey(targetId)) {
                m.put(targetId, s.now());
                User target = get(targetId);
                if (target != null) {
                    s.notifications.add(target.id, "follow", follower.id, null, null, null);
                }
            }
        }
    }

    // ---------------------------------------------------------------- JSON

    /** BaseServerUser as seen by the viewer (null for none); the phone only for the user himself. */
    public JsonObject json(User u, User viewer) {
        if (u == null) {
            return null;
        }
        boolean self = viewer != null && viewer.id.equals(u.id);
        JsonObject o = obj("id", u.id, "nick", u.nick, "full_name", u.fullName, "status", u.status);
        if (self) {
            o.addProperty("phone", u.phone);
        }
        if (u.avatarId != null) {
            o.add("avatar", s.imageJson(u.avatarId));
        }
        o.addProperty("is_vip", false);
        o.addProperty("following", viewer != null && isFollowing(viewer.id, u.id));
        int followingCount = 0;
        for (String id : followedIds(u.id)) {
            if (byId.containsKey(id)) {
                followingCount++;
            }
        }
        o.addProperty("following_count", followingCount);
        o.addProperty("followers_count", followerIds(u.id).size());
        o.addProperty("posts_count", s.posts.postsOf(u.id, false).size());
        o.addProperty("bands_count", s.bands.bandsOf(u.id).size());
        o.addProperty("has_moments", !s.posts.momentsOf(u.id).isEmpty());
        return o;
    }

    /** SignedServerUser: the user as seen by himself plus the api token. */
    JsonObject signed(User u, String token) {
        JsonObject o = json(u, u);
        o.addProperty("api_token", token);
        return o;
    }

    /** A UsersTupleItem: {user, followed_at, role, band_invite_status, band_role}. */
    JsonObject item(User u, User viewer, Long followedAt, String bandId) {
        JsonObject o = obj("user", json(u, viewer));
        if (followedAt != null) {
            o.addProperty("followed_at", String.valueOf(followedAt));
        }
        if (bandId != null) {
            String role = s.bands.roleOf(bandId, u.id);
            o.addProperty("role", role);
            if (!"guest".equals(role)) {
                o.addProperty("band_role", role);
            }
            if (s.bands.isInvited(bandId, u.id)) {
                o.addProperty("band_invite_status", "invited");
            }
        }
        return o;
    }

    // ---------------------------------------------------------------- SMS codes and sign-in

    static String digits(String phone) {
        return phone == null ? "" : phone.replaceAll("[^0-9]", "");
    }

    private Object sendCode(Request r, String purpose) {
        String phone = r.param("phone");
        String digits = digits(phone);
        if (phone == null || digits.length() < 6 || !phone.trim().matches("[0-9+ ()\\-]+")) {
            throw ApiError.code(PHONE_INVALID);
        }
        if (purpose.equals("restore") && byPhone(phone) == null) {
            throw ApiError.code(PHONE_INVALID);
        }
        Ticket t = newTicket("+" + digits, purpose, r.user == null ? null : r.user.id);
        return obj(purpose.equals("restore") ? "restore_token" : "login_token", t.token);
    }

    /** Makes a code, "sends" it (log + sms list) and returns its ticket. */
    private Ticket newTicket(String phone, String purpose, String userId) {
        long now = s.now();
        Sms last = lastSms(phone);
        if (last != null && now - last.time < SMS_INTERVAL_MS) {
            throw ApiError.code(SMS_MINUTE_LATER);
        }
        Ticket t = new Ticket();
        t.token = purpose + s.newId() + Long.toHexString(random.nextLong() & 0xffffffL);
        t.phone = phone;
        t.code = String.format(Locale.ROOT, "%04d", random.nextInt(10000));
        t.purpose = purpose;
        t.userId = userId;
        tickets.put(t.token, t);
        sms.add(new Sms(phone, t.code, purpose, now));
        System.out.println("[backend] SMS to " + phone + ": " + purpose + " code " + t.code);
        return t;
    }

    /** The ticket of the token once the code matches; errors 6507, 6508, 6601 otherwise. */
    private Ticket checkCode(String token, String code, String purpose) {
        Ticket t = token == null ? null : tickets.get(token);
        if (t == null || !t.purpose.equals(purpose)) {
            throw ApiError.code(NO_SMS);
        }
        if (t.attempts >= CODE_ATTEMPTS) {
            throw ApiError.code(NO_ATTEMPTS);
        }
        if (code == null || !code.trim().equals(t.code)) {
            t.attempts++;
            throw ApiError.code(CODE_WRONG);
        }
        tickets.remove(token);
        return t;
    }

    private Object code(Request r) {
        Ticket t = checkCode(r.param("login_token"), r.param("code"), "login");
        if (t.userId != null && get(t.userId) != null) {
            // a signed-in user confirms a new phone
            User me = get(t.userId);
            User other = byPhone(t.phone);
            if (other != null && other != me) {
                throw ApiError.code(PHONE_INVALID);
            }
            me.phone = t.phone;
            return signed(me, r.apiKey() != null ? r.apiKey() : tokenOf(me));
        }
        User u = byPhone(t.phone);
        if (u == null) {
            u = new User(s.newId(), s.now());
            u.phone = t.phone;
            byId.put(u.id, u);
        }
        return signed(u, issueToken(u));
    }

    private Object restoreCode(Request r) {
        Ticket t = checkCode(r.param("restore_token"), r.param("code"), "restore");
        String password = r.param("password");
        if (password == null || password.length() < MIN_PASSWORD_LENGTH) {
            throw ApiError.code(PASSWORD_TOO_SHORT);
        }
        User u = byPhone(t.phone);
        if (u == null) {
            throw ApiError.code(PHONE_INVALID);
        }
        u.password = password;
        return signed(u, issueToken(u));
    }

    private Object login(Request r) {
        User u = byNick(r.param("nick"));
        String password = r.param("password");
        if (u == null || u.password == null || !u.password.equals(password)) {
            throw ApiError.code(LOGIN_PASSWORD_WRONG);
        }
        return signed(u, issueToken(u));
    }

    // ---------------------------------------------------------------- profile

    static boolean isNickValid(String nick) {
        return nick != null && nick.matches("[A-Za-z0-9_.-]+")
                && !nick.startsWith(".") && !nick.startsWith("-") && !nick.endsWith(".") && !nick.endsWith("-");
    }

    /**
     * The nick without its leading "@", once it is free: 6502 for a bad (or null) nick, 6501 when a
     * user or band other than selfId has it.
     */
    String checkNick(String nick, String selfId) {
        if (nick != null && nick.startsWith("@")) {
            nick = nick.substring(1);
        }
        if (!isNickValid(nick)) {
            throw ApiError.code(NICK_INVALID);
        }
        User u = byNick(nick);
        Bands.Band b = s.bands.byNick(nick);
        if ((u != null && !u.id.equals(selfId)) || (b != null && !b.id.equals(selfId))) {
            throw ApiError.code(NICK_TAKEN);
        }
        return nick;
    }

    private Object details(Request r) {
        User me = r.me();
        String nick = r.param("nick");
        if (nick != null) {
            me.nick = checkNick(nick, me.id);
        }
        if (r.params.containsKey("full_name")) {
            me.fullName = r.params.get("full_name");
        }
        if (r.params.containsKey("status")) {
            me.status = r.params.get("status");
        }
        return signed(me, r.apiKey());
    }

    private Object setCredentials(Request r) {
        User me = r.me();
        String nick = r.param("nick");
        if (nick != null) {
            nick = checkNick(nick, me.id);
        }
        String password = r.param("password");
        if (password == null || password.length() < MIN_PASSWORD_LENGTH) {
            throw ApiError.code(PASSWORD_TOO_SHORT);
        }
        if (nick != null) {
            me.nick = nick;
        }
        me.password = password;
        return signed(me, r.apiKey());
    }

    private Object uploadAvatar(Request r) {
        User me = r.me();
        BackendServer.Upload file = r.upload("image");
        me.avatarId = s.storeMedia(file.bytes, file.contentType, me.id).id;
        return signed(me, r.apiKey());
    }

    private Object updatePassword(Request r) {
        User me = r.me();
        if (me.password != null && !me.password.equals(r.param("password"))) {
            throw ApiError.code(PASSWORD_WRONG);
        }
        String newPassword = r.param("new_password");
        if (newPassword == null || newPassword.length() < MIN_PASSWORD_LENGTH) {
            throw ApiError.code(PASSWORD_TOO_SHORT);
        }
        me.password = newPassword;
        return result("updated");
    }

    // ---------------------------------------------------------------- account deletion

    private Object deleteAccountToken(Request r) {
        User me = r.me();
        if (me.phone == null) {
            throw ApiError.code(PHONE_INVALID);
        }
        Ticket t = newTicket(me.phone, "delete", me.id);
        return obj("delete_account_token", t.token);
    }

    private Object deleteAccount(Request r) {
        User me = r.me();
        Ticket t = checkCode(r.param("delete_account_token"), r.param("code"), "delete");
        if (!me.id.equals(t.userId)) {
            throw ApiError.code(NO_SMS);
        }
        remove(me);
        return result("ok");
    }

    private Object removeUser(Request r) {
        User me = r.me();
        String password = r.param("password");
        if (me.password == null || !me.password.equals(password)) {
            throw ApiError.code(LOGIN_PASSWORD_WRONG);
        }
        remove(me);
        return result("ok");
    }

    /** Deletes the account: the user, his tokens, follows, posts, bands he runs, memberships. */
    public void remove(User u) {
        synchronized (s) {
            byId.remove(u.id);
            tokens.values().removeIf(id -> id.equals(u.id));
            follows.remove(u.id);
            for (LinkedHashMap<String, Long> m : follows.values()) {
                m.remove(u.id);
            }
            pushTokens.values().removeIf(p -> p.userId.equals(u.id));
            s.posts.removeContentOf(u.id);
            s.bands.removeUser(u.id);
            s.notifications.removeUser(u.id);
            deleted.add(u);
            s.log("account deleted: " + u);
        }
    }

    // ---------------------------------------------------------------- follows and people lists

    private Object follow(Request r, boolean follow) {
        User me = r.me();
        String target = r.need("user_id");
        if (get(target) == null && s.bands.get(target) == null) {
            throw ApiError.notFound();
        }
        if (follow) {
            if (!target.equals(me.id)) {
                follow(me, target);
            }
        } else {
            LinkedHashMap<String, Long> m = follows.get(me.id);
            if (m != null) {
                m.remove(target);
            }
        }
        return result("ok");
    }

    private static boolean matches(User u, String q) {
        if (q == null || q.trim().isEmpty()) {
            return true;
        }
        String query = q.trim().toLowerCase(Locale.ROOT);
        if (query.startsWith("@")) {
            query = query.substring(1);
        }
        return (u.nick != null && u.nick.toLowerCase(Locale.ROOT).contains(query))
                || (u.fullName != null && u.fullName.toLowerCase(Locale.ROOT).contains(query));
    }

    /** followers / following: {following_relations:[UsersTupleItem], following_relations_next_page}. */
    private Object followList(Request r, boolean followers) {
        User me = r.me();
        String userId = r.param("user_id") == null ? me.id : r.param("user_id");
        String bandId = r.param("band_id");
        String q = r.param("q");
        final Map<String, Long> since = new HashMap<>();
        if (followers) {
            for (Map.Entry<String, LinkedHashMap<String, Long>> e : follows.entrySet()) {
                Long at = e.getValue().get(userId);
                if (at != null) {
                    since.put(e.getKey(), at);
                }
            }
        } else if (follows.containsKey(userId)) {
            since.putAll(follows.get(userId));
        }
        List<User> list = new ArrayList<>();
        for (String id : since.keySet()) {
            User u = get(id);
            if (u != null && matches(u, q)) {
                list.add(u);
            }
        }
        list.sort((a, b) -> Long.compare(since.get(b.id), since.get(a.id)));
        Page<User> page = BackendServer.page(list, u -> since.get(u.id), r, 20, null);
        JsonArray items = new JsonArray();
        for (User u : page.items) {
            items.add(item(u, me, since.get(u.id), bandId));
        }
        return obj("following_relations", items, "following_relations_next_page", page.next);
    }

    private Object findByPhones(Request r) {
        User me = r.me();
        JsonArray out = new JsonArray();
        String phones = r.param("phones");
        if (phones != null) {
            List<String> seen = new ArrayList<>();
            for (String p : phones.split(",")) {
                User u = byPhone(p);
                if (u != null && u != me && u.nick != null && !seen.contains(u.id)) {
                    seen.add(u.id);
                    out.add(json(u, me));
                }
            }
        }
        return out;
    }

    /** Users the viewer doesn't follow yet, most followed first. */
    private Object recommendations(Request r) {
        User me = r.me();
        List<User> list = new ArrayList<>();
        for (User u : byId.values()) {
            if (u != me && u.nick != null && !isFollowing(me.id, u.id)) {
                list.add(u);
            }
        }
        list.sort((a, b) -> followerIds(b.id).size() - followerIds(a.id).size());
        int limit = (int) r.num("limit", 30);
        JsonArray out = new JsonArray();
        for (User u : list.subList(0, Math.min(limit, list.size()))) {
            out.add(json(u, me));
        }
        return out;
    }

    // ---------------------------------------------------------------- settings and push tokens

    private Object pushSettings(Request r) {
        User me = r.me();
        for (String key : SETTINGS) {
            String v = r.param(key);
            if (v != null) {
                if (!v.equals("on") && !v.equals("off") && !v.equals("followed")) {
                    throw new ApiError(400, 400);
                }
                me.settings.put(key, v);
            }
        }
        JsonObject o = new JsonObject();
        for (Map.Entry<String, String> e : me.settings.entrySet()) {
            o.addProperty(e.getKey(), e.getValue());
        }
        return o;
    }

    private Object pushTokenCreate(Request r) {
        User me = r.me();
        String token = r.need("token");
        Map<String, String> fields = new LinkedHashMap<>(r.params);
        fields.remove("api_key");
        pushTokens.put(token, new PushToken(me.id, token, Collections.unmodifiableMap(fields)));
        return new com.google.gson.JsonPrimitive("ok");
    }

    private Object pushTokenRemove(Request r) {
        r.me();
        pushTokens.remove(r.need("token"));
        return new com.google.gson.JsonPrimitive("ok");
    }
}
