package com.fenrofen.sdk.callback;

/**
 * Stand-in for the camera SDK's result callback of a request that returns no data.
 */
public interface IResultCallback {
    void onSuccess();

    void onError(int code, String error);
}
