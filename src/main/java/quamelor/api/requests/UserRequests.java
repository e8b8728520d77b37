/*
 * Retrofit declarations for user relations and notifications: following and unfollowing, listing
 * followers and followed users, and two notification feeds. Each call sends the API key as a query
 * parameter. Overloads add paging or filtering: created_after and min_created_at values, or a band
 * id.
 */
package quamelor.api.requests;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Query;

import quamelor.models.apimodels.BaseServerResponse;
import quamelor.models.apimodels.NotificationsTuple;
import quamelor.models.apimodels.UsersTuple;

public interface UserRequests {
    @POST("api/users/follow")
    Call<BaseServerResponse> follow(@retrofit2.http.Query("api_key") String api_key, @retrofit2.http.Query("user_id") String user_id);

    @POST("api/users/unfollow")
    Call<BaseServerResponse> unFollow(@retrofit2.http.Query("api_key") String api_key, @retrofit2.http.Query("user_id") String user_id);

    /**
     * This is the only followers variant that takes a free-text q, and it sends no user_id or
     * limit.
     */
    @GET("api/users/followers")
    Call<UsersTuple> followers(@retrofit2.http.Query("api_key") String api_key, @retrofit2.http.Query("q") String q);

    @GET("api/users/followers")
    Call<UsersTuple> followers(@retrofit2.http.Query("api_key") String api_key, @retrofit2.http.Query("user_id") String user_id, @retrofit2.http.Query("limit") long limit);

    @GET("api/users/followers")
    Call<UsersTuple> followers(@retrofit2.http.Query("api_key") String api_key, @retrofit2.http.Query("user_id") String user_id, @retrofit2.http.Query("limit") long limit, @retrofit2.http.Query("created_after") long created_after);

    /**
     * Java picks between this overload and the created_after one by the type of the fourth
     * argument: a String band id selects this one, a long selects the other.
     */
    @GET("api/users/followers")
    Call<UsersTuple> followers(@retrofit2.http.Query("api_key") String api_key, @retrofit2.http.Query("user_id") String user_id, @retrofit2.http.Query("limit") long limit, @retrofit2.http.Query("band_id") String band_id);

    /**
     * Sends both the created_after cursor and the band filter in one request.
     */
    @GET("api/users/followers")
    Call<UsersTuple> followers(@retrofit2.http.Query("api_key") String api_key, @retrofit2.http.Query("user_id") String user_id, @retrofit2.http.Query("limit") long limit, @retrofit2.http.Query("created_after") long created_after, @retrofit2.http.Query("band_id") String band_id);

    @GET("api/users/following")
    Call<UsersTuple> following(@retrofit2.http.Query("api_key") String api_key, @retrofit2.http.Query("user_id") String user_id, @retrofit2.http.Query("limit") long limit);

    @GET("api/users/following")
    Call<UsersTuple> following(@retrofit2.http.Query("api_key") String api_key, @retrofit2.http.Query("user_id") String user_id, @retrofit2.http.Query("limit") long limit, @retrofit2.http.Query("created_after") long created_after);

    @GET("api/notifications/for_user")
    Call<NotificationsTuple> notifications(@retrofit2.http.Query("api_key") String api_key, @retrofit2.http.Query("limit") long limit);

    /**
     * This feed queries a different path from notifications, action groups for followed users, but
     * takes the same limit and paging parameters.
     */
    @GET("api/notifications/for_following/action_groups")
    Call<NotificationsTuple> notificationsForFollowing(@retrofit2.http.Query("api_key") String api_key, @retrofit2.http.Query("limit") long limit, @retrofit2.http.Query("created_after") long created_after);

    @GET("api/notifications/for_following/action_groups")
    Call<NotificationsTuple> notificationsForFollowing(@retrofit2.http.Query("api_key") String api_key, @retrofit2.http.Query("limit") long limit);

    /**
     * This and refreshNotifications share the parameter types (String, long, long), so only their
     * names tell them apart. The first sends created_after and the second sends min_created_at.
     */
    @GET("api/notifications/for_user")
    Call<NotificationsTuple> notifications(@retrofit2.http.Query("api_key") String api_key, @retrofit2.http.Query("limit") long limit, @retrofit2.http.Query("created_after") long created_after);

    @GET("api/notifications/for_user")
    Call<NotificationsTuple> refreshNotifications(@retrofit2.http.Query("api_key") String api_key, @retrofit2.http.Query("limit") long limit, @retrofit2.http.Query("min_created_at") long min_created_at);

    /**
     * Sends min_created_at for the following feed, mirroring refreshNotifications.
     */
    @GET("api/notifications/for_following/action_groups")
    Call<NotificationsTuple> refreshNotificationsForFollowing(@retrofit2.http.Query("api_key") String api_key, @retrofit2.http.Query("limit") long limit, @retrofit2.http.Query("min_created_at") long min_created_at);
}
