/*
 * A stand-in for the app's server, for tests and the start command. The real server can't be
 * had, so this small in-memory server does its work from what its callers send: users and api
 * tokens, SMS codes (printed to the log instead of sent), follows, posts, moments and uploaded
 * media, feeds, comments, likes, bands, chat rooms and messages (HTTP and WebSocket),
 * notifications, push tokens, search, country codes and a Foursquare-style venue search.
 *
 * Start it alone (from the project root; it needs only Gson, Java-WebSocket and slf4j-api):
 *   mvn -q -B -o dependency:build-classpath -Dmdep.includeScope=test -Dmdep.outputFile=target/cp.txt
 *   mkdir -p target/backend
 *   javac -d target/backend -cp "$(cat target/cp.txt)" stubs/backend/quamelor/backend/*.java
 *   java -cp "target/backend:$(cat target/cp.txt)" quamelor.backend.BackendServer [port]
 * (or, once the app compiles, `mvn -q -B -o test-compile` and -cp target/test-classes:...).
 * The port defaults to 8080 (0 = a free one); it prints its base URL and runs until killed.
 * In-process (tests):
 *   BackendServer server = new BackendServer(); String url = server.start(0); ... server.stop();
 * and point the app at it with the system property quamelor.backend=url.
 *
 * One port serves both HTTP and the chat WebSocket, since the app's one setting gives one
 * host:port. A small front (a plain ServerSocket on the public port) reads the head of each new
 * connection: a request with "Upgrade: websocket" is piped, bytes as they are, to the
 * Java-WebSocket server on an internal loopback port; anything else is piped to the JDK
 * HttpServer on another internal port. A connection keeps its first target for its whole life
 * (HTTP keep-alive connections never upgrade later).
 *
 * State lives in one class per area (users, posts, bands, chat, notifications, misc); every
 * request and WebSocket frame is handled under this server's lock (tests reading state while the
 * app acts should hold it too: synchronized (server) {...}). Tests read:
 *   requests(), requestsTo(pathSuffix), lastRequest(pathSuffix): what arrived (method, path, params,
 *     files, json, status, user);
 *   users.lastSmsCode([phone]), users.sms, users.byId/byNick/byPhone, users.tokens, users.follows,
 *     users.pushTokens, users.deleted;
 *   posts.byId/postsOf/momentsOf/commentsOf/last(), posts.deletedIds; bands.byId/byNick/roleOf;
 *   chat.rooms/messages/messagesOf/last()/frames/connectedUsers(); notifications.actions/of(user);
 *   allMedia(); misc.venues, misc.countryCode;
 * and may seed: users.add/issueToken/follow, posts.add, bands.add, chat.room/send, misc.addVenue.
 */
package quamelor.backend;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.ToLongFunction;

import javax.imageio.ImageIO;

public class BackendServer {

    /** Handles one routed request; returns a JsonElement, a Media or null (empty JSON object). */
    public interface Route {
        Object handle(Request r);
    }

    private long lastTime;
    private long lastId = 1000;

    public final Users users = new Users(this);
    public final Posts posts = new Posts(this);
    public final Bands bands = new Bands(this);
    public final Chat chat = new Chat(this);
    public final Notifications notifications = new Notifications(this);
    public final Misc misc = new Misc(this);

    /** Prints each request and the SMS codes to System.out when true. */
    public volatile boolean verbose = true;

    static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

    private final Map<String, Route> routes = new HashMap<>();
    private final List<Request> received = Collections.synchronizedList(new ArrayList<Request>());
    private final Map<String, Media> media = new ConcurrentHashMap<>();
    private final Set<Socket> openSockets = ConcurrentHashMap.newKeySet();

    private final Object lifeCycle = new Object();
    private volatile boolean running;
    private volatile String baseUrl;
    private ServerSocket front;
    private HttpServer http;
    private Chat.Socket ws;
    private ExecutorService pool;

    public BackendServer() {
        users.routes();
        posts.routes();
        bands.routes();
        chat.routes();
        notifications.routes();
        misc.routes();
    }

    // ---------------------------------------------------------------- life cycle

    /** Starts on the port (0 = a free one) and returns the base URL, e.g. http://127.0.0.1:8080. */
    public String start(int port) throws IOException {
        synchronized (lifeCycle) {
            return startLocked(port);
        }
    }

    private String startLocked(int port) throws IOException {
        if (running) {
            return baseUrl;
        }
        pool = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "backend");
            t.setDaemon(true);
            return t;
        });
        InetAddress loopback = InetAddress.getByName("127.0.0.1");
        http = HttpServer.create(new InetSocketAddress(loopback, 0), 50);
        http.createContext("/", this::exchange);
        http.setExecutor(pool);
        http.start();
        ws = chat.newSocket(new InetSocketAddress(loopback, 0));
        ws.startAndWait();
        front = new ServerSocket(port, 50, loopback);
        running = true;
        baseUrl = "http://127.0.0.1:" + front.getLocalPort();
        pool.execute(this::acceptLoop);
        log("listening on " + baseUrl + " (http via :" + http.getAddress().getPort()
                + ", websocket via :" + ws.getPort() + ")");
        return baseUrl;
    }

    public void stop() {
        synchronized (lifeCycle) {
            stopLocked();
        }
    }

    private void stopLocked() {
        if (!running) {
            return;
        }
        running = false;
        closeQuietly(front);
        for (Socket s : openSockets) {
            closeQuietly(s);
        }
        openSockets.clear();
        http.stop(0);
        try {
            ws.stop(1000);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        pool.shutdownNow();
        log("stopped");
    }

    public String getBaseUrl() {
        return baseUrl;
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        final BackendServer server = new BackendServer();
        String url = server.start(port);
        System.out.println("Backend stand-in running at " + url);
        Runtime.getRuntime().addShutdownHook(new Thread(server::stop));
        Object forever = new Object();
        synchronized (forever) {
            forever.wait();
        }
    }

    // ---------------------------------------------------------------- one port: the front

    private void acceptLoop() {
        while (running) {
            final Socket client;
            try {
                client = front.accept();
            } catch (IOException e) {
                break;
            }
            pool.execute(() -> pipeConnection(client));
        }
    }

    /** Reads the head of the first request and pipes the connection to the HTTP or the WS server. */
    private void pipeConnection(final Socket client) {
        Socket target = null;
        openSockets.add(client);
        try {
            client.setTcpNoDelay(true);
            InputStream in = client.getInputStream();
            ByteArrayOutputStream head = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            int headEnd = -1;
            while (headEnd < 0 && head.size() < 65536) {
                int n = in.read(buf);
                if (n < 0) {
                    break;
                }
                head.write(buf, 0, n);
                headEnd = new String(head.toByteArray(), StandardCharsets.ISO_8859_1).indexOf("\r\n\r\n");
            }
            if (head.size() == 0) {
                return;
            }
            String headers = new String(head.toByteArray(), StandardCharsets.ISO_8859_1).toLowerCase(Locale.ROOT);
            boolean upgrade = false;
            for (String line : headers.split("\r\n")) {
                if (line.startsWith("upgrade:") && line.contains("websocket")) {
                    upgrade = true;
                }
            }
            target = new Socket(InetAddress.getByName("127.0.0.1"),
                    upgrade ? ws.getPort() : http.getAddress().getPort());
            openSockets.add(target);
            target.setTcpNoDelay(true);
            target.getOutputStream().write(head.toByteArray());
            target.getOutputStream().flush();
            final Socket to = target;
            Thread back = new Thread(() -> pump(to, client), "backend-pipe");
            back.setDaemon(true);
            back.start();
            pump(client, target);
            back.join();
        } catch (Exception e) {
            // the connection ends
        } finally {
            closeQuietly(client);
            closeQuietly(target);
            openSockets.remove(client);
            if (target != null) {
                openSockets.remove(target);
            }
        }
    }

    private static void pump(Socket from, Socket to) {
        try {
            InputStream in = from.getInputStream();
            OutputStream out = to.getOutputStream();
            byte[] buf = new byte[16384];
            int n;
            while ((n = in.read(buf)) >= 0) {
                out.write(buf, 0, n);
                out.flush();
            }
            to.shutdownOutput();
        } catch (IOException e) {
            closeQuietly(from);
            closeQuietly(to);
        }
    }

    private static void closeQuietly(java.io.Closeable c) {
        if (c != null) {
            try {
                c.close();
            } catch (IOException ignored) {
            }
        }
    }

    // ---------------------------------------------------------------- HTTP

    void route(String path, Route route) {
        routes.put(path, route);
    }

    /** "//black//api/x/" gives "/black/api/x". */
    static String normalizePath(String path) {
        String p = path == null ? "/" : path.replaceAll("/{2,}", "/");
        while (p.length() > 1 && p.endsWith("/")) {
            p = p.substring(0, p.length() - 1);
        }
        return p.isEmpty() ? "/" : p;
    }

    /** The route key: the path without its "/black" or "/red" root. */
    static String routeKey(String path) {
        if (path.startsWith("/black/") || path.startsWith("/red/")) {
            return path.substring(path.indexOf('/', 1));
        }
        return path;
    }

    private void exchange(HttpExchange ex) {
        Request r = null;
        int status = 200;
        Object out;
        try {
            r = parse(ex);
            received.add(r);
            Route route = routes.get(r.route);
            if (route == null && r.path.endsWith("/CountryCodes.json")) {
                route = routes.get("/CountryCodes.json");
            }
            if (route == null && r.path.startsWith("/media/")) {
                out = media.get(r.path.substring("/media/".length()).replaceFirst("\\..*$", ""));
                if (out == null) {
                    throw ApiError.notFound();
                }
            } else if (route == null) {
                throw ApiError.notFound();
            } else {
                synchronized (this) {
                    r.user = users.byToken(r.apiKey());
                    out = route.handle(r);
                }
            }
        } catch (ApiError e) {
            status = e.status;
            out = e.body();
        } catch (Exception e) {
            e.printStackTrace();
            status = 500;
            out = obj("errors", arr(obj("code", 500, "message", String.valueOf(e))));
        }
        if (r != null) {
            r.status = status;
        }
        if (verbose) {
            log((r == null ? ex.getRequestMethod() + " " + ex.getRequestURI() : r.method + " " + r.path + " " + r.params)
                    + " -> " + status);
        }
        try {
            byte[] body;
            String type;
            if (out instanceof Media) {
                body = ((Media) out).bytes;
                type = ((Media) out).contentType;
            } else {
                JsonElement json = out == null ? new JsonObject() : (JsonElement) out;
                body = GSON.toJson(json).getBytes(StandardCharsets.UTF_8);
                type = "application/json; charset=utf-8";
            }
            ex.getResponseHeaders().set("Content-Type", type);
            if ("HEAD".equals(ex.getRequestMethod())) {
                ex.sendResponseHeaders(status, -1);
            } else {
                ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
                if (body.length > 0) {
                    ex.getResponseBody().write(body);
                }
            }
        } catch (IOException e) {
            // the client went away
        } finally {
            ex.close();
        }
    }

    private Request parse(HttpExchange ex) throws IOException {
        Request r = new Request();
        r.method = ex.getRequestMethod();
        r.path = normalizePath(ex.getRequestURI().getRawPath());
        r.route = routeKey(r.path);
        r.query = ex.getRequestURI().getRawQuery();
        parseForm(r.query, r.params);
        byte[] body = readAll(ex.getRequestBody());
        Headers h = ex.getRequestHeaders();
        String type = h.getFirst("Content-Type") == null ? "" : h.getFirst("Content-Type");
        String lower = type.toLowerCase(Locale.ROOT);
        if (body.length > 0) {
            String text = new String(body, StandardCharsets.UTF_8).trim();
            if (lower.startsWith("multipart/")) {
                parseMultipart(body, type, r);
            } else if (lower.contains("json") || text.startsWith("{")) {
                try {
                    JsonElement e = new JsonParser().parse(text);
                    if (e.isJsonObject()) {
                        r.json = e.getAsJsonObject();
                        for (Map.Entry<String, JsonElement> en : r.json.entrySet()) {
                            if (en.getValue().isJsonPrimitive()) {
                                r.params.put(en.getKey(), en.getValue().getAsString());
                            }
                        }
                    }
                } catch (RuntimeException ignored) {
                    // not JSON after all
                }
            } else if (lower.contains("x-www-form-urlencoded") || text.contains("=")) {
                parseForm(text, r.params);
            }
        }
        return r;
    }

    static void parseForm(String raw, Map<String, String> into) {
        if (raw == null || raw.isEmpty()) {
            return;
        }
        for (String pair : raw.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            into.put(decode(k), decode(v));
        }
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (Exception e) {
            return s;
        }
    }

    private static void parseMultipart(byte[] body, String contentType, Request r) {
        String boundary = null;
        for (String part : contentType.split(";")) {
            String p = part.trim();
            if (p.toLowerCase(Locale.ROOT).startsWith("boundary=")) {
                boundary = p.substring("boundary=".length()).replace("\"", "");
            }
        }
        if (boundary == null) {
            return;
        }
        byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, delimiter, 0);
        while (pos >= 0) {
            int start = pos + delimiter.length;
            if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') {
                break;
            }
            start = skipLineEnd(body, start);
            int next = indexOf(body, delimiter, start);
            if (next < 0) {
                break;
            }
            int end = next;
            if (end >= 2 && body[end - 2] == '\r' && body[end - 1] == '\n') {
                end -= 2;
            } else if (end >= 1 && body[end - 1] == '\n') {
                end -= 1;
            }
            byte[] crlf2 = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
            int headEnd = indexOf(body, crlf2, start);
            int dataStart = headEnd + 4;
            if (headEnd < 0 || headEnd > end) {
                headEnd = indexOf(body, "\n\n".getBytes(StandardCharsets.ISO_8859_1), start);
                dataStart = headEnd + 2;
            }
            if (headEnd >= 0 && headEnd <= end) {
                String head = new String(body, start, headEnd - start, StandardCharsets.UTF_8);
                String name = null;
                String filename = null;
                String partType = null;
                for (String line : head.split("\r?\n")) {
                    String l = line.toLowerCase(Locale.ROOT);
                    if (l.startsWith("content-disposition:")) {
                        name = headerParam(line, "name");
                        filename = headerParam(line, "filename");
                    } else if (l.startsWith("content-type:")) {
                        partType = line.substring("content-type:".length()).trim();
                    }
                }
                byte[] data = java.util.Arrays.copyOfRange(body, Math.min(dataStart, end), end);
                if (name != null) {
                    if (filename != null) {
                        r.files.put(name, new Upload(name, filename, partType, data));
                    } else {
                        r.params.put(name, new String(data, StandardCharsets.UTF_8));
                    }
                }
            }
            pos = next;
        }
    }

    private static String headerParam(String line, String param) {
        for (String part : line.split(";")) {
            String p = part.trim();
            int eq = p.indexOf('=');
            if (eq > 0 && p.substring(0, eq).trim().equalsIgnoreCase(param)) {
                return p.substring(eq + 1).trim().replace("\"", "");
            }
        }
        return null;
    }

    private static int skipLineEnd(byte[] b, int i) {
        if (i < b.length && b[i] == '\r') {
            i++;
        }
        if (i < b.length && b[i] == '\n') {
            i++;
        }
        return i;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = Math.max(0, from); i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[16384];
        int n;
        while ((n = in.read(buf)) >= 0) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    // ---------------------------------------------------------------- request log (for tests)

    /** A copy of every request received so far, oldest first. */
    public List<Request> requests() {
        synchronized (received) {
            return new ArrayList<>(received);
        }
    }

    /** Requests whose path (collapsed, without trailing "/") ends with the given suffix. */
    public List<Request> requestsTo(String pathSuffix) {
        List<Request> list = new ArrayList<>();
        for (Request r : requests()) {
            if (r.path.endsWith(pathSuffix)) {
                list.add(r);
            }
        }
        return list;
    }

    /** The latest request whose path ends with the suffix, or null. */
    public Request lastRequest(String pathSuffix) {
        List<Request> list = requestsTo(pathSuffix);
        return list.isEmpty() ? null : list.get(list.size() - 1);
    }

    void log(String line) {
        if (verbose) {
            System.out.println("[backend] " + line);
        }
    }

    // ---------------------------------------------------------------- ids and clock

    /** A new id, unique over every kind of thing this server keeps. */
    synchronized String newId() {
        return String.valueOf(++lastId);
    }

    /**
     * The real epoch time. Read through java.time, not System.currentTimeMillis(), which
     * Robolectric replaces with its fake clock in the classes it loads (this server included when a
     * test starts it in-process); the app itself compares with Calendar, the real time.
     */
    static long wallClock() {
        return java.time.Instant.now().toEpochMilli();
    }

    /** Epoch milliseconds, strictly increasing, so timestamps can serve as page cursors. */
    synchronized long now() {
        long t = Math.max(wallClock(), lastTime + 1);
        lastTime = t;
        return t;
    }

    // ---------------------------------------------------------------- media

    /** An uploaded (or seeded) file, served at /media/ID.EXT. */
    public static class Media {
        public final String id;
        public final String ext;
        public final String contentType;
        public final byte[] bytes;
        public final String ownerId;
        public int width;
        public int height;
        /** Video length in milliseconds, read from the MP4 header; 0 if unknown or an image. */
        public long durationMs;

        Media(String id, String ext, String contentType, byte[] bytes, String ownerId) {
            this.id = id;
            this.ext = ext;
            this.contentType = contentType;
            this.bytes = bytes;
            this.ownerId = ownerId;
        }

        public boolean isVideo() {
            return contentType.startsWith("video/");
        }
    }

    public Media media(String id) {
        return id == null ? null : media.get(id);
    }

    public Map<String, Media> allMedia() {
        return Collections.unmodifiableMap(media);
    }

    /** Stores bytes as a served file and reads its size (images) or its length (MP4 video). */
    public Media storeMedia(byte[] bytes, String contentType, String ownerId) {
        boolean video = contentType != null && contentType.startsWith("video/");
        // the bytes tell an image's type better than the part's declared type
        String type = video ? contentType : sniffType(bytes);
        video = type.startsWith("video/");
        String ext = video ? "mp4" : type.contains("png") ? "png" : type.contains("gif") ? "gif" : "jpg";
        Media m = new Media(newId(), ext, type, bytes, ownerId);
        if (video) {
            m.durationMs = mp4DurationMs(bytes);
        } else {
            try {
                BufferedImage img = ImageIO.read(new ByteArrayInputStream(bytes));
                if (img != null) {
                    m.width = img.getWidth();
                    m.height = img.getHeight();
                }
            } catch (Exception ignored) {
                // not an image ImageIO reads; served as it is
            }
        }
        media.put(m.id, m);
        return m;
    }

    private static String sniffType(byte[] b) {
        if (b.length > 3 && (b[0] & 0xff) == 0x89 && b[1] == 'P' && b[2] == 'N' && b[3] == 'G') {
            return "image/png";
        }
        if (b.length > 3 && b[0] == 'G' && b[1] == 'I' && b[2] == 'F') {
            return "image/gif";
        }
        if (b.length > 8 && b[4] == 'f' && b[5] == 't' && b[6] == 'y' && b[7] == 'p') {
            return "video/mp4";
        }
        return "image/jpeg";
    }

    /** The movie length from the first "mvhd" box of an MP4 file, or 0. */
    static long mp4DurationMs(byte[] b) {
        int i = indexOf(b, "mvhd".getBytes(StandardCharsets.ISO_8859_1), 0);
        if (i < 0 || i + 32 > b.length) {
            return 0;
        }
        int version = b[i + 4];
        long timescale;
        long duration;
        if (version == 1) {
            timescale = readUInt(b, i + 24, 4);
            duration = readUInt(b, i + 28, 8);
        } else {
            timescale = readUInt(b, i + 16, 4);
            duration = readUInt(b, i + 20, 4);
        }
        return timescale <= 0 ? 0 : duration * 1000 / timescale;
    }

    private static long readUInt(byte[] b, int at, int len) {
        long v = 0;
        for (int k = 0; k < len && at + k < b.length; k++) {
            v = (v << 8) | (b[at + k] & 0xff);
        }
        return v;
    }

    public String mediaUrl(Media m) {
        return baseUrl + "/media/" + m.id + "." + m.ext;
    }

    /**
     * The PostImageContainer of a stored file: {img:{url,width,height,thumb:{url},grid:{url}}} for an
     * image, {video:{url,duration}} for a video (no "raw": the app reads that as the name of a
     * video built into the app). Thumb and grid are the same file.
     */
    public JsonObject imageJson(String mediaId) {
        Media m = media(mediaId);
        if (m == null) {
            return null;
        }
        String url = mediaUrl(m);
        if (m.isVideo()) {
            return obj("video", obj("url", url, "duration", m.durationMs / 1000.0));
        }
        JsonObject img = obj("url", url, "width", m.width, "height", m.height);
        img.add("thumb", obj("url", url, "width", m.width, "height", m.height));
        img.add("grid", obj("url", url, "width", m.width, "height", m.height));
        return obj("img", img);
    }

    // ---------------------------------------------------------------- JSON and paging helpers

    /** {"k1": v1, "k2": v2, ...}; null values are left out. */
    static JsonObject obj(Object... kv) {
        JsonObject o = new JsonObject();
        for (int i = 0; i + 1 < kv.length; i += 2) {
            JsonElement e = toJson(kv[i + 1]);
            if (e != null) {
                o.add((String) kv[i], e);
            }
        }
        return o;
    }

    static JsonArray arr(Object... items) {
        JsonArray a = new JsonArray();
        for (Object item : items) {
            JsonElement e = toJson(item);
            a.add(e == null ? JsonNull.INSTANCE : e);
        }
        return a;
    }

    private static JsonElement toJson(Object v) {
        if (v == null) {
            return null;
        }
        if (v instanceof JsonElement) {
            return (JsonElement) v;
        }
        if (v instanceof String) {
            return new JsonPrimitive((String) v);
        }
        if (v instanceof Number) {
            return new JsonPrimitive((Number) v);
        }
        if (v instanceof Boolean) {
            return new JsonPrimitive((Boolean) v);
        }
        if (v instanceof Collection) {
            return arr(((Collection<?>) v).toArray());
        }
        return new JsonPrimitive(String.valueOf(v));
    }

    static JsonObject result(String result) {
        return obj("result", result);
    }

    /** One page of a list and the cursor of the page after it. */
    static class Page<T> {
        final List<T> items;
        final String next;

        Page(List<T> items, String next) {
            this.items = items;
            this.next = next;
        }
    }

    /**
     * Pages a list kept newest first by a strictly decreasing key: created_after=C gives the items
     * after C (key below C), none when C is -1, the first ones when C is absent or 0. A page that
     * isn't empty names where the next one starts ("created_after=KEY&limit=N" plus extra);
     * an empty page has no next page.
     */
    static <T> Page<T> page(List<T> newestFirst, ToLongFunction<T> key, Request r, int defaultLimit, String extra) {
        long after = r.num("created_after", 0);
        int limit = (int) r.num("limit", defaultLimit);
        if (limit <= 0) {
            limit = defaultLimit;
        }
        List<T> items = new ArrayList<>();
        if (after != -1) {
            for (T t : newestFirst) {
                if (items.size() >= limit) {
                    break;
                }
                if (after <= 0 || key.applyAsLong(t) < after) {
                    items.add(t);
                }
            }
        }
        String next = null;
        if (!items.isEmpty()) {
            next = "created_after=" + key.applyAsLong(items.get(items.size() - 1)) + "&limit=" + limit
                    + (extra == null ? "" : "&" + extra);
        }
        return new Page<>(items, next);
    }

    // ---------------------------------------------------------------- request and errors

    /** A received request: where it went, what it carried (query, form, JSON or multipart). */
    public static class Request {
        public String method;
        /** The path with "//" collapsed and no trailing "/", e.g. /black/api/posts/create. */
        public String path;
        /** The path without its /black or /red root, which selects the route. */
        public String route;
        /** The raw query string of the URL, or null. */
        public String query;
        public final Map<String, String> params = new LinkedHashMap<>();
        public final Map<String, Upload> files = new LinkedHashMap<>();
        /** The JSON body when there was one. */
        public JsonObject json;
        /** The HTTP status answered. */
        public int status;
        /** The user of the api_key, or null. */
        public transient Users.User user;

        public String param(String name) {
            String v = params.get(name);
            return v == null || v.isEmpty() ? null : v;
        }

        String apiKey() {
            return params.containsKey("api_key") ? params.get("api_key") : params.get("api_token");
        }

        /** The required parameter; 400 when it is missing. */
        String need(String name) {
            String v = param(name);
            if (v == null) {
                throw new ApiError(400, 400);
            }
            return v;
        }

        long num(String name, long def) {
            String v = param(name);
            if (v == null) {
                return def;
            }
            try {
                return Long.parseLong(v.trim());
            } catch (NumberFormatException e) {
                try {
                    return (long) Double.parseDouble(v.trim());
                } catch (NumberFormatException e2) {
                    return def;
                }
            }
        }

        /** The file of the multipart part, else the first file; 400 when there is none or it is empty. */
        Upload upload(String part) {
            Upload file = files.get(part);
            if (file == null && !files.isEmpty()) {
                file = files.values().iterator().next();
            }
            if (file == null || file.bytes.length == 0) {
                throw new ApiError(400, 400);
            }
            return file;
        }

        /** The signed-in user; 401 when the api_key is missing or unknown. */
        Users.User me() {
            if (user == null) {
                throw new ApiError(401, 401);
            }
            return user;
        }

        @Override
        public String toString() {
            return method + " " + path + " " + params + (files.isEmpty() ? "" : " files=" + files.keySet());
        }
    }

    /** A multipart file part. */
    public static class Upload {
        public final String name;
        public final String filename;
        public final String contentType;
        public final byte[] bytes;

        Upload(String name, String filename, String contentType, byte[] bytes) {
            this.name = name;
            this.filename = filename;
            this.contentType = contentType;
            this.bytes = bytes;
        }
    }

    /** An error answer: HTTP status plus {"errors":[{"code":N}]}. */
    static class ApiError extends RuntimeException {
        final int status;
        final int code;

        ApiError(int status, int code) {
            super("HTTP " + status + " code " + code);
            this.status = status;
            this.code = code;
        }

        /** 422 with one of the app's ServerErrorCodes. */
        static ApiError code(int code) {
            return new ApiError(422, code);
        }

        static ApiError notFound() {
            return new ApiError(404, 404);
        }

        static ApiError forbidden() {
            return new ApiError(403, 403);
        }

        JsonObject body() {
            return obj("errors", arr(obj("code", code)));
        }
    }
}
