package quamelor.models.apimodels;

import com.google.api.client.util.Key;

import java.io.Serializable;

/**
 * One error of an error reply; the code is one of Constants.ServerErrorCodes.
 */
public class ServerError implements Serializable {

    @Key
    private int code;

    public int getCode() {
        return code;
    }
}
