/*
 * Top-level Foursquare search reply whose response object carries the venue list; @Key marks the
 * field for the Google HTTP client parser.
 */
package quamelor.models.apimodels.foursquare;

import com.google.api.client.util.Key;

import java.io.Serializable;

public class FoursquareVenuesSearchResultContainer implements Serializable {
    @Key
    private FoursquareVenuesSearchResult response;

    public FoursquareVenuesSearchResult getResponse() {
        return response;
    }

    public void setResponse(FoursquareVenuesSearchResult response) {
        this.response = response;
    }
}
