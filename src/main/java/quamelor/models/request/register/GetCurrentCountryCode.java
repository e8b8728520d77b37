/*
 * Builds a GET request to the secondary host, Backend.HOST2, whose response is parsed into a
 * CurrentCountryCode.
 */
package quamelor.models.request.register;

import quamelor.models.apimodels.CurrentCountryCode;
import quamelor.models.request.Backend;
import quamelor.utils.server.Method;
import quamelor.utils.server.Request;

public class GetCurrentCountryCode extends Request<CurrentCountryCode> {
    public GetCurrentCountryCode() {
        super(Method.GET, Backend.HOST2 + "api/users/geo/code.json");
    }
}
