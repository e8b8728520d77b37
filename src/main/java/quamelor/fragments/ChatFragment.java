/*
 * One-to-one chat screen for a Peer: it shows the room's messages in a paged list, sends text and
 * image messages, and marks messages as read on the server. Outgoing messages go to ChatService
 * and are also added locally at once under a unique hash, so a later matching message can replace
 * the local copy through adapter.replace. Paging is driven by LoadableListViewManager, which calls
 * back into the interface methods at the bottom; getList stores the next page pointer and, for
 * non-fresh pages, posts a read event for the newest message. Read receipts run in a background
 * handler. The isSentReadMessages flag marks a receipt still owed: it is set on attach and on
 * every failed attempt, and onResume sends it.
 */
package quamelor.fragments;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

import quamelor.App;
import quamelor.Constants;
import quamelor.R;
import quamelor.activities.BaseActivity;
import quamelor.adapters.ChatAdapter;
import quamelor.events.Bus;
import quamelor.events.innerdata.ChatRoomCreatedEvent;
import quamelor.events.innerdata.DeleteChatMessageEvent;
import quamelor.events.innerdata.NewChatMessageEvent;
import quamelor.events.innerdata.ReadChatMessageEvent;
import quamelor.events.innerdata.RemoveErrorFromChatMessageEvent;
import quamelor.events.innerdata.SetErrorToChatMessageEvent;
import quamelor.events.innerdata.UpdateDialogsEvent;
import quamelor.events.ui.MainContainerResizedEvent;
import quamelor.events.ui.UpdateChatMessageCounterUIEvent;
import quamelor.interfaces.LoadableListViewManagerInterface;
import quamelor.managers.AnalyticHelper;
import quamelor.managers.LoadableListViewManager;
import quamelor.managers.SharedPreferencesManager;
import quamelor.models.ChatMessage;
import quamelor.models.apimodels.BaseResponse;
import quamelor.models.apimodels.ChatMessagesTuple;
import quamelor.models.apimodels.Peer;
import quamelor.services.ChatService;
import quamelor.utils.Callback;
import quamelor.utils.GraphicsUtils;
import quamelor.utils.Utils;
import quamelor.utils.bitmap.BitmapHelper;
import quamelor.utils.helpers.AlertHelper;
import quamelor.utils.helpers.ViewHelper;

public class ChatFragment extends BaseMainScreenFragment implements LoadableListViewManagerInterface<ChatMessage> {

    private ListView listView;
    private EditText messageET;
    private ImageView sendIV, cameraIV;
    private ChatAdapter adapter;
    private LoadableListViewManager<ChatMessage> loadableListViewManager;
    private TextView emptyViewForListView;
    private SwipeRefreshLayout swipeRefreshLayout;

    private LinearLayout messageETLL;

    private String userId = null;
    private Peer user = null;
    private String roomId = null;
    private String currentUserId;
    /**
     * Time of the last camera button press; it is passed to the adapter before each message is
     * added.
     */
    private long captureTime = 0;
    /**
     * Next-page pointer from the last response; 0 from the server is stored as -1.
     */
    private long nextPagePointer;
    /**
     * True while a read receipt still has to be sent; onResume clears it and posts one.
     */
    private boolean isSentReadMessages;

    public ChatFragment() {
    }

    @Override
    public void onAttach(Context activity) {
        super.onAttach(activity);
        // A freshly attached fragment always owes a read receipt, so the first onResume sends one.
        isSentReadMessages = true;
    }

    @Override
    public void onDetach() {
        if (loadableListViewManager != null) {
            // The paging manager is kept across view recreation, so it is only cleared partially
            // here.
            loadableListViewManager.clearPartially();
        }

        super.onDetach();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        currentUserId = App.get().getCurrentUser().getId();
    }

    @Override
    public void onResume() {
        super.onResume();
        AnalyticHelper.trackScreen("Экран чата");
        if (user != null) {
            getBaseActivity().setAvatarInActionBar(user, user.getAvatarUrl());
        }

        // Reset before posting; the async handler sets the flag again if the attempt fails, so the
        // next resume retries.
        if (isSentReadMessages) {
            isSentReadMessages = false;
            getEventBus().post(new ReadChatMessageEvent(this, null));
        }

        ViewHelper.checkNewSelectedImage(this, new Callback<String>() {
            @Override
            public void call(String imageUrl) {
                onExternalImageSelected(imageUrl);
            }
        });
    }


    /**
     * A null user leaves the previous userId and roomId in place.
     */
    public void setData(Peer user) {
        this.user = user;

        // roomId may still be empty for a peer without a room; ChatRoomCreatedEvent fills it in
        // later.
        if (user != null) {
            userId = user.getId();
            roomId = user.getChatRoomId();
        }
    }


    /**
     * These adapter updates are skipped when no view has created the adapter yet.
     */
    public void onEventMainThread(DeleteChatMessageEvent event) {
        if (adapter != null) {
            adapter.removeMessage(event.getMessage());
        }
    }

    public void onEventMainThread(SetErrorToChatMessageEvent event) {
        if (adapter != null) {
            adapter.setErrorToMessage(event.getMessage());
        }
    }

    public void onEventMainThread(RemoveErrorFromChatMessageEvent event) {
        if (adapter != null) {
            adapter.removeErrorFromMessage(event.getUniqueHash());
        }
    }

    public void onEventAsync(ReadChatMessageEvent event) {
        // Only the fragment that posted the event handles it.
        if (event.getBaseFragment() == this) {
            String lastMessageId = null;

            ChatMessage chatMessage = event.getMsg();
            if (chatMessage != null) {
                lastMessageId = chatMessage.getId();
            }

            // With no message in the event, as posted from onResume, the newest item in the
            // adapter is used.
            if (TextUtils.isEmpty(lastMessageId)) { // get the last message id
                ChatMessage lastChatMessage = getLastMessageOnUiThread();

                if (lastChatMessage != null) {
                    lastMessageId = lastChatMessage.getId();
                }
            }

            // Nothing is loaded yet, so the receipt stays owed for the next resume.
            if (TextUtils.isEmpty(lastMessageId)) {
                isSentReadMessages = true;
                return;
            }

            // messageViewed blocks this background handler; a false result keeps the receipt owed.
            boolean isSuccess = BaseActivity.getAppNetworkManager().messageViewed(roomId, lastMessageId);
            if (isSuccess) {
                clearNewChatMessageCounter();
                // This goes to the Bus.get() bus, not to getEventBus().
                Bus.get().post(new UpdateDialogsEvent()); // update list of dialogs and counters


            } else {
                isSentReadMessages = true;
            }
        }
    }

    /**
     * The adapter is read on the UI thread while the calling background thread waits on
     * task.get(); an interrupt or any failure yields null, which the caller treats as an empty
     * list.
     */
    private ChatMessage getLastMessageOnUiThread() {
        FutureTask<ChatMessage> task = new FutureTask<>(new Callable<ChatMessage>() {
            @Override
            public ChatMessage call() {
                return adapter != null && adapter.getCount() > 0 ? adapter.getItem(adapter.getCount() - 1) : null;
            }
        });
        ViewHelper.runOnUiThread(task);
        try {
            return task.get();
        } catch (Exception e) {
            return null;
        }
    }

    public void onEventMainThread(NewChatMessageEvent event) {
        ChatMessage msg = event.getMsg();
        if (msg == null) {
            return;
        }

        // TextUtils.equals treats two nulls as equal, so a message without a room matches while
        // this fragment has no room either.
        if (!TextUtils.equals(msg.getRoomId(), roomId)) {
            return;
        }
        if (adapter != null && listView != null) {
            adapter.setCaptureTime(captureTime);
            addMessage(msg);
        }

        // The receipt is posted even when no adapter exists yet.
        getEventBus().post(new ReadChatMessageEvent(this, msg));
    }

    /**
     * This is called from the background read handler; when the fragment is not resumed or has no
     * room, the receipt is marked owed again.
     */
    public void clearNewChatMessageCounter() {
        if (!isResumed()) {
            isSentReadMessages = true;
            return;
        }

        if (TextUtils.isEmpty(roomId)) {
            isSentReadMessages = true;
            return;
        }

        // The stored counter is keyed by room and current user id.
        SharedPreferencesManager.clearNewChatMessages(getBaseActivity(), roomId, App.get().getCurrentUser().getId());
        getEventBus().post(new UpdateChatMessageCounterUIEvent());
    }

    @Override
    protected int getViewId() {
        return R.layout.fragment_chat;
    }

    @Override
    protected void setViews(View fragmentRoot) {
        listView = (ListView) fragmentRoot.findViewById(R.id.listView);
        emptyViewForListView = (TextView) fragmentRoot.findViewById(R.id.emptyViewForListView);
        emptyViewForListView.setText(getString(R.string.write_first));
        listView.setEmptyView(emptyViewForListView);
        swipeRefreshLayout = (SwipeRefreshLayout) fragmentRoot.findViewById(R.id.swipeRefreshLayout);

        messageETLL = (LinearLayout) fragmentRoot.findViewById(R.id.messageETLL);

        if (messageETLL != null) {
            messageET = (EditText) messageETLL.findViewById(R.id.messageET);
            sendIV = (ImageView) messageETLL.findViewById(R.id.sendIV);
            cameraIV = (ImageView) messageETLL.findViewById(R.id.cameraIV);
            cameraIV.setVisibility(View.VISIBLE);
            messageETLL.setVisibility(View.VISIBLE);
        }

        // Binding happens here because the list view is new each time the view is created.
        setAdapter();
    }

    private void setAdapter() {
        // The adapter and paging manager outlive the view; a later view only rebinds the list to
        // them.
        if (adapter == null) {
            adapter = new ChatAdapter(this);
        }
        listView.setAdapter(adapter);

        if (loadableListViewManager == null) {
            loadableListViewManager = new LoadableListViewManager<>(this);
            loadableListViewManager.setItemsCountToLoad(Constants.Data.CorrectDataLimitValues.LOADABLE_CHAT_LIST_ITEM_COUNT_TO_LOAD);
            loadableListViewManager.setLoadDataOnce(true);
            loadableListViewManager.init(listView, this, adapter);
        } else {
            loadableListViewManager.setList(listView);
        }

        // Set on every call because the SwipeRefreshLayout belongs to the new view.
        loadableListViewManager.setSwipeRefreshLayout(swipeRefreshLayout);
    }

    @Override
    public void onStop() {
        super.onStop();

        if (adapter != null && listView != null) {
            adapter.saveListState(listView);
        }
    }

    @Override
    public void restoreState(Bundle savedInstanceState) {
        super.restoreState(savedInstanceState);
        // This assumes setViews has already created the adapter.
        adapter.restoreListState(listView);
    }

    @Override
    protected void setActions() {
        if (sendIV != null && messageET != null) {
            sendIV.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    String msg = messageET.getText().toString();
                    if (TextUtils.isEmpty(msg)) {
                        AlertHelper.toast(R.string.enter_correct_data);
                        return;
                    }

                    // Each outgoing message gets a new hash, which is used to match its local copy
                    // later.
                    String uniqueHash = SharedPreferencesManager.getNextChatMessageUniqueHash(getBaseActivity());
                    sendMessage(msg, null, uniqueHash);
                }
            });
        }

        if (cameraIV != null) {
            cameraIV.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The capture time is recorded before the picker opens; a selected image comes
                    // back through onResume.
                    captureTime = Utils.getCurrentTime();
                    getBaseActivity().getPhotoFromCameraOrGallery(ChatFragment.this);
                }
            });

        }
        if (swipeRefreshLayout != null) {
            swipeRefreshLayout.setEnabled(true);
            swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    loadableListViewManager.loadFreshListFromServer();
                }
            });
        }
    }

    /**
     * The message is sent through ChatService first; the local copy is added afterwards so it
     * shows without waiting for the server.
     */
    private void sendMessage(String msg, String localUrl, String uniqueHash) {
        ChatService.sendMessage(getBaseActivity(), msg, localUrl, userId, roomId, uniqueHash);

        AnalyticHelper.trackEvent("Отправлено сообщений");

        //sending to ourselves
        if (adapter != null && listView != null) {
            ChatMessage message = new ChatMessage();
            message.setText(msg);
            message.setUniqueHash(uniqueHash);
            message.setUserId(currentUserId);
            message.setImageLocalUrl(localUrl);
            // A local timestamp places the echo in order among the received messages.
            message.setCreatedAt(Utils.getCurrentTime()); // so it will be between other messages at the time

            adapter.setCaptureTime(captureTime);
            addMessage(message);
        }

        if (messageET != null) {
            // The input is cleared for image messages too.
            messageET.setText("");
        }


    }

    private void addMessage(ChatMessage msg) {
        // addMessage must run on the UI thread, which is why image sends are posted there.
        ViewHelper.assertUiThread();

        if (msg == null || adapter == null || listView == null) {
            return;
        }

        // If the adapter already holds a matching message, it is updated in place and the list
        // keeps its scroll position; otherwise the message is appended and the list scrolls down.
        boolean isReplace = adapter.replace(msg);
        if (!isReplace) {
            adapter.addMessage(msg);
            scrollToBottom();
        }
    }

    public void onEventMainThread(MainContainerResizedEvent event) {
        if (!isResumed()) {
            return;
        }
        // The list jumps to the newest message only when the container shrinks.
        if (event.isSizeReduced()) {
            scrollToBottom();
        }
    }

    public void scrollToBottom() {
        if (listView != null && adapter != null) {
            // This selects index count - 1, the last item.
            listView.setSelection(adapter.getCount() - 1);
        }
    }

    public void scrollToTop() {
        if (listView != null) {
            listView.setSelection(0);
        }
    }

    /**
     * Adopting the new room id lets later sends, receipts and page loads target it.
     */
    public void onEventMainThread(ChatRoomCreatedEvent event) {
        if (user != null && TextUtils.equals(user.getId(), event.getUserId())) {
            user.setChatRoomId(event.getRoomId());
            roomId = user.getChatRoomId();
        }
    }

    public void onExternalImageSelected(String selectedImagePath) {
        final String uniqueHash = SharedPreferencesManager.getNextChatMessageUniqueHash(getBaseActivity());

        // A path ending in cameraFile.jpg is reloaded without memory or disk cache, rotated by
        // checkRotate, re-encoded as JPEG and saved under the message hash, so each message gets
        // its own file.
        if (selectedImagePath.endsWith("cameraFile.jpg")) { // get the fresh image without cache
            DisplayImageOptions options = new DisplayImageOptions.Builder()
                    .cacheInMemory(false)
                    .cacheOnDisk(false)
                    .resetViewBeforeLoading(true)
                    .build();

            Bitmap btm = ImageLoader.getInstance().loadImageSync(selectedImagePath, options);

            if (btm != null) {
                btm = GraphicsUtils.checkRotate(getBaseActivity(), selectedImagePath, btm, 0L);
            }

            byte[] imageBytes = BitmapHelper.getJPEGImageBytes(btm);
            selectedImagePath = Utils.saveTempFile(getBaseActivity(), uniqueHash + ".jpg", imageBytes);
            if (!TextUtils.isEmpty(selectedImagePath)) {
                selectedImagePath = "file://" + selectedImagePath;
            }
        }

        final String finalUrl = selectedImagePath;

        // An empty path means the save failed; the user gets an error toast and nothing is sent.
        if (TextUtils.isEmpty(selectedImagePath)) {
            AlertHelper.toast(R.string.has_error_occurred);
        } else {
            ViewHelper.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    sendMessage(null, finalUrl, uniqueHash);
                }
            });
        }
    }

    //------------------------------------ setting up actionBar ------------------------------------

    @Override
    public int getActionBarType() {
        return Constants.UI.ActionBarType.CYAN_ACTION_BAR_WITH_EXIT_AND_AVATAR;
    }

    @Override
    public String getActivityTitle() {
        return user != null ? user.getNick() : null;
    }

    @Override
    public boolean isTopTabsNeeded() {
        return false;
    }

    @Override
    public BaseResponse loadDataForLoadableListFromServer(long offsetToLoad, int countItemsToLoad, boolean isGotErrorFromServer) {
        // With no room yet, the error flag is forced to false before the request.
        if (TextUtils.isEmpty(roomId)) {
            isGotErrorFromServer = false;
        }

        BaseResponse res = BaseActivity.getAppNetworkManager().getChatMessages(offsetToLoad, countItemsToLoad, isGotErrorFromServer, roomId);
        return res;
    }

    @Override
    public long getOffsetToLoad() {
        // Ordinary loads always start at offset 0.
        return 0;
    }

    @Override
    public BaseResponse loadFreshDataForLoadableListFromServer(long freshOffsetToLoad, int countItemsToLoad, boolean isGotErrorFromServer) {
        BaseResponse res = BaseActivity.getAppNetworkManager().getChatMessages(freshOffsetToLoad, countItemsToLoad, isGotErrorFromServer, roomId);
        return res;
    }

    @Override
    public long getFreshOffsetToLoad() {
        // Refresh loads continue from the pointer saved by the last getList, which is -1 when the
        // server returned 0.
        return nextPagePointer;
    }

    @Override
    public List<ChatMessage> getList(BaseResponse response, boolean isFreshList) {

        List<ChatMessage> list;

        try {
            ChatMessagesTuple messagesTuple = (ChatMessagesTuple) response.getData();

            // For example, a pointer of 0 from the server is stored as -1, while 57 is kept as 57.
            nextPagePointer = messagesTuple.getNextTuplePagePointer();
            if (nextPagePointer == 0) {
                nextPagePointer = -1;
            }

            list = messagesTuple.getMessages();

            // Only non-fresh, non-empty pages trigger a receipt, which is for their last message.
            if (!isFreshList && list.size() > 0) {
                getEventBus().post(new ReadChatMessageEvent(this, list.get(list.size() - 1)));
            }
        } catch (Exception e) {
            // A null response, a wrong data type or a null message list all return null.
            list = null;
        }

        return list;
    }
}
