// Part of the backend stand-in for the app's server (see BackendServer).
package quamelor.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import quamelor.backend.BackendServer.Page;
import quamelor.backend.BackendServer.Request;
import quamelor.backend.Users.User;

import static quamelor.backend.BackendServer.obj;

/**
 * What users did (follows, likes, comments, mentions, band invites, accepts and requests): each
 * act is kept as an {@link Action}; the user it concerns sees it in the notifications list and,
 * when connected, gets a WebSocket frame with notification_available. Followers see the
 * follows, likes and comments of the people they follow grouped in the "action groups" list.
 */
public class Notifications {

    /** Actions of one user and type within this span form one action group. */
    public static final long GROUP_SPAN_MS = 24L * 60 * 60 * 1000;

    /** One act of a user. */
    public static class Action {
        public final String id;
        public final String type;
        public final String actorId;
        /** the user it concerns (followed user, post author, mentioned user, band member to be) */
        public final String recipientId;
        public final String postId;
        public final String commentId;
        public final String bandId;
        public final long createdAt;

        Action(String id, String type, String actorId, String recipientId, String postId, String commentId,
               String bandId, long createdAt) {
            this.id = id;
            this.type = type;
            this.actorId = actorId;
            this.recipientId = recipientId;
            this.postId = postId;
            this.commentId = commentId;
            this.bandId = bandId;
            this.createdAt = createdAt;
        }

        @Override
        public String toString() {
            return type + " by " + actorId + " for " + recipientId;
        }
    }

    private final BackendServer s;
    /** every action, oldest first */
    public final List<Action> actions = new ArrayList<>();

    Notifications(BackendServer s) {
        this.s = s;
    }

    void routes() {
        s.route("/api/notifications/for_user", this::forUser);
        s.route("/api/notifications/for_following/action_groups", this::actionGroups);
    }

    /** The notifications of a user (actions by others that concern him), newest first. */
    public List<Action> of(String userId) {
        List<Action> list = new ArrayList<>();
        for (Action a : actions) {
            if (userId.equals(a.recipientId) && !userId.equals(a.actorId)) {
                list.add(a);
            }
        }
        Collections.reverse(list);
        return list;
    }

    /** Records an act; the recipient, if another user, is signalled over the WebSocket. */
    Action add(String recipientId, String type, String actorId, String postId, String commentId, String bandId) {
        Action a = new Action(s.newId(), type, actorId, recipientId, postId, commentId, bandId, s.now());
        actions.add(a);
        if (recipientId != null && !recipientId.equals(actorId)) {
            s.log("notification " + a);
            s.chat.signal(recipientId, obj("message_type", "notification", "notification_available", true,
                    "type", type, "user_id", actorId));
        }
        return a;
    }

    void removeUser(String userId) {
        actions.removeIf(a -> userId.equals(a.actorId) || userId.equals(a.recipientId));
    }

    /** Notification: {id, type, created_at, user, users, post, band, data, comments, number}. */
    JsonObject json(Action a, User viewer) {
        JsonObject o = obj("id", a.id, "type", a.type, "created_at", a.createdAt);
        User actor = s.users.get(a.actorId);
        if (actor != null) {
            JsonObject user = s.users.json(actor, viewer);
            o.add("user", user);
            JsonArray users = new JsonArray();
            users.add(user);
            o.add("users", users);
        }
        Posts.Post post = s.posts.get(a.postId);
        if (post != null) {
            o.add("post", s.posts.json(post, viewer));
        }
        if (a.bandId != null && s.bands.get(a.bandId) != null) {
            o.add("band", s.bands.json(s.bands.get(a.bandId), viewer));
        }
        Posts.Comment comment = a.commentId == null ? null : s.posts.comments.get(a.commentId);
        JsonObject data = obj("comment_content", comment == null ? null : comment.content,
                "comment_id", a.commentId, "post_description", post == null ? null : post.description);
        if (!data.entrySet().isEmpty()) {
            o.add("data", data);
        }
        o.addProperty("number", 1);
        return o;
    }

    /** for_user: {user_notifications, next_user_notifications_page, newer_user_notifications_page}. */
    private Object forUser(Request r) {
        User me = r.me();
        List<Action> list = of(me.id);
        long newer = r.num("min_created_at", 0);
        if (newer > 0) {
            List<Action> fresh = new ArrayList<>();
            for (Action a : list) {
                if (a.createdAt > newer) {
                    fresh.add(a);
                }
            }
            list = fresh;
        }
        Page<Action> page = BackendServer.page(list, a -> a.createdAt, r, 20, null);
        JsonArray items = new JsonArray();
        for (Action a : page.items) {
            items.add(json(a, me));
        }
        String newerPage = page.items.isEmpty() ? null : "min_created_at=" + page.items.get(0).createdAt;
        return obj("user_notifications", items, "next_user_notifications_page", page.next,
                "newer_user_notifications_page", newerPage);
    }

    /** A group of one followed user's actions of one type. */
    static class Group {
        final String actorId;
        final String type;
        final List<Action> actions = new ArrayList<>();

        Group(String actorId, String type) {
            this.actorId = actorId;
            this.type = type;
        }

        long latest() {
            return actions.get(0).createdAt;
        }
    }

    /**
     * action_groups: follows, likes and comments of the people the viewer follows, newest first,
     * one group per user and type within {@link #GROUP_SPAN_MS}: {user_action_groups,
     * next_user_notifications_page}.
     */
    private Object actionGroups(Request r) {
        User me = r.me();
        List<String> followed = s.users.followedIds(me.id);
        List<Group> groups = new ArrayList<>();
        Map<String, Group> open = new LinkedHashMap<>();
        for (int i = actions.size() - 1; i >= 0; i--) {
            Action a = actions.get(i);
            if (!followed.contains(a.actorId) || a.actorId.equals(a.recipientId)
                    || !(a.type.equals("follow") || a.type.equals("post-like") || a.type.equals("post-comment"))) {
                continue;
            }
            if (!a.type.equals("follow") && s.posts.get(a.postId) == null) {
                continue;
            }
            if (a.type.equals("follow") && s.users.get(a.recipientId) == null) {
                continue;
            }
            String key = a.actorId + " " + a.type;
            Group g = open.get(key);
            if (g == null || g.latest() - a.createdAt > GROUP_SPAN_MS) {
                g = new Group(a.actorId, a.type);
                open.put(key, g);
                groups.add(g);
            }
            g.actions.add(a);
        }
        long newer = r.num("min_created_at", 0);
        if (newer > 0) {
            groups.removeIf(g -> g.latest() <= newer);
        }
        Page<Group> page = BackendServer.page(groups, Group::latest, r, 20, null);
        JsonArray items = new JsonArray();
        for (Group g : page.items) {
            items.add(groupJson(g, me));
        }
        return obj("user_action_groups", items, "next_user_notifications_page", page.next);
    }

    private JsonObject groupJson(Group g, User viewer) {
        JsonObject o = obj("id", g.actions.get(0).id, "type", g.type, "created_at", g.latest(),
                "user", s.users.json(s.users.get(g.actorId), viewer), "number", g.actions.size());
        JsonArray list = new JsonArray();
        for (Action a : g.actions) {
            if (g.type.equals("follow")) {
                list.add(s.users.json(s.users.get(a.recipientId), viewer));
            } else if (g.type.equals("post-like")) {
                list.add(s.posts.json(s.posts.get(a.postId), viewer));
            } else {
                Posts.Comment c = s.posts.comments.get(a.commentId);
                if (c != null) {
                    list.add(obj("post", s.posts.json(s.posts.get(a.postId), viewer),
                            "comment", s.posts.commentJson(c, viewer)));
                }
            }
        }
        o.add(g.type.equals("follow") ? "users" : g.type.equals("post-like") ? "posts" : "comments", list);
        return o;
    }
}
