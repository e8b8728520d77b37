/*
 * Holds the two tokens returned after phone registration, mapped from the login_token and
 * restore_token JSON keys by the Google client parser and by Gson.
 */
package quamelor.models.apimodels;

import com.google.api.client.util.Key;
import com.google.gson.annotations.SerializedName;

public class RegisterPhoneServerResponse {
    @Key("login_token") @SerializedName("login_token")
    private String loginToken;

    @Key("restore_token") @SerializedName("restore_token")
    private String restoreToken;

    public String getLoginToken() {
        return loginToken;
    }

    public void setLoginToken(String loginToken) {
        this.loginToken = loginToken;
    }

    public String getRestoreToken() {
        return restoreToken;
    }

    public void setRestoreToken(String restoreToken) {
        this.restoreToken = restoreToken;
    }
}
