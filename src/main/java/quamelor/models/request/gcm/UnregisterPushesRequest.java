/*
 * Builds a request whose only property is the push token, sent to the backend's unregister
 * endpoint.
 */
package quamelor.models.request.gcm;

import quamelor.utils.server.Request;

public class UnregisterPushesRequest extends Request<String> {
    public UnregisterPushesRequest(String token) {
        super("https://api-v1.backend.example/black//unregister/");
        getProperties().addProperty("token", token);
    }
}
