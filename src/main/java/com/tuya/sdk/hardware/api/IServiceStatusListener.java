/*
 * Callbacks telling a listener when the TCP service connects or disconnects.
 */
package com.tuya.sdk.hardware.api;

public interface IServiceStatusListener {

    /**
     * Tcpservice connected
     */
    void onServiceConnected();

    /**
     * Tcpservice disconnected
     */
    void onServiceDisconnected();

}
