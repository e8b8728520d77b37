/*
 * Keeps a chat WebSocket alive and delivers queued outgoing messages over it, using a ping loop
 * that reschedules itself through the event bus. onStartCommand turns intents from sendMessage or
 * sendPost into queued ChatMessageToSend objects. Each ChatServicePingEvent runs one cycle on
 * mWsThreadHelper that pings or reconnects; ChatServiceNextPingEvent then schedules the next cycle
 * on the main handler. Sending, timeout checks and parsing of received text are posted to
 * mChatThreadHelper. That work shares messagesToSend with sentMessages, the map of sent messages
 * that wait for the server's echo. stop() clears isWork and the static instance before the service
 * unregisters from the bus.
 */
package quamelor.services;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.IBinder;
import android.text.TextUtils;

import com.google.api.client.json.JsonParser;
import com.google.api.client.json.jackson2.JacksonFactory;
import com.koushikdutta.async.http.AsyncHttpClient;
import com.koushikdutta.async.http.WebSocket;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import quamelor.App;
import quamelor.events.Bus;
import quamelor.events.innerdata.ChatRoomCreatedEvent;
import quamelor.events.innerdata.ChatServiceHandleReceivedMessageEvent;
import quamelor.events.innerdata.ChatServiceNextPingEvent;
import quamelor.events.innerdata.ChatServicePingEvent;
import quamelor.events.innerdata.ChatServiceSendMessageEvent;
import quamelor.events.innerdata.NewChatMessageEvent;
import quamelor.events.innerdata.SaveAndStopChatServiceEvent;
import quamelor.events.innerdata.SetErrorToChatMessageEvent;
import quamelor.events.innerdata.ShowChatMessageDeletionDialogEvent;
import quamelor.events.ui.UpdateChatMessageCounterUIEvent;
import quamelor.events.ui.UpdateNotificationCounterUIEvent;
import quamelor.managers.AppNetworkManager;
import quamelor.managers.SharedPreferencesManager;
import quamelor.models.ChatMessage;
import quamelor.models.ChatMessageToSend;
import quamelor.models.apimodels.BaseResponse;
import quamelor.models.apimodels.BaseServerUser;
import quamelor.models.apimodels.Post;
import quamelor.models.apimodels.Tuple;
import quamelor.models.request.Backend;
import quamelor.models.request.feed.FilterMode;
import quamelor.models.request.feed.ProfilePhotoFeedRequest;
import quamelor.utils.GraphicsUtils;
import quamelor.utils.Utils;
import quamelor.utils.helpers.HandlerThreadHelper;
import quamelor.utils.helpers.Log;
import quamelor.utils.helpers.ServerHelper;
import quamelor.utils.helpers.ViewHelper;

public class ChatService extends Service {

    /**
     * Set by a successful connect callback and nulled by closeWebSocket; a null or closed socket
     * sends the next cycle into reconnecting.
     */
    private WebSocket webSocket = null;
    private boolean isLog;
    /**
     * Once stopAndSave clears it, ping cycles and sendMessage stop doing work, and the loop ends
     * at the next ping event.
     */
    private volatile boolean isWork = false;

    /**
     * A message still queued, or still waiting for its echo, this long after its local creation
     * time is reported as failed by checkErrorMsgs.
     */
    private static final int WAIT_ANSWER_INTERVAL = 15 * 1000;
    /**
     * Default delay between ping cycles while connected with nothing waiting.
     */
    private static final int SLEEP_INTERVAL = 10 * 1000;
    /**
     * Retry delay after the first failed connect in a row;
     * CONNECT_SLEEP_INTERVAL_WHEN_ERROR_RECEIVED applies to every later consecutive failure.
     */
    private static final int FIRST_CONNECT_SLEEP_INTERVAL_WHEN_ERROR_RECEIVED = 1 * 1000;
    private static final int CONNECT_SLEEP_INTERVAL_WHEN_ERROR_RECEIVED = 10 * 1000;
    /**
     * Shorter cycle delay used while messages wait in the queue, so they go out sooner.
     */
    private static final int MIN_SLEEP_INTERVAL = 1 * 1000;
    /**
     * Set by a failed connect and cleared by a successful one. Its value before each failure
     * chooses between the 1 s and 10 s retry delays.
     */
    private boolean isReceivedErrorWhenConnecting;
    /**
     * Liveness flag: cleared just before each ping and set by any ping, pong or successful
     * connect. If it is still false at the next cycle, the socket is closed as dead.
     */
    private boolean isPingReceived;
    /**
     * Messages already written to the socket, keyed by unique hash until the server echoes them
     * back; every access synchronizes on the map.
     */
    private HashMap<String, ChatMessageToSend> sentMessages;
    /**
     * FIFO of messages not yet sent. synchronizedList makes single calls atomic, but iteration and
     * remove-then-add sequences lock the list explicitly.
     */
    private List<ChatMessageToSend> messagesToSend;
    /**
     * Created when the service object is constructed, which for an Android Service is on the main
     * thread; it only delays ping events.
     */
    private Handler handler = new Handler();
    /**
     * Non-null from onCreate until stopAndSave; stop() and isStopped() rely on it.
     */
    private static volatile ChatService service;
    HandlerThreadHelper mWsThreadHelper = new HandlerThreadHelper("WS_CHAT_THREAD");
    HandlerThreadHelper mChatThreadHelper = new HandlerThreadHelper("CHAT_THREAD");

    @Override
    public void onCreate() {
        super.onCreate();
        isLog = true;
        // The collections are created before registering on the bus, because events can be
        // delivered as soon as registration happens.
        messagesToSend = Collections.synchronizedList(new ArrayList<ChatMessageToSend>());
        sentMessages = new HashMap<>();
        service = this;
        isReceivedErrorWhenConnecting = false;
        isPingReceived = false;
        isWork = true;
        getEventBus().register(this);
        // Starts the loop. The first cycle finds no socket and calls connect, whose callback keeps
        // the loop going.
        getEventBus().post(new ChatServicePingEvent());
    }

    /**
     * One keep-alive cycle. When isWork is true, each cycle ends in exactly one follow-up: either
     * a ChatServiceNextPingEvent, or connect(), whose callback posts the next event itself.
     */
    public void onEventAsync(ChatServicePingEvent e) {
        if (isWork) {
            mWsThreadHelper.post(new Runnable() {
                @Override
                public void run() {
                    int sleep = SLEEP_INTERVAL;
                    boolean isReceivedErrorWhenConnectingPrev = isReceivedErrorWhenConnecting;

                    /**
                     * check error messages
                     */
                    mChatThreadHelper.post(new Runnable() {
                        @Override
                        public void run() {
                            checkErrorMsgs();
                        }
                    });

                    /**
                     * if not receive ping then close web socket
                     */
                    if (!isPingReceived) {
                        // A socket that answered nothing since the last ping is closed here, which
                        // drops this cycle into the reconnect branch below.
                        closeWebSocket();
                    }

                    /**
                     * send ping if connection open
                     * reopen connection if close
                     */
                    if (webSocket != null && webSocket.isOpen()) {
                        /** again check because may be reopened in the previous lines */
                        if (webSocket != null && webSocket.isOpen()) {
                            // sendMessage handles only the queue head, so each cycle adds at most
                            // one send besides those triggered by ChatServiceSendMessageEvent.
                            mChatThreadHelper.post(new Runnable() {
                                @Override
                                public void run() {
                                    sendMessage();
                                }
                            });

                            /**
                             * we can set false,
                             * because before next ping receive or not receive ping,
                             * will be stopped or reconnect
                             * reconnect with reset this flag
                             */
                            isPingReceived = false;
                            webSocket.ping("ping");
                        }

                        /** sleep less if exist messages */
                        if (isReceivedErrorWhenConnecting) {
                            if (isReceivedErrorWhenConnectingPrev) {
                                sleep = CONNECT_SLEEP_INTERVAL_WHEN_ERROR_RECEIVED;
                            } else {
                                sleep = FIRST_CONNECT_SLEEP_INTERVAL_WHEN_ERROR_RECEIVED;
                            }
                        } else if (messagesToSend.size() > 0) {
                            sleep = MIN_SLEEP_INTERVAL;
                        }

                        mWsThreadHelper.clearAllTasks();
                        // stop() may have cleared isWork while this cycle ran. The socket is
                        // closed here, and the next ping event is still posted but then ignored.
                        if (!isWork) {
                            closeWebSocket();
                        }

                        getEventBus().post(new ChatServiceNextPingEvent(sleep));
                    } else {
                        // Reset so a new socket is not judged by a stale flag; a successful
                        // connect sets it back to true.
                        isPingReceived = false;
                        connect();
                    }
                }
            });
        }
    }

    /**
     * Waits on the main handler instead of sleeping a thread; the delay is whatever the cycle or
     * the connect callback chose.
     */
    public void onEventMainThread(ChatServiceNextPingEvent e) {
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                getEventBus().post(new ChatServicePingEvent());
            }
        }, e.getSleep());
    }

    /**
     * Moves the send off the bus thread onto mChatThreadHelper, where every other sendMessage call
     * also runs.
     */
    public void onEventAsync(ChatServiceSendMessageEvent e) {
        mChatThreadHelper.post(new Runnable() {
            @Override
            public void run() {
                sendMessage();
            }
        });
    }

    /**
     * Tries to deliver only the queue head. It creates a chat room if the message has none,
     * uploads its local image if any, writes the message to the socket as JSON, then moves it from
     * messagesToSend into sentMessages. When the room or image id comes back empty, or any step
     * throws, the head is rotated to the tail so one failing message cannot hold back the rest.
     */
    private void sendMessage() {
        if (isWork) {
            if (webSocket != null && webSocket.isOpen()) {
                /** check connection before take first message,
                 so we send the oldest message and not wait update connection time */
                ViewHelper.assertBackgroundThread();
                    if (messagesToSend.size() > 0) {
                        boolean isSend = false;
                        try {
                            JacksonFactory f = new JacksonFactory();
                            ChatMessageToSend msg = messagesToSend.get(0);
                            String roomId = msg.getRoomId();

                            if (TextUtils.isEmpty(roomId)) {
                                /** create room */
                                roomId = AppNetworkManager.createChatRoom(this, msg.getUserId(), isLog);
                                if (!TextUtils.isEmpty(roomId))
                                    getEventBus().post(new ChatRoomCreatedEvent(msg.getUserId(), roomId));
                            }

                            if (!TextUtils.isEmpty(roomId)) {
                                msg.setRoomId(roomId);
                                boolean isContinue = true;

                                /** upload image */
                                String imageLocalUrl = msg.getImageLocalUrl();

                                if (!TextUtils.isEmpty(imageLocalUrl)) {
                                    // A null bitmap skips the rotation step but is still passed to
                                    // addPostImage.
                                    Bitmap bitmap = ImageLoader.getInstance().loadImageSync(imageLocalUrl);
                                    if (bitmap != null) {
                                        /** rotate */
                                        bitmap = GraphicsUtils.checkRotate(this, imageLocalUrl, bitmap, 0);
                                    }
                                    String imageId = AppNetworkManager.addPostImage(this, getApp().getUserApiKey(), bitmap, isLog);
                                    // An empty image id ends this attempt. No image id is stored,
                                    // so the image is uploaded again on the next try.
                                    if (TextUtils.isEmpty(imageId)) {
                                        isContinue = false;
                                    } else {
                                        msg.setImageId(imageId);
                                    }
                                }

                                if (isContinue) {
                                    String json = f.toString(msg);
                                    webSocket.send(json);
                                    // The message leaves the queue only after send returns, so an
                                    // exception in send keeps it queued.
                                    messagesToSend.remove(0);

                                    ViewHelper.assertBackgroundThread();
                                    synchronized (sentMessages) {
                                        // Keyed by unique hash so the server's echoed ChatMessage
                                        // with the same hash can find and remove it.
                                        sentMessages.put(msg.getUniqueHash(), msg);
                                    }
                                    isSend = true;
                                }
                            }
                        } catch (Exception e) {
                            Log.e("quamelorError", "ChatService sendMessage e: " + e);
                        }
                        if (!isSend) {
                            // For a queue [A, B, C] where A fails, the result is [B, C, A]. A lone
                            // failing message stays at the head and is retried on the next cycle.
                            if (messagesToSend.size() > 1) {
                                /** remove oldest message hole and add it in the end */
                                synchronized (messagesToSend) {
                                    ChatMessageToSend msg = messagesToSend.remove(0);
                                    messagesToSend.add(messagesToSend.size(), msg);
                                }
                            }
                        }
                    }
            }
        }
    }

    /**
     * Reports at most one timed-out message per call, looking in the queue first and only then in
     * sentMessages. Age counts from localCreatedAt, set when the message was queued, so waiting
     * time in the queue counts toward the echo timeout too. Example: a message created at 100000
     * and checked at 115000 gives a difference of 15000, which meets WAIT_ANSWER_INTERVAL and is
     * reported.
     */
    private void checkErrorMsgs() {
        ViewHelper.assertBackgroundThread();
        ChatMessageToSend errorMsg = null;
        synchronized (messagesToSend) {

            /** search waiting messages in send queue */
            for (ChatMessageToSend msg : messagesToSend) {
                if (Utils.getCurrentTime() - msg.getLocalCreatedAt() >= WAIT_ANSWER_INTERVAL) {
                    errorMsg = msg;
                    // The loop breaks right after the removal, so the iterator is never advanced
                    // over the changed list.
                    messagesToSend.remove(msg);
                    break;
                }
            }
        }

        ViewHelper.assertBackgroundThread();
        /** search stuck messages */
        if (errorMsg == null) {
            synchronized (sentMessages) {
                for (ChatMessageToSend msg : sentMessages.values()) {
                    if (Utils.getCurrentTime() - msg.getLocalCreatedAt() >= WAIT_ANSWER_INTERVAL) {
                        errorMsg = msg;
                        // The same rule applies here: remove, then break at once.
                        sentMessages.remove(msg.getUniqueHash());
                        break;
                    }
                }
            }
        }

        if (errorMsg != null) {
            // A message without a post id is marked as errored; one carrying a post id opens the
            // deletion dialog instead.
            if (TextUtils.isEmpty(errorMsg.getPostId())) {
                getEventBus().post(new SetErrorToChatMessageEvent(errorMsg));
            } else {
                getEventBus().post(new ShowChatMessageDeletionDialogEvent(errorMsg));
            }
        }
    }

    /**
     * Parses raw socket text into a ChatMessage on mChatThreadHelper. Media, text and post
     * messages do four things: they confirm delivery of a matching sent message, get a missing
     * post author filled in, update the unread counter when written by someone else, and are
     * republished as NewChatMessageEvent. Any other message only updates the notification counter
     * when it reports notifications available. Parse and processing errors are logged and the
     * message is dropped.
     */
    public void onEventAsync(ChatServiceHandleReceivedMessageEvent e) {
        mChatThreadHelper.post(new Runnable() {
            @Override
            public void run() {
                String s = e.getMsg();
                try {
                    JacksonFactory f = new JacksonFactory();
                    JsonParser pr = f.createJsonParser(s);
                    ChatMessage msg = pr.parse(ChatMessage.class);

                    if (msg != null && (TextUtils.equals(msg.getMessageType(), "media") || TextUtils.equals(msg.getMessageType(), "text") ||
                            TextUtils.equals(msg.getMessageType(), "post"))) {
                        String uniqueHash = msg.getUniqueHash();
                        ViewHelper.assertBackgroundThread();
                        synchronized (sentMessages) {
                            // A match means this is the echo of one of our own messages, so
                            // checkErrorMsgs can no longer time it out.
                            ChatMessageToSend removed = sentMessages.remove(uniqueHash);
                            if (removed != null) {
                                /** remove local image */
                                if (!TextUtils.isEmpty(removed.getImageLocalUrl())) {
                                    String url = removed.getImageLocalUrl();
                                    if (url.startsWith("file://")) {
                                        url = url.replaceFirst("file://", "");
                                        File file = new File(url);
                                        file.delete();
                                    }
                                }
                            }
                        }

                        if (TextUtils.equals(msg.getMessageType(), "post")) {
                            Post post = msg.getPost();
                            if (post != null) {
                                BaseServerUser user = post.getUser();
                                // A post that arrives without its author is completed by
                                // requesting the author's profile feed with FilterMode.MOMENTS and
                                // taking the user from the returned Tuple.
                                if (user == null) {
                                    App app = (App) getApplication();
                                    app.getUserApiKey();
                                    AppNetworkManager.createRetrofit("https://api-v1.backend.example/black/", app.isDebugMode());

                                    ProfilePhotoFeedRequest request = new ProfilePhotoFeedRequest("0", 1, post.getUserId(), null, FilterMode.MOMENTS);
                                    BaseResponse data = ServerHelper.obtainResponse(request).getBaseResponse();
                                    try {
                                        ((Tuple) data.getData()).updateUser();
                                    } catch (Exception e) {
                                    }

                                    // A null tuple leaves the post without a user, but the message
                                    // is still published below.
                                    Tuple moments = (Tuple) data.getData();
                                    if (moments != null) {
                                        post.setUser(moments.getUser());
                                    }
                                }
                            }
                        }

                        BaseServerUser user = getApp().getCurrentUser();
                        if (user != null) {
                            /** count only messages sent by other users */
                            if (!TextUtils.equals(msg.getUserId(), user.getId())) {
                                // Stores an unread marker for this room and the current user, then
                                // asks the UI to refresh its chat counter.
                                SharedPreferencesManager.setNewChatMessages(ChatService.this, msg.getRoomId(), user.getId());
                                getEventBus().post(new UpdateChatMessageCounterUIEvent());
                            }
                        }

                        // Published for every handled chat message, including echoes of our own,
                        // and after the author lookup so listeners get the completed post.
                        getEventBus().post(new NewChatMessageEvent(msg));
                    } else {
                        // Other payloads are not published as chat messages; they only touch the
                        // notification counter.
                        if (msg != null && msg.isNotificationAvailable()) {
                            SharedPreferencesManager.setNewNotifications(ChatService.this);
                            getEventBus().post(new UpdateNotificationCounterUIEvent());
                        }
                    }
                } catch (Exception e) {
                    Log.e("quamelorError", "ChatService handleReceivedMessage s: " + s + " e:" + e);
                }
            }
        });
    }

    private App getApp() {
        return (App) getApplication();
    }

    private Bus.BusWrapper getEventBus() {
        return Bus.get();
    }

    /**
     * Opens the WebSocket asynchronously with the user's API key in the query string. On failure
     * it schedules another cycle after 1 s for the first failure in a row and 10 s for later ones;
     * that cycle finds no socket and calls connect again. On success it stores the socket, wires
     * the ping, pong and text callbacks, marks the link alive, clears the error flag and starts a
     * cycle at once.
     */
    private void connect() {
        AsyncHttpClient.getDefaultInstance()
                .websocket(Backend.url("wss://ws-api-v1.backend.example:8080/ws?api_token=" + ((App) getApplication()).getUserApiKey()),
                        null, new AsyncHttpClient.WebSocketConnectCallback() {
                            @Override
                            public void onCompleted(Exception ex, WebSocket webSocket) {
                                if (ex != null) {
                                    // The delay is read before the flag is set: the first failure
                                    // gives 1 s, the second and later give 10 s.
                                    int sleep = isReceivedErrorWhenConnecting ? CONNECT_SLEEP_INTERVAL_WHEN_ERROR_RECEIVED : FIRST_CONNECT_SLEEP_INTERVAL_WHEN_ERROR_RECEIVED;
                                    isReceivedErrorWhenConnecting = true;
                                    getEventBus().post(new ChatServiceNextPingEvent(sleep));
                                } else {
                                    ChatService.this.webSocket = webSocket;

                                    webSocket.setPingCallback(new WebSocket.PingCallback() {
                                        @Override
                                        public void onPingReceived(String s) {
                                            // Any ping or pong from the server counts as proof of
                                            // life for the next cycle's check.
                                            isPingReceived = true;
                                        }
                                    });

                                    webSocket.setPongCallback(new WebSocket.PongCallback() {
                                        @Override
                                        public void onPongReceived(String s) {
                                            isPingReceived = true;
                                        }
                                    });

                                    webSocket.setStringCallback(new WebSocket.StringCallback() {
                                        @Override
                                        public void onStringAvailable(String s) {
                                            // Received text is handed to the bus, so parsing
                                            // happens on mChatThreadHelper rather than in the
                                            // socket callback.
                                            getEventBus().post(new ChatServiceHandleReceivedMessageEvent(s));
                                        }
                                    });

                                    // Marked alive so the cycle started just below pings the new
                                    // socket instead of closing it.
                                    isPingReceived = true;
                                    isReceivedErrorWhenConnecting = false;

                                    getEventBus().post(new ChatServicePingEvent());
                                }
                            }
                        });
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Turns a start intent into a queued ChatMessageToSend, then triggers an immediate send
     * attempt. An intent whose unique hash is already queued is skipped, so a repeated start does
     * not send twice. START_STICKY asks the system to recreate the service after it is killed; the
     * intent may then be null, and nothing is queued.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String imagePath = intent.getStringExtra("IMAGE_URL");
            String msg = intent.getStringExtra("MESSAGE");
            String userId = intent.getStringExtra("USER_ID");
            String chatRoomId = intent.getStringExtra("CHAT_ID");
            String postId = intent.getStringExtra("POST_ID");
            String uniqueHash = intent.getStringExtra("CHAT_MESSAGE_HASH");
            if (TextUtils.isEmpty(msg) && TextUtils.isEmpty(imagePath) && TextUtils.isEmpty(postId)) {
                // Covers start(), whose intent has no extras, as well as any intent without text,
                // image or post id.
                return START_STICKY;
            }

            boolean isAdd = true;
            synchronized (messagesToSend) {
                for (ChatMessageToSend c : messagesToSend) {
                    // Duplicates are looked for only in messagesToSend. Two null hashes also count
                    // as equal, since TextUtils.equals treats two nulls as the same.
                    if (c != null && TextUtils.equals(c.getUniqueHash(), uniqueHash)) {
                        isAdd = false;
                        break;
                    }
                }
            }

            if (isAdd) {
                ChatMessageToSend m = new ChatMessageToSend(chatRoomId, msg, uniqueHash);
                m.setUserId(userId);
                m.setImageLocalUrl(imagePath);
                // This timestamp starts the WAIT_ANSWER_INTERVAL window that checkErrorMsgs
                // measures against.
                m.setLocalCreatedAt(Utils.getCurrentTime());
                m.setPostId(postId);
                messagesToSend.add(m);
                // Sends right away instead of waiting for the next ping cycle.
                getEventBus().post(new ChatServiceSendMessageEvent());
            }
        }
        return START_STICKY;
    }

    private void closeWebSocket() {
        // Nulling the field makes later cycles take the reconnect branch and makes sendMessage
        // skip sending.
        if (webSocket != null) {
            webSocket.close();
            webSocket = null;
        }
    }

    /**
     * Last step of stopping: stopSelf ends the service, and after unregistering, later ping events
     * find no subscriber here.
     */
    public void onEventAsync(SaveAndStopChatServiceEvent e) {
        stopSelf();
        getEventBus().unregister(this);
    }

    /**
     * Order matters. isWork is cleared first so cycles and sends already running stop acting. The
     * socket close is posted to the WS thread, where the socket is otherwise used. service is
     * nulled so isStopped() is true before SaveAndStopChatServiceEvent is delivered.
     */
    private void stopAndSave() {
        isWork = false;
        mWsThreadHelper.post(new Runnable() {
            @Override
            public void run() {
                closeWebSocket();
            }
        });
        service = null;
        getEventBus().post(new SaveAndStopChatServiceEvent());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * The intent carries no extras, so it queues nothing; on the first start, onCreate begins the
     * connection loop.
     */
    public static void start(Context context) {
        Intent intent = new Intent(context, ChatService.class);
        context.startService(intent);
    }

    public static void stop() {
        // Does nothing when no instance is running or stopAndSave has already cleared it.
        if (service != null) {
            service.stopAndSave();
        }
    }

    public static boolean isStopped() {
        return service == null;
    }

    /**
     * Queues a message that shares an existing post. The caller's unique hash is used both for
     * de-duplication and for matching the server's echo.
     */
    public static void sendPost(Context context, String postId, String userId, String chatRoomId, String uniqueHash) {
        Intent intent = new Intent(context, ChatService.class);
        intent.putExtra("POST_ID", postId);
        intent.putExtra("USER_ID", userId);
        intent.putExtra("CHAT_ID", chatRoomId);
        intent.putExtra("CHAT_MESSAGE_HASH", uniqueHash);
        context.startService(intent);
    }

    /**
     * Queues a text and/or image message. A null or empty chat id makes sendMessage create a room
     * for userId first.
     */
    public static void sendMessage(Context context, String msg, String uri, String userId, String chatRoomId, String uniqueHash) {
        Intent intent = new Intent(context, ChatService.class);
        intent.putExtra("MESSAGE", msg);
        intent.putExtra("IMAGE_URL", uri);
        intent.putExtra("USER_ID", userId);
        intent.putExtra("CHAT_ID", chatRoomId);
        intent.putExtra("CHAT_MESSAGE_HASH", uniqueHash);
        context.startService(intent);
    }
}
