package quamelor.models.apimodels;

import com.google.api.client.util.Key;

import java.io.Serializable;

/**
 * Request body for account deletion. It carries one field sent under the JSON key password and has
 * a no-argument constructor so that it can be built empty and filled through the setter.
 */
public class RequestForAccountDeleting implements Serializable {

    @Key
    private String password;

    public RequestForAccountDeleting() {
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }
}
