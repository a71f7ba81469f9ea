/*
 * Describes the SMLw-c9 color light, the descriptor with the most properties among these
 * actuators. It adds color and white lighting, scenes, color sequences, a timer and several
 * simulators and programs to Actuator's base set. It keeps the Bluefi controller and creates
 * BluefiDevice instances. It shares its display name, icon and cover with ActuatorBulb, and also
 * reports a legacy product id.
 */
package com.melmelio.core.model.devices;

import android.content.Context;

import com.melmelio.core.R;
import com.melmelio.core.model.BluefiDevice;
import com.melmelio.core.model.Device;

public class AirWiFiLight extends Actuator {
    static public final String MODEL_NAME = "SMLw-c9";

    static public final String LEGACY_PRODUCT_ID = "0x0441";

    public AirWiFiLight() {
        super();
        
        // Sets doRequireInternetAccess, a different field from the doNeedInternetAccess that
        // Actuator sets, so after construction both are true.
        doRequireInternetAccess = true;

        properties.add("power_state");
        properties.add("light_mode");
        properties.add("color_brightness");
        properties.add("color");
        properties.add("white_brightness");
        properties.add("white_temperature");
        // The remaining names cover scenes, four color-sequence settings (colors, preset, color
        // duration, fade duration), timer, dawn and presence simulation, night light and program.
        properties.add("scenes");
        properties.add("color_sequence_colors");
        properties.add("color_sequence_preset");
        properties.add("color_sequence_color_duration");
        properties.add("color_sequence_fade_duration");
        properties.add("timer");
        properties.add("dawn_simulator");
        properties.add("presence_simulator");
        properties.add("nightlight");
        properties.add("program");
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
