/*
 * Keeps the signed-in user's profile, unread-chat markers, a notification flag and id, guide flags
 * and a message counter in one private SharedPreferences file. Typed static get and put helpers
 * carry this data, and every higher-level method goes through them. Each helper opens the file by
 * name, and each put commits its single key synchronously before it returns. So a run of puts is a
 * run of separate writes. setCurrentUser writes the user record field by field, getCurrentUser
 * reads it back into a fresh SignedServerUser, and clearCurrentUser resets it, while unread chats
 * are kept as a per-user set of dialog ids.
 */
package quamelor.managers;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import java.util.HashSet;
import java.util.Set;

import quamelor.models.apimodels.PostImageContainer;
import quamelor.models.apimodels.SignedServerUser;
import quamelor.utils.Utils;

public class SharedPreferencesManager {
    /**
     * Name of the file every helper opens; changing it leaves all earlier stored values
     * unreachable under the new name.
     */
    private static final String SHARED_PREFERENCES = "QuamelorSharedPreferences";
    /**
     * Used as a suffix after a user id, so each user has a separate set of unread dialog ids.
     */
    private static final String NEW_CHAT_MESSAGE_COUNTER = "NEW_CHAT_MESSAGE_COUNTER";
    private static final String NEW_NOTIFICATIONS_COUNTER = "NEW_NOTIFICATIONS_COUNTER";
    private static final String CURRENT_USER_ID = "CURRENT_USER_ID";
    private static final String CURRENT_USER_NICK = "CURRENT_USER_NICK";
    private static final String CURRENT_USER_NAME = "CURRENT_USER_NAME";
    private static final String CURRENT_USER_PHONE = "CURRENT_USER_PHONE";
    private static final String CURRENT_USER_AVATAR_URL = "CURRENT_USER_AVATAR_URL";
    private static final String CURRENT_USER_API_KEY = "CURRENT_USER_API_KEY";
    private static final String CURRENT_USER_STATUS = "CURRENT_USER_STATUS";
    private static final String CURRENT_USER_POST_COUNT = "CURRENT_USER_POST_COUNT";
    private static final String CURRENT_USER_FOLLOWERS_COUNT = "CURRENT_USER_FOLLOWERS_COUNT";
    private static final String CURRENT_USER_FOLLOWING_COUNT = "CURRENT_USER_FOLLOWING_COUNT";
    private static final String CURRENT_USER_HAS_MOMENTS = "CURRENT_USER_HAS_MOMENTS";
    private static final String CURRENT_USER_BANDS_COUNT = "CURRENT_USER_BANDS_COUNT";
    private static final String IS_GUIDE_SHOWN = "IS_GUIDE_SHOWN";
    private static final String IS_MOMENTS_GUIDE_SHOWN = "IS_MOMENTS_GUIDE_SHOWN";
    /**
     * Key of the long counter that getNextChatMessageUniqueHash reads and advances.
     */
    private static final String CHAT_MESSAGE_UNIQUE_HASH = "CHAT_MESSAGE_UNIQUE_HASH";
    /**
     * Read back with 0 as the default, so 0 also stands for nothing stored yet.
     */
    private static final String NOTIFICATION_MAX_ID = "NOTIFICATION_MAX_ID";

    /**
     * No instances are made; every member is static.
     */
    private SharedPreferencesManager() {
    }

    public static long getLong(Context context, String key, long defValue) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(SHARED_PREFERENCES, Context.MODE_PRIVATE);
        return sharedPreferences.getLong(key, defValue);
    }

    /**
     * Opens an editor for this one key and uses commit, which writes synchronously, so the value
     * is stored when this returns; the other put helpers follow the same pattern.
     */
    public static void putBoolean(Context context, String key, boolean value) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(SHARED_PREFERENCES, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean(key, value);
        editor.commit();
    }

    public static boolean getBoolean(Context context, String key, boolean defValue) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(SHARED_PREFERENCES, Context.MODE_PRIVATE);
        return sharedPreferences.getBoolean(key, defValue);
    }

    public static void putLong(Context context, String key, long value) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(SHARED_PREFERENCES, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putLong(key, value);
        editor.commit();
    }

    /**
     * The set given here is handed to the editor as it is; the callers in this class always pass a
     * fresh HashSet rather than one obtained from getStringSet.
     */
    public static void putStringSet(Context context, String key, Set<String> value) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(SHARED_PREFERENCES, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putStringSet(key, value);
        editor.commit();
    }

    /**
     * Unlike the other getters this takes no default: an absent key yields null, which the
     * chat-set methods test for before using the result.
     */
    public static Set<String> getStringSet(Context context, String key) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(SHARED_PREFERENCES, Context.MODE_PRIVATE);
        return sharedPreferences.getStringSet(key, null);
    }

    public static int getInt(Context context, String key, int defValue) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(SHARED_PREFERENCES, Context.MODE_PRIVATE);
        return sharedPreferences.getInt(key, defValue);
    }

    public static void putInt(Context context, String key, int value) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(SHARED_PREFERENCES, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putInt(key, value);
        editor.commit();
    }

    public static String getString(Context context, String key, String defValue) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(SHARED_PREFERENCES, Context.MODE_PRIVATE);
        return sharedPreferences.getString(key, defValue);
    }

    /**
     * clearCurrentUser passes null here to empty a field, after which getString returns the
     * caller's default.
     */
    public static void putString(Context context, String key, String value) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(SHARED_PREFERENCES, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(key, value);
        editor.commit();
    }

    /**
     * Does nothing when either argument is null. The twelve fields are written as twelve separate
     * commits, so the record is not updated as one unit, and the notification, guide, counter and
     * chat keys are left unchanged.
     */
    public static void setCurrentUser(Context context, SignedServerUser currentUser) {
        if (currentUser != null && context != null) {
            SharedPreferencesManager.putString(context, SharedPreferencesManager.CURRENT_USER_ID, currentUser.getId());
            SharedPreferencesManager.putString(context, SharedPreferencesManager.CURRENT_USER_API_KEY, currentUser.getApiToken());
            SharedPreferencesManager.putString(context, SharedPreferencesManager.CURRENT_USER_NICK, currentUser.getNick());
            SharedPreferencesManager.putString(context, SharedPreferencesManager.CURRENT_USER_NAME, currentUser.getFullName());
            SharedPreferencesManager.putString(context, SharedPreferencesManager.CURRENT_USER_AVATAR_URL, currentUser.getAvatarUrl());
            SharedPreferencesManager.putString(context, SharedPreferencesManager.CURRENT_USER_PHONE, currentUser.getPhone());
            SharedPreferencesManager.putString(context, SharedPreferencesManager.CURRENT_USER_STATUS, currentUser.getStatus());
            SharedPreferencesManager.putInt(context, SharedPreferencesManager.CURRENT_USER_POST_COUNT, currentUser.getPostsCount());
            SharedPreferencesManager.putInt(context, SharedPreferencesManager.CURRENT_USER_FOLLOWERS_COUNT, currentUser.getFollowersCount());
            SharedPreferencesManager.putInt(context, SharedPreferencesManager.CURRENT_USER_FOLLOWING_COUNT, currentUser.getFollowingCount());
            SharedPreferencesManager.putBoolean(context, SharedPreferencesManager.CURRENT_USER_HAS_MOMENTS, currentUser.isHasMoments());
            SharedPreferencesManager.putInt(context, SharedPreferencesManager.CURRENT_USER_BANDS_COUNT, currentUser.getBandsCount());
        }
    }

    /**
     * Always builds a new SignedServerUser, even when no user is stored; then the strings come
     * back null, the counts 0 and hasMoments false. The avatar is still wrapped in a
     * PostImageContainer holding a null URL, so a null id is the way to tell that nothing was
     * stored.
     */
    public static SignedServerUser getCurrentUser(Context context) {
        SignedServerUser currentUser = new SignedServerUser();
        currentUser.setId(getCurrentUserId(context));
        currentUser.setApiToken(getCurrentUserApiKey(context));
        currentUser.setNick(getCurrentUserNick(context));
        currentUser.setFullName(getCurrentUserName(context));
        currentUser.setAvatar(new PostImageContainer(getCurrentUserAvatarUrl(context)));
        currentUser.setPhone(getCurrentUserPhone(context));
        currentUser.setStatus(getCurrentUserStatus(context));
        currentUser.setBandsCount(getCurrentUserBandsCount(context));
        currentUser.setPostsCount(getCurrentUserPostsCount(context));
        currentUser.setFollowersCount(getCurrentUserFollowersCount(context));
        currentUser.setFollowingCount(getCurrentUserFollowingCount(context));
        currentUser.setHasMoments(isHasMoments(context));
        return currentUser;
    }

    /**
     * Resets the same twelve fields setCurrentUser writes: the strings to null, the counts to 0
     * and hasMoments to false. The notification id and flag, the guide flags, the message counter
     * and the per-user chat sets all keep their values.
     */
    public static void clearCurrentUser(Context context) {
        SharedPreferencesManager.putString(context, SharedPreferencesManager.CURRENT_USER_ID, null);
        SharedPreferencesManager.putString(context, SharedPreferencesManager.CURRENT_USER_API_KEY, null);
        SharedPreferencesManager.putString(context, SharedPreferencesManager.CURRENT_USER_AVATAR_URL, null);
        SharedPreferencesManager.putString(context, SharedPreferencesManager.CURRENT_USER_NICK, null);
        SharedPreferencesManager.putString(context, SharedPreferencesManager.CURRENT_USER_NAME, null);
        SharedPreferencesManager.putString(context, SharedPreferencesManager.CURRENT_USER_PHONE, null);
        SharedPreferencesManager.putString(context, SharedPreferencesManager.CURRENT_USER_STATUS, null);
        SharedPreferencesManager.putInt(context, SharedPreferencesManager.CURRENT_USER_POST_COUNT, 0);
        SharedPreferencesManager.putInt(context, SharedPreferencesManager.CURRENT_USER_FOLLOWERS_COUNT, 0);
        SharedPreferencesManager.putInt(context, SharedPreferencesManager.CURRENT_USER_FOLLOWING_COUNT, 0);
        SharedPreferencesManager.putBoolean(context, SharedPreferencesManager.CURRENT_USER_HAS_MOMENTS, false);
        SharedPreferencesManager.putInt(context, SharedPreferencesManager.CURRENT_USER_BANDS_COUNT, 0);
    }

    public static void setCurrentUserHasMoment(Context context, boolean value) {
        SharedPreferencesManager.putBoolean(context, CURRENT_USER_HAS_MOMENTS, value);
    }

    public static void setNotificationMaxId(Context context, int maxId) {
        SharedPreferencesManager.putInt(context, NOTIFICATION_MAX_ID, maxId);
    }

    public static void setPostCount(Context context, int postCount) {
        SharedPreferencesManager.putInt(context, CURRENT_USER_POST_COUNT, postCount);
    }

    public static void setBandsCount(Context context, int bandsCount) {
        SharedPreferencesManager.putInt(context, CURRENT_USER_BANDS_COUNT, bandsCount);
    }

    public static int getNotificationMaxId(Context context) {
        return SharedPreferencesManager.getInt(context, NOTIFICATION_MAX_ID, 0);
    }

    public static String getCurrentUserNick(Context context) {
        return SharedPreferencesManager.getString(context, SharedPreferencesManager.CURRENT_USER_NICK, null);
    }

    public static String getCurrentUserStatus(Context context) {
        return SharedPreferencesManager.getString(context, SharedPreferencesManager.CURRENT_USER_STATUS, null);
    }

    public static int getCurrentUserPostsCount(Context context) {
        return SharedPreferencesManager.getInt(context, SharedPreferencesManager.CURRENT_USER_POST_COUNT, 0);
    }

    public static int getCurrentUserBandsCount(Context context) {
        return SharedPreferencesManager.getInt(context, SharedPreferencesManager.CURRENT_USER_BANDS_COUNT, 0);
    }

    public static int getCurrentUserFollowersCount(Context context) {
        return SharedPreferencesManager.getInt(context, SharedPreferencesManager.CURRENT_USER_FOLLOWERS_COUNT, 0);
    }

    public static int getCurrentUserFollowingCount(Context context) {
        return SharedPreferencesManager.getInt(context, SharedPreferencesManager.CURRENT_USER_FOLLOWING_COUNT, 0);
    }

    public static boolean isHasMoments(Context context) {
        return SharedPreferencesManager.getBoolean(context, SharedPreferencesManager.CURRENT_USER_HAS_MOMENTS, false);
    }

    public static String getCurrentUserName(Context context) {
        return SharedPreferencesManager.getString(context, SharedPreferencesManager.CURRENT_USER_NAME, null);
    }

    public static String getCurrentUserAvatarUrl(Context context) {
        return SharedPreferencesManager.getString(context, SharedPreferencesManager.CURRENT_USER_AVATAR_URL, null);
    }

    public static void setCurrentUserAvatarUrl(Context context, String avatarUrl) {
        SharedPreferencesManager.putString(context, SharedPreferencesManager.CURRENT_USER_AVATAR_URL, avatarUrl);
    }

    public static String getCurrentUserId(Context context) {
        return SharedPreferencesManager.getString(context, SharedPreferencesManager.CURRENT_USER_ID, null);
    }

    public static String getCurrentUserApiKey(Context context) {
        return SharedPreferencesManager.getString(context, SharedPreferencesManager.CURRENT_USER_API_KEY, null);
    }

    public static String getCurrentUserPhone(Context context) {
        return SharedPreferencesManager.getString(context, SharedPreferencesManager.CURRENT_USER_PHONE, null);
    }

    public static void setCurrentUserPhone(Context context, String phoneNumber) {
        SharedPreferencesManager.putString(context, SharedPreferencesManager.CURRENT_USER_PHONE, phoneNumber);
    }

    /**
     * Builds an id of the form deviceId_counter_time from a persisted counter. The counter read
     * now goes into the result and the counter plus one is stored, so a stored 5 gives an id
     * containing _5_ and leaves 6 for the next call. At Long.MAX_VALUE the counter restarts at 0
     * instead of overflowing, so that call returns 0 and stores 1. The read and the write are two
     * separate steps.
     */
    public static String getNextChatMessageUniqueHash(Context context) {
        long value = getLong(context, CHAT_MESSAGE_UNIQUE_HASH, 0);
        if (value == Long.MAX_VALUE) {
            value = 0;
        }
        putLong(context, CHAT_MESSAGE_UNIQUE_HASH, value + 1);

        String deviceId = Utils.getDeviceId();
        return deviceId + "_" + value + "_" + Utils.getCurrentTime();
    }

    /**
     * Marks a dialog as unread for a user by adding its id to the set stored under currentUserId
     * plus NEW_CHAT_MESSAGE_COUNTER; for example, user 42 uses the key 42NEW_CHAT_MESSAGE_COUNTER.
     * A null currentUserId is concatenated as the text null, so such calls all share one key.
     */
    public static void setNewChatMessages(Context context, String dialogId, String currentUserId) {
        Set<String> value = getStringSet(context, currentUserId + NEW_CHAT_MESSAGE_COUNTER);
        // the stored set must not be modified in place, so work on a copy
        value = value == null ? new HashSet<String>() : new HashSet<>(value);

        // Adding an id that is already present writes nothing.
        if (!value.contains(dialogId)) {
            value.add(dialogId);
            putStringSet(context, currentUserId + NEW_CHAT_MESSAGE_COUNTER, value);
        }
    }

    /**
     * A null or empty dialogId clears every unread dialog of the user, and any other id removes
     * just that one. Nothing is written when the set is missing or empty, or when the id was not
     * in it.
     */
    public static void clearNewChatMessages(Context context, String dialogId, String currentUserId) {
        Set<String> value = getStringSet(context, currentUserId + NEW_CHAT_MESSAGE_COUNTER);
        if (value != null && value.size() > 0) {
            if (TextUtils.isEmpty(dialogId)) {
                putStringSet(context, currentUserId + NEW_CHAT_MESSAGE_COUNTER, new HashSet<String>());
            } else {
                // Copied before removing, for the same reason as in setNewChatMessages.
                value = new HashSet<>(value);
                boolean isRemove = value.remove(dialogId);
                if (isRemove) {
                    putStringSet(context, currentUserId + NEW_CHAT_MESSAGE_COUNTER, value);
                }
            }
        }
    }

    /**
     * True when the user's set holds at least one dialog id; an absent set counts as none.
     */
    public static boolean hasNewChatMessages(Context context, String currentUserId) {
        Set<String> value = getStringSet(context, currentUserId + NEW_CHAT_MESSAGE_COUNTER);
        return value != null && value.size() > 0;
    }

    /**
     * A single boolean shared by all users, unlike the per-user chat sets; it holds no count.
     */
    public static void setNewNotifications(Context context) {
        putBoolean(context, NEW_NOTIFICATIONS_COUNTER, true);
    }

    public static void clearNewNotifications(Context context) {
        putBoolean(context, NEW_NOTIFICATIONS_COUNTER, false);
    }

    public static boolean hasNewNotifications(Context context) {
        boolean value = getBoolean(context, NEW_NOTIFICATIONS_COUNTER, false);
        return value;
    }

    public static void setGuideShown(Context context, boolean value) {
        putBoolean(context, IS_GUIDE_SHOWN, value);
    }

    /**
     * Both guide flags default to false, so until a setter runs they report the guide as not
     * shown.
     */
    public static boolean istGuideShown(Context context) {
        return getBoolean(context, IS_GUIDE_SHOWN, false);
    }

    public static void setMomentsGuideShown(Context context, boolean value) {
        putBoolean(context, IS_MOMENTS_GUIDE_SHOWN, value);
    }

    public static boolean isMomentsGuideShown(Context context) {
        return getBoolean(context, IS_MOMENTS_GUIDE_SHOWN, false);

    }
}
