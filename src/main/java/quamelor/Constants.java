/*
 * Collects the app's fixed values in nested static holders: log tags and debug switches, action
 * bar and post update codes, push notification keys, dialog tags, server paths and query names,
 * server error codes with their message mapping, preference and intent keys, limits, timings and a
 * sample moments JSON. Most members are constants read by name. The parts with behaviour are the
 * four small update holder classes, the LikedFragmentTypes enum with its display predicates, and
 * the serverErrorMessages map, which a static block fills when ServerResultCodes is first
 * initialized. Several string sets repeat the same server literals, so their copies must be kept
 * in step.
 */
package quamelor;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.HashMap;
import java.util.List;

import quamelor.models.apimodels.Post;

/**
 * Holds only static nested holders and top-level keys, so nothing here keeps per-instance state
 * and every member is reached through the class name.
 */
public class Constants {
    /*Tags for logging*/
    public static final class Debug {
        /**
         * All three debug switches are set to false, so any check of them picks the non-debug
         * branch.
         */
        public static final boolean IS_CRASHLYTICS_ENABLE_IN_DEBUG_MODE = false;
        public static final boolean IS_VIDEO_DEBUG = false;
        public static final boolean IS_VIDEO_SQUARE = false;
        /**
         * Lower-case prefix for the log tags that follow. The push TAG in PushNotifications is a
         * separate value with a capital first letter, so the two do not match each other.
         */
        public static final String TAG = "quamelor";
        /**
         * Built by prefixing TAG, so this is "quamelorDebug". DEBUG_CRASHLYTICS_TAG below does not
         * use the prefix.
         */
        public static final String DEBUG_TAG = TAG + "Debug";
        /**
         * Follows the same prefix scheme as DEBUG_TAG and reads "quamelorHTTPDebug". ERROR_TAG and
         * PRINT_DEBUG_DATA_TAG add their own suffixes the same way.
         */
        public static final String DEBUG_HTTP_TAG = TAG + "HTTPDebug";
        public static final String DEBUG_CRASHLYTICS_TAG = "QuamelorCrashlyticsDebug";
        public static final String ERROR_TAG = TAG + "Error";
        public static final String PRINT_DEBUG_DATA_TAG = TAG + "PrintDebugData";
    }

    /*Constants for UI*/
    public static final class UI {
        /**
         * Four spaces placed in front of an activity title. The count of spaces is the whole
         * effect, so trimming or changing it shifts where the title text starts.
         */
        public static final String START_SPACE_FOR_ACTIVITY_TITLE  = "    ";
        /**
         * A relative path with no leading slash to the title typeface file; it has to match where
         * the font file sits.
         */
        public static final String MAIN_ACTIVITY_TITLE_FONT = "fonts/lobster_regular.ttf";

        /*All action bar types for regulated view*/
        public static final class ActionBarType {
            /**
             * Values are distinct but not assigned in declaration order: the 29 constants use the
             * numbers 1 to 31, with 4 and 16 unused. A new bar type needs a number not already
             * taken, because == or a switch on these ints cannot tell two equal values apart, and
             * a duplicate case label is rejected by Java.
             */
            public static final int NO_ACTION_BAR = 1;
            public static final int MAIN_ACTIVITY_ACTION_BAR = 2;
            public static final int TRANSPARENT_ACTION_BAR_WITH_EXIT_AND_STATUS_BAR_AND_SOUND = 3;
            public static final int TRANSPARENT_ACTION_BAR = 6;
            public static final int TRANSPARENT_ACTION_BAR_WITH_EXIT = 7;
            public static final int TRANSPARENT_ACTION_BAR_WITH_EXIT_AND_CHECK_MARK = 8;
            public static final int TRANSPARENT_ACTION_BAR_WITH_EXIT_AND_SAVE = 17;
            public static final int TRANSPARENT_ACTION_BAR_WITH_EXIT_AND_DONE = 20;
            public static final int TRANSPARENT_ACTION_BAR_WITH_EXIT_AND_OVERFLOW_MENU = 21;
            public static final int ACTION_BAR_WITH_EXIT_AND_SEND = 23;
            public static final int NO_ACTION_BAR_WITH_TRANSPARENT_STATUS_BAR_WIHT_TOP_TABS = 24;
            public static final int TRANSPARENT_ACTION_BAR_WITH_NEXT = 25;
            public static final int NO_ACTION_BAR_WITH_TRANSPARENT_STATUS_BAR = 26;
            public static final int GREY_ACTION_BAR_WITH_EXIT = 27;
            public static final int ACTION_BAR_WITH_CYAN_TOP_TABS = 18;
            public static final int ACTION_BAR_WITH_TRANSPARENT_TOP_TABS = 28;
            public static final int ACTION_BAR_WITHOUT_EXIT = 22;
            public static final int ACTION_BAR_WITH_EXIT = 5;
            public static final int ACTION_BAR_WITH_EXIT_AND_CYAN_TOP_TABS = 15;
            public static final int GREY_ACTION_BAR_WITH_EXIT_AND_NEXT = 9;
            public static final int CYAN_ACTION_BAR_WITH_EXIT_AND_AVATAR = 19;
            public static final int CYAN_ACTION_BAR_WITH_EXIT = 10;
            public static final int ACTIVE_SEARCH_ACTION_BAR = 12;
            public static final int SEARCH_ACTION_BAR = 11;
            public static final int SEARCH_ACTION_BAR_WITH_EXIT = 14;
            public static final int TRANSPARENT_ACTION_BAR_WITH_CYAN_EXIT = 13;
            public static final int ACTION_BAR_WITH_EXIT_AND_NEW_ROOM = 29;
            public static final int TRANSLUCENT_ACTION_BAR_WITH_EXIT = 30;
            public static final int ACTION_BAR_WITH_EXIT_AND_INVITE_TO_BAND = 31;
        }

        public static final class PostUpdateType {
            /**
             * Each code is its own boxed object made with new Integer, so == matches only this
             * same reference. Comparing with equals, or after unboxing, matches the number; for
             * example UPDATE_VIDEO equals any Integer holding 6.
             */
            public static final Integer UPDATE_TIMER = new Integer(1);
            public static final Integer UPDATE_PHOTO = new Integer(2);
            public static final Integer UPDATE_LIKED = new Integer(3);
            public static final Integer UPDATE_PROFILE = new Integer(4);
            public static final Integer UPDATE_PROFILE_COMMENTS = new Integer(5);
            public static final Integer UPDATE_VIDEO = new Integer(6);
            public static final Integer UPDATE_VIDEO_BUFFERING = new Integer(7);
            public static final Integer UPDATE_VIDEO_TIMER = new Integer(8);

            /**
             * Carries a batch of posts together with the ids of comments to remove, so one update
             * object can both replace posts and drop comments.
             */
            public static class PostsUpdate {
                public List<Post> posts;
                public List<String> commentsToDeleteIds;

                /**
                 * Stores both list references as given, with no copy and no null check. A caller
                 * that later changes either list changes what this update holds.
                 */
                public PostsUpdate(List<Post> posts, List<String> commentsToDeleteIds) {
                    this.posts = posts;
                    this.commentsToDeleteIds = commentsToDeleteIds;
                }
            }

            /**
             * Names a removed post by its id alone; no Post object travels with it.
             */
            public static class PostDeletion {
                public String postId;

                public PostDeletion(String postId) {
                    this.postId = postId;
                }
            }

            /**
             * Wraps one Post and keeps the reference passed in, just as VideoPostUpdate does. The
             * two differ only by class, so a receiver can branch on the type to tell a like change
             * from a video change.
             */
            public static class LikePostUpdate {
                public Post post;

                public LikePostUpdate(Post post) {
                    this.post = post;
                }
            }

            public static class VideoPostUpdate {
                public Post post;

                public VideoPostUpdate(Post post) {
                    this.post = post;
                }
            }
        }
    }

    /*All constants that are used for work with push notifications*/
    public static final class PushNotifications {
        /**
         * Capitalized, unlike Debug.TAG, so a log filter on one tag does not match lines written
         * with the other.
         */
        public static final String TAG = "Quamelor";
        /**
         * Keys read from a push payload must match the sent names exactly. NOTIFICATION_TO_USER_ID
         * uses a hyphen, while the other multi-word keys use underscores.
         */
        public static final String NOTIFICATION_MESSAGE_KEY = "message";
        public static final String NOTIFICATION_ACTING_USER_NICK = "acting_user_nick";
        public static final String NOTIFICATION_TO_USER_ID = "user-id";
        public static final String NOTIFICATION_DATA_KEY = "data";
        public static final String NOTIFICATION_TYPE_KEY = "action_type";
        public static final String DEVICE_TYPE = "android";

        /**
         * Key for the id of the user who acted, the counterpart of NOTIFICATION_ACTING_USER_NICK
         * above.
         */
        public static final String NOTIFICATION_USER_ID = "acting_user_id";

        /*Types of push notifications*/
        public static final class PushNotificationsTypes {
            /**
             * Seven of these strings are the same literals as in Data.NotificationTypes: comment,
             * like, follow, both mentions, band invite and band accept. chat-message and promo
             * appear only here, and band-request appears only there. Changing a value in one class
             * without the other makes the two sets disagree.
             */
            public static final String NOTIFICATION_COMMENT_TYPE = "post-comment";
            public static final String NOTIFICATION_LIKE_TYPE = "post-like";
            public static final String NOTIFICATION_FOLLOWING_TYPE = "follow";
            public static final String NOTIFICATION_PHOTO_MENTION_TYPE = "mention-in-post-description";
            public static final String NOTIFICATION_COMMENT_MENTION_TYPE = "mention-in-post-comment";
            public static final String NOTIFICATION_CHAT_MESSAGE_TYPE = "chat-message";
            public static final String NOTIFICATION_PROMO_TYPE = "promo";
            public static final String NOTIFICATION_BAND_INVITE_TYPE = "band-invite";
            public static final String NOTIFICATION_BAND_ACCEPT_TYPE = "band-accept";
        }

        /*All possible settings values for notifications*/
        public static final class PushNotificationsSettingsValues {
            /**
             * Three setting values: "on" for everyone, "followed" for followed users only, and
             * "off". The string for the middle one does not match the wording of its constant
             * name.
             */
            public static final String NOTIFICATION_ON_FROM_ALL = "on";
            public static final String NOTIFICATION_ON_FROM_THOSE_TO_WHOM_SIGNED = "followed";
            public static final String NOTIFICATION_OFF = "off";
        }
    }

    /*Constants that related with Android share API*/
    public static final class AppSharing {
        /**
         * The hash sign is part of the string, so callers append the value as it is.
         */
        public static final String HASH_TAG = "#Quamelor";
    }

    /*Tags of dialogs*/
    public static final class Dialogs {
        /**
         * Each tag equals its own constant name. Java forbids two fields with one name in a class,
         * so no two dialogs here share a tag.
         */
        public static final String ANSWER_OR_COMPLAINT_ABOUT_COMMENT_DIALOG = "ANSWER_OR_COMPLAINT_ABOUT_COMMENT_DIALOG";
        public static final String COMMENT_OR_POST_DELETION_CONFIRM_DIALOG = "COMMENT_OR_POST_DELETION_CONFIRM_DIALOG";
        public static final String COMPLAINT_DIALOG = "COMPLAINT_DIALOG";
        public static final String CREATE_ROOM_DIALOG = "CREATE_ROOM_DIALOG";
        public static final String DELETE_ACCOUNT_2_DIALOG = "DELETE_ACCOUNT_2_DIALOG";
        public static final String DELETE_ACCOUNT_BY_EMAIL_DIALOG = "DELETE_ACCOUNT_BY_EMAIL_DIALOG";
        public static final String DELETE_ACCOUNT_DIALOG = "DELETE_ACCOUNT_DIALOG";
        public static final String DELETE_BAND_DIALOG = "DELETE_BAND_DIALOG";
        public static final String DELETION_MEMBER_DIALOG = "DELETION_MEMBER_DIALOG";
        public static final String DELETION_SELECTION_DIALOG = "DELETION_SELECTION_DIALOG";
        public static final String EXIT_DIALOG = "EXIT_DIALOG";
        public static final String FAIL_CHAT_MESSAGE_DIALOG = "FAIL_CHAT_MESSAGE_DIALOG";
        public static final String LOADING_DIALOG = "LOADING_DIALOG";
        public static final String MOMENT_MORE_ACTIONS_DIALOG = "MOMENT_MORE_ACTIONS_DIALOG";
        public static final String PUBLICATION_FRAGMENT_EXIT_DIALOG = "PUBLICATION_FRAGMENT_EXIT_DIALOG";
        public static final String SAVE_OR_COMPLAINT_ABOUT_POST_DIALOG = "SAVE_OR_COMPLAINT_ABOUT_POST_DIALOG";
        public static final String SAVE_PHOTO_DIALOG = "SAVE_PHOTO_DIALOG";
    }

    /*All locales that are used by the application that are possible to use for changing
    * locales in code.*/
    public static final class AppLocale {
        /**
         * A bare language code with no region part; it is the only locale listed for switching in
         * code.
         */
        public static final String RU_LOCALE = "ru";
    }

    /*Settings for server request handling*/
    public static final class ServerSettings {
        /**
         * The connect timeout is larger than the read timeout, 30000 against 20000, so a
         * connection attempt may wait 10000 longer than a single read.
         */
        public static final int CONNECTION_CONNECT_TIMEOUT = 30000;
        public static final int CONNECTION_READ_TIMEOUT = 20000;
    }

    /*Constants'contain all code that can be returned in error object from server*/
    public static final class ServerResultCodes {
        /**
         * 422 is the standard HTTP status Unprocessable Entity. It lies in a separate number range
         * from the four-digit ServerErrorCodes below.
         */
        public static final int UN_PROCESSABLE_ENTITY_SERVER_CODE = 422;


        public static final class ServerErrorCodes {
            /**
             * Codes fall in two ranges: 6501 to 6508 for nick, password, phone and SMS problems,
             * and 6600 to 6602 for login, code and password checks. Declaration order does not
             * follow the numbers, since 6601 is listed before 6600.
             */
            public static final int NICK_ALREADY_TAKEN_ERROR_SERVER_CODE = 6501;
            public static final int NICK_IS_INVALID_ERROR_SERVER_CODE = 6502;
            public static final int PASSWORD_IS_TO_SHORT_ERROR_SERVER_CODE = 6503;
            public static final int PHONE_INVALID_ERROR_SERVER_CODE = 6504;
            public static final int UNABLE_TO_SEND_SMS_ERROR_SERVER_CODE = 6505;
            public static final int SENS_SMS_AGAIN_MINUTE_LATER_ERROR_SERVER_CODE = 6506;
            public static final int YOU_HAVE_NO_SMS_ERROR_SERVER_CODE = 6507;
            public static final int YOU_HAVE_NO_ATTEMPT_TO_ENTER_CODE_ERROR_SERVER_CODE = 6508;
            public static final int CODE_IS_WRONG_ERROR_SERVER_CODE = 6601;
            public static final int LOGIN_PASSWORD_ARE_WRONG_ERROR_SERVER_CODE = 6600;
            public static final int PASSWORD_ARE_WRONG_ERROR_SERVER_CODE = 6602;
        }

        /*Sets server codes to this app UI messages*/
        public static final HashMap<Integer, Integer> serverErrorMessages = new HashMap<>();

        static {
            // Runs once when ServerResultCodes is initialized and pairs every one of the 11
            // ServerErrorCodes with an R.string entry; for example 6506 maps to
            // R.string.send_sms_again_minute_later. A code not put here, such as 422, gets null
            // from get, and unboxing that null into an int throws, so a lookup has to check for
            // the key or for null first. A new error code needs both its constant and a put here.
            serverErrorMessages
                    .put(ServerErrorCodes.PASSWORD_IS_TO_SHORT_ERROR_SERVER_CODE,
                            R.string.password_is_too_short);
            serverErrorMessages
                    .put(ServerErrorCodes.NICK_ALREADY_TAKEN_ERROR_SERVER_CODE,
                            R.string.username_is_already_taken);
            serverErrorMessages
                    .put(ServerErrorCodes.NICK_IS_INVALID_ERROR_SERVER_CODE,
                            R.string.nick_is_invalid);
            serverErrorMessages
                    .put(ServerErrorCodes.PHONE_INVALID_ERROR_SERVER_CODE,
                            R.string.wrong_phone_number);
            serverErrorMessages
                    .put(ServerErrorCodes.UNABLE_TO_SEND_SMS_ERROR_SERVER_CODE,
                            R.string.unable_to_send_sms);
            serverErrorMessages
                    .put(ServerErrorCodes.SENS_SMS_AGAIN_MINUTE_LATER_ERROR_SERVER_CODE,
                            R.string.send_sms_again_minute_later);
            serverErrorMessages
                    .put(ServerErrorCodes.YOU_HAVE_NO_SMS_ERROR_SERVER_CODE,
                            R.string.you_have_no_sms);
            serverErrorMessages
                    .put(ServerErrorCodes.YOU_HAVE_NO_ATTEMPT_TO_ENTER_CODE_ERROR_SERVER_CODE,
                            R.string.you_do_not_attempt_to_enter_code);
            serverErrorMessages
                    .put(ServerErrorCodes.CODE_IS_WRONG_ERROR_SERVER_CODE,
                            R.string.wrong_code);
            // LOGIN_PASSWORD_ARE_WRONG (6600) maps to the unauthorized message, while
            // PASSWORD_ARE_WRONG (6602) gets its own wrong-password message.
            serverErrorMessages
                    .put(ServerErrorCodes.LOGIN_PASSWORD_ARE_WRONG_ERROR_SERVER_CODE,
                            R.string.unauthorized_msg);
            serverErrorMessages
                    .put(ServerErrorCodes.PASSWORD_ARE_WRONG_ERROR_SERVER_CODE,
                            R.string.wrong_password);
        }
    }

    public static final class ActivityResultCodes {
        /**
         * The request codes 1 and 2 must stay distinct so that a result can be matched back to the
         * request that started it.
         */
        public static final int SELECT_PICTURE_OR_TAKE_PHOTO_REQUEST_CODE = 1;
        public static final int PLAY_SERVICES_RESOLUTION_REQUEST_CODE = 2;
    }

    /**
     * Inside Constants the simple name SharedPreferences means this nested holder, so any other
     * type with that name needs its full name in this file.
     */
    public static final class SharedPreferences {
        /**
         * Name of the preference file that holds every key below. Renaming it makes reads go to a
         * different file from the one already written.
         */
        public static final String SHARED_PREFERENCES_NAME = "QuamelorSharedPreferences";

        /**
         * Each key equals its constant name. Changing a key string leaves any value saved under
         * the old key unread.
         */
        public static final String CURRENT_USER_AVATAR_URL = "CURRENT_USER_AVATAR_URL";
        public static final String CURRENT_USER_NICK = "CURRENT_USER_NICK";
        public static final String CURRENT_USER_NAME = "CURRENT_USER_NAME";
        public static final String CURRENT_USER_PHONE = "CURRENT_USER_PHONE";
        public static final String CURRENT_USER_ID = "CURRENT_USER_ID";
        public static final String CURRENT_USER_API_KEY = "CURRENT_USER_API_KEY";
        public static final String CURRENT_USER_FOLLOWING_COUNT = "CURRENT_USER_FOLLOWING_COUNT";
        public static final String CURRENT_USER_FOLLOWERS_COUNT = "CURRENT_USER_FOLLOWERS_COUNT";
        public static final String CURRENT_USER_BANDS_COUNT = "CURRENT_USER_BANDS_COUNT";
        public static final String CURRENT_USER_POST_COUNT = "CURRENT_USER_POST_COUNT";
        public static final String CURRENT_USER_HAS_MOMENTS = "CURRENT_USER_HAS_MOMENTS";
        public static final String CURRENT_USER_STATUS = "CURRENT_USER_STATUS";

        /**
         * Guide flags and counters share one file with the current user data, so a key string must
         * never be reused for two purposes.
         */
        public static final String IS_GUIDE_SHOWN = "IS_GUIDE_SHOWN";
        public static final String IS_MOMENTS_GUIDE_SHOWN = "IS_MOMENTS_GUIDE_SHOWN";
        public static final String NEW_CHAT_MESSAGE_COUNTER = "NEW_CHAT_MESSAGE_COUNTER";
        public static final String NEW_NOTIFICATIONS_COUNTER = "NEW_NOTIFICATIONS_COUNTER";
        public static final String DEVICE_ID = "DEVICE_ID";
        public static final String CHAT_MESSAGE_UNIQUE_HASH = "CHAT_MESSAGE_UNIQUE_HASH";
    }

    /*All server endpoints and query names*/
    public static final class Urls {
        /**
         * Scheme prefix put in front of a local path to form a file URI. The path supplies
         * whatever follows the two slashes, so a path that starts with a slash gives three slashes
         * in a row.
         */
        public static final String FILE_SCHEME = "file://";

        /**
         * Country code data comes from its own host, kept apart from the app's API bases, and its
         * file path is a separate constant.
         */
        public static final String BASE_COUNTRY_CODES_URL = "https://gist.githubusercontent.com";
        public static final String COUNTRY_CODES_URL = "example-user/3196253/raw/9ca4e7e62ea5ad935bb3580dc0a07d9df033b451/CountryCodes.json";

        public static final String CURRENT_COUNTRY_CODE_URL = "https://api-v1.social.example/red/api/users/geo/code.json";
        public static final String TERMS_OF_USE_EN_URL = "https://social.example/eula_en.html";
        public static final String TERMS_OF_USE_RU_URL = "https://social.example/eula_ru.html";
        /**
         * Both API bases end with a slash and the relative paths below have none at the start, so
         * joining a base with a path gives exactly one slash between them. Nothing in this class
         * pairs a path with one of the two bases.
         */
        public static final String BASE_URL = "https://api-v1.social.example/black/";
        public static final String BASE_USER_URL = "https://api-v1.social.example/red/";
        /**
         * The auth paths and a few others end in .json while most do not. The suffix is part of
         * the path and must be kept exactly as listed.
         */
        public static final String REGISTER_PHONE_URL = "api/users/auth/login_token.json";
        public static final String REGISTER_CODE_URL = "api/users/auth/code.json";
        public static final String DETAIL_REGISTRATION_URL = "api/users.json";
        public static final String SET_PASSWORD_URL = "api/users/auth/set_credentials.json";
        public static final String RECOVERY_PASSWORD_CODE_URL = "api/users/auth/restore_code.json";
        public static final String RESTORE_PASSWORD_TOKENE_URL = "api/users/auth/restore_password_token.json";
        public static final String LOGIN_URL = "api/users/auth/login.json";
        public static final String CHANGE_PASSWORD_URL = "api/users/auth/update_password.json";
        public static final String CREATE_POST_URL = "api/posts/create";
        public static final String ADD_POST_IMAGE_URL = "api/posts/upload_image";
        public static final String ADD_POST_VIDEO_URL = "api/posts/upload_video";
        public static final String GET_COMMENTS_URL = "api/comments/list_for_post";
        public static final String FEED_URL = "api/posts/tuples";
        public static final String POSTS_BY_IDS_URL = "api/posts/by_ids";
        public static final String POSTS_REFRESH_BY_IDS_URL = "api/posts/refresh_by_ids";
        public static final String POSTS_FOR_HASH_TAG_URL = "api/posts/for_hashtag";
        public static final String CREATE_MOMENT_URL = "api/posts/create_moment";


        public static final String ADD_COMMENT_URL = "api/comments/create";
        public static final String DELETE_POST_URL = "api/posts/delete";
        public static final String DELETE_COMMENT_URL = "api/comments/delete";
        public static final String SET_AVATAR_URL = "api/users/upload_avatar";
        public static final String LIKE_URL = "api/likes/create";
        public static final String DELETE_LIKE_URL = "api/likes/delete";
        public static final String FOLLOWERS_URL = "api/users/followers";
        public static final String FOLLOWING_URL = "api/users/following";
        public static final String LIKES_URL = "api/likes/list_for_post";
        public static final String FOLLOW_URL = "api/users/follow";
        public static final String UN_FOLLOW_URL = "api/users/unfollow";
        public static final String NOTIFICATIONS_URL = "api/notifications/for_user";
        public static final String FOR_FOLLOWING_NOTIFICATIONS_URL = "api/notifications/for_following/action_groups";
        public static final String USERS_RECOMMENDATIONS_URL = "api/users/recommendations";
        public static final String RECOMMENDATIONS_URL = "api/posts/recommendations";
        public static final String RECOMMENDATIONS_POSTS_URL = "api/posts/recommendations_posts";
        public static final String TUPLE_URL = "api/posts/for_user";
        public static final String VIEWED_URL = "api/posts/viewed";
        public static final String SEARCH_OF_TAGS_AND_USERS_URL = "api/search/tags_and_users";
        public static final String GET_CONTACTS_URL = "api/users/find_by_phone_numbers";
        public static final String NOTIFICATIONS_SETTINGS_URL = "api/users/details/push_notifications.json";
        public static final String CREATE_PUSH_NOTIFICATIONS_TOKEN_URL = "api/push_notification_tokens/create";
        public static final String CREATE_CHAT_ROOM_URL = "api/chat/rooms/create";
        public static final String GET_DIALOGS_URL = "api/chat/rooms";
        public static final String GET_ROOMS_URL = "api/bands/list_for_user";
        public static final String GET_ROOMS_FOR_USER_ADMIN_URL = "api/bands/list_for_user_admin";
        public static final String CREATE_BAND_URL = "api/bands";
        public static final String CHAT_MESSAGES_URL = "api/chat/messages";
        public static final String SET_ROOM_AVATAR_URL = "api/bands/upload_avatar";
        public static final String CHAT_MESSAGE_VIEWED_URL = "api/chat/messages/viewed";
        public static final String DELETE_ACCOUNT_URL = "api/users/auth/remove_user";

        /**
         * A WebSocket address over TLS with an explicit port. It is a complete address, not a path
         * to join with the bases above.
         */
        public static final String CHAT_URL = "wss://ws-api-v1.social.example:8080/ws";


        /**
         * Full address of the Foursquare venue search. Its parameter names and fixed values are
         * the FOURSQUARE_ constants near the end of this class.
         */
        public static final String FOURSQUARE_VENUES_SEARCH_URL = "https://api.foursquare.com/v2/venues/search";

        /**
         * Parameter names sent to the server; each must match the server's field name exactly,
         * underscores included.
         */
        public static final String PHONE_QUERY = "phone";
        public static final String PASSWORD_QUERY = "password";
        public static final String CODE_QUERY = "code";
        public static final String LOGIN_TOKEN_QUERY = "login_token";
        public static final String RESTORE_TOKEN_QUERY = "restore_token";
        public static final String NEW_PASSWORD_QUERY = "new_password";
        public static final String NICK_QUERY = "nick";
        public static final String FULL_NAME_QUERY = "full_name";
        public static final String ID_QUERY = "id";
        public static final String POST_ID_QUERY = "post_id";
        public static final String CONTENT_QUERY = "content";
        public static final String DESCRIPTION_QUERY = "description";
        public static final String IMAGE_QUERY = "image";
        public static final String VIDEO_QUERY = "video";
        public static final String LIMIT_QUERY = "limit";
        public static final String CREATED_AFTER_QUERY = "created_after";
        public static final String CREATED_BEFORE_QUERY = "created_before";
        public static final String OFFSET_QUERY = "offset";
        public static final String USER_ID_QUERY = "user_id";
        public static final String API_TOKEN_QUERY = "api_token";
        public static final String API_KEY_QUERY = "api_key";
        public static final String COMMENT_ID_QUERY = "comment_id";
        public static final String BAND_ID_QUERY = "band_id";
        public static final String LOCATION_NAME_QUERY = "location_name";
        public static final String LOCATION_LATITUDE_QUERY = "location_latitude";
        public static final String LOCATION_LONGITUDE_QUERY = "location_longitude";
        public static final String LOCATION_FOURSQUARE_ID_QUERY = "location_foursquare_id";
        public static final String MESSAGE_ID_QUERY = "message_id";
        public static final String MOMENT_SHOW_FOR_SEC_QUERY = "moment_show_for_sec";
        public static final String IMAGE_ID_QUERY = "image_id";

        /**
         * The search text goes under the single-letter name q.
         */
        public static final String SEARCH_QUERY_QUERY = "q";

        /**
         * Result strings expected in success responses. FOLLOW_SUCCESS_RESULT and
         * VIEWED_SUCCESS_RESULT are both "ok", so that string alone does not tell which request it
         * answered.
         */
        public static final String LIKE_SUCCESS_RESULT = "liked";
        public static final String DELETE_LIKE_SUCCESS_RESULT = "unliked";
        public static final String FOLLOW_SUCCESS_RESULT = "ok";
        public static final String CHANGE_PASSWORD_SUCCESS_RESULT = "updated";
        public static final String VIEWED_SUCCESS_RESULT = "ok";
        public static final String DELETE_COMMENT_SUCCESS_RESULT = "deleted";

        /**
         * Plural parameter name, distinct from PHONE_QUERY above.
         */
        public static final String SEARCH_PHONES_QUERY = "phones";
        public static final String STATUS_QUERY = "status";

        public static final String ROOM_ID_QUERY = "room_id";
        public static final String MIN_CREATED_AT_QUERY = "min_created_at";

        /**
         * Notification filter names use underscores (post_like, post_comment, chat_message), while
         * the push and notification type strings use hyphens (post-like, post-comment,
         * chat-message), so the two sets cannot stand in for each other.
         */
        public static final String NOTIFICATION_MENTION_QUERY = "mention";
        public static final String NOTIFICATION_LIKE_QUERY = "post_like";
        public static final String NOTIFICATION_COMMENT_QUERY = "post_comment";
        public static final String NOTIFICATION_FOLLOWING_QUERY = "follow";
        public static final String NOTIFICATION_CHAT_MESSAGE_QUERY = "chat_message";

        /**
         * Values for MOMENTS_FILTER_QUERY below: one asks for moments only, the other leaves them
         * out.
         */
        public static final String ONLY_MOMENTS_VALUE = "only-moments";
        public static final String NO_MOMENTS_VALUE = "no-moments";

        public static final String MOMENTS_FILTER_QUERY = "moments_filter";

        public static final String HASH_TAG_QUERY = "hashtag";
        public static final String LIST_ID_QUERY = "list_id";
        public static final String CURSOR_VALUE_QUERY = "cursor_value";

        /**
         * Parameter names for the Foursquare venue search, with their fixed values. The
         * coordinates go under ll, the search text under query and the version under v.
         */
        public static final String FOURSQUARE_VENUES_SEARCH_CLIENT_ID_QUERY = "client_id";
        public static final String FOURSQUARE_VENUES_SEARCH_CLIENT_ID_VALUE = "YOUR_FOURSQUARE_CLIENT_ID";
        public static final String FOURSQUARE_VENUES_SEARCH_CLIENT_SECRET_QUERY = "client_secret";
        public static final String FOURSQUARE_VENUES_SEARCH_CLIENT_SECRET_VALUE = "YOUR_FOURSQUARE_CLIENT_SECRET";
        public static final String FOURSQUARE_VENUES_SEARCH_LAT_AND_LON_QUERY = "ll";
        public static final String FOURSQUARE_VENUES_SEARCH_VERSION_QUERY = "v";
        public static final String FOURSQUARE_VENUES_SEARCH_QUERY_QUERY = "query";

        /**
         * Fixed name and value pairs: intent is set to global and m is set to foursquare.
         */
        public static final String FOURSQUARE_VENUES_SEARCH_INTENT_QUERY = "intent";
        public static final String FOURSQUARE_VENUES_SEARCH_INTENT_VALUE_GLOBAL = "global";

        public static final String FOURSQUARE_VENUES_SEARCH_M_QUERY = "m";
        public static final String FOURSQUARE_VENUES_SEARCH_M_VALUE = "foursquare";
    }

    /*Special values of fields*/
    public static final class FieldValue {
        /**
         * Two negative sentinels, distinct so that code can tell an empty field (-1) from an
         * undefined one (-2).
         */
        public static final int EMPTY_FIELD_VALUE = -1;
        public static final int UNDEFINED_FIELD_VALUE = -2;
    }

    public static final class Data {
        /**
         * The digit length, 11, at which a phone number is marked for correction.
         */
        public static final int RUSSIAN_PHONE_NUMBER_LENGTH_FOR_CORRECTION = 11;
        /**
         * Dividing a delay by MILISECONDS_IN_SECOND gives whole units; for example 25000 / 1000 =
         * 25 for the new SMS code delay.
         */
        public static final int SEND_NEW_SMS_CODE_DELAY = 25000;
        public static final int SET_CURRENT_PAGE_VIEWPAGER_DELAY = 250;
        public static final int BACK_DELAY_FOR_FRAGMENTS_WITH_EDIT_TEXT = 500;
        /**
         * A factor of 1, so multiplying a server date by it leaves the value unchanged.
         */
        public static final int SERVER_DATE_TO_ANDROID_DATE_FACTOR = 1;
        public static final int VIDEO_INFO_UPDATING_DELAY = 250;
        public static final int MILISECONDS_IN_SECOND = 1000;
        public static final int SHOW_KEYBOARD_DELAY = 250;
        /**
         * LIKE_ANIMATION_END_DELAY is twice LIKE_ANIMATION_DURATION, 400 against 200.
         */
        public static final int LIKE_ANIMATION_DURATION = 200;
        public static final int LIKE_ANIMATION_END_DELAY = 400;
        public static final int NOTIFICATION_ANIMATION_DURATION = 200;
        public static final int IMAGE_BLUR_ANIMATION_DURATION = 700;
        public static final int IMAGE_BLUR_ANIMATION_DELAY = 1000;

        /**
         * A scale of 1.1 means 10 percent larger than the normal size.
         */
        public static final float NOTIFICATION_ANIMATION_SCALE = 1.1f;

        /*Names of app files and directories*/
        public static final class AppFilesNames {
            /**
             * Fixed names with no unique part, so each constant always names the same one file
             * within a given directory. Cropped versions get their own names, so they sit beside
             * their source files.
             */
            public static final String TEMP_CAMERA_FILE = "cameraFile.jpg";
            public static final String TEMP_CAMERA_FILE_CROPPED = "cameraFileCropped.jpg";
            public static final String TEMP_CAMERA_VIDEO_FILE = "cameraVideo.mp4";
            public static final String TEMP_CROPPED_CAMERA_VIDEO_FILE = "cameraVideoCropped.mp4";
            public static final String TEMP_FEED_FILE_CROPPED = "feedFileCropped.jpg";
            /**
             * The temporary storage directory and the public pictures directory have different
             * names, so temporary files and saved pictures stay apart.
             */
            public static final String TEMP_FILES_STORAGE_DIRECTORY_NAME = "QuamelorFiles";
            public static final String PUBLIC_PICTURES_DIRECTORY_NAME = "Quamelor";
        }

        /**
         * band-request appears only in this set. The other seven values repeat literals from
         * PushNotificationsTypes, so an edit must be made in both places.
         */
        public static final class NotificationTypes {
            public static final String COMMENT_TYPE = "post-comment";
            public static final String LIKED_TYPE = "post-like";
            public static final String FOLLOWING_TYPE = "follow";
            public static final String PHOTO_MENTION_TYPE = "mention-in-post-description";
            public static final String COMMENT_MENTION_TYPE = "mention-in-post-comment";
            public static final String BAND_REQUEST = "band-request";
            public static final String BAND_INVITE = "band-invite";
            public static final String BAND_ACCEPT = "band-accept";
        }

        /**
         * Only the admin role string is defined.
         */
        public static final class RoomRoles {
            public static final String ADMIN_ROLE = "admin";
        }

        /**
         * Chat message kinds: text, media or a shared post.
         */
        public static final class ChatMessageTypes {
            public static final String TEXT_TYPE = "text";
            public static final String MEDIA_TYPE = "media";
            public static final String POST_TYPE = "post";
        }

        /**
         * Four predicates below decide which controls a user list shows, each using one switch or
         * comparison. A constant a predicate does not name gets false from it, so a new constant
         * starts with no follow, invite or accept-reject controls and is not band based until it
         * is added to them.
         */
        public static enum LikedFragmentTypes {
            SEARCH_TYPE, LIKED_TYPE, FOLLOWERS_TYPE, RECOMMENDATIONS_TYPE, FOLLOWING_TYPE,
            MOMENT_VIEWS_TYPE, BAND_MEMBERS, BAND_REQUESTS, BAND_INVITE;

            /**
             * Returns true for five of the nine kinds. SEARCH_TYPE and the three band kinds fall
             * out of the switch and reach return false; for example FOLLOWERS_TYPE gives true and
             * BAND_MEMBERS gives false.
             */
            public boolean isShowFollow() {
                switch (this) {
                    case LIKED_TYPE:
                    case FOLLOWERS_TYPE:
                    case RECOMMENDATIONS_TYPE:
                    case FOLLOWING_TYPE:
                    case MOMENT_VIEWS_TYPE:
                        return true;
                }
                return false;
            }

            /**
             * True for BAND_INVITE alone, so it never overlaps isShowAcceptReject, which only
             * BAND_REQUESTS passes.
             */
            public boolean isShowInvite() {
                return this == BAND_INVITE;
            }

            /**
             * A switch with a single case, equal in effect to this == BAND_REQUESTS.
             */
            public boolean isShowAcceptReject() {
                switch (this) {
                    case BAND_REQUESTS:
                        return true;
                }
                return false;
            }

            /**
             * True for the three band kinds. BAND_MEMBERS is band based yet gets false from the
             * three other predicates, so it shows none of their controls.
             */
            public boolean isBandBasedList() {
                return this == BAND_MEMBERS || this == BAND_REQUESTS || this == BAND_INVITE;
            }
        }

        public static final class NotificationFragmentTypes {
            /**
             * Two list modes, 1 and 2; any other value matches neither.
             */
            public static final int CURRENT_USER_TYPE = 1;
            public static final int FRIEND_TYPE = 2;
        }

        /*All constants for limits of data*/
        public static final class CorrectDataLimitValues {
            /**
             * Page sizes by list kind: 12 for grids, 10 for lists, 15 for user and notification
             * lists, and 30 for dialogs and chat.
             */
            public static final int LOADABLE_GRID_ITEM_COUNT_TO_LOAD = 12;
            public static final int LOADABLE_LIST_ITEM_COUNT_TO_LOAD = 10;
            public static final int LOADABLE_USER_LIST_ITEM_COUNT_TO_LOAD = 15;
            /**
             * After the first load of 10 comments, each later load asks for 50.
             */
            public static final int START_LOADABLE_COMMENT_LIST_ITEM_COUNT_TO_LOAD = 10;
            public static final int AFTER_FIRST_TIME_LOADING_LOADABLE_COMMENT_LIST_ITEM_COUNT_TO_LOAD = 50;
            public static final int LOADABLE_DIALOGS_COUNT_TO_LOAD = 30;
            /**
             * Video length bounds of 2000 and 11000. Divided by MILISECONDS_IN_SECOND they are 2
             * and 11, and the timer interval of 1000 is one such unit.
             */
            public static final int MIN_VIDEO_DURATION = 2000;
            public static final int MAX_VIDEO_DURATION = 11000;
            public static final int VIDEO_TIMER_UPDATING_INTERVAL = 1000;
            /**
             * MAX_TIMER_SECONDS is already in seconds (60), unlike the durations above.
             */
            public static final int MAX_TIMER_SECONDS = 60;
            public static final int LOADABLE_CHAT_LIST_ITEM_COUNT_TO_LOAD = 30;
            public static final int LOADABLE_NOTIFICATIONS_LIST_ITEM_COUNT_TO_LOAD = 15;
            /**
             * MIN_CHARACTER_TO_START_SEARCH and MIN_SEARCH_QUERY_LENGTH are both 1, so a single
             * character meets either rule.
             */
            public static final int MIN_CHARACTER_TO_START_SEARCH = 1;

            public static final int MIN_SHORT_PHONE_NUMBER_LENGTH = 6;
            public static final int MAX_LIBRARY_IMAGES_COUNT = 200;
            public static final int MIN_SEARCH_QUERY_LENGTH = 1;
            public static final int MIN_PASSWORD_LENGTH = 5;
            public static final int MAX_NOTIFICATION_ID_LIMIT = 2000;

            /**
             * The photo ratio range runs from 0.7 to 3.0. The panorama ratio of 1.5 and the moment
             * panorama limit of 2.5 both fall inside it; a ratio of 2.0, for example, is within
             * the photo range and below the moment panorama limit.
             */
            public static final float MIN_PHOTO_ASPECT_RATIO = 0.7f;
            public static final float MAX_PHOTO_ASPECT_RATIO = 3.0f;
            public static final float MAX_MOMENT_PANORAMA_ASPECT_RATIO = 2.5f;

            public static final float PANORAMA_PHOTO_ASPECT_RATIO = 1.5f;
        }

        /*All states of sound icon in action bar*/
        public static final class SoundIconInActionBarStates {
            /**
             * 0 marks the icon as invisible, which is also the default value of an unset int
             * field, so a state that is never assigned reads as invisible.
             */
            public static final int SOUND_ICON_INVISIBLE_TYPE = 0;
            public static final int SOUND_ENABLE_ICON_TYPE = 1;
            public static final int SOUND_DISABLE_ICON_TYPE = 2;
        }
    }

    /*All intent tags that are used for transferring data between activities and fragments*/
    public static final class IntentData {
        /**
         * SOURCE retention keeps this marker in source only, so reflection cannot find it at run
         * time. It has no elements, and none of the keys in this holder carry it.
         */
        @Retention(RetentionPolicy.SOURCE)
        public @interface IntentDataVal {
        }

        /**
         * Keys for extras passed between screens; each equals its own constant name.
         */
        public static final String CAMERA_PICTURE = "CAMERA_PICTURE";
        public static final String CAMERA_DEGREES = "CAMERA_DEGREES";
        public static final String CAPTURE_TIME = "CAPTURE_TIME";
        public static final String NEED_CROP = "NEED_CROP";
        public static final String IS_FROM_CAMERA = "IS_FROM_CAMERA";
        public static final String IS_CAMERA_PHOTO = "IS_CAMERA_PHOTO";
        public static final String IS_IMAGE = "IS_IMAGE";
        public static final String IS_VIDEO = "IS_VIDEO";
        public static final String IMAGE_PATH = "IMAGE_PATH";
        public static final String IMAGE_URL = "IMAGE_URL";
        public static final String VIDEO_PATH = "VIDEO_PATH";
        public static final String POSITION = "POSITION";
        public static final String SMS_DATA = "SMS_DATA";
        public static final String USER_NICK = "USER_NICK";
        public static final String POST_ID = "POST_ID";
        public static final String COMMENT_ID = "COMMENT_ID";
        public static final String USER_ID = "USER_ID";
        public static final String USER = "USER";
        public static final String POST = "POST";
        public static final String TAB_FOR_OPEN = "TAB_FOR_OPEN";
        public static final String BAND = "BAND";
        public static final String IS_CHECK_ROTATION = "IS_CHECK_ROTATION";
        public static final String IS_OPEN_CAMERA = "IS_OPEN_CAMERA";
        public static final String IS_OPEN_CHAT = "IS_OPEN_CHAT";
        public static final String CHAT_ID = "CHAT_ID";
        public static final String BAND_ID = "BAND_ID";
        public static final String NOTIFICATION_ID = "NOTIFICATION_ID";
        public static final String IS_OPEN_BAND_PROFILE = "IS_OPEN_BAND_PROFILE";
        /**
         * ARG_HISTORY is the one key whose string, "HISTORY", differs from its constant name, so
         * tracing its uses means searching for both.
         */
        public static final String ARG_HISTORY = "HISTORY";
        public static final String CHAT_MESSAGE_HASH = "CHAT_MESSAGE_HASH";
        public static final String IS_OPEN_NOTIFICATIONS = "IS_OPEN_NOTIFICATIONS";
        public static final String TOP_MARGIN = "TOP_MARGIN";
        public static final String BOTTOM_MARGIN = "BOTTOM_MARGIN";
        public static final String PUSH_NOTIFICATION_DATA = "PUSH_NOTIFICATION_DATA";
        public static final String NOTIFICATION_TYPE = "NOTIFICATION_TYPE";
        public static final String MESSAGE = "MESSAGE";
        public static final String CURRENT_APP_STATE = "CURRENT_APP_STATE";
        public static final String BASE_SERVER_USER = "BASE_SERVER_USER";
    }


    /**
     * Top-level argument keys, outside IntentData, for the tab, the fragment and whether that
     * fragment is a tab's root.
     */
    public static final String ARG_TAB = "ARG_TAB";
    public static final String ARG_FRAGMENT = "ARG_FRAGMENT";
    public static final String ARG_IS_TAB_ROOT = "ARG_IS_TAB_ROOT";


    /**
     * A fixed JSON document of two histories, each with one unseen video moment (durations 8000
     * and 12200) and a user avatar image address. The line breaks and padding spaces are
     * whitespace that JSON parsing ignores; only the quoted keys and values count, and their shape
     * has to match what the parsing code reads.
     */
    public static final String MOMENTS_PREVIEW_TEMPLATE_JSON = "{  \n" +
            "   \"histories\":[  \n" +
            "      {  \n" +
            "         \"posts\":[  \n" +
            "            {  \n" +
            "               \"moment_seen\":false,\n" +
            "               \"moment_duration_ms\":8000,\n" +
            "               \"moment_type\":\"video\",\n" +
            "               \"image\":{  \n" +
            "                  \"video\":{  \n" +
            "                     \"url\":\"http://media.social.example/124b843c-91f9-11e6-a1ac-a7d15cc40122/733b013c-3bc0-48b9-9519-859cdf1b0929.qt\",\n" +
            "                     \"raw\":\"video1\"\n" +
            "                  }\n" +
            "               }\n" +
            "            }\n" +
            "         ],\n" +
            "         \"user\":{  \n" +
            "            \"avatar\":{  \n" +
            "               \"img\":{  \n" +
            "                  \"url\":\"http://media.social.example/124b843c-91f9-11e6-a1ac-a7d15cc40122/31a38daa-b84c-4747-bf92-033620961de1-main.jpg\"\n" +
            "               }\n" +
            "            }\n" +
            "         }\n" +
            "      },\n" +
            "      {  \n" +
            "         \"posts\":[  \n" +
            "            {  \n" +
            "               \"moment_seen\":false,\n" +
            "               \"moment_duration_ms\":12200,\n" +
            "               \"moment_type\":\"video\",\n" +
            "               \"image\":{  \n" +
            "                  \"video\":{  \n" +
            "                     \"url\":\"http://media.social.example/124b843c-91f9-11e6-a1ac-a7d15cc40122/85458abe-3dec-44a5-b0ad-2cb8d1990afe.qt\",\n" +
            "                     \"raw\":\"video3\"\n" +
            "                  }\n" +
            "               }\n" +
            "            }\n" +
            "         ],\n" +
            "         \"user\":{  \n" +
            "            \"avatar\":{  \n" +
            "               \"img\":{  \n" +
            "                  \"url\":\"http://media.social.example/124b843c-91f9-11e6-a1ac-a7d15cc40122/22027967-d9dc-4ca0-ab30-77b9c1b8b1db-main.jpg\"\n" +
            "               }\n" +
            "            }\n" +
            "         }\n" +
            "      }\n" +
            "   ]\n" +
            "}";
}
