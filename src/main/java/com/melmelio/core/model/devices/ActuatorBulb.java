/*
 * Describes the SAct-C9-E27 bulb. It keeps Actuator's flags and Bluefi controller and adds color
 * and white lighting properties. New devices are BluefiDevice instances carrying this model name.
 */
package com.melmelio.core.model.devices;

import android.content.Context;

import com.melmelio.core.R;
import com.melmelio.core.model.BluefiDevice;
import com.melmelio.core.model.Device;

public class ActuatorBulb extends Actuator {
    static public final String MODEL_NAME = "SAct-C9-E27";

    public ActuatorBulb() {
        super();

        // super() has already added power_state and friendly_name. This constructor adds light
        // mode, color, color brightness, white brightness and white temperature, and power_state
        // once more.
        properties.add("power_state");
        properties.add("light_mode");
        properties.add("color_brightness");
        properties.add("color");
        properties.add("white_brightness");
        properties.add("white_temperature");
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
    public String getModelName() {
        return MODEL_NAME;
    }
}
