/*
 * Describes one light model handled by LedeSmartLightController. The constructor registers the
 * property keys this model exposes. getNewDevice stamps each new Device with MODEL_NAME. The names
 * and drawables come from Android resources, with the names resolved through the given Context.
 */
package com.melmelio.core.model.devices.legacy;

import android.content.Context;

import com.melmelio.core.DeviceController;
import com.melmelio.core.R;
import com.melmelio.core.impl.LedeSmartLightController;
import com.melmelio.core.model.Device;
import com.melmelio.core.model.devices.DeviceDescriptor;

public class SML_c9 extends DeviceDescriptor {
    public static String MODEL_NAME = "SML-c9";

    public SML_c9() {
        // Adds ten property keys to the inherited properties collection, in this order: power
        // state, the two timer delays, light mode, white brightness and temperature, colour
        // brightness and colour, and the two colour sequence preset keys.
        properties.add("power_state");
        properties.add("timer_on_delay");
        properties.add("timer_off_delay");
        properties.add("light_mode");
        properties.add("white_brightness");
        properties.add("white_temperature");
        properties.add("color_brightness");
        properties.add("color");
        properties.add("color_sequence_preset");
        properties.add("color_sequence_preset_single_only");
    }

    @Override
    public Device getNewDevice() {
        Device newDevice = new Device();
        // Setting MODEL_NAME here ties each new Device to the value this descriptor's getModelName
        // returns.
        newDevice.setModelName(MODEL_NAME);
        return newDevice;
    }

    @Override
    public String getModelName() {
        return MODEL_NAME;
    }

    @Override
    public DeviceController openController(Device device) {
        return new LedeSmartLightController(device);
    }

    @Override
    public String getCommercialName(Context context) {
        // The commercial and friendly names read different string resources, and both need a
        // non-null Context.
        return context.getString(R.string.smart_light_color);
    }

    @Override
    public String getFriendlyName(Context context) {
        return context.getString(R.string.smart_light);
    }

    @Override
    public int getIconResource() {
        return R.drawable.ic_smart_light_color;
    }

    @Override
    public int getCoverResource() {
        return R.drawable.cover_smart_light_color;
    }
}
