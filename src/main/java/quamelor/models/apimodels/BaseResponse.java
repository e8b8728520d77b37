package quamelor.models.apimodels;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;

/**
 * Outcome of one server call: the success flag, a status in ServerHelper's scheme (-1 success,
 * 0 error response, 1 network error, 2 canceled, 3 unauthorized), the raw reply, the errors the
 * server listed, and the parsed data the caller stores.
 */
public class BaseResponse<T> {

    private boolean success;
    private int status;
    private T data;
    private String rawResponse;
    private ArrayList<ServerError> errors;

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    /**
     * Records why a call threw: a timeout or an I/O failure is a network error, an interrupted
     * read a cancel, anything else an error.
     */
    public void setInetStatus(Exception e) {
        if (e instanceof InterruptedIOException && !(e instanceof SocketTimeoutException)) {
            status = 2;
        } else if (e instanceof IOException) {
            status = 1;
        } else {
            status = 0;
        }
    }

    public boolean isNoNetwork() {
        return status == 1;
    }

    public T getData() {
        return data;
    }

    public void setData(T data) {
        this.data = data;
    }

    /**
     * The reply body of a successful call, else null.
     */
    public String getSuccessResponse() {
        return success ? rawResponse : null;
    }

    /**
     * The reply body as received, whatever the status.
     */
    public String getRawResponse() {
        return rawResponse;
    }

    public void setRawResponse(String rawResponse) {
        this.rawResponse = rawResponse;
    }

    /**
     * Status and body in one line, for logs and crash reports.
     */
    public String getResponseString() {
        return "status " + status + ": " + rawResponse;
    }

    /**
     * The errors of an error reply ({"errors":[{"code":6501}]}), or null.
     */
    public ArrayList<ServerError> getErrors() {
        return errors;
    }

    public void setErrors(ArrayList<ServerError> errors) {
        this.errors = errors;
    }
}
