package com.tuya.sdk.hardware.api;

/**
 * Receives the device uuid once its configuration result is reported.
 */
public interface IDevConfigResultListener {
    /**
     * call back from tuyahardwareservice with the result of a device configuration
     * @param uuid
     */
    void onDevConfigResultCallBack(String uuid);
}
