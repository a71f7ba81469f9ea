/*
 * Describes the SMLw-w9w white-only light. Its properties are the white subset of AirWiFiLight's:
 * power, white brightness and temperature, and scenes, with no light mode or color entries. It
 * uses the Bluefi controller and BluefiDevice instances, and the same display resources as the
 * color light.
 */
package com.melmelio.core.model.devices;

import android.content.Context;

import com.melmelio.core.R;
import com.melmelio.core.model.BluefiDevice;
import com.melmelio.core.model.Device;

public class AirWifiLightWhite extends Actuator {
    static public final String MODEL_NAME = "SMLw-w9w";

    static public final String LEGACY_PRODUCT_ID = "0x0440";

    public AirWifiLightWhite() {
        super();

        // Sets doRequireInternetAccess as well as the doNeedInternetAccess that Actuator already
        // set.
        doRequireInternetAccess = true;

        // No light_mode or color properties are added, so only white-mode fields apply to this
        // model.
        properties.add("power_state");
        properties.add("white_brightness");
        properties.add("white_temperature");
        properties.add("scenes");
    }

    @Override
    public String getFriendlyName(Context context) {
        return context.getString(R.string.actuator_smartact_bulb);
    }

    @Override
    public int getIconResource() {
        return R.mipmap.ic_actuator_light;
    }

    @Override
    public int getCoverResource() {
        return R.drawable.cover_actuator_light;
    }

    @Override
    public Device getNewDevice() {
        Device device = new BluefiDevice();

        device.setModelName(MODEL_NAME);
        return device;
    }

    @Override
    public String getLegacyProductId() {
        return LEGACY_PRODUCT_ID;
    }

    @Override
    public String getModelName() {
        return MODEL_NAME;
    }
}
