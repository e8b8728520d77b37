/*
 * Holds one page of room results: the list of items plus a pointer to the next page. A helper
 * turns that pointer into the form needed to request the following page.
 */
package quamelor.models.apimodels;

import com.google.api.client.util.Key;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class RoomTuple implements Serializable {

    @Key("next_bands_page") @SerializedName("next_bands_page") private String nextBandsPage;
    @Key private List<RoomTupleItem> bands;

    public RoomTuple() {
    }

    /**
     * Passing true gives an empty, non-null list, so callers can iterate over it before any data
     * has arrived. Passing false leaves bands null, as with the default constructor.
     */
    public RoomTuple(boolean isSetEmptyData) {
        if (isSetEmptyData) {
            bands = new ArrayList<>();
        }
    }

    public String getNextBandsPage() {
        return nextBandsPage;
    }

    public void setNextBandsPage(String nextBandsPage) {
        this.nextBandsPage = nextBandsPage;
    }

    public List<RoomTupleItem> getBands() {
        return bands;
    }

    public void setBands(List<RoomTupleItem> bands) {
        this.bands = bands;
    }

    /**
     * Delegates to Tuples, which receives the raw next_bands_page value.
     */
    public String getNextRoomTuplePagePointerString() {
        return Tuples.getNextPagePointerString(nextBandsPage);
    }
}
