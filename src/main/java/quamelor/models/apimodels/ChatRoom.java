package quamelor.models.apimodels;

import com.google.api.client.util.Key;

import java.io.Serializable;

/**
 * A chat room as returned when it is created. Only its id is used.
 */
public class ChatRoom implements Serializable {

    @Key
    private String id;

    public String getId() {
        return id;
    }
}
