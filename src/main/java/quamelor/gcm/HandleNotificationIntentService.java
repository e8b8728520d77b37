/*
 * Opens MainActivity when a push notification is tapped, translating the notification type and
 * extras from AppGcmListenerService into the flags that choose a screen. Social types open the
 * notifications list, and for a post the current copy is fetched first. Chat, promo and band types
 * open chat, camera or band profile. Any other type still opens MainActivity, carrying only the
 * type.
 */
package quamelor.gcm;

import android.app.IntentService;
import android.content.Intent;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import quamelor.App;
import quamelor.activities.MainActivity;
import quamelor.managers.AppNetworkManager;
import quamelor.models.apimodels.ChangedPostsById;
import quamelor.models.apimodels.Peer;
import quamelor.models.apimodels.Post;
import quamelor.models.apimodels.RequestForChangedPostsById;

/**
 * An {@link IntentService} subclass that opens the main screen for a tapped
 * push notification.
 */
public class HandleNotificationIntentService extends IntentService {

    /**
     * These strings are compared against the push's action_type, so they must match the server's
     * values exactly.
     */
    public static final String NOTIFICATION_POST_LIKE = "post-like";
    public static final String NOTIFICATION_POST_COMMENT = "post-comment";
    public static final String NOTIFICATION_FOLLOW = "follow";
    public static final String NOTIFICATION_MENTION_IN_POST_DESCRIPTION = "mention-in-post-description";
    public static final String NOTIFICATION_MENTION_IN_POST_COMMENT = "mention-in-post-comment";
    public static final String NOTIFICATION_CHAT_MESSAGE = "chat-message";
    public static final String NOTIFICATION_BAND_INVITE = "band-invite";
    public static final String NOTIFICATION_BAND_ACCEPT = "band-accept";
    public static final String NOTIFICATION_PROMO = "promo";

    public HandleNotificationIntentService() {
        super("Quamelor");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        App app = (App)getApplication();
        String apiKey = app.getUserApiKey();
        // Without an API key the tap is ignored and no activity starts.
        if (TextUtils.isEmpty(apiKey))
            return;

        String commentId = intent.getStringExtra("COMMENT_ID");
        String postId = intent.getStringExtra("POST_ID");
        String type = intent.getStringExtra("NOTIFICATION_TYPE");
        String actingUserNick = intent.getStringExtra("USER_NICK");
        // Both Peers can be null when the lookups in AppGcmListenerService failed or were skipped.
        Peer user = (Peer)intent.getSerializableExtra("USER");
        Peer band = (Peer)intent.getSerializableExtra("BAND");

        Intent activityIntent = new Intent(this, MainActivity.class);
        // The five social types share the notifications screen, and only follow adds the acting
        // user's nick.
        if (TextUtils.equals(type, NOTIFICATION_POST_LIKE) ||
            TextUtils.equals(type, NOTIFICATION_POST_COMMENT) ||
            TextUtils.equals(type, NOTIFICATION_FOLLOW) ||
            TextUtils.equals(type, NOTIFICATION_MENTION_IN_POST_DESCRIPTION) ||
            TextUtils.equals(type, NOTIFICATION_MENTION_IN_POST_COMMENT)) {
            activityIntent.putExtra("IS_OPEN_NOTIFICATIONS", true);
            activityIntent.putExtra("COMMENT_ID", commentId);

            if (TextUtils.equals(type, NOTIFICATION_FOLLOW))
                activityIntent.putExtra("USER_NICK", actingUserNick);

            // The fetch blocks, which is acceptable because onHandleIntent runs on the
            // IntentService worker thread. The POST extra stays null unless exactly one post comes
            // back, and with no post id the extra is not added at all.
            if (!TextUtils.isEmpty(postId)) {
                RequestForChangedPostsById request = new RequestForChangedPostsById();
                ArrayList<String> list = new ArrayList<String>();
                list.add(postId);
                request.setPostIds(list);
                request.setMinUpdatedAt(0L);
                ChangedPostsById changedPosts = AppNetworkManager.getChangedPostsById((App)getApplication(), request, true);
                Post post = null;
                if (changedPosts != null) {
                    List<Post> posts = changedPosts.getPostRefresh();
                    if (posts != null && posts.size() == 1)
                        post = posts.get(0);
                }
                activityIntent.putExtra("POST", post);
            }
        } else if (TextUtils.equals(type, NOTIFICATION_CHAT_MESSAGE)) {
            // Chat opens with the acting user's Peer, which carries the chat room id set when the
            // notification was built.
            activityIntent.putExtra("IS_OPEN_CHAT", true);
            activityIntent.putExtra("USER", user);
            activityIntent.putExtra("BAND", band);
        } else if (TextUtils.equals(type, NOTIFICATION_PROMO)) {
            activityIntent.putExtra("IS_OPEN_CAMERA", true);
        } else if (TextUtils.equals(type, NOTIFICATION_BAND_INVITE) ||
                TextUtils.equals(type, NOTIFICATION_BAND_ACCEPT)) {
                activityIntent.putExtra("IS_OPEN_BAND_PROFILE", true);
                activityIntent.putExtra("USER", user);
                activityIntent.putExtra("BAND", band);
        }

        // The type is always attached, even for types none of the branches above recognize.
        activityIntent.putExtra("NOTIFICATION_TYPE", type);
        // NEW_TASK is required to start an activity from a service context. CLEAR_TOP brings an
        // existing MainActivity forward and removes activities stacked above it.
        activityIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        activityIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(activityIntent);
    }
}
