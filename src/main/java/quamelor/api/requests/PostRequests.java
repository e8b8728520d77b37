/*
 * Retrofit declarations for actions on a single post: publishing a moment from an uploaded image
 * id, listing and deleting comments, liking, unliking, listing likes, marking as viewed and
 * deleting the post. Each call sends the API key and ids as query parameters. Calls typed
 * Call<Void> expect no response body to parse.
 */
package quamelor.api.requests;

import retrofit2.Call;
import retrofit2.http.DELETE;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Query;

import quamelor.models.apimodels.BaseServerResponse;
import quamelor.models.apimodels.CommentsTuple;
import quamelor.models.apimodels.UsersTuple;

public interface PostRequests {
    /**
     * Takes the id of an image that is already on the server rather than the image bytes.
     */
    @POST("api/posts/create_moment")
    Call<Void> publishMoment(@retrofit2.http.Query("api_key") String api_key, @retrofit2.http.Query("image_id") String image_id);

    @GET("api/comments/list_for_post")
    Call<CommentsTuple> getCommentsForPost(@retrofit2.http.Query("api_key") String api_key, @retrofit2.http.Query("post_id") String post_id, @retrofit2.http.Query("limit") long limit);

    /**
     * The only difference from the previous overload is the created_after cursor. Java tells the
     * two apart by parameter count.
     */
    @GET("api/comments/list_for_post")
    Call<CommentsTuple> getCommentsForPost(@retrofit2.http.Query("api_key") String api_key, @retrofit2.http.Query("post_id") String post_id, @retrofit2.http.Query("created_after") long created_after, @retrofit2.http.Query("limit") long limit);

    @POST("api/likes/create")
    Call<BaseServerResponse> like(@retrofit2.http.Query("api_key") String api_key, @retrofit2.http.Query("post_id") String post_id);

    @POST("api/likes/delete")
    Call<BaseServerResponse> deleteLike(@retrofit2.http.Query("api_key") String api_key, @retrofit2.http.Query("post_id") String post_id);

    @GET("api/likes/list_for_post")
    Call<UsersTuple> getLikesForPost(@retrofit2.http.Query("api_key") String api_key, @retrofit2.http.Query("post_id") String post_id,  @retrofit2.http.Query("limit") long limit);

    @GET("api/likes/list_for_post")
    Call<UsersTuple> getLikesForPost(@retrofit2.http.Query("api_key") String api_key, @retrofit2.http.Query("post_id") String post_id, @retrofit2.http.Query("created_after") long created_after, @retrofit2.http.Query("limit") long limit);

    @POST("api/posts/viewed")
    Call<BaseServerResponse> viewed(@retrofit2.http.Query("api_key") String api_key, @retrofit2.http.Query("post_id") String post_id);

    /**
     * The two deletes use HTTP DELETE but still pass their ids in the query string, since there is
     * no body.
     */
    @DELETE("api/posts/delete")
    Call<Void> deletePost(@retrofit2.http.Query("api_key") String api_key, @retrofit2.http.Query("post_id") String post_id);

    @DELETE("api/comments/delete")
    Call<BaseServerResponse> deleteComment(@retrofit2.http.Query("api_key") String api_key, @retrofit2.http.Query("comment_id") String comment_id);

}
