/*
 * Holds the venue list from a Foursquare venue search; @Key marks the venues field for the Google
 * HTTP client JSON parser, which fills it by name.
 */
package quamelor.models.apimodels.foursquare;

import com.google.api.client.util.Key;

import java.io.Serializable;
import java.util.ArrayList;

public class FoursquareVenuesSearchResult implements Serializable {
    @Key
    private ArrayList<FoursquareVenuesSearchResultItem> venues;

    public ArrayList<FoursquareVenuesSearchResultItem> getVenues() {
        return venues;
    }

    public void setVenues(ArrayList<FoursquareVenuesSearchResultItem> venues) {
        this.venues = venues;
    }
}
