/*
 * Callback interface receiving a single String result through onResult.
 */
package app.utils;

public interface StringResultListener {
    public void onResult(String result);
}
