// Part of the backend stand-in for the app's server (see BackendServer).
package quamelor.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import quamelor.backend.BackendServer.ApiError;
import quamelor.backend.BackendServer.Media;
import quamelor.backend.BackendServer.Page;
import quamelor.backend.BackendServer.Request;
import quamelor.backend.Users.User;

import static quamelor.backend.BackendServer.obj;
import static quamelor.backend.BackendServer.result;

/**
 * Posts and moments with their uploaded media, the feeds built from them (main feed of tuples,
 * a user's or band's posts, explore, hashtag, moments histories, refresh by ids), views, likes
 * and comments.
 */
public class Posts {

    /** How long a moment stays in the histories (and counts for has_moments). */
    public static final long MOMENT_LIFETIME_MS = 24L * 60 * 60 * 1000;
    /** Shown length of a photo moment. */
    public static final long PHOTO_MOMENT_MS = 5000;
    /** Posts a main-feed tuple carries before its own next page. */
    public static final int POSTS_PER_TUPLE = 5;
    static final Pattern HASHTAG = Pattern.compile("#([\\p{L}\\p{N}_]+)");
    static final Pattern MENTION = Pattern.compile("@([A-Za-z0-9_.-]+)");

    public static class Post {
        public final String id;
        public final String userId;
        /** The band it was posted in, or null. */
        public final String bandId;
        public final boolean moment;
        public final String mediaId;
        public final long createdAt;
        public long updatedAt;
        public String description;
        public String locationName;
        public String foursquareId;
        public Double latitude;
        public Double longitude;
        public final List<String> hashtags = new ArrayList<>();
        /** user id to the time of liking */
        public final LinkedHashMap<String, Long> likes = new LinkedHashMap<>();
        public final Set<String> viewers = new LinkedHashSet<>();

        Post(String id, String userId, String bandId, boolean moment, String mediaId, long createdAt) {
            this.id = id;
            this.userId = userId;
            this.bandId = bandId;
            this.moment = moment;
            this.mediaId = mediaId;
            this.createdAt = createdAt;
            this.updatedAt = createdAt;
        }

        /** The user or band whose feed it belongs to. */
        public String ownerId() {
            return bandId != null ? bandId : userId;
        }

        @Override
        public String toString() {
            return (moment ? "Moment{" : "Post{") + id + " by " + userId + (bandId == null ? "" : " in " + bandId)
                    + " \"" + description + "\"}";
        }
    }

    public static class Comment {
        public final String id;
        public final String postId;
        public final String userId;
        public final String content;
        public final long createdAt;

        Comment(String id, String postId, String userId, String content, long createdAt) {
            this.id = id;
            this.postId = postId;
            this.userId = userId;
            this.content = content;
            this.createdAt = createdAt;
        }
    }

    private final BackendServer s;
    public final Map<String, Post> byId = new LinkedHashMap<>();
    public final Map<String, Comment> comments = new LinkedHashMap<>();
    /** ids of deleted posts to the time of deletion */
    public final Map<String, Long> deletedIds = new LinkedHashMap<>();
    /** explore lists handed out: list_id to post ids */
    final Map<Long, List<String>> exploreLists = new HashMap<>();

    Posts(BackendServer s) {
        this.s = s;
    }

    void routes() {
        s.route("/api/posts/upload_image", r -> upload(r, "image"));
        s.route("/api/posts/upload_video", r -> upload(r, "video"));
        s.route("/api/posts/create", r -> create(r, false));
        s.route("/api/bands/posts/create", r -> create(r, false));
        s.route("/api/posts/create_moment", r -> create(r, true));
        s.route("/api/bands/posts/create_moment", r -> create(r, true));
        s.route("/api/posts/delete", this::delete);
        s.route("/api/posts/viewed", this::viewed);
        s.route("/api/posts/viewed_moment", this::viewed);
        s.route("/api/posts/tuples", this::tuples);
        s.route("/api/posts/for_user", this::forUser);
        s.route("/api/posts/recommendations_posts", this::explore);
        s.route("/api/posts/for_hashtag", this::forHashtag);
        s.route("/api/posts/refresh_by_ids", this::refreshByIds);
        s.route("/api/histories/list", this::histories);
        s.route("/api/users/with_posts", r -> withPosts(r, false));
        s.route("/api/users/with_posts_by_nick", r -> withPosts(r, false));
        s.route("/api/bands/with_posts", r -> withPosts(r, true));
        s.route("/api/bands/with_posts_by_nick", r -> withPosts(r, true));
        s.route("/api/comments/list_for_post", this::commentList);
        s.route("/api/comments/create", this::commentCreate);
        s.route("/api/comments/delete", this::commentDelete);
        s.route("/api/likes/create", r -> like(r, true));
        s.route("/api/likes/delete", r -> like(r, false));
        s.route("/api/likes/list_for_post", this::likeList);
    }

    // ---------------------------------------------------------------- reading (also for tests)

    public Post get(String id) {
        return id == null ? null : byId.get(id);
    }

    /** Posts (or with moments=true moments) of a user (outside bands) or of a band, newest first. */
    public List<Post> postsOf(String ownerId, boolean moments) {
        List<Post> list = new ArrayList<>();
        for (Post p : byId.values()) {
            if (p.moment == moments && ownerId.equals(p.ownerId())) {
                list.add(p);
            }
        }
        Collections.reverse(list);
        return list;
    }

    /** Moments of a user or band from the last 24 hours, oldest first. */
    public List<Post> momentsOf(String ownerId) {
        long since = BackendServer.wallClock() - MOMENT_LIFETIME_MS;
        List<Post> list = new ArrayList<>();
        for (Post p : byId.values()) {
            if (p.moment && ownerId.equals(p.ownerId()) && p.createdAt >= since) {
                list.add(p);
            }
        }
        return list;
    }

    /** Comments of a post, oldest first. */
    public List<Comment> commentsOf(String postId) {
        List<Comment> list = new ArrayList<>();
        for (Comment c : comments.values()) {
            if (c.postId.equals(postId)) {
                list.add(c);
            }
        }
        return list;
    }

    /** The latest post or moment, or null. */
    public Post last() {
        Post last = null;
        for (Post p : byId.values()) {
            last = p;
        }
        return last;
    }

    // ---------------------------------------------------------------- seeding (for tests)

    /** Adds a post (or moment) with a generated picture, as if the author had published it. */
    public Post add(User author, String bandId, String description, boolean moment) {
        synchronized (s) {
            Media m = s.storeMedia(samplePicture(), "image/png", author.id);
            return publish(author, bandId, m.id, description, moment, null);
        }
    }

    /** A small PNG picture in a colour of its own. */
    public static byte[] samplePicture() {
        BufferedImage img = new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB);
        java.awt.Graphics g = img.getGraphics();
        g.setColor(Color.getHSBColor((float) Math.random(), 0.6f, 0.9f));
        g.fillRect(0, 0, 64, 48);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(img, "png", out);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return out.toByteArray();
    }

    // ---------------------------------------------------------------- JSON

    /** A Post as the viewer sees it, with its author, band, media, location and last comments. */
    public JsonObject json(Post p, User viewer) {
        if (p == null) {
            return null;
        }
        List<Comment> list = commentsOf(p.id);
        JsonObject o = obj("id", p.id, "user_id", p.userId, "description", p.description,
                "created_at", p.createdAt, "updated_at", p.updatedAt,
                "likes_count", p.likes.size(), "comments_count", list.size(),
                "views_count", p.viewers.size(),
                "moment_seen", viewer != null && p.viewers.contains(viewer.id),
                "liked", viewer != null && p.likes.containsKey(viewer.id),
                "hashtags", p.hashtags);
        JsonArray last = new JsonArray();
        for (Comment c : list.subList(Math.max(0, list.size() - 3), list.size())) {
            last.add(commentJson(c, viewer));
        }
        o.add("comments", last);
        JsonObject image = s.imageJson(p.mediaId);
        if (image != null) {
            o.add("image", image);
        }
        if (p.locationName != null || p.latitude != null) {
            o.add("location", obj("name", p.locationName, "foursquare_id", p.foursquareId,
                    "latitude", p.latitude, "longitude", p.longitude));
        }
        JsonObject user = s.users.json(s.users.get(p.userId), viewer);
        if (user != null) {
            o.add("user", user);
        }
        if (p.bandId != null && s.bands.get(p.bandId) != null) {
            o.add("band", s.bands.json(s.bands.get(p.bandId), viewer));
        }
        if (p.moment) {
            Media m = s.media(p.mediaId);
            o.addProperty("moment_duration_ms", m != null && m.isVideo() && m.durationMs > 0 ? m.durationMs : PHOTO_MOMENT_MS);
        }
        return o;
    }

    JsonArray json(List<Post> list, User viewer) {
        JsonArray a = new JsonArray();
        for (Post p : list) {
            a.add(json(p, viewer));
        }
        return a;
    }

    /** PostComment: {id, content, created_at, post_id, user}. */
    JsonObject commentJson(Comment c, User viewer) {
        return obj("id", c.id, "content", c.content, "created_at", c.createdAt, "post_id", c.postId,
                "user", s.users.json(s.users.get(c.userId), viewer));
    }

    /** Tuple: one user's or band's posts, {id, user|band, posts, next_posts_page, current_timestamp}. */
    JsonObject tuple(String ownerId, List<Post> posts, String next, User viewer) {
        JsonObject o = obj("id", ownerId);
        User u = s.users.get(ownerId);
        if (u != null) {
            o.add("user", s.users.json(u, viewer));
            if (viewer != null && !viewer.id.equals(u.id)) {
                Chat.Room room = s.chat.roomBetween(viewer.id, u.id);
                if (room != null) {
                    o.addProperty("chat_room_id", room.id);
                }
            }
        } else if (s.bands.get(ownerId) != null) {
            o.add("band", s.bands.json(s.bands.get(ownerId), viewer));
        }
        o.add("posts", json(posts, viewer));
        if (next != null) {
            o.addProperty("next_posts_page", next);
        }
        o.addProperty("current_timestamp", s.now());
        return o;
    }

    // ---------------------------------------------------------------- publishing

    private Object upload(Request r, String part) {
        User me = r.me();
        BackendServer.Upload file = r.upload(part);
        String type = file.contentType;
        if (part.equals("video") && (type == null || !type.startsWith("video/"))) {
            type = "video/mp4";
        }
        Media m = s.storeMedia(file.bytes, type, me.id);
        // DetailPostImageContainer; created_at/updated_at are left out (Date fields on the app side)
        return obj("id", m.id, "user_id", me.id, "image", s.imageJson(m.id));
    }

    private Object create(Request r, boolean moment) {
        User me = r.me();
        String bandId = r.param("band_id");
        if (bandId != null) {
            if (s.bands.get(bandId) == null) {
                throw ApiError.notFound();
            }
            if ("guest".equals(s.bands.roleOf(bandId, me.id))) {
                throw ApiError.forbidden();
            }
        }
        String imageId = r.need("image_id");
        if (s.media(imageId) == null) {
            throw ApiError.notFound();
        }
        Post p = publish(me, bandId, imageId, r.param("description"), moment, r);
        return json(p, me);
    }

    Post publish(User author, String bandId, String mediaId, String description, boolean moment, Request r) {
        Post p = new Post(s.newId(), author.id, bandId, moment, mediaId, s.now());
        p.description = description;
        if (r != null) {
            p.locationName = r.param("location_name");
            p.foursquareId = r.param("location_foursquare_id");
            if (r.param("location_latitude") != null) {
                p.latitude = Double.valueOf(r.param("location_latitude"));
            }
            if (r.param("location_longitude") != null) {
                p.longitude = Double.valueOf(r.param("location_longitude"));
            }
        }
        if (description != null) {
            Matcher m = HASHTAG.matcher(description);
            while (m.find()) {
                String tag = m.group(1).toLowerCase(Locale.ROOT);
                if (!p.hashtags.contains(tag)) {
                    p.hashtags.add(tag);
                }
            }
        }
        byId.put(p.id, p);
        for (User u : mentioned(description)) {
            s.notifications.add(u.id, "mention-in-post-description", author.id, p.id, null, null);
        }
        return p;
    }

    /** Users named as @nick in the text, each once. */
    List<User> mentioned(String text) {
        List<User> list = new ArrayList<>();
        if (text != null) {
            Matcher m = MENTION.matcher(text);
            while (m.find()) {
                String nick = m.group(1).replaceAll("[.-]+$", "");
                User u = s.users.byNick(nick);
                if (u != null && !list.contains(u)) {
                    list.add(u);
                }
            }
        }
        return list;
    }

    private Post need(Request r) {
        Post p = get(r.need("post_id"));
        if (p == null) {
            throw ApiError.notFound();
        }
        return p;
    }

    private Object delete(Request r) {
        User me = r.me();
        Post p = need(r);
        if (!p.userId.equals(me.id) && !(p.bandId != null && "admin".equals(s.bands.roleOf(p.bandId, me.id)))) {
            throw ApiError.forbidden();
        }
        remove(p);
        return result("deleted");
    }

    /** Deletes a post with its comments. */
    public void remove(Post p) {
        synchronized (s) {
            byId.remove(p.id);
            comments.values().removeIf(c -> c.postId.equals(p.id));
            deletedIds.put(p.id, s.now());
        }
    }

    /** On account deletion: the user's posts, comments and likes. */
    void removeContentOf(String userId) {
        for (Post p : new ArrayList<>(byId.values())) {
            if (p.userId.equals(userId)) {
                remove(p);
            }
        }
        comments.values().removeIf(c -> c.userId.equals(userId));
        for (Post p : byId.values()) {
            p.likes.remove(userId);
        }
    }

    private Object viewed(Request r) {
        User me = r.me();
        Post p = need(r);
        if (p.viewers.add(me.id)) {
            p.updatedAt = s.now();
        }
        return result("ok");
    }

    // ---------------------------------------------------------------- feeds

    /** Whose posts the viewer's feeds show: himself, whom he follows, his bands. */
    List<String> feedOwners(User viewer) {
        List<String> owners = new ArrayList<>();
        owners.add(viewer.id);
        for (String id : s.users.followedIds(viewer.id)) {
            if (!owners.contains(id)) {
                owners.add(id);
            }
        }
        for (Bands.Band b : s.bands.bandsOf(viewer.id)) {
            if (!owners.contains(b.id)) {
                owners.add(b.id);
            }
        }
        return owners;
    }

    /** posts/tuples: {tuples:[Tuple], next_tuples_page}, one tuple per user or band, latest first. */
    private Object tuples(Request r) {
        User me = r.me();
        final Map<String, List<Post>> byOwner = new HashMap<>();
        List<String> owners = new ArrayList<>();
        for (String owner : feedOwners(me)) {
            List<Post> list = postsOf(owner, false);
            if (!list.isEmpty()) {
                byOwner.put(owner, list);
                owners.add(owner);
            }
        }
        owners.sort((a, b) -> Long.compare(byOwner.get(b).get(0).createdAt, byOwner.get(a).get(0).createdAt));
        Page<String> page = BackendServer.page(owners, o -> byOwner.get(o).get(0).createdAt, r, 10, null);
        JsonArray tuples = new JsonArray();
        for (String owner : page.items) {
            List<Post> list = byOwner.get(owner);
            List<Post> first = list.subList(0, Math.min(POSTS_PER_TUPLE, list.size()));
            String next = "created_after=" + first.get(first.size() - 1).createdAt + "&limit=" + POSTS_PER_TUPLE
                    + "&user_id=" + owner;
            tuples.add(tuple(owner, first, next, me));
        }
        return obj("tuples", tuples, "next_tuples_page", page.next);
    }

    /** posts/for_user: the next posts of one user or band, as a Tuple. */
    private Object forUser(Request r) {
        User me = r.me();
        String owner = r.need("user_id");
        Page<Post> page = BackendServer.page(postsOf(owner, false), p -> p.createdAt, r, 10, "user_id=" + owner);
        return tuple(owner, page.items, page.next, me);
    }

    /** Posts for explore: others' posts, most liked first, then newest. */
    private List<String> recommended(User me) {
        List<Post> list = new ArrayList<>();
        for (Post p : byId.values()) {
            if (!p.moment && !p.userId.equals(me.id)) {
                list.add(p);
            }
        }
        list.sort((a, b) -> a.likes.size() != b.likes.size() ? b.likes.size() - a.likes.size()
                : Long.compare(b.createdAt, a.createdAt));
        List<String> ids = new ArrayList<>();
        for (Post p : list) {
            ids.add(p.id);
        }
        return ids;
    }

    /** recommendations_posts: pages of a list fixed at its first page (list_id), by offset. */
    private Object explore(Request r) {
        User me = r.me();
        long listId = r.num("list_id", 0);
        List<String> ids = exploreLists.get(listId);
        if (ids == null) {
            listId = Long.parseLong(s.newId());
            ids = recommended(me);
            exploreLists.put(listId, ids);
        }
        int offset = (int) Math.max(0, r.num("offset", 0));
        int limit = (int) r.num("limit", 12);
        List<Post> items = new ArrayList<>();
        for (int i = offset; i < ids.size() && items.size() < limit; i++) {
            Post p = get(ids.get(i));
            if (p != null) {
                items.add(p);
            }
        }
        String next = items.isEmpty() ? null : "offset=" + Math.min(offset + limit, ids.size()) + "&list_id=" + listId;
        return obj("posts", json(items, me), "next_posts_page", next, "current_timestamp", s.now());
    }

    private Object forHashtag(Request r) {
        User me = r.me();
        String tag = r.need("hashtag").replaceFirst("^#", "").toLowerCase(Locale.ROOT);
        List<Post> list = new ArrayList<>();
        for (Post p : byId.values()) {
            if (!p.moment && p.hashtags.contains(tag)) {
                list.add(p);
            }
        }
        Collections.reverse(list);
        Page<Post> page = BackendServer.page(list, p -> p.createdAt, r, 12, "hashtag=" + tag);
        return obj("id", tag, "posts", json(page.items, me), "next_posts_page", page.next,
                "current_timestamp", s.now());
    }

    /** refresh_by_ids: posts changed since min_updated_at, and which of the ids are gone. */
    private Object refreshByIds(Request r) {
        User me = r.me();
        List<String> ids = new ArrayList<>();
        JsonElement idsJson = r.json == null ? null : r.json.get("post_ids");
        if (idsJson != null && idsJson.isJsonArray()) {
            for (JsonElement e : idsJson.getAsJsonArray()) {
                ids.add(e.getAsString());
            }
        } else if (r.param("post_ids") != null) {
            for (String id : r.param("post_ids").split(",")) {
                if (!id.trim().isEmpty()) {
                    ids.add(id.trim());
                }
            }
        }
        long since = r.num("min_updated_at", 0);
        JsonArray refreshed = new JsonArray();
        JsonArray deleted = new JsonArray();
        for (String id : ids) {
            Post p = get(id);
            if (p == null) {
                deleted.add(new com.google.gson.JsonPrimitive(id));
            } else if (p.updatedAt > since) {
                refreshed.add(json(p, me));
            }
        }
        return obj("post_refresh", refreshed, "deleted_ids", deleted, "current_timestamp", s.now());
    }

    /** histories/list: {histories:[{posts, user|band}]} of recent moments; own first, then unseen. */
    private Object histories(Request r) {
        final User me = r.me();
        List<String> owners = new ArrayList<>();
        final Map<String, List<Post>> moments = new HashMap<>();
        for (String owner : feedOwners(me)) {
            List<Post> list = momentsOf(owner);
            if (!list.isEmpty()) {
                owners.add(owner);
                moments.put(owner, list);
            }
        }
        owners.sort((a, b) -> {
            if (a.equals(me.id) || b.equals(me.id)) {
                return a.equals(me.id) ? -1 : 1;
            }
            boolean seenA = allSeen(moments.get(a), me);
            boolean seenB = allSeen(moments.get(b), me);
            if (seenA != seenB) {
                return seenA ? 1 : -1;
            }
            List<Post> la = moments.get(a);
            List<Post> lb = moments.get(b);
            return Long.compare(lb.get(lb.size() - 1).createdAt, la.get(la.size() - 1).createdAt);
        });
        JsonArray histories = new JsonArray();
        for (String owner : owners) {
            histories.add(history(owner, moments.get(owner), me));
        }
        return obj("histories", histories);
    }

    private static boolean allSeen(List<Post> list, User viewer) {
        for (Post p : list) {
            if (!p.viewers.contains(viewer.id)) {
                return false;
            }
        }
        return true;
    }

    JsonObject history(String owner, List<Post> moments, User viewer) {
        JsonObject h = obj("posts", json(moments, viewer));
        if (s.users.get(owner) != null) {
            h.add("user", s.users.json(s.users.get(owner), viewer));
        } else if (s.bands.get(owner) != null) {
            h.add("band", s.bands.json(s.bands.get(owner), viewer));
        }
        return h;
    }

    /** users|bands/with_posts[_by_nick]: a profile Tuple with its recent moments as history. */
    private Object withPosts(Request r, boolean band) {
        User me = r.user;
        String owner;
        if (band) {
            Bands.Band b = r.param("band_id") != null ? s.bands.get(r.param("band_id")) : s.bands.byNick(r.param("nick"));
            owner = b == null ? null : b.id;
        } else {
            User u = r.param("id") != null ? s.users.get(r.param("id"))
                    : r.param("user_id") != null ? s.users.get(r.param("user_id")) : s.users.byNick(r.param("nick"));
            owner = u == null ? null : u.id;
        }
        if (owner == null) {
            throw ApiError.notFound();
        }
        String filter = r.param("moments_filter");
        boolean onlyMoments = "only-moments".equals(filter);
        String extra = (band ? "band_id=" : "id=") + owner + (filter == null ? "" : "&moments_filter=" + filter);
        Page<Post> page = BackendServer.page(postsOf(owner, onlyMoments), p -> p.createdAt, r, 12, extra);
        JsonObject t = tuple(owner, page.items, page.next, me);
        List<Post> recent = momentsOf(owner);
        if (!recent.isEmpty()) {
            t.add("history", history(owner, recent, me));
        }
        return t;
    }

    // ---------------------------------------------------------------- comments and likes

    private Object commentList(Request r) {
        User me = r.me();
        Post p = need(r);
        List<Comment> list = commentsOf(p.id);
        Collections.reverse(list);
        Page<Comment> page = BackendServer.page(list, c -> c.createdAt, r, 20, "post_id=" + p.id);
        JsonArray items = new JsonArray();
        for (Comment c : page.items) {
            items.add(commentJson(c, me));
        }
        return obj("comments", items, "next_comments_page", page.next);
    }

    private Object commentCreate(Request r) {
        User me = r.me();
        Post p = need(r);
        String content = r.need("content");
        Comment c = new Comment(s.newId(), p.id, me.id, content, s.now());
        comments.put(c.id, c);
        p.updatedAt = c.createdAt;
        if (!p.userId.equals(me.id)) {
            s.notifications.add(p.userId, "post-comment", me.id, p.id, c.id, null);
        }
        for (User u : mentioned(content)) {
            if (!u.id.equals(me.id)) {
                s.notifications.add(u.id, "mention-in-post-comment", me.id, p.id, c.id, null);
            }
        }
        return commentJson(c, me);
    }

    private Object commentDelete(Request r) {
        User me = r.me();
        Comment c = comments.get(r.need("comment_id"));
        if (c == null) {
            throw ApiError.notFound();
        }
        Post p = get(c.postId);
        if (!c.userId.equals(me.id) && (p == null || !p.userId.equals(me.id))) {
            throw ApiError.forbidden();
        }
        comments.remove(c.id);
        if (p != null) {
            p.updatedAt = s.now();
        }
        return result("deleted");
    }

    private Object like(Request r, boolean like) {
        User me = r.me();
        Post p = need(r);
        if (like && !p.likes.containsKey(me.id)) {
            p.likes.put(me.id, s.now());
            p.updatedAt = s.now();
            if (!p.userId.equals(me.id)) {
                s.notifications.add(p.userId, "post-like", me.id, p.id, null, null);
            }
        } else if (!like && p.likes.remove(me.id) != null) {
            p.updatedAt = s.now();
        }
        return result(like ? "liked" : "unliked");
    }

    /** likes/list_for_post: {likes:[UsersTupleItem], next_likes_page}, latest like first. */
    private Object likeList(Request r) {
        User me = r.me();
        final Post p = need(r);
        List<User> list = s.users.usersOf(p.likes);
        Page<User> page = BackendServer.page(list, u -> p.likes.get(u.id), r, 20, "post_id=" + p.id);
        JsonArray items = new JsonArray();
        for (User u : page.items) {
            items.add(s.users.item(u, me, null, null));
        }
        return obj("likes", items, "next_likes_page", page.next);
    }
}
