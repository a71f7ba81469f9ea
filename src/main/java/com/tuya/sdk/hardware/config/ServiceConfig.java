package com.tuya.sdk.hardware.config;

/**
 * Keys for Intent extras passed when starting the hardware services.
 */
public class ServiceConfig {

    /**
     * intent extra key: whether the service runs in the foreground
     */
    public static final String INTENT_SERVICE_FOREGROUND = "intent_service_foreground";

}
