/*
 * Retrofit declarations for chat: listing rooms, loading a room's messages and marking a message
 * as viewed. Every call takes the API key as a query parameter.
 */
package quamelor.api.requests;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Query;

import quamelor.models.apimodels.ChatMessageViewedResponse;
import quamelor.models.apimodels.ChatMessagesTuple;
import quamelor.models.apimodels.DialogsTuple;

public interface ChatRequests {

    @POST("api/chat/messages/viewed")
    Call<ChatMessageViewedResponse> viewed(@retrofit2.http.Query("api_key") String api_key, @retrofit2.http.Query("room_id") String room_id, @retrofit2.http.Query("message_id") String message_id);

    /**
     * The overloads differ only in the optional created_after cursor. Here it is a String, while
     * the message calls take it as a long.
     */
    @GET("api/chat/rooms")
    Call<DialogsTuple> getDialogs(@retrofit2.http.Query("api_key") String api_key, @retrofit2.http.Query("limit") long limit);

    @GET("api/chat/rooms")
    Call<DialogsTuple> getDialogs(@retrofit2.http.Query("api_key") String api_key, @retrofit2.http.Query("limit") long limit, @retrofit2.http.Query("created_after") String created_after);

    /**
     * Same endpoint as the next overload, adding a created_after value for fetching a further page
     * of a room's messages.
     */
    @GET("api/chat/messages")
    Call<ChatMessagesTuple> chatMessages(@retrofit2.http.Query("api_key") String api_key, @retrofit2.http.Query("created_after") long created_after, @retrofit2.http.Query("limit") long limit, @retrofit2.http.Query("room_id") String room_id);

    @GET("api/chat/messages")
    Call<ChatMessagesTuple> chatMessages(@retrofit2.http.Query("api_key") String api_key, @retrofit2.http.Query("limit") long limit, @retrofit2.http.Query("room_id") String room_id);
}
