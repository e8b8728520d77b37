/*
 * Callback that handles a selected Foursquare venue search result item.
 */
package quamelor.interfaces;

import quamelor.models.apimodels.foursquare.FoursquareVenuesSearchResultItem;

public interface LocationFragmentInterface {
	void handleLocationSelected(FoursquareVenuesSearchResultItem locationItem);
}
