/*
 * Describes the CWMSwd-2B wall switch as a WiFi ESP device that supports rules and is driven by an
 * ESPTouchController. Its constructor runs after Actuator's, then keeps power_state, drops
 * friendly_name, and adds plug power control, presence simulation, schedule and time properties.
 */
package com.melmelio.core.model.devices;

import android.content.Context;

import com.melmelio.core.DeviceController;
import com.melmelio.core.R;
import com.melmelio.core.impl.ESPTouchController;
import com.melmelio.core.model.Device;

public class ActuatorWallSwitch extends Actuator {
    static public final String MODEL_NAME = "CWMSwd-2B";

    public ActuatorWallSwitch() {
        // These flags change Actuator's defaults after the implicit super() call. isGatewareDevice
        // and doNeedInternetAccess keep the values Actuator gave them.
        isWifiESPDevice = true;
        isBluefiDevice = false;
        rulesSupported = true;

        // Removes the friendly_name that Actuator added. Unlike the rolling shutter, the switch
        // keeps power_state.
        properties.remove("friendly_name");
        properties.add("plug_power_control");
        properties.add("presence_simulator");
        properties.add("plug_mesh_schedule");
        properties.add("actuator_time");
    }

    @Override
    public Device getNewDevice() {
        // A plain Device, because control goes through ESPTouchController rather than
        // BluefiController.
        Device device = new Device();
        device.setModelName(MODEL_NAME);

        return device;
    }

    @Override
    public String getFriendlyName(Context context) {
        return context.getString(R.string.actuator_wall_switch);
    }

    @Override
    public String getCommercialName(Context context) {
        return context.getString(R.string.dio_connect_commercial_name);
    }

    @Override
    public DeviceController openController(Device device) {
        return new ESPTouchController(device);
    }

    @Override
    public int getIconResource() {
        return R.mipmap.ic_chacon_dio_switch;
    }

    @Override
    public int getCoverResource() {
        return R.drawable.cover_chacon_dio_switch;
    }

    @Override
    public String getModelName() {
        return MODEL_NAME;
    }
}
