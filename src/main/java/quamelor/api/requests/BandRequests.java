/*
 * Retrofit declaration of a multipart upload of a band's avatar image, with the API key and band
 * id sent as query parameters.
 */
package quamelor.api.requests;

import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;
import retrofit2.http.Query;

import quamelor.models.apimodels.BaseServerResponse;

public interface BandRequests {
    /**
     * The leading slash makes Retrofit resolve the path from the host root, dropping any path in
     * the base URL. The part name embeds quotes, so the Content-Disposition header carries name
     * "image" and filename "picture.jpg".
     */
    @Multipart
    @retrofit2.http.POST("/black/api/bands/upload_avatar")
    Call<BaseServerResponse> uploadBandAvatar(@retrofit2.http.Query("api_key") String api_key, @retrofit2.http.Query("band_id") String band_id, @Part("image\"; filename=\"picture.jpg\" ") RequestBody info);
}
