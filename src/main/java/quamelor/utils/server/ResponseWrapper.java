package quamelor.utils.server;

import quamelor.models.apimodels.BaseResponse;

/**
 * Result of one Request run by ServerHelper. Status: -1 success, 0 error response (also the
 * initial value, so a request that never got an answer counts as failed), 1 network error,
 * 2 canceled, 3 unauthorized.
 */
public class ResponseWrapper {

    private final Request<?> request;
    private int status = 0;
    private String rawResponse;
    private Object response;
    private ErrorResponse errorResponse;

    public ResponseWrapper(Request<?> request) {
        this.request = request;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    /**
     * Stores the body and its parsed form: the response object on success, the ErrorResponse
     * otherwise, so the status must be set first.
     */
    public ResponseWrapper setResponse(String rawResponse, Object parsed) {
        this.rawResponse = rawResponse;
        if (isOk()) {
            response = parsed;
        } else if (parsed instanceof ErrorResponse) {
            errorResponse = (ErrorResponse) parsed;
        }
        return this;
    }

    /**
     * The parsed reply of a successful request, else null.
     */
    public Object getResponse() {
        return response;
    }

    public ErrorResponse getErrorResponse() {
        return errorResponse;
    }

    public boolean isOk() {
        return status == -1;
    }

    /**
     * True for every failure except a cancel.
     */
    public boolean isError() {
        return status != -1 && status != 2;
    }

    public boolean isNoNetwork() {
        return status == 1;
    }

    /**
     * The same result as a BaseResponse: without a parsed reply its data is the request's default
     * response value.
     */
    public BaseResponse getBaseResponse() {
        BaseResponse<Object> baseResponse = new BaseResponse<>();
        baseResponse.setSuccess(isOk());
        baseResponse.setStatus(status);
        baseResponse.setRawResponse(rawResponse);
        baseResponse.setData(response != null ? response : request.getDefaultResponseValue());
        if (errorResponse != null) {
            baseResponse.setErrors(errorResponse.getErrors());
        }
        return baseResponse;
    }
}
