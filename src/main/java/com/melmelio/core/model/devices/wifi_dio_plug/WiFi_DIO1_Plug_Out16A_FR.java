/*
 * Describes a device model that is identical to WiFi_DIO1_Plug_Out16A except for its MODEL_NAME
 * value. It has the same flags, the same five property keys, the same ESPTouchController and the
 * same string, icon and cover resources. getNewDevice and getModelName both take their value from
 * the static MODEL_NAME field.
 */
package com.melmelio.core.model.devices.wifi_dio_plug;

import android.content.Context;

import com.melmelio.core.DeviceController;
import com.melmelio.core.R;
import com.melmelio.core.impl.ESPTouchController;
import com.melmelio.core.model.Device;
import com.melmelio.core.model.devices.DeviceDescriptor;

public class WiFi_DIO1_Plug_Out16A_FR extends DeviceDescriptor {
    /**
     * This field is public, static and not final; getNewDevice and getModelName both read it.
     */
    public static String MODEL_NAME = "CSMPw-o16-FR";

    public WiFi_DIO1_Plug_Out16A_FR() {
        isWifiESPDevice = true;
        isGatewareDevice = true;
        doRequireInternetAccess = true;

        // These keys and their order match the other model exactly.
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
        return new ESPTouchController(device);
    }

    @Override
    public String getCommercialName(Context context) {
        // This uses the same commercial name resource as the other model, so the two show the same
        // text.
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
