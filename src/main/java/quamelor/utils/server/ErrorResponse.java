package quamelor.utils.server;

import java.util.ArrayList;

import quamelor.models.apimodels.ServerError;

/**
 * Body of an error reply, {"errors":[{"code":6501}]}, parsed by ServerHelper when the HTTP code is
 * 400 or above.
 */
public class ErrorResponse {

    private ArrayList<ServerError> errors;

    /**
     * The listed errors, or null when the body had none.
     */
    public ArrayList<ServerError> getErrors() {
        return errors;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("ErrorResponse{codes=[");
        if (errors != null) {
            for (int i = 0; i < errors.size(); i++) {
                if (i > 0) {
                    sb.append(", ");
                }
                ServerError error = errors.get(i);
                sb.append(error == null ? null : error.getCode());
            }
        }
        return sb.append("]}").toString();
    }
}
