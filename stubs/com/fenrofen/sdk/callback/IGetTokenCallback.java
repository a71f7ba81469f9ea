package com.fenrofen.sdk.callback;

/**
 * Stand-in for the camera SDK's callback of a pairing token and the seconds it stays valid.
 */
public interface IGetTokenCallback {
    void onSuccess(String token, int leftTime);

    void onError(int code, String error);
}
