// Part of the backend stand-in for the app's server (see BackendServer).
package quamelor.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.ToLongFunction;

import quamelor.backend.BackendServer.ApiError;
import quamelor.backend.BackendServer.Page;
import quamelor.backend.BackendServer.Request;
import quamelor.backend.Users.User;

import static quamelor.backend.BackendServer.obj;
import static quamelor.backend.BackendServer.result;

/**
 * Bands ("rooms" in the app): the admin who made one, members, join requests and invitations,
 * band profile edits and avatars, and the band lists.
 */
public class Bands {

    public static class Band {
        public final String id;
        public final String adminId;
        public final long createdAt;
        public String nick;
        public String fullName;
        public String status;
        public String avatarId;
        /** member id to the time of joining (the admin included) */
        public final LinkedHashMap<String, Long> members = new LinkedHashMap<>();
        /** requesting user id to the time of asking */
        public final LinkedHashMap<String, Long> requests = new LinkedHashMap<>();
        /** invited user id to the time of inviting */
        public final LinkedHashMap<String, Long> invitations = new LinkedHashMap<>();

        Band(String id, String adminId, long createdAt) {
            this.id = id;
            this.adminId = adminId;
            this.createdAt = createdAt;
        }

        @Override
        public String toString() {
            return "Band{" + id + " @" + nick + " admin " + adminId + " members " + members.keySet() + "}";
        }
    }

    /** Added to a join time (milliseconds) to rank a band the user runs above those he joined. */
    private static final long ADMIN_BANDS_FIRST = 1L << 50;

    private final BackendServer s;
    public final Map<String, Band> byId = new LinkedHashMap<>();

    Bands(BackendServer s) {
        this.s = s;
    }

    void routes() {
        s.route("/api/bands", this::create);
        s.route("/api/bands/upload_avatar", this::uploadAvatar);
        s.route("/api/bands/update", this::update);
        s.route("/api/bands/delete", this::delete);
        s.route("/api/bands/leave", this::leave);
        s.route("/api/bands/requests/create", this::requestCreate);
        s.route("/api/bands/requests/accept", r -> requestAnswer(r, true));
        s.route("/api/bands/requests/reject", r -> requestAnswer(r, false));
        s.route("/api/bands/requests/list", this::requestList);
        s.route("/api/bands/invitations/create", this::inviteCreate);
        s.route("/api/bands/invitations/accept", r -> inviteAnswer(r, true));
        s.route("/api/bands/invitations/reject", r -> inviteAnswer(r, false));
        s.route("/api/bands/remove_member", this::removeMember);
        s.route("/api/bands/members", this::memberList);
        s.route("/api/bands/list_for_user", r -> listForUser(r, false));
        s.route("/api/bands/list_for_user_admin", r -> listForUser(r, true));
        s.route("/api/search/followers_for_band", this::followersForBand);
    }

    // ---------------------------------------------------------------- reading (also for tests)

    public Band get(String id) {
        return id == null ? null : byId.get(id);
    }

    public Band byNick(String nick) {
        if (nick == null) {
            return null;
        }
        String n = nick.startsWith("@") ? nick.substring(1) : nick;
        for (Band b : byId.values()) {
            if (b.nick != null && b.nick.equalsIgnoreCase(n)) {
                return b;
            }
        }
        return null;
    }

    /** "admin", "member" or "guest". */
    public String roleOf(String bandId, String userId) {
        Band b = get(bandId);
        if (b == null || userId == null) {
            return "guest";
        }
        if (b.adminId.equals(userId)) {
            return "admin";
        }
        return b.members.containsKey(userId) ? "member" : "guest";
    }

    public boolean isInvited(String bandId, String userId) {
        Band b = get(bandId);
        return b != null && b.invitations.containsKey(userId);
    }

    /** Bands the user runs or belongs to, newest first. */
    public List<Band> bandsOf(String userId) {
        List<Band> list = new ArrayList<>();
        for (Band b : byId.values()) {
            if (b.members.containsKey(userId)) {
                list.add(b);
            }
        }
        Collections.reverse(list);
        return list;
    }

    // ---------------------------------------------------------------- seeding (for tests)

    /** Adds a band run by the admin, as if he had created it. */
    public Band add(User admin, String nick, String fullName, String status) {
        synchronized (s) {
            Band b = new Band(s.newId(), admin.id, s.now());
            b.nick = nick;
            b.fullName = fullName;
            b.status = status;
            b.members.put(admin.id, b.createdAt);
            byId.put(b.id, b);
            return b;
        }
    }

    // ---------------------------------------------------------------- JSON

    /** Room: the band as the viewer sees it, with the viewer's role. */
    public JsonObject json(Band b, User viewer) {
        if (b == null) {
            return null;
        }
        JsonObject o = obj("id", b.id, "nick", b.nick, "full_name", b.fullName, "status", b.status);
        if (b.avatarId != null) {
            o.add("avatar", s.imageJson(b.avatarId));
        }
        o.addProperty("role", roleOf(b.id, viewer == null ? null : viewer.id));
        o.addProperty("following", viewer != null && s.users.isFollowing(viewer.id, b.id));
        o.addProperty("has_moments", !s.posts.momentsOf(b.id).isEmpty());
        o.addProperty("is_vip", false);
        o.addProperty("members_count", b.members.size());
        o.addProperty("posts_count", s.posts.postsOf(b.id, false).size());
        o.addProperty("requests_count", b.requests.size());
        return o;
    }

    // ---------------------------------------------------------------- the band itself

    private Band need(Request r) {
        Band b = get(r.need("band_id"));
        if (b == null) {
            throw ApiError.notFound();
        }
        return b;
    }

    private Band needAdmin(Request r) {
        Band b = need(r);
        if (!b.adminId.equals(r.me().id)) {
            throw ApiError.forbidden();
        }
        return b;
    }

    private Object create(Request r) {
        User me = r.me();
        String nick = s.users.checkNick(r.param("nick"), null);
        Band b = add(me, nick, r.param("full_name"), r.param("status"));
        return json(b, me);
    }

    private Object uploadAvatar(Request r) {
        Band b = needAdmin(r);
        BackendServer.Upload file = r.upload("image");
        b.avatarId = s.storeMedia(file.bytes, file.contentType, b.id).id;
        JsonObject o = json(b, r.me());
        o.addProperty("result", "ok");
        return o;
    }

    private Object update(Request r) {
        Band b = needAdmin(r);
        String nick = r.param("nick");
        if (nick != null) {
            b.nick = s.users.checkNick(nick, b.id);
        }
        if (r.params.containsKey("full_name")) {
            b.fullName = r.params.get("full_name");
        }
        if (r.params.containsKey("status")) {
            b.status = r.params.get("status");
        }
        return result("ok");
    }

    private Object delete(Request r) {
        Band b = needAdmin(r);
        remove(b);
        return result("ok");
    }

    /** Deletes a band with its posts. */
    public void remove(Band b) {
        synchronized (s) {
            byId.remove(b.id);
            for (Posts.Post p : new ArrayList<>(s.posts.byId.values())) {
                if (b.id.equals(p.bandId)) {
                    s.posts.remove(p);
                }
            }
            for (LinkedHashMap<String, Long> m : s.users.follows.values()) {
                m.remove(b.id);
            }
        }
    }

    /** On account deletion: his bands go, his memberships, requests and invitations end. */
    void removeUser(String userId) {
        for (Band b : new ArrayList<>(byId.values())) {
            if (b.adminId.equals(userId)) {
                remove(b);
            } else {
                b.members.remove(userId);
                b.requests.remove(userId);
                b.invitations.remove(userId);
            }
        }
    }

    private Object leave(Request r) {
        User me = r.me();
        Band b = need(r);
        if (b.adminId.equals(me.id)) {
            throw ApiError.forbidden();
        }
        if (b.members.remove(me.id) == null) {
            throw ApiError.notFound();
        }
        return result("ok");
    }

    private Object removeMember(Request r) {
        Band b = needAdmin(r);
        String userId = r.need("user_id");
        if (userId.equals(b.adminId)) {
            throw ApiError.forbidden();
        }
        if (b.members.remove(userId) == null) {
            throw ApiError.notFound();
        }
        return result("ok");
    }

    // ---------------------------------------------------------------- requests and invitations

    private Object requestCreate(Request r) {
        User me = r.me();
        Band b = need(r);
        if (b.members.containsKey(me.id) || b.requests.containsKey(me.id)) {
            throw new ApiError(409, 409);
        }
        if (b.invitations.remove(me.id) != null) {
            // asking to join a band that invited him: he joins
            b.members.put(me.id, s.now());
            return result("ok");
        }
        b.requests.put(me.id, s.now());
        s.notifications.add(b.adminId, "band-request", me.id, null, null, b.id);
        return result("requested");
    }

    private Object requestAnswer(Request r, boolean accept) {
        Band b = needAdmin(r);
        String userId = r.need("user_id");
        if (b.requests.remove(userId) == null) {
            throw ApiError.notFound();
        }
        if (accept) {
            b.members.put(userId, s.now());
            s.notifications.add(userId, "band-accept", r.me().id, null, null, b.id);
        }
        return result("ok");
    }

    private Object inviteCreate(Request r) {
        User me = r.me();
        Band b = need(r);
        if (!b.members.containsKey(me.id)) {
            throw ApiError.forbidden();
        }
        String userId = r.need("user_id");
        if (s.users.get(userId) == null) {
            throw ApiError.notFound();
        }
        if (b.members.containsKey(userId)) {
            throw new ApiError(409, 409);
        }
        if (b.requests.remove(userId) != null) {
            // he had asked already: he joins
            b.members.put(userId, s.now());
            s.notifications.add(userId, "band-accept", me.id, null, null, b.id);
            return result("ok");
        }
        if (!b.invitations.containsKey(userId)) {
            b.invitations.put(userId, s.now());
            s.notifications.add(userId, "band-invite", me.id, null, null, b.id);
        }
        return result("ok");
    }

    private Object inviteAnswer(Request r, boolean accept) {
        User me = r.me();
        Band b = need(r);
        if (b.invitations.remove(me.id) == null) {
            throw ApiError.notFound();
        }
        if (accept) {
            b.members.put(me.id, s.now());
        }
        return result("ok");
    }

    // ---------------------------------------------------------------- lists

    /** members: {members:[UsersTupleItem], next_users_page}, latest joined first. */
    private Object memberList(Request r) {
        User me = r.me();
        final Band b = need(r);
        List<User> list = s.users.usersOf(b.members);
        Page<User> page = BackendServer.page(list, u -> b.members.get(u.id), r, 20, "band_id=" + b.id);
        JsonArray items = new JsonArray();
        for (User u : page.items) {
            items.add(s.users.item(u, me, null, b.id));
        }
        return obj("members", items, "next_users_page", page.next);
    }

    /** requests/list (admin): {requests:[UsersTupleItem], next_requests_page}. */
    private Object requestList(Request r) {
        User me = r.me();
        final Band b = needAdmin(r);
        List<User> list = s.users.usersOf(b.requests);
        Page<User> page = BackendServer.page(list, u -> b.requests.get(u.id), r, 20, "band_id=" + b.id);
        JsonArray items = new JsonArray();
        for (User u : page.items) {
            items.add(s.users.item(u, me, null, b.id));
        }
        return obj("requests", items, "next_requests_page", page.next);
    }

    /**
     * list_for_user[_admin]: {bands:[{band, role}], next_bands_page} of the signed-in user, the
     * bands he runs first, then those he is a member of, each newest joined first.
     */
    private Object listForUser(Request r, boolean adminOnly) {
        User me = r.me();
        final String userId = me.id;
        List<Band> list = new ArrayList<>();
        for (Band b : bandsOf(userId)) {
            if (!adminOnly || b.adminId.equals(userId)) {
                list.add(b);
            }
        }
        // the paging key: the join time, lifted above every join time for the bands he runs
        ToLongFunction<Band> key = b -> b.members.get(userId) + (b.adminId.equals(userId) ? ADMIN_BANDS_FIRST : 0);
        list.sort((a, c) -> Long.compare(key.applyAsLong(c), key.applyAsLong(a)));
        Page<Band> page = BackendServer.page(list, key, r, 20, null);
        JsonArray items = new JsonArray();
        for (Band b : page.items) {
            items.add(obj("band", json(b, me), "role", roleOf(b.id, userId)));
        }
        return obj("bands", items, "next_bands_page", page.next);
    }

    /** search/followers_for_band: the signed-in user's followers matching q, as UsersTupleItems. */
    private Object followersForBand(Request r) {
        User me = r.me();
        Band b = need(r);
        String q = r.param("q") == null ? "" : r.param("q").trim().toLowerCase(Locale.ROOT).replaceFirst("^@", "");
        JsonArray out = new JsonArray();
        for (String id : s.users.followerIds(me.id)) {
            User u = s.users.get(id);
            if (u != null && ((u.nick != null && u.nick.toLowerCase(Locale.ROOT).contains(q))
                    || (u.fullName != null && u.fullName.toLowerCase(Locale.ROOT).contains(q)))) {
                out.add(s.users.item(u, me, null, b.id));
            }
        }
        return out;
    }
}
