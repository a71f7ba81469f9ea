package com.tuya.smart.android.common.utils;

/**
 * Stand-in for the Tuya SDK's TuyaUtil (only checkHgwVersion, used by HardwareConfig).
 */
public class TuyaUtil {

    /**
     * True when the protocol version ver is a number not lower than min; false when it is null or
     * not a number.
     */
    public static boolean checkHgwVersion(String ver, float min) {
        if (ver == null) {
            return false;
        }
        try {
            return Float.parseFloat(ver.trim()) >= min;
        } catch (NumberFormatException e) {
            return false;
        }
    }
}
