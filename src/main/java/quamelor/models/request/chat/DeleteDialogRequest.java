/*
 * POST to the room hide endpoint with room_id, URL-encoded; the dialogId argument is sent as that
 * room id.
 */
package quamelor.models.request.chat;

import quamelor.models.CommonResult;
import quamelor.models.request.Backend;
import quamelor.utils.server.Method;
import quamelor.utils.server.Request;

public class DeleteDialogRequest extends Request<CommonResult> {
    public DeleteDialogRequest(String dialogId) {
        super(Method.POST, Backend.HOST + "/api/chat/rooms/hide");

        addProperty("room_id", dialogId);

        setContentType(ContentType.URL_ENCODED);
    }
}
