/*
 * Drives the chat flows end to end: the conversation list on the main screen, a conversation
 * screen in DialogsActivity, and messages sent through ChatService over the WebSocket to the
 * server's chat. Tests set up users, rooms and messages directly on server.chat and open screens
 * through the helpers at the end. They then wait on the list views and on the server's recorded
 * requests and messages. ChatService does not run by itself, so runChatService follows each action
 * that hands it work, and startChatting waits for the socket before a test relies on it. Timeouts
 * are reached by shifting message ages back and advancing the looper clock.
 */
package quamelor.chat;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;
import java.util.Map;
import java.util.concurrent.Callable;

import javax.imageio.ImageIO;

import quamelor.AppTest;
import quamelor.R;
import quamelor.activities.DialogsActivity;
import quamelor.activities.MainActivity;
import quamelor.backend.Chat;
import quamelor.backend.Users;
import quamelor.fragments.ChatFragment;
import quamelor.fragments.DialogsFragment;
import quamelor.fragments.ProfileFragment;
import quamelor.models.ChatMessage;
import quamelor.models.ChatMessageToSend;
import quamelor.services.ChatService;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The chat tab, a conversation, sending and receiving over the chat WebSocket. */
public class ChatTest extends AppTest {

    /** Conversations latest first with the unread marker; a long press hides one. */
    @Test
    public void chatTabListsConversationsAndHidesOneByLongPress() throws Exception {
        Users.User bob = server.users.add("bob", "+79990000002", "secret1");
        Users.User carl = server.users.add("carl", "+79990000003", "secret1");
        MainActivity main = startSignedIn("anna");
        Users.User anna = server.users.byNick("anna");
        Chat.Room withBob = server.chat.room(anna, bob);
        server.chat.send(bob, withBob, "hi anna", null, null, "b1");
        // Anna's message to carl is sent after bob's, so carl's conversation sorts first. It is
        // her own message, so that row shows no unread marker.
        server.chat.send(anna, server.chat.room(anna, carl), "hi carl", null, null, "a1");

        ListView list = openChatTab(main);
        waitUntil("two conversations", () -> list.getCount() == 2);
        // Row positions follow the latest-first order: carl at 0, bob at 1.
        View carlRow = row(main, list, 0), bobRow = row(main, list, 1);
        // The row's texts double as the assertion's failure message, so a mismatch shows what the
        // row held.
        assertTrue(texts(carlRow), texts(carlRow).contains("carl\n") && texts(carlRow).contains("hi carl"));
        assertTrue(texts(bobRow), texts(bobRow).contains("bob\n") && texts(bobRow).contains("hi anna"));
        assertEquals(View.INVISIBLE, carlRow.findViewById(R.id.unreadMessagesLineLL).getVisibility());
        assertEquals(View.VISIBLE, bobRow.findViewById(R.id.unreadMessagesLineLL).getVisibility());
        assertTrue(hasChatBadge(main));

        // Hiding goes through the long-press list. The server then records the room in the hide
        // request and keeps the hiding user's id in the room's hiddenAt.
        hideByLongPress(bobRow.findViewById(R.id.commentLL));
        waitUntil("bob's conversation gone", () -> list.getCount() == 1);
        assertEquals(withBob.id, server.lastRequest("chat/rooms/hide").params.get("room_id"));
        synchronized (server) {
            assertTrue(withBob.hiddenAt.containsKey(anna.id));
        }
        assertTrue(texts(row(main, list, 0)).contains("carl\n"));

        // Hiding the last conversation leaves an empty list, and the tab shows its empty-state
        // text.
        hideByLongPress(row(main, list, 0).findViewById(R.id.commentLL));
        Fragment tab = currentFragment(main);
        waitUntil("the empty text", () -> texts(tab.getView()).contains("Написать пользователю можно кнопкой в его профиле"));
    }

    /** A conversation opens on its latest 30 messages, marks them viewed, and pages back. */
    @Test
    public void openingAConversationShowsPagesOfMessagesAndMarksThemViewed() throws Exception {
        Users.User bob = server.users.add("bob", "+79990000002", "secret1");
        MainActivity main = startSignedIn("anna");
        Users.User anna = server.users.byNick("anna");
        Chat.Room room = server.chat.room(anna, bob);
        // Thirty-five messages make one full page of 30 plus five older ones, so the first page
        // runs from m6 to m35.
        for (int i = 1; i <= 35; i++) {
            server.chat.send(bob, room, "m" + i, null, null, "b" + i);
        }
        ListView dialogs = openChatTab(main);
        waitUntil("the conversation", () -> dialogs.getCount() == 1);
        click(row(main, dialogs, 0).findViewById(R.id.commentLL));

        ChatFragment chat = (ChatFragment) currentFragment(next(DialogsActivity.class));
        ListView messages = view(chat, R.id.listView);
        waitUntil("the first page", () -> messages.getCount() == 30);
        assertEquals("m6", text(messages, 0));
        assertEquals("m35", text(messages, 29));
        Chat.Message last = server.chat.last();
        // The app marks the room read up to the newest message's creation time and sends that
        // message's id in chat/messages/viewed.
        waitForServer("the latest message viewed", () -> Long.valueOf(last.createdAt).equals(room.readUpTo.get(anna.id)));
        assertEquals(last.id, server.lastRequest("chat/messages/viewed").params.get("message_id"));
        waitUntil("the unread marker and badge cleared", () -> !hasChatBadge(main)
                && row(main, dialogs, 0).findViewById(R.id.unreadMessagesLineLL).getVisibility() == View.INVISIBLE);

        // Pulling to refresh loads the older page. Its created_after is the createdAt of server
        // index 5, which is m6, the oldest message already shown; m1 to m5 are then added in
        // front.
        refresh(view(chat, R.id.swipeRefreshLayout));
        waitUntil("the older page", () -> messages.getCount() == 35);
        assertEquals("m1", text(messages, 0));
        assertEquals("m35", text(messages, 34));
        assertEquals(String.valueOf(server.chat.messagesOf(room.id).get(5).createdAt),
                server.lastRequest("chat/messages").params.get("created_after"));
    }

    /**
     * From a profile with no conversation yet, a text creates the room, goes over the WebSocket
     * and is confirmed by its echo; an empty text is refused.
     */
    @Test
    public void sendingTextCreatesTheRoomAndIsConfirmedByTheEcho() throws Exception {
        Users.User bob = server.users.add("bob", "+79990000002", "secret1");
        MainActivity main = startChatting("anna");
        Users.User anna = server.users.byNick("anna");
        // The follow puts bob in the following list that openChatFromProfile walks through, and
        // there is no room between them yet.
        server.users.follow(anna, bob.id);
        ChatFragment chat = openChatFromProfile(main, "bob");
        ListView messages = view(chat, R.id.listView);

        // An empty text field is refused with a toast before any service is started, so nothing
        // can reach the chat.
        click(view(chat, R.id.sendIV));
        assertEquals("Введите корректные данные", latestToast());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService());

        type(view(chat, R.id.messageET), "hi bob");
        click(view(chat, R.id.sendIV));
        // Sending only queues work for ChatService; running it sends the room creation and the
        // message frame.
        runChatService();
        waitForServer("the message at the stand-in", () -> server.chat.last() != null);
        Chat.Room room = server.chat.roomBetween(anna.id, bob.id);
        assertNotNull(room);
        assertEquals(bob.id, server.lastRequest("chat/rooms/create").params.get("user_id"));
        Chat.Message sent = server.chat.last();
        assertEquals(room.id, sent.roomId);
        assertEquals("hi bob", sent.text);
        // The locally added row is replaced by the server's echo. The only row then carries the
        // server's message id, and the text field has been cleared.
        waitUntil("the echo replacing the local row", () -> sent.id.equals(((ChatMessage) messages.getItemAtPosition(0)).getId()));
        assertEquals(1, messages.getCount());
        assertEquals("", ((android.widget.TextView) view(chat, R.id.messageET)).getText().toString());
    }

    /** A photo from the gallery is uploaded and sent as a media message. */
    @Test
    public void sendingAPhotoUploadsItAndSendsItsImageId() throws Exception {
        Users.User bob = server.users.add("bob", "+79990000002", "secret1");
        MainActivity main = startChatting("anna");
        Users.User anna = server.users.byNick("anna");
        server.chat.send(bob, server.chat.room(anna, bob), "send a photo", null, null, "b1");
        DialogsActivity activity = openTheOnlyConversation(main);
        ChatFragment chat = (ChatFragment) currentFragment(activity);
        ListView messages = view(chat, R.id.listView);

        click(view(chat, R.id.cameraIV));
        // A real 40×30 JPEG is written to the cache so the picked file can be read as an image for
        // the upload.
        File photo = new File(activity.getCacheDir(), "gallery.jpg");
        ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "jpg", photo);
        // The camera button starts a chooser, which pickPicture answers with the photo's file.
        assertEquals(Intent.ACTION_CHOOSER, pickPicture(activity, photo).getAction());
        later(200);
        runChatService();

        // The message's imageId is set only once the single upload request has stored the image,
        // and the message is then sent with the media type.
        waitForServer("the photo message at the stand-in", () -> server.chat.last().imageId != null);
        Chat.Message sent = server.chat.last();
        assertEquals("media", sent.type);
        assertEquals(1, server.requestsTo("posts/upload_image").size());
        assertNotNull(server.allMedia().get(sent.imageId));
        waitUntil("the echo", () -> messages.getCount() == 2
                && sent.id.equals(((ChatMessage) messages.getItemAtPosition(1)).getId()));
        // Row views exist only after layout. The echoed photo row at position 1 must show its
        // right-side image view.
        lay(activity);
        assertEquals(View.VISIBLE, messages.getChildAt(1).findViewById(R.id.rightIV).getVisibility());
    }

    /** A message the server doesn't echo in 15 s is marked; its dialog deletes or resends it. */
    @Test
    public void unconfirmedMessagesAreMarkedAndCanBeDeletedOrResent() throws Exception {
        Users.User bob = server.users.add("bob", "+79990000002", "secret1");
        MainActivity main = startChatting("anna");
        Users.User anna = server.users.byNick("anna");
        Chat.Room room = server.chat.room(anna, bob);
        server.chat.send(bob, room, "hello", null, null, "b1");
        DialogsActivity activity = openTheOnlyConversation(main);
        ChatFragment chat = (ChatFragment) currentFragment(activity);
        ListView messages = view(chat, R.id.listView);

        // the stand-in refuses frames for a room it doesn't know: no echo comes back
        synchronized (server) {
            // With the room gone, every frame for it goes unanswered. The room is put back under
            // the same lock before the resend.
            server.chat.rooms.remove(room.id);
        }
        for (String text : new String[]{"first", "second"}) {
            type(view(chat, R.id.messageET), text);
            click(view(chat, R.id.sendIV));
            runChatService();
        }
        // Both frames must have been sent, so both messages are waiting in the service's sent map
        // when their ages are shifted.
        waitUntil("both frames refused", () -> server.chat.frames.size() == 2);
        letEchoTimeOutPass();
        // one message is reported per cycle of the service's ping loop
        waitWhileTimePasses("both rows marked", () -> errorMark(activity, messages, 1) == View.VISIBLE
                && errorMark(activity, messages, 2) == View.VISIBLE);

        // Position 0 holds bob's hello; the two unconfirmed messages sit at 1 and 2.
        click(row(activity, messages, 1).findViewById(R.id.rightChatErrorIV));
        Dialog failed = failDialog(activity);
        assertTrue(texts(failed.getWindow().getDecorView()).contains("Не удалось отправить сообщение: first"));
        // The delete button drops the failed message locally, leaving hello and second, with
        // second moving up to position 1.
        clickButton(failed, "Удалить");
        waitUntil("the first row deleted", () -> messages.getCount() == 2);
        assertEquals("second", text(messages, 1));

        synchronized (server) {
            server.chat.rooms.put(room.id, room);
        }
        click(row(activity, messages, 1).findViewById(R.id.rightChatErrorIV));
        // The resend's echo replaces the row at position 1 and clears its error mark. The room
        // then stores two messages, hello and second, because first was never accepted.
        clickButton(failDialog(activity), "Повторить");
        runChatService();
        waitForServer("the resent message echoed", () -> server.chat.last().text != null
                && server.chat.last().text.equals("second")
                && server.chat.last().id.equals(((ChatMessage) messages.getItemAtPosition(1)).getId()));
        assertEquals(View.INVISIBLE, errorMark(activity, messages, 1));
        assertEquals(2, server.chat.messagesOf(room.id).size());
    }

    /** Messages arrive live on the main screen and in the conversation, after a reconnect too. */
    @Test
    public void messagesArriveLiveAndAfterAReconnect() throws Exception {
        Users.User bob = server.users.add("bob", "+79990000002", "secret1");
        MainActivity main = startChatting("anna");
        Users.User anna = server.users.byNick("anna");
        Chat.Room room = server.chat.room(anna, bob);
        // No message has arrived yet, so the badge starts clear.
        assertFalse(hasChatBadge(main));

        server.chat.send(bob, room, "are you there?", null, null, "b1");
        waitUntil("the chat badge", () -> hasChatBadge(main));

        // After the server drops the connection, the service reconnects on one of its cycles, and
        // these run only as the looper clock advances.
        server.chat.disconnect(anna);
        waitWhileTimePasses("the app connected again", () -> server.chat.connectedUsers().contains(anna.id));

        ListView dialogs = openChatTab(main);
        waitUntil("the conversation", () -> dialogs.getCount() == 1);
        server.chat.send(bob, room, "still there?", null, null, "b2");
        // The open list picks up the new message from the WebSocket without the tab being
        // reopened.
        waitUntil("the list updated live", () -> texts(row(main, dialogs, 0)).contains("still there?"));

        click(row(main, dialogs, 0).findViewById(R.id.commentLL));
        ChatFragment chat = (ChatFragment) currentFragment(next(DialogsActivity.class));
        ListView messages = view(chat, R.id.listView);
        waitUntil("the messages", () -> messages.getCount() == 2);
        server.chat.send(bob, room, "hello?", null, null, "b3");
        waitUntil("the live message in the conversation", () -> messages.getCount() == 3);
        assertEquals("hello?", text(messages, 2));
        Chat.Message last = server.chat.last();
        // A message that arrives while its conversation is open is marked read as well.
        waitForServer("the live message viewed", () -> Long.valueOf(last.createdAt).equals(room.readUpTo.get(anna.id)));
    }

    // ---------------------------------------------------------------- helpers

    /** The signed-in main screen with the ChatService the app starts connected to the stand-in. */
    private MainActivity startChatting(String nick) throws Exception {
        MainActivity main = startSignedIn(nick);
        runChatService();
        String id = server.users.byNick(nick).id;
        // Tests rely on the socket being connected, or messages the server sends to anna would not
        // reach the app.
        waitUntil("the chat WebSocket", () -> server.chat.connectedUsers().contains(id));
        return main;
    }

    /**
     * Lets the 15 s echo wait pass: the messages' ages count on the wall clock
     * (Utils.getCurrentTime), the service's cycles on the looper's clock.
     */
    @SuppressWarnings("unchecked")
    private void letEchoTimeOutPass() throws Exception {
        // sentMessages is private to ChatService, so it is reached by reflection on the running
        // service's own map; shifting a copy would change nothing.
        Field field = ChatService.class.getDeclaredField("sentMessages");
        field.setAccessible(true);
        Map<String, ChatMessageToSend> sent = (Map<String, ChatMessageToSend>) field.get(chatService);
        synchronized (sent) {
            for (ChatMessageToSend m : sent.values()) {
                // Each local creation time moves 15 000 ms back, so a message sent at t looks sent
                // at t − 15000 and is already at the echo timeout when the service next checks.
                m.setLocalCreatedAt(m.getLocalCreatedAt() - 15_000);
            }
        }
    }

    /** Waits while the looper's clock runs a second each poll, for the service's 10 s cycles. */
    private static void waitWhileTimePasses(String what, Callable<Boolean> condition) throws Exception {
        // Each poll first advances the looper clock by 1 s, so a full 10 s service cycle takes
        // about ten polls.
        waitUntil(what, () -> {
            later(1000);
            return condition.call();
        });
    }

    private ListView openChatTab(MainActivity main) throws Exception {
        click(view(main, R.id.chatTabBtn));
        // The list is looked up only once the tab's fragment has replaced the previous one, so the
        // view comes from the DialogsFragment.
        waitUntil("the chat tab", () -> currentFragment(main) instanceof DialogsFragment);
        return view(currentFragment(main), R.id.listView);
    }

    /** Chat tab → its one conversation, opened on its one message. */
    private DialogsActivity openTheOnlyConversation(MainActivity main) throws Exception {
        ListView dialogs = openChatTab(main);
        waitUntil("the conversation", () -> dialogs.getCount() == 1);
        click(row(main, dialogs, 0).findViewById(R.id.commentLL));
        DialogsActivity activity = next(DialogsActivity.class);
        ListView messages = view(currentFragment(activity), R.id.listView);
        // The conversation holds one message, so a count of 1 means its messages have loaded.
        waitUntil("the message", () -> messages.getCount() == 1);
        return activity;
    }

    /** Profile tab → following → the user's profile → its chat button. */
    private ChatFragment openChatFromProfile(MainActivity main, String nick) throws Exception {
        Fragment own = openOwnProfile(main);
        // The following count must show 1 before the list is opened, which means the followed user
        // has loaded.
        waitUntil("the following count", () -> texts(view(own, R.id.profileFollowingLL)).contains("1"));
        click(view(own, R.id.profileFollowingLL));
        waitUntil("the following list", () -> currentFragment(main) != own);
        // The following list is whichever fragment replaced the own profile.
        Fragment following = currentFragment(main);
        waitUntil("the followed user", () -> {
            // Layout runs on every poll because the list's rows, and so their texts, exist only
            // after layout.
            lay(main);
            return texts(following.getView()).contains(nick);
        });
        // Child 0 is the only followed user.
        click(((ViewGroup) view(following, R.id.list)).getChildAt(0));
        // The own profile is also a ProfileFragment, so a different instance is required as well.
        waitUntil("the user's profile", () -> currentFragment(main) instanceof ProfileFragment
                && currentFragment(main) != own);
        Fragment profile = currentFragment(main);
        waitUntil("the chat button", () -> view(profile, R.id.profileChatIV).getVisibility() == View.VISIBLE);
        click(view(profile, R.id.profileChatIV));
        return (ChatFragment) currentFragment(next(DialogsActivity.class));
    }

    /**
     * Measures and lays out the whole window at an exact 1080×1920, so list rows and child views
     * are created before they are read.
     */
    private static void lay(Activity activity) {
        View decor = activity.getWindow().getDecorView();
        decor.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, 1080, 1920);
    }

    private static View row(Activity activity, ListView list, int position) {
        lay(activity);
        // A ListView holds children only for visible rows, so the adapter position is shifted by
        // the first visible one. getChildAt returns null for a row that is off screen.
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    private static int errorMark(Activity activity, ListView messages, int position) {
        View row = row(activity, messages, position);
        // A row that has no view counts as GONE, so waits on this keep polling instead of failing
        // on null.
        return row == null ? View.GONE : row.findViewById(R.id.rightChatErrorIV).getVisibility();
    }

    private static String text(ListView messages, int position) {
        return ((ChatMessage) messages.getItemAtPosition(position)).getText();
    }

    private static boolean hasChatBadge(MainActivity main) {
        ImageButton tab = view(main, R.id.chatTabBtn);
        // The badge is read from the tab button's drawable resource, where the dot variant marks
        // unread chat.
        return shadowOf(tab.getDrawable()).getCreatedFromResId() == R.drawable.ic_extabs_bar_chat_dot;
    }

    private static void hideByLongPress(View row) {
        row.performLongClick();
        ListView items = dialogList();
        // The first long-press item is checked by its text before it is clicked, and idling
        // afterwards lets the hide request and the list refresh run.
        assertEquals("Удалить", ((android.widget.TextView) items.getChildAt(0)).getText().toString());
        items.performItemClick(items.getChildAt(0), 0, 0);
        idle();
    }

    private static Dialog failDialog(DialogsActivity activity) {
        // The failure dialog is found by its fragment tag; null means the click on the error mark
        // did not show it.
        DialogFragment f = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("FAIL_CHAT_MESSAGE_DIALOG");
        assertNotNull("no failure dialog", f);
        return f.getDialog();
    }
}
