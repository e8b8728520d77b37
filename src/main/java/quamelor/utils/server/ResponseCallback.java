package quamelor.utils.server;

import quamelor.utils.helpers.AlertHelper;

/**
 * Receives the outcome of ServerHelper.send on the main thread: exactly one of onSuccess,
 * onFailure, onNetworkError or onCancel, then onFinished. Created with true, failures and network
 * errors that the subclass does not handle itself are toasted.
 */
public abstract class ResponseCallback<T> {

    private final boolean isShowErrors;
    private ResponseWrapper responseWrapper;

    public ResponseCallback() {
        this(false);
    }

    public ResponseCallback(boolean isShowErrors) {
        this.isShowErrors = isShowErrors;
    }

    public abstract void onSuccess(T response);

    /**
     * The server answered with an error; the response may be null when the body was not JSON.
     */
    public void onFailure(ErrorResponse response) {
        if (isShowErrors) {
            AlertHelper.unknownErrorToast();
        }
    }

    public void onNetworkError() {
        if (isShowErrors) {
            AlertHelper.noNetworkToast();
        }
    }

    public void onCancel() {
    }

    /**
     * Called after every outcome.
     */
    public void onFinished() {
    }

    public void setResponseWrapper(ResponseWrapper responseWrapper) {
        this.responseWrapper = responseWrapper;
    }

    /**
     * Whether the request succeeded; false until the result arrives.
     */
    public boolean isOk() {
        return responseWrapper != null && responseWrapper.isOk();
    }
}
