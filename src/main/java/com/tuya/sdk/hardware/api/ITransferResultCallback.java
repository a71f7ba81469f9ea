/*
 * Reports whether a forwarded message succeeded, or why it failed, with a code and error text.
 */
package com.tuya.sdk.hardware.api;

public interface ITransferResultCallback {
    /**
     * forwarding succeeded
     */
    void onSuccess();

    /**
     * forwarding failed
     */
    void onError(String code, String error);
}
