/*
 * Describes the CERSwd-3B rolling shutter. It reuses Actuator's constructor and then changes it:
 * it switches the flags to a WiFi ESP device with rules, swaps the base properties for movement,
 * calibration, scheduling and time properties, and uses an ESPTouchController. New devices are
 * plain Device objects, not BluefiDevice. isGatewareDevice and the internet flag stay as Actuator
 * set them.
 */
package com.melmelio.core.model.devices;

import android.content.Context;

import com.melmelio.core.DeviceController;
import com.melmelio.core.R;
import com.melmelio.core.impl.ESPTouchController;
import com.melmelio.core.model.Device;

public class ActuatorRollingShutter extends Actuator {
    static public final String MODEL_NAME = "CERSwd-3B";

    public ActuatorRollingShutter() {
        // Runs after the implicit super(). Setting isBluefiDevice to false here cancels Actuator's
        // true value.
        isWifiESPDevice = true;
        rulesSupported = true;
        isBluefiDevice = false;

        // These two removals work only because Actuator's constructor has already added both
        // names. The shutter exposes no power_state or friendly_name property.
        properties.remove("power_state");
        properties.remove("friendly_name");
        properties.add("movement_linear");
        properties.add("calibration_reset");
        properties.add("start_calibration_down");
        properties.add("start_calibration_up");
        properties.add("calibration_state");

        properties.add("calibration_down_time");
        properties.add("calibration_up_time");
        properties.add("calibration_open_level");
        properties.add("plug_power_control");
        properties.add("presence_simulator");
        properties.add("plug_mesh_schedule");
        properties.add("actuator_time");
    }

    @Override
    public Device getNewDevice() {
        // A plain Device fits the ESPTouchController below, not the Bluefi path used by the other
        // actuators.
        Device device = new Device();
        device.setModelName(MODEL_NAME);

        return device;
    }

    @Override
    public String getFriendlyName(Context context) {
        return context.getString(R.string.actuator_rolling_shutter);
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
        return R.mipmap.ic_chacon_dio_shutter;
    }

    @Override
    public int getCoverResource() {
        return R.drawable.cover_chacon_dio_shutter;
    }

    @Override
    public String getModelName() {
        return MODEL_NAME;
    }
}
