package quamelor.models.apimodels;

import com.google.api.client.util.Key;

import java.io.Serializable;

/**
 * The place a post was made at.
 */
public class ServerLocation implements Serializable {

    @Key
    private String name;

    public String getName() {
        return name;
    }
}
