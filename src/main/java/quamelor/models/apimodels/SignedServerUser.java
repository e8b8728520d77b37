package quamelor.models.apimodels;

import com.google.api.client.util.Key;
import com.google.gson.annotations.SerializedName;

/**
 * The signed-in user: a BaseServerUser plus the API token the server issued at sign-in.
 */
public class SignedServerUser extends BaseServerUser {

    @Key("api_token")
    @SerializedName("api_token")
    private String apiToken;

    public SignedServerUser() {
    }

    /**
     * Copies the user as BaseServerUser's copy constructor does and adds the given token.
     */
    public SignedServerUser(BaseServerUser user, String apiToken) {
        super(user);
        this.apiToken = apiToken;
    }

    public String getApiToken() {
        return apiToken;
    }

    public void setApiToken(String apiToken) {
        this.apiToken = apiToken;
    }
}
