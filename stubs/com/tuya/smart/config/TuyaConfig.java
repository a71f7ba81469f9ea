package com.tuya.smart.config;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for the Tuya SDK's TuyaConfig (AP and EZ Wi-Fi pairing entry points, used by
 * GatewareScannerAbstract). The pairing SDK is not in this build: starting a pairing only logs it,
 * and no device is ever paired.
 */
public class TuyaConfig {

    private static final String TAG = "TuyaConfig";
    private static final APConfig AP = new APConfig();
    private static final EZConfig EZ = new EZConfig();

    public static APConfig getAPInstance() {
        return AP;
    }

    public static EZConfig getEZInstance() {
        return EZ;
    }

    /** Access-point pairing. */
    public static class APConfig {
        public void startConfig(Context context, String ssid, String password, String token) {
            Log.w(TAG, "AP pairing is not available in this build (ssid " + ssid + ")");
        }
    }

    /** EZ (SmartConfig) pairing. */
    public static class EZConfig {
        public void startConfig(String ssid, String password, String token) {
            Log.w(TAG, "EZ pairing is not available in this build (ssid " + ssid + ")");
        }

        public void stopConfig() {
        }
    }
}
