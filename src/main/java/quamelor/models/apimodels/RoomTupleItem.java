package quamelor.models.apimodels;

import com.google.api.client.util.Key;

import java.io.Serializable;

/**
 * One band of the bands list with the current user's role in it.
 */
public class RoomTupleItem implements Serializable {

    @Key
    private Room band;
    @Key
    private String role;

    public Room getBand() {
        return band;
    }

    public String getRole() {
        return role;
    }
}
