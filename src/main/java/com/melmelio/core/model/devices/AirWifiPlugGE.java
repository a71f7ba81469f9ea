/*
 * Describes the SAct-P-CE WiFi plug. It has the same flags, properties, display name and Bluefi
 * control path as AirWifiPlugFR; only the model name, legacy id, icon and cover resources differ.
 * Changes to one plug's property list usually need to be made in the other too.
 */
package com.melmelio.core.model.devices;

import android.content.Context;

import com.melmelio.core.R;
import com.melmelio.core.model.BluefiDevice;
import com.melmelio.core.model.Device;

public class AirWifiPlugGE extends Actuator {
    static public final String MODEL_NAME = "SAct-P-CE";

    static public final String LEGACY_PRODUCT_ID = "0x0403";

    public AirWifiPlugGE() {
        super();

        // Both flags are set on top of Actuator's defaults. power_state and friendly_name stay
        // from the base constructor.
        doRequireInternetAccess = true;
        rulesSupported = true;

        properties.add("power_consumption_mesh");
        properties.add("presence_simulator");
        properties.add("power_consumption_history_mesh");
        properties.add("plug_led");
        properties.add("plug_mesh_schedule");
    }

    @Override
    public String getFriendlyName(Context context) {
        return context.getString(R.string.smart_plug_wifi);
    }

    @Override
    public int getIconResource() {
        return R.mipmap.ic_plug_sensor_ge;
    }

    @Override
    public int getCoverResource() {
        return R.drawable.cover_plug_sensor_ge;
    }

    @Override
    public Device getNewDevice() {
        // BluefiDevice, matching the BluefiController inherited from Actuator.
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
