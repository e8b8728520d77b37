/*
 * Keeps app-wide settings and small cached objects in one private SharedPreferences file, reached
 * through a single static Storage wrapper. Most members are get/save pairs over one key, each with
 * its own default. Objects such as the task schedule, the preview moments, the recommendation list
 * and the asked-permission list are stored whole under one key and read back whole. The
 * preview-moments methods share one boolean flag, and once that flag turns false they stop
 * returning or updating previews.
 */
package quamelor.storage;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;

import quamelor.App;
import quamelor.models.apimodels.BaseServerUser;
import quamelor.models.histories.History;
import quamelor.models.histories.HistoryFeedResponse;
import quamelor.utils.helpers.Json;
import quamelor.utils.helpers.Storage;
import quamelor.utils.helpers.tasks.TaskManager;

public class CommonStorage {
    /**
     * Calls App.get() on every getPrefs call, so the application object must exist before any
     * method here runs. The preferences file is named after this class's simple name.
     */
    private static Storage mStorage = new Storage() {
        @Override public SharedPreferences getPrefs() {
            return App.get().getSharedPreferences(CommonStorage.class.getSimpleName(), Context.MODE_PRIVATE);
        }
    };

    private static final String TASK_LIST = "taskList";
    private static final String PREVIEW_MOMENTS = "previewMoments";
    private static final String HAS_UNSEEN_PREVIEW_MOMENTS = "HAS_UNSEEN_PREVIEW_MOMENTS";
    public static final String STAR_RECOMMENDATIONS = "starRecommendations";
    public final static String IS_SHOW_RECOMMENDATIONS = "isShowRecommendations";
    public final static String IS_SHOW_FEED_RECOMMENDATIONS = "isShowFeedRecommendations";
    public final static String IS_FEED_RECOMMENDATIONS_SHOWN = "isFeedRecommendationsShown";
    public final static String FILTER_RECOMMENDATIONS = "filterRecommendations";

    /**
     * The schedule goes through Json.clone both when saved and when loaded in getSchedule, so
     * callers work with values that have been through a JSON round trip.
     */
    public static void saveSchedule(TaskManager.Schedule schedule) {
        mStorage.saveObject(TASK_LIST, Json.clone(schedule));
    }

    public static TaskManager.Schedule getSchedule() {
        // A new empty Schedule is passed as the fallback for when nothing has been saved under the
        // key yet.
        TaskManager.Schedule schedule = mStorage.getObject(TASK_LIST, new TaskManager.Schedule(), TaskManager.Schedule.class);
        return Json.clone(schedule);
    }

    /**
     * Fallback preview holding two histories, each with one unwatched video moment (8000 ms and
     * 12200 ms long) and a user avatar. It is parsed once, when the class loads.
     */
    private static HistoryFeedResponse mDefaultMomentsPreview = Json.fromJson("{  \n" +
            "   \"histories\":[  \n" +
            "      {  \n" +
            "         \"posts\":[  \n" +
            "            {  \n" +
            "               \"moment_seen\":false,\n" +
            "               \"moment_duration_ms\":8000,\n" +
            "               \"moment_type\":\"video\",\n" +
            "               \"image\":{  \n" +
            "                  \"video\":{  \n" +
            "                     \"url\":\"http://media-cdn.example/124b843c-91f9-11e6-a1ac-a7d15cc40122/733b013c-3bc0-48b9-9519-859cdf1b0929.qt\",\n" +
            "                     \"raw\":\"video1\"\n" +
            "                  }\n" +
            "               }\n" +
            "            }\n" +
            "         ],\n" +
            "         \"user\":{  \n" +
            "            \"avatar\":{  \n" +
            "               \"img\":{  \n" +
            "                  \"url\":\"http://media-cdn.example/124b843c-91f9-11e6-a1ac-a7d15cc40122/31a38daa-b84c-4747-bf92-033620961de1-main.jpg\"\n" +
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
            "                     \"url\":\"http://media-cdn.example/124b843c-91f9-11e6-a1ac-a7d15cc40122/85458abe-3dec-44a5-b0ad-2cb8d1990afe.qt\",\n" +
            "                     \"raw\":\"video3\"\n" +
            "                  }\n" +
            "               }\n" +
            "            }\n" +
            "         ],\n" +
            "         \"user\":{  \n" +
            "            \"avatar\":{  \n" +
            "               \"img\":{  \n" +
            "                  \"url\":\"http://media-cdn.example/124b843c-91f9-11e6-a1ac-a7d15cc40122/22027967-d9dc-4ca0-ab30-77b9c1b8b1db-main.jpg\"\n" +
            "               }\n" +
            "            }\n" +
            "         }\n" +
            "      }\n" +
            "   ]\n" +
            "}", HistoryFeedResponse.class);

    /**
     * The flag defaults to true. While it is true, this returns the stored preview, or the
     * built-in default before anything is stored. Once the flag is false, it returns a new
     * response with an empty history list.
     */
    public static HistoryFeedResponse getMomentsPreview() {
        boolean hasSeenRecentPreviewMoments = mStorage.getBoolean(HAS_UNSEEN_PREVIEW_MOMENTS, true);
        return hasSeenRecentPreviewMoments ?
                mStorage.getObject(PREVIEW_MOMENTS, mDefaultMomentsPreview, HistoryFeedResponse.class)
                : new HistoryFeedResponse().setHistories(new ArrayList<History>());
    }

    /**
     * The order of checks matters: the flag check, then the unseen check on the current preview,
     * then the input check. Every write to the flag in this class is false, so after any branch
     * clears it, previews stay empty for good.
     */
    public static void updatePreviewMoments(ArrayList<History> newHistories) {
        boolean hasUnseenMoments = mStorage.getBoolean(HAS_UNSEEN_PREVIEW_MOMENTS, true);
        if (!hasUnseenMoments) {
            return;
        }

        // This reads the current preview before replacing it. If even the default or stored
        // preview has nothing unseen, the feature is switched off without looking at the new data.
        HistoryFeedResponse response = getMomentsPreview();
        if (!response.hasUnseen()) {
            mStorage.saveBoolean(HAS_UNSEEN_PREVIEW_MOMENTS, false);
            return;
        }

        // A null or empty list is treated like "nothing left to show" and clears the flag, rather
        // than saving an empty preview.
        if (newHistories == null || newHistories.size() == 0) {
            mStorage.saveBoolean(HAS_UNSEEN_PREVIEW_MOMENTS, false);
            return;
        }

        response.setHistories(newHistories);

        // Example: the stored preview still has unseen moments, and one new history arrives whose
        // posts are all seen. hasUnseen is false, so the flag is cleared and the old preview is
        // never overwritten.
        if (!response.hasUnseen()) {
            mStorage.saveBoolean(HAS_UNSEEN_PREVIEW_MOMENTS, false);
        } else {
            mStorage.saveObject(PREVIEW_MOMENTS, response);
        }
    }

    /**
     * Recommendations are shown by default until setShowRecommendations(false) is saved.
     */
    public static boolean isShowRecommendations() {
        return mStorage.getBoolean(IS_SHOW_RECOMMENDATIONS, true);
    }

    public static void setShowRecommendations(boolean show) {
        mStorage.saveBoolean(IS_SHOW_RECOMMENDATIONS, show);
    }

    public static void saveShowFeedRecommendations(boolean showFeedRecommendations) {
        mStorage.saveBoolean(IS_SHOW_FEED_RECOMMENDATIONS, showFeedRecommendations);
    }

    public static boolean isShowFeedRecommendations() {
        return mStorage.getBoolean(IS_SHOW_FEED_RECOMMENDATIONS, true);
    }

    public static void saveFeedRecommendationsShown(boolean shown) {
        mStorage.saveBoolean(IS_FEED_RECOMMENDATIONS_SHOWN, shown);
    }

    /**
     * Unlike the show flags above, "shown" and "filter" default to false.
     */
    public static boolean isFeedRecommendationsShown() {
        return mStorage.getBoolean(IS_FEED_RECOMMENDATIONS_SHOWN, false);
    }

    public static void saveFilterRecommendations(boolean filterRecommendations) {
        mStorage.saveBoolean(FILTER_RECOMMENDATIONS, filterRecommendations);
    }

    public static boolean isFilterRecommendations() {
        return mStorage.getBoolean(FILTER_RECOMMENDATIONS, false);
    }

    /**
     * The list is wrapped in RecommendationList so it is stored as one JSON object under
     * STAR_RECOMMENDATIONS.
     */
    public static void saveRecommendations(ArrayList<BaseServerUser> filteredRecommendations) {
        RecommendationList tmp = new RecommendationList();
        tmp.recommendations = filteredRecommendations;
        mStorage.saveObject(STAR_RECOMMENDATIONS, tmp);
    }

    public static ArrayList<BaseServerUser> getRecommendations() {
        // When nothing is stored, this returns the empty list from a new wrapper, so the result is
        // empty rather than missing.
        return mStorage.getObject(STAR_RECOMMENDATIONS, new RecommendationList(), RecommendationList.class).recommendations;
    }

    /**
     * Wrapper giving the JSON helpers a concrete field type for the generic ArrayList.
     */
    private static class RecommendationList {
        ArrayList<BaseServerUser> recommendations = new ArrayList<>();
    }

    private final static String SHOW_PROFILE_FTUE = "ShowProfileFtue";
    /**
     * Both first-time-user flags default to true, so they show until explicitly turned off.
     */
    public static boolean isShowProfileFtue() {
        return mStorage.getBoolean(SHOW_PROFILE_FTUE, true);
    }

    public static void setShowProfileFtue(boolean show) {
        mStorage.saveBoolean(SHOW_PROFILE_FTUE, show);
    }

    private final static String SHOW_POST_MOMENT_FTUE = "ShowPostMomentFtue";
    public static boolean isShowPostMomentFtue() {
        return mStorage.getBoolean(SHOW_POST_MOMENT_FTUE, true);
    }

    public static void setShowPostMomentFtue(boolean show) {
        mStorage.saveBoolean(SHOW_POST_MOMENT_FTUE, show);
    }

    private final static String SELECTED_IMAGE_URI = "selectedImageUri";

    /**
     * The chosen image URI and the caller tag are saved separately. A reader pairs them only by
     * reading both keys.
     */
    public static void saveSelectedImageUri(String uri) {
        mStorage.saveString(SELECTED_IMAGE_URI, uri);
    }

    public static String getSelectedImageUri() {
        return mStorage.getString(SELECTED_IMAGE_URI);
    }

    private final static String SELECT_IMAGE_CALLER = "SelectImageCaller";

    public static void saveSelectImageCaller(String selectImageCaller) {
        mStorage.saveString(SELECT_IMAGE_CALLER, selectImageCaller);
    }

    public static String getSelectImageCaller() {
        return mStorage.getString(SELECT_IMAGE_CALLER);
    }

    private static final String ASKED_PERMISSION_LIST = "askedPermissionList";

    /**
     * Returns true only if every given permission is in the stored list. With no arguments the
     * loop never runs, so the result is true.
     */
    public static boolean isPermissionAsked(String... permissions) {
        mStorage.getAll();
        PermissionList askedPermissionList =
                mStorage.getObject(ASKED_PERMISSION_LIST, new PermissionList(), PermissionList.class);

        for (String checkPermission : permissions) {
            boolean isChecked = askedPermissionList.permissions.contains(checkPermission);

            if (!isChecked) return false;
        }

        return true;
    }

    /**
     * Reads the whole stored list, appends to it and writes it back. This is a read-modify-write
     * with no locking.
     */
    public static void addAskedPermissions(String... permissions) {
        mStorage.getAll();
        PermissionList askedPermissionList =
                mStorage.getObject(ASKED_PERMISSION_LIST, new PermissionList(), PermissionList.class);

        // Entries are appended without a duplicate check, so asking twice stores the name twice.
        // The contains check in isPermissionAsked is unaffected.
        for (String permission : permissions) {
            askedPermissionList.permissions.add(permission);
        }

        mStorage.saveObject(ASKED_PERMISSION_LIST, askedPermissionList);
    }

    /**
     * Wrapper so the asked permissions are stored as one JSON object under ASKED_PERMISSION_LIST.
     */
    private static class PermissionList {
        ArrayList<String> permissions = new ArrayList<>();
    }

    private static final String PUSH_TOKEN = "pushToken";

    /**
     * Saving overwrites any earlier token under the same key, so only the latest token is kept.
     */
    public static void savePushToken(String pushToken) {
        mStorage.saveString(PUSH_TOKEN, pushToken);
    }

    public static String getPushToken() {
        return mStorage.getString(PUSH_TOKEN);
    }
}
