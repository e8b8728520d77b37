/*
 * Retrofit declarations for post lists: the main feed, a single user's posts and recommendation
 * lists. Each call takes the API key and a page limit. Overloads add paging parameters:
 * created_after, min_created_at, a cursor string, or an offset with a list id.
 */
package quamelor.api.requests;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Query;

import quamelor.models.apimodels.Tuple;
import quamelor.models.apimodels.Tuples;

public interface PostsRequests {
    @GET("api/posts/tuples")
    Call<Tuples> feedList(@retrofit2.http.Query("api_key") String api_key, @retrofit2.http.Query("limit") long limit);

    /**
     * This overload and refreshFeedList have the same parameter types (String, long, long). They
     * therefore need different method names, and each sends a different query key.
     */
    @GET("api/posts/tuples")
    Call<Tuples> feedList(@retrofit2.http.Query("api_key") String api_key, @retrofit2.http.Query("created_after") long created_after, @retrofit2.http.Query("limit") long limit);

    @GET("api/posts/tuples")
    Call<Tuples> refreshFeedList(@retrofit2.http.Query("api_key") String api_key, @retrofit2.http.Query("min_created_at") long min_created_at, @retrofit2.http.Query("limit") long limit);

    @GET("api/posts/for_user")
    Call<Tuple> getTuple(@retrofit2.http.Query("api_key") String api_key, @retrofit2.http.Query("created_after") long created_after, @retrofit2.http.Query("limit") long limit, @retrofit2.http.Query("user_id") String id);

    @GET("api/posts/recommendations")
    Call<Tuples> recommendations(@retrofit2.http.Query("api_key") String api_key, @retrofit2.http.Query("limit") long limit);

    /**
     * Pages with a String cursor_value instead of a timestamp.
     */
    @GET("api/posts/recommendations")
    Call<Tuples> refreshRecommendations(@retrofit2.http.Query("api_key") String api_key, @retrofit2.http.Query("cursor_value") String cursor_value, @retrofit2.http.Query("limit") long limit);

    @GET("api/posts/recommendations_posts")
    Call<Tuple> recommendationsPosts(@retrofit2.http.Query("api_key") String api_key, @retrofit2.http.Query("limit") long limit);

    /**
     * Pages by numeric offset within the list named by list_id.
     */
    @GET("api/posts/recommendations_posts")
    Call<Tuple> recommendationsPosts(@retrofit2.http.Query("api_key") String api_key, @retrofit2.http.Query("limit") long limit, @retrofit2.http.Query("offset") long offset, @retrofit2.http.Query("list_id") long list_id);
}
