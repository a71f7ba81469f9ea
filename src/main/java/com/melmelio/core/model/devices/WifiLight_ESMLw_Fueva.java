/*
 * Wi-Fi light descriptor for the Fueva model. It has the same ESP Wi-Fi, gateway and internet
 * flags and the same sixteen lighting properties as the ceiling and panel models, with its own
 * friendly name and round surface drawables. It opens an ESPTouchController for control and
 * creates plain Device objects stamped with its model name.
 */
package com.melmelio.core.model.devices;

import android.content.Context;

import com.melmelio.core.DeviceController;
import com.melmelio.core.R;
import com.melmelio.core.impl.ESPTouchController;
import com.melmelio.core.model.Device;

public class WifiLight_ESMLw_Fueva extends DeviceDescriptor {

    /**
     * Mutable static: getModelName and getNewDevice both read its current value on each call.
     */
    public static String MODEL_NAME  = "ESMLw-Fueva";

    public WifiLight_ESMLw_Fueva() {
        isWifiESPDevice = true;
        isGatewareDevice = true;
        doRequireInternetAccess = true;

        // Registered in order from basic power and mode through colour and white settings, scenes
        // and sequences, then timer, simulators, night light and program.
        properties.add("power_state");
        properties.add("light_mode");
        properties.add("color_brightness");
        properties.add("color");
        properties.add("white_brightness");
        properties.add("white_temperature");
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
    public DeviceController openController(final Device device) {
        return new ESPTouchController(device);
    }

    @Override
    public Device getNewDevice() {
        // Only the model name is set on the created Device.
        Device newDevice = new Device();
        newDevice.setModelName(MODEL_NAME);
        return newDevice;
    }

    @Override
    public String getModelName() {
        return MODEL_NAME;
    }

    @Override
    public String getCommercialName(final Context context) {
        return context.getString(R.string.eglo_connect_wifi_commercial_name);
    }

    @Override
    public String getFriendlyName(final Context context) {
        return context.getString(R.string.eglo_fueva_wifi_friendly_name);
    }

    @Override
    public int getIconResource() {
        return R.drawable.ic_eglo_surface_round;
    }

    @Override
    public int getCoverResource() {
        return R.drawable.cover_eglo_surface_round;
    }
}
