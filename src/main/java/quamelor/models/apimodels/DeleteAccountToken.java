/*
 * Holds a delete-account token, exposed read-only through getToken.
 */
package quamelor.models.apimodels;

public class DeleteAccountToken
{
    String delete_account_token;

    public String getToken() {
        return delete_account_token;
    }
}
