package com.fenrofen.sdk.bean;

/**
 * Stand-in for the camera SDK's MQTT server parameters, given with a login.
 */
public class MqttInfo {

    private final String hostname;

    public MqttInfo(String hostname) {
        this.hostname = hostname;
    }

    /** Empty when no server is known. */
    public String getHostname() {
        return hostname;
    }
}
