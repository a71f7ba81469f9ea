/*
 * Describes one device model for the app's device catalogue. The constructor sets inherited
 * capability flags and adds feature keys to the inherited properties list. getNewDevice stamps
 * MODEL_NAME onto a fresh Device, and openController wraps a device in an ESPTouchController. The
 * other methods return string and image resources for display.
 */
package com.melmelio.core.model.devices.wifi_dio_plug;

import android.content.Context;

import com.melmelio.core.DeviceController;
import com.melmelio.core.R;
import com.melmelio.core.impl.ESPTouchController;
import com.melmelio.core.model.Device;
import com.melmelio.core.model.devices.DeviceDescriptor;

public class WiFi_DIO1_Plug_Out16A extends DeviceDescriptor {
    /**
     * This field is public, static and not final, and both getNewDevice and getModelName read it,
     * so reassigning it changes both for every instance.
     */
    public static String MODEL_NAME = "CSMPw-o16-SC";

    public WiFi_DIO1_Plug_Out16A() {
        isWifiESPDevice = true;
        isGatewareDevice = true;
        doRequireInternetAccess = true;

        // These keys are appended in this order to the list inherited from DeviceDescriptor.
        properties.add("power_state");
        properties.add("plug_power_control");
        properties.add("presence_simulator");
        properties.add("plug_led");
        properties.add("plug_mesh_schedule");
    }

    @Override
    public Device getNewDevice() {
        Device device = new Device();
        device.setModelName(MODEL_NAME);
        return device;
    }

    @Override
    public String getModelName() {
        return MODEL_NAME;
    }

    @Override
    public DeviceController openController(Device device) {
        // Each call builds a new controller for the given device; nothing is cached here.
        return new ESPTouchController(device);
    }

    @Override
    public String getCommercialName(Context context) {
        return context.getString(R.string.chacon_wifi_plug_commercial_name);
    }

    @Override
    public String getFriendlyName(Context context) {
        return context.getString(R.string.chacon_plug_wifi_outdoor_friendly_name);
    }

    @Override
    public int getIconResource() {
        return R.mipmap.ic_chacon_plug_wifi_outdoor;
    }

    @Override
    public int getCoverResource() {
        return R.drawable.cover_chacon_plug_wifi_outdoor;

    }
}
