/*
 * Builds a POST request that creates a post from an uploaded image id, with an optional
 * description and an optional Foursquare venue. It can also place the post in a band. The three
 * shorter constructors all delegate to the four-argument one with a null band id, so they always
 * target the personal post endpoint. Band selection works as in moment creation: only a non-empty
 * band id switches the URL and adds band_id.
 */
package quamelor.models.request.posts;

import android.text.TextUtils;

import quamelor.models.apimodels.Post;
import quamelor.models.apimodels.foursquare.FoursquareVenuesLocation;
import quamelor.models.apimodels.foursquare.FoursquareVenuesSearchResultItem;
import quamelor.models.request.Backend;
import quamelor.utils.server.Method;
import quamelor.utils.server.Request;

public class NewPostRequest extends Request<Post> {
    public NewPostRequest(String imageId) {
        this(null, imageId, null, null);
    }

    public NewPostRequest(String imageId, String description) {
        this(null, imageId, description, null);
    }

    public NewPostRequest(String imageId, String description, FoursquareVenuesSearchResultItem foursquareItem) {
        this(null, imageId, description, foursquareItem);
    }

    public NewPostRequest(String bandId, String imageId, String description, FoursquareVenuesSearchResultItem foursquareItem) {
        super(Method.POST);

        boolean isCreateBand = !TextUtils.isEmpty(bandId);
        if (isCreateBand) {
            setUrl(Backend.HOST + "/api/bands/posts/create");
        } else {
            setUrl(Backend.HOST + "/api/posts/create");
        }

        if (isCreateBand) {
            addProperty("band_id", bandId);
        }
        addProperty("image_id", imageId);
        // The description is added even when it is null, for example from the one-argument
        // constructor.
        addProperty("description", description);
        // Venue fields are sent only when a venue is attached; without one the request carries
        // just the image id and the description.
        if (foursquareItem != null) {
            addProperty("location_name", foursquareItem.getName());
            // A venue without a Foursquare id still sends its name and, if present, its
            // coordinates.
            if (!TextUtils.isEmpty(foursquareItem.getId())) {
                addProperty("location_foursquare_id", foursquareItem.getId());
            }
            FoursquareVenuesLocation location =foursquareItem.getLocation();
            if (location != null) {
                // Concatenating with an empty string turns each coordinate into its string form. A
                // venue with no location object sends no coordinates at all.
                addProperty("location_longitude", location.getLng() + "");
                addProperty("location_latitude", location.getLat() + "");
            }
        }
    }
}
