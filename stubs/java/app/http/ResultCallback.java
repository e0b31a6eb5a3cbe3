/*
 * STAND-IN for the pay library's HTTP callback (no served package): written from its caller,
 * PaymentPresenter.
 */
package app.http;

public interface ResultCallback {

    /**
     * resultCode 0 with the response body on HTTP 200; otherwise the HTTP code, or -1 when the
     * request failed, with the error text.
     */
    void onResult(int resultCode, String data);
}
