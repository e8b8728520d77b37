/*
 * Holds a venue's address fields and coordinates as parsed by the Google API client, with each
 * JSON key equal to its field name.
 */
package quamelor.models.apimodels.foursquare;

import com.google.api.client.util.Key;

import java.io.Serializable;

/**
 * Address and coordinates of a Foursquare venue.
 */
public class FoursquareVenuesLocation implements Serializable {
    @Key
    private String address;
    @Key
    private String country;
    @Key
    private String state;
    /**
     * lat and lng are primitives, so a venue without coordinates reads as 0.0 rather than null.
     */
    @Key
    private double lat;
    @Key
    private double lng;

    public String getAddress() {
        return address;
    }

    public String getCountry() {
        return country;
    }

    public String getState() {
        return state;
    }

    public double getLat() {
        return lat;
    }

    public double getLng() {
        return lng;
    }
}
