/*
 * Retrofit declarations for search. One call matches tags and users against a query string and
 * returns a bare list, and the others list posts for a hashtag.
 */
package quamelor.api.requests;

import java.util.ArrayList;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Query;

import quamelor.models.apimodels.SearchResultItem;
import quamelor.models.apimodels.Tuple;

public interface SearchRequests {

    @GET("api/search/tags_and_users")
    Call<ArrayList<SearchResultItem>> searchOfTagsAndUsers(@retrofit2.http.Query("api_key") String api_key, @retrofit2.http.Query("q") String q);

    @GET("api/posts/for_hashtag")
    Call<Tuple> postsForHashTag(@retrofit2.http.Query("api_key") String api_key, @retrofit2.http.Query("created_after") long created_after, @retrofit2.http.Query("limit") long limit, @retrofit2.http.Query("hashtag") String hashtag);

    /**
     * Without created_after, this requests the first page of posts for the hashtag.
     */
    @GET("api/posts/for_hashtag")
    Call<Tuple> postsForHashTag(@retrofit2.http.Query("api_key") String api_key, @retrofit2.http.Query("limit") long limit, @retrofit2.http.Query("hashtag") String hashtag);

}
