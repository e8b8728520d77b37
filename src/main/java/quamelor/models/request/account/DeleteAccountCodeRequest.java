/*
 * POST to the delete-account-token endpoint on HOST2 with no parameters, in URL-parameter form,
 * expecting a DeleteAccountToken in reply.
 */
package quamelor.models.request.account;

import quamelor.models.apimodels.DeleteAccountToken;
import quamelor.models.request.Backend;
import quamelor.utils.server.Method;
import quamelor.utils.server.Request;

public class DeleteAccountCodeRequest extends Request<DeleteAccountToken> {
    public DeleteAccountCodeRequest() {
        super(Method.POST, Backend.HOST2 + "/api/users/auth/delete_account_token");

        setContentType(ContentType.URL_PARAMETER);
    }
}
