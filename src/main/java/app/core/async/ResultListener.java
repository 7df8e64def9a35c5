/*
 * Callback pair reporting an asynchronous result, or a failure with status code and message.
 */
package app.core.async;

public interface ResultListener {
    public void onSuccess(Object result);
    public void onFailed(int statusCode, String errorMsg, Object result);
}
