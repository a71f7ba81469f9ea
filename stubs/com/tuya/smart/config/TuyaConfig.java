package com.tuya.smart.config;

import android.content.Context;

import com.melmelio.jawGateware.Surroundings;

/**
 * Stand-in for the Tuya SDK's TuyaConfig (AP and EZ Wi-Fi pairing entry points, used by
 * GatewareScannerAbstract). The Tuya devices in pairing mode among the devices in range (see the
 * gateware stand-in's Surroundings) join the given Wi-Fi and register with the token.
 */
public class TuyaConfig {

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
            Surroundings.tuyaPairing(ssid, password, token);
        }
    }

    /** EZ (SmartConfig) pairing. */
    public static class EZConfig {
        public void startConfig(String ssid, String password, String token) {
            Surroundings.tuyaPairing(ssid, password, token);
        }

        public void stopConfig() {
        }
    }
}
