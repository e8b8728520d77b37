/*
 * Turns incoming GCM pushes into system notifications for the logged-in user. Every callback logs
 * its message and funnels into showNotification, but only onMessageReceived supplies a data
 * bundle, so the other callbacks stop after logging. showNotification reads the push fields and
 * the JSON payload, drops pushes addressed to another user, then synchronously fetches the acting
 * user's profile and any band before posting. Tapping the notification starts
 * HandleNotificationIntentService with the collected extras, and that service picks the screen to
 * open.
 */
package quamelor.gcm;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;

import com.google.android.gms.gcm.GcmListenerService;
import com.google.api.client.json.jackson2.JacksonFactory;
import com.nostra13.universalimageloader.core.ImageLoader;

import quamelor.App;
import quamelor.Constants;
import quamelor.R;
import quamelor.managers.AppNetworkManager;
import quamelor.managers.SharedPreferencesManager;
import quamelor.models.PushNotificationData;
import quamelor.models.apimodels.BaseResponse;
import quamelor.models.apimodels.BaseServerUser;
import quamelor.models.apimodels.Peer;
import quamelor.models.apimodels.Tuple;
import quamelor.models.request.feed.BandProfilePhotoFeedRequest;
import quamelor.models.request.feed.FilterMode;
import quamelor.models.request.feed.ProfilePhotoFeedRequest;
import quamelor.services.ChatService;
import quamelor.utils.GraphicsUtils;
import quamelor.utils.helpers.CrashlyticsHelper;
import quamelor.utils.helpers.ServerHelper;
import quamelor.utils.helpers.Tracer;
import quamelor.utils.server.ResponseWrapper;

public class AppGcmListenerService extends GcmListenerService {

    @Override
    public void onMessageReceived(String from, Bundle data) {
        // Only this callback passes the push bundle; the other three pass null, so their events
        // are logged but never shown.
        handleNotification("Received GCM Message: " + data.toString(), data);
    }

    @Override
    public void onDeletedMessages() {
        handleNotification("Deleted messages on server");
    }

    @Override
    public void onMessageSent(String msgId) {
        handleNotification("Upstream message sent. Id=" + msgId);
    }

    @Override
    public void onSendError(String msgId, String error) {
        handleNotification("Upstream message send error. Id=" + msgId + ", error" + error);
    }

    private void handleNotification(String msg) {
        handleNotification(msg, null);
    }

    private void handleNotification(String msg, Bundle data) {
        Tracer.print("gcm. msg = " + msg);
        showNotification(data);
    }

    /**
     * Blocks on network requests and image loading before posting anything. Returns without a
     * notification when the bundle is null, nobody is logged in, the API key is empty, or the push
     * names a different user.
     */
    public void showNotification(Bundle data) {
        if (data == null || !GcmHelper.isLoggedIn())
            return;

        // Bundle keys that are absent come back as null and are carried through as null extras.
        String message = data.getString("message");
        String commentId = null;
        String postId = null;
        String userId = null;
        String bandId = null;
        String actingUserNick = data.getString("acting_user_nick");

        String type = data.getString("action_type");
        String toUserId = data.getString("user-id");
        if (data != null) {
            try {
                // Read before the JSON parse, so the acting user id survives even when the payload
                // below fails to parse.
                userId = data.getString("acting_user_id");
                // The "data" entry is a JSON string. Any failure (missing key, bad JSON,
                // non-string value) is only logged, which leaves the post, comment and band ids
                // null while the notification is still posted.
                String object = (String)data.get("data");
                PushNotificationData dataObj = new JacksonFactory().createJsonParser(object).parse(PushNotificationData.class);
                if (dataObj != null) {
                    postId = dataObj.getPostId();
                    commentId = dataObj.getCommentId();
                    bandId = dataObj.getBandId();
                }
            } catch (Exception e) {
                Tracer.print("gcm. AppGcmListenerService parse " + data, e);
            }
        }

        final App app = ((App)getApplication());
        String apiKey = app.getUserApiKey();
        if (TextUtils.isEmpty(apiKey))
            return;

        // Only show pushes addressed to the current user (or unaddressed ones)
        BaseServerUser currentUser = app.getCurrentUser();
        if (currentUser != null) {
            if (!TextUtils.isEmpty(toUserId) && !TextUtils.equals(currentUser.getId(), toUserId))
                return;
        }

        // Ids come from a persisted counter. If the stored max is 41, this push uses 42 and stores
        // 42. Once the new id reaches the limit, the id is still used this time but 0 is stored,
        // so the next push gets 1 and reuses old ids, which replaces any notification still
        // showing under them.
        int notificationId = SharedPreferencesManager.getNotificationMaxId(this) + 1;
        SharedPreferencesManager.setNotificationMaxId(this, notificationId >= Constants.Data.CorrectDataLimitValues.MAX_NOTIFICATION_ID_LIMIT ? 0 : notificationId);

        // HandleNotificationIntentService reads these extras back under the same key names.
        Intent intent = new Intent(this, HandleNotificationIntentService.class);
        intent.putExtra("COMMENT_ID", commentId);
        intent.putExtra("POST_ID", postId);
        intent.putExtra("USER_NICK", actingUserNick);
        intent.putExtra("NOTIFICATION_TYPE", type);

        // Like and follow pushes raise the new-notifications flag only while ChatService is
        // stopped.
        final boolean isStopped = ChatService.isStopped();
        if (isStopped) {
            if (TextUtils.equals(type, HandleNotificationIntentService.NOTIFICATION_POST_LIKE) || TextUtils.equals(type, HandleNotificationIntentService.NOTIFICATION_FOLLOW)) {
                SharedPreferencesManager.setNewNotifications(this);
            } else if (TextUtils.equals(type, HandleNotificationIntentService.NOTIFICATION_CHAT_MESSAGE)) {
            }
        }
        Bitmap largeImage = null;

        // The acting user's profile, avatar and chat room are looked up only when the push carries
        // a usable acting user id.
        if (!TextUtils.isEmpty(userId) && !TextUtils.equals(userId, "00000000-0000-0000-0000-000000000000")) {
            apiKey = app.getUserApiKey();
            AppNetworkManager.createRetrofit("https://api-v1.photoapp.example/black/", app.isDebugMode());
            // The chat room id is stored on the Peer below, so the USER extra carries it to the
            // chat screen.
            String chatRoomId = AppNetworkManager.createChatRoom(App.get(), userId, false);

            ProfilePhotoFeedRequest request = new ProfilePhotoFeedRequest("0", 1, userId, null, FilterMode.MOMENTS);
            final BaseResponse baseResponse = ServerHelper.obtainResponse(request).getBaseResponse();
            // The first block refreshes the user from the response. If it fails, the raw response
            // is logged and reported, and the second block still reads the same data
            // independently.
            try {
                Tuple tuple = (Tuple) baseResponse.getData();
                tuple.updateUser();
            } catch (Exception e) {
                RuntimeException e1 = new RuntimeException("" + baseResponse.getRawResponse(), e);
                Tracer.e(e1);
                CrashlyticsHelper.e(e1);
            }

            try {
                Tuple tuple = (Tuple) baseResponse.getData();
                if (tuple != null) {
                    Peer user = tuple.getPeer();
                    if (user != null) {
                        // The avatar loads synchronously. If loading fails, no large icon is set
                        // and the notification posts without it.
                        largeImage = ImageLoader.getInstance().loadImageSync(user.getAvatarThumbOrImageUrl());
                        if (largeImage != null) {
                            largeImage = GraphicsUtils.getRoundedImage(largeImage, 0);
                        }

                        user.setChatRoomId(chatRoomId);
                        intent.putExtra("USER", user);
                    }
                }
            } catch (Exception e) {
                RuntimeException e1 = new RuntimeException("" + baseResponse.getRawResponse(), e);
                Tracer.e(e1);
                CrashlyticsHelper.e(e1);
            }
        }

        Peer band = null;
        // A band is looked up only when the payload named one. A failed response leaves band null,
        // and null is still put into the intent.
        if (!TextUtils.isEmpty(bandId)) {
            ResponseWrapper wrapper = ServerHelper.obtainResponse(new BandProfilePhotoFeedRequest("", 1, bandId, null));
            if (wrapper.isOk()) {
                band = ((Tuple)wrapper.getResponse()).getPeer();
            }
        }

        intent.putExtra("NOTIFICATION_TYPE", type);
        intent.putExtra("BAND", band);

        // Using the notification id as the request code keeps each notification's PendingIntent
        // separate. FLAG_UPDATE_CURRENT overwrites the extras when an id comes round again after
        // wrapping.
        PendingIntent pIntent = PendingIntent.getService(this, notificationId, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        int icon = getNotificationIcon();
        Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        // Auto-cancel removes the notification when it is tapped, and the device's default
        // notification sound plays.
        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(this)
                        .setSmallIcon(icon)
                        .setContentTitle(getString(R.string.app_name))
                        .setContentText(message)
                        .setAutoCancel(true)
                        .setSound(soundUri)
                        .setContentIntent(pIntent);

        if (largeImage != null) {
            mBuilder.setLargeIcon(largeImage);
        }
        NotificationManager mNotifyMgr =
                (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Builds the notification and issues it.
        mNotifyMgr.notify(notificationId, mBuilder.build());
    }

    private int getNotificationIcon() {
        // From Lollipop on, small icons are drawn as white silhouettes, so a silhouette drawable
        // is used there and the full launcher icon on older versions.
        final boolean useWhiteIcon = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP);
        return useWhiteIcon ? R.drawable.ic_launcher_silhouette : R.drawable.ic_launcher;
    }
}
