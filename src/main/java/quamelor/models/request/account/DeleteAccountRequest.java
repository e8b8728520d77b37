/*
 * POST to the delete-account endpoint on HOST2 carrying a delete_account_token and a code as URL
 * parameters. The reply is read as a CommonResult.
 */
package quamelor.models.request.account;

import quamelor.models.CommonResult;
import quamelor.models.request.Backend;
import quamelor.utils.server.Method;
import quamelor.utils.server.Request;

public class DeleteAccountRequest extends Request<CommonResult> {
    public DeleteAccountRequest(String deleteAccountToken, String code) {
        super(Method.POST, Backend.HOST2 + "/api/users/auth/delete_account");

        addProperty("delete_account_token", deleteAccountToken);
        addProperty("code", code);

        setContentType(ContentType.URL_PARAMETER);
    }
}
