// Part of the backend stand-in for the app's server (see BackendServer).
package quamelor.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import quamelor.backend.BackendServer.ApiError;
import quamelor.backend.BackendServer.Page;
import quamelor.backend.BackendServer.Request;
import quamelor.backend.Users.User;

import static quamelor.backend.BackendServer.obj;
import static quamelor.backend.BackendServer.result;

/**
 * Chat rooms between two users, their messages (sent over the WebSocket, read over HTTP), read
 * marks and hidden dialogs, and the WebSocket itself: {@code /ws?api_token=KEY}. A client frame
 * {room_id, unique_hash, text?, image_id?, post_id?} is stored and sent as a ChatMessage to every
 * connected member of the room, the sender included. Notifications reach connected users as a
 * frame with notification_available.
 */
public class Chat {

    public static class Room {
        public final String id;
        /** the two users */
        public final List<String> userIds;
        public final long createdAt;
        /** user id to the time he hid the dialog; older messages stay hidden from him */
        public final Map<String, Long> hiddenAt = new HashMap<>();
        /** user id to the created_at of the latest message he viewed */
        public final Map<String, Long> readUpTo = new HashMap<>();

        Room(String id, List<String> userIds, long createdAt) {
            this.id = id;
            this.userIds = userIds;
            this.createdAt = createdAt;
        }
    }

    public static class Message {
        public final String id;
        public final String roomId;
        public final String userId;
        public final long createdAt;
        /** "text", "media" or "post" */
        public final String type;
        public final String text;
        public final String imageId;
        public final String postId;
        public final String uniqueHash;

        Message(String id, String roomId, String userId, long createdAt, String type, String text,
                String imageId, String postId, String uniqueHash) {
            this.id = id;
            this.roomId = roomId;
            this.userId = userId;
            this.createdAt = createdAt;
            this.type = type;
            this.text = text;
            this.imageId = imageId;
            this.postId = postId;
            this.uniqueHash = uniqueHash;
        }

        @Override
        public String toString() {
            return "Message{" + id + " in " + roomId + " by " + userId + " " + type + " \"" + text + "\"}";
        }
    }

    private final BackendServer s;
    public final Map<String, Room> rooms = new LinkedHashMap<>();
    public final Map<String, Message> messages = new LinkedHashMap<>();
    /** Every WebSocket text frame received: {"user_id": sender, "frame": the frame as sent}. */
    public final List<JsonObject> frames = Collections.synchronizedList(new ArrayList<JsonObject>());
    private Socket socket;

    Chat(BackendServer s) {
        this.s = s;
    }

    void routes() {
        s.route("/api/chat/rooms/create", this::roomCreate);
        s.route("/api/chat/rooms", this::dialogs);
        s.route("/api/chat/rooms/hide", this::hide);
        s.route("/api/chat/messages", this::messageList);
        s.route("/api/chat/messages/viewed", this::viewed);
    }

    // ---------------------------------------------------------------- reading (also for tests)

    public Room roomBetween(String userA, String userB) {
        for (Room r : rooms.values()) {
            if (r.userIds.contains(userA) && r.userIds.contains(userB)) {
                return r;
            }
        }
        return null;
    }

    /** Messages of a room, oldest first. */
    public List<Message> messagesOf(String roomId) {
        List<Message> list = new ArrayList<>();
        for (Message m : messages.values()) {
            if (m.roomId.equals(roomId)) {
                list.add(m);
            }
        }
        return list;
    }

    /** The latest message, or null. */
    public Message last() {
        Message last = null;
        for (Message m : messages.values()) {
            last = m;
        }
        return last;
    }

    /** Ids of the users with an open WebSocket. */
    public List<String> connectedUsers() {
        List<String> ids = new ArrayList<>();
        if (socket != null) {
            for (WebSocket c : socket.getConnections()) {
                if (c.getAttachment() != null && c.isOpen()) {
                    ids.add((String) c.getAttachment());
                }
            }
        }
        return ids;
    }

    // ---------------------------------------------------------------- seeding (for tests)

    /** The room of two users, made if there is none. */
    public Room room(User a, User b) {
        synchronized (s) {
            Room r = roomBetween(a.id, b.id);
            if (r == null) {
                List<String> ids = new ArrayList<>();
                ids.add(a.id);
                ids.add(b.id);
                r = new Room(s.newId(), ids, s.now());
                rooms.put(r.id, r);
            }
            return r;
        }
    }

    /** Stores a message as if the user had sent it, and delivers it to the connected members. */
    public Message send(User from, Room room, String text, String imageId, String postId, String uniqueHash) {
        synchronized (s) {
            String type = postId != null ? "post" : imageId != null ? "media" : "text";
            Message m = new Message(s.newId(), room.id, from.id, s.now(), type, text, imageId, postId, uniqueHash);
            messages.put(m.id, m);
            for (String userId : room.userIds) {
                signal(userId, json(m, s.users.get(userId)));
            }
            return m;
        }
    }

    /** Closes the user's open WebSockets, as a server restart or a lost network would. */
    public void disconnect(User u) {
        if (socket != null) {
            for (WebSocket c : socket.getConnections()) {
                if (u.id.equals(c.getAttachment())) {
                    c.close(1001, "going away");
                }
            }
        }
    }

    // ---------------------------------------------------------------- JSON

    /** ChatMessage. */
    public JsonObject json(Message m, User viewer) {
        JsonObject o = obj("id", m.id, "room_id", m.roomId, "user_id", m.userId, "created_at", m.createdAt,
                "message_type", m.type, "text", m.text, "image_id", m.imageId, "post_id", m.postId,
                "unique_hash", m.uniqueHash);
        if (m.imageId != null) {
            JsonObject image = s.imageJson(m.imageId);
            if (image != null) {
                o.add("image", image);
            }
        }
        if (m.postId != null && s.posts.get(m.postId) != null) {
            o.add("post", s.posts.json(s.posts.get(m.postId), viewer));
        }
        return o;
    }

    // ---------------------------------------------------------------- HTTP

    private Room need(Request r) {
        Room room = rooms.get(r.need("room_id"));
        if (room == null) {
            throw ApiError.notFound();
        }
        if (!room.userIds.contains(r.me().id)) {
            throw ApiError.forbidden();
        }
        return room;
    }

    /** rooms/create: the room with user_id (made if there is none), {id, user}. */
    private Object roomCreate(Request r) {
        User me = r.me();
        User other = s.users.get(r.need("user_id"));
        if (other == null) {
            throw ApiError.notFound();
        }
        Room room = room(me, other);
        return obj("id", room.id, "user", s.users.json(other, me), "created_at", room.createdAt);
    }

    private List<Message> visible(Room room, String userId) {
        Long hidden = room.hiddenAt.get(userId);
        List<Message> list = new ArrayList<>();
        for (Message m : messagesOf(room.id)) {
            if (hidden == null || m.createdAt > hidden) {
                list.add(m);
            }
        }
        return list;
    }

    /** rooms: {rooms:[Dialog{id, user, latest_message, read}], next_rooms_page}, latest first. */
    private Object dialogs(Request r) {
        User me = r.me();
        final Map<String, Message> latest = new HashMap<>();
        List<Room> list = new ArrayList<>();
        for (Room room : rooms.values()) {
            if (room.userIds.contains(me.id) && s.users.get(other(room, me.id)) != null) {
                List<Message> msgs = visible(room, me.id);
                if (!msgs.isEmpty()) {
                    latest.put(room.id, msgs.get(msgs.size() - 1));
                    list.add(room);
                }
            }
        }
        list.sort((a, b) -> Long.compare(latest.get(b.id).createdAt, latest.get(a.id).createdAt));
        Page<Room> page = BackendServer.page(list, room -> latest.get(room.id).createdAt, r, 20, null);
        JsonArray items = new JsonArray();
        for (Room room : page.items) {
            Message m = latest.get(room.id);
            String otherId = other(room, me.id);
            Long read = room.readUpTo.get(me.id);
            boolean isRead = m.userId.equals(me.id) || (read != null && read >= m.createdAt);
            items.add(obj("id", room.id, "user", s.users.json(s.users.get(otherId), me),
                    "latest_message", json(m, me), "read", isRead));
        }
        return obj("rooms", items, "next_rooms_page", page.next);
    }

    private static String other(Room room, String userId) {
        return room.userIds.get(0).equals(userId) ? room.userIds.get(1) : room.userIds.get(0);
    }

    private Object hide(Request r) {
        User me = r.me();
        Room room = need(r);
        room.hiddenAt.put(me.id, s.now());
        return result("ok");
    }

    /** messages: {messages:[ChatMessage], next_messages_page}, newest first. */
    private Object messageList(Request r) {
        User me = r.me();
        Room room = need(r);
        List<Message> list = visible(room, me.id);
        Collections.reverse(list);
        Page<Message> page = BackendServer.page(list, m -> m.createdAt, r, 20, "room_id=" + room.id);
        JsonArray items = new JsonArray();
        for (Message m : page.items) {
            items.add(json(m, me));
        }
        return obj("messages", items, "next_messages_page", page.next);
    }

    private Object viewed(Request r) {
        User me = r.me();
        Room room = need(r);
        Message m = messages.get(r.need("message_id"));
        if (m == null || !m.roomId.equals(room.id)) {
            throw ApiError.notFound();
        }
        Long read = room.readUpTo.get(me.id);
        if (read == null || read < m.createdAt) {
            room.readUpTo.put(me.id, m.createdAt);
        }
        return obj("viewed", true);
    }

    // ---------------------------------------------------------------- WebSocket

    /** Sends a frame to every open WebSocket of the user. */
    void signal(String userId, JsonObject frame) {
        if (socket == null) {
            return;
        }
        String text = BackendServer.GSON.toJson(frame);
        for (WebSocket c : socket.getConnections()) {
            if (userId.equals(c.getAttachment()) && c.isOpen()) {
                c.send(text);
            }
        }
    }

    /** A frame from a client: store the message and deliver it; errors go back to the sender only. */
    private void receive(WebSocket conn, String text) {
        String userId = conn.getAttachment();
        JsonObject record = obj("user_id", userId, "frame", text);
        frames.add(record);
        JsonObject in;
        try {
            JsonElement e = new JsonParser().parse(text);
            if (!e.isJsonObject()) {
                return;
            }
            in = e.getAsJsonObject();
        } catch (RuntimeException e) {
            return;
        }
        String hash = string(in, "unique_hash");
        synchronized (s) {
            User me = s.users.get(userId);
            Room room = rooms.get(string(in, "room_id"));
            String imageId = string(in, "image_id");
            String postId = string(in, "post_id");
            String body = string(in, "text");
            int error = 0;
            if (me == null) {
                error = 401;
            } else if (room == null) {
                error = 404;
            } else if (!room.userIds.contains(me.id)) {
                error = 403;
            } else if ((imageId != null && s.media(imageId) == null) || (postId != null && s.posts.get(postId) == null)) {
                error = 404;
            } else if (imageId == null && postId == null && (body == null || body.isEmpty())) {
                error = 400;
            }
            if (error != 0) {
                s.log("ws frame refused (" + error + "): " + text);
                conn.send(BackendServer.GSON.toJson(obj("unique_hash", hash, "room_id", string(in, "room_id"),
                        "errors", BackendServer.arr(obj("code", error)))));
                return;
            }
            Message m = send(me, room, body, imageId, postId, hash);
            s.log("ws message " + m);
        }
    }

    private static String string(JsonObject o, String name) {
        JsonElement e = o.get(name);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }

    Socket newSocket(InetSocketAddress address) {
        socket = new Socket(address);
        return socket;
    }

    /** The Java-WebSocket server behind the front's upgrade requests. */
    class Socket extends WebSocketServer {
        private final CountDownLatch started = new CountDownLatch(1);
        private volatile Exception startError;

        Socket(InetSocketAddress address) {
            super(address);
            setReuseAddr(true);
            // the app pings every 10 s and reconnects by itself; no server-side pings
            setConnectionLostTimeout(0);
        }

        void startAndWait() throws IOException {
            start();
            try {
                if (!started.await(10, TimeUnit.SECONDS) || startError != null) {
                    throw new IOException("websocket server did not start", startError);
                }
            } catch (InterruptedException e) {
                throw new IOException(e);
            }
        }

        @Override
        public void onStart() {
            started.countDown();
        }

        @Override
        public void onOpen(WebSocket conn, ClientHandshake handshake) {
            String resource = handshake.getResourceDescriptor();
            String path = BackendServer.normalizePath(resource.replaceFirst("\\?.*$", ""));
            Map<String, String> params = new LinkedHashMap<>();
            if (resource.contains("?")) {
                BackendServer.parseForm(resource.substring(resource.indexOf('?') + 1), params);
            }
            String token = params.containsKey("api_token") ? params.get("api_token") : params.get("api_key");
            User u;
            synchronized (s) {
                u = s.users.byToken(token);
            }
            if (!path.endsWith("/ws") || u == null) {
                s.log("ws refused: " + resource);
                conn.close(1008, "unauthorized");
                return;
            }
            conn.setAttachment(u.id);
            s.log("ws open for " + u);
        }

        @Override
        public void onClose(WebSocket conn, int code, String reason, boolean remote) {
            s.log("ws closed for " + conn.getAttachment() + " (" + code + ")");
        }

        @Override
        public void onMessage(WebSocket conn, String message) {
            if (conn.getAttachment() != null) {
                receive(conn, message);
            }
        }

        @Override
        public void onError(WebSocket conn, Exception ex) {
            if (conn == null) {
                startError = ex;
                started.countDown();
            }
            s.log("ws error: " + ex);
        }
    }
}
