/*
 * Hands out one shared TuyaHardwareServiceImpl, created when the class loads, typed as
 * ITuyaHardwareService.
 */
package com.tuya.sdk.hardware.api;

import com.tuya.sdk.hardware.model.TuyaHardwareServiceImpl;

public class TuyaHardwareService {
    private static final TuyaHardwareServiceImpl instance = new TuyaHardwareServiceImpl();

    public static ITuyaHardwareService getInstance() {
        return instance;
    }
}
