/*
 * Holds one venue's id, name and nested location, filled by the Google API client parser from keys
 * equal to the field names.
 */
package quamelor.models.apimodels.foursquare;

import com.google.api.client.util.Key;

import java.io.Serializable;

/**
 * One venue of a Foursquare venues search.
 */
public class FoursquareVenuesSearchResultItem implements Serializable {
    @Key
    private String id;
    @Key
    private String name;
    @Key
    private FoursquareVenuesLocation location;

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    /**
     * Null when the venue JSON has no location object.
     */
    public FoursquareVenuesLocation getLocation() {
        return location;
    }
}
