package com.fenrofen.sdk.callback;

/**
 * Stand-in for the camera SDK's push message callback (MQTT messages as JSON text).
 */
public interface IMessageCallback {
    void messageArrived(String message);
}
