/*
 * Wraps the list of error entries that the server sends under the errors JSON key. The empty
 * constructor lets the parser create the object before filling it.
 */
package quamelor.models.apimodels;

import com.google.api.client.util.Key;

import java.io.Serializable;
import java.util.ArrayList;

public class ServerErrors implements Serializable {
    @Key
    private ArrayList<ServerError> errors;

    public ServerErrors() {

    }

    public ArrayList<ServerError> getErrors() {
        return errors;
    }

    public void setErrors(ArrayList<ServerError> errors) {
        this.errors = errors;
    }

}
