package com.fenrofen.sdk.callback;

/**
 * Stand-in for the camera SDK's callback of a camera bind: result code, camera serial number, cloud device id.
 */
public interface IAddDeviceCallback {
    void onSuccess(int code, String message, String deviceId);

    void onError(int code, String error);
}
