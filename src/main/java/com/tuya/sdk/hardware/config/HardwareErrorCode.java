/*
 * Error code strings. A device publish failure is reported as "11005".
 */
package com.tuya.sdk.hardware.config;

public class HardwareErrorCode {

    /**
     * device publish error
     */
    public static final String DEV_PUBLISH_ERROR = "11005";
}
