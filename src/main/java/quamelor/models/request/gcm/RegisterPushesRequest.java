/*
 * Builds a JSON request that registers a push notification token with the backend, sending the
 * device type, the id from Utils.getDeviceId, the current language and a release flag alongside
 * it.
 */
package quamelor.models.request.gcm;

import quamelor.utils.Utils;
import quamelor.utils.server.Request;

public class RegisterPushesRequest extends Request<String> {
    public RegisterPushesRequest(String token) {
        super("https://api-v1.backend.example/black/api/push_notification_tokens/create");
        getProperties().addProperty("token", token);
        getProperties().addProperty("device_type", "android");
        getProperties().addProperty("device_name", Utils.getDeviceId());
        getProperties().addProperty("locale", Utils.getLanguage());
        getProperties().addProperty("is_release", Boolean.valueOf(true));

        setContentType(ContentType.JSON);
    }
}
