package com.fenrofen.sdk.callback;

/**
 * Stand-in for the camera SDK's logout callback; it receives the user id that was logged out.
 */
public interface ILogoutCallback {
    void onSuccess(int userId);

    void onError(int code, String error);
}
