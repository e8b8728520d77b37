/*
 * Retrofit declaration fetching a JSON list of country codes, which is parsed straight into
 * CountryCode objects.
 */
package quamelor.api.requests;

import java.util.List;

import retrofit2.Call;
import retrofit2.http.GET;

import quamelor.models.apimodels.CountryCode;

public interface CountryCodesRequests {
    @GET("example-user/3196253/raw/9ca4e7e62ea5ad935bb3580dc0a07d9df033b451/CountryCodes.json")
    Call<List<CountryCode>> getCountryCodes();
}
