/*
 * Carries the single result string of a server reply, filled through the @Key field mapping.
 */
package quamelor.models.apimodels;

import com.google.api.client.util.Key;

public class BaseServerResponse {

    @Key
    private String result;

    public String getResult() {
        return result;
    }

    public void setResult(String result) {
        this.result = result;
    }
}
