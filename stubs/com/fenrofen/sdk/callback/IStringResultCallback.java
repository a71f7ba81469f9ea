package com.fenrofen.sdk.callback;

/**
 * Stand-in for the camera SDK's callback of a request whose answer is a JSON text.
 */
public interface IStringResultCallback {
    void onSuccess(String result);

    void onError(int code, String error);
}
