package com.fenrofen.sdk.bean;

/**
 * Stand-in for the camera SDK's IoT MQTT server parameters.
 */
public class MqttIotInfo {

    private final String host;

    public MqttIotInfo(String host) {
        this.host = host;
    }

    /** Empty when no server is known. */
    public String getHost() {
        return host;
    }
}
