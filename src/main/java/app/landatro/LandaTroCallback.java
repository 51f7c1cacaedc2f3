/*
 * Receives a request's outcome as text: success value, error reply, or failed call.
 */
package app.landatro;

public interface LandaTroCallback {
    void onResponseSuccess(String response);
    void onResponseError(String error);
    void onFailure(String error);
}
