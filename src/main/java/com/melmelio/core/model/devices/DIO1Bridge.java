/*
 * Describes the D1BRgw bridge. It extends DeviceDescriptor directly, so it gets none of Actuator's
 * flags or base properties. It sets only the gateway and internet-requirement flags and a single
 * dio1_pairing property. New devices are plain Device objects controlled through a
 * GatewareController.
 */
package com.melmelio.core.model.devices;

import android.content.Context;

import com.melmelio.core.DeviceController;
import com.melmelio.core.R;
import com.melmelio.core.impl.GatewareController;
import com.melmelio.core.model.Device;

public class DIO1Bridge extends DeviceDescriptor {
    static public final String MODEL_NAME = "D1BRgw";

    public DIO1Bridge() {
        // dio1_pairing is the only property this descriptor adds; power_state and friendly_name
        // are absent because Actuator's constructor never runs.
        properties.add("dio1_pairing");
        isGatewareDevice = true;
        doRequireInternetAccess = true;
    }

    @Override
    public Device getNewDevice() {
        Device device = new Device();
        device.setModelName(MODEL_NAME);

        return device;
    }

    @Override
    public DeviceController openController(Device device) {
        return new GatewareController(device);
    }

    @Override
    public int getIconResource() {
        return R.mipmap.ic_chacon_plug_bridge_fr;
    }

    @Override
    public int getCoverResource() {
        return R.drawable.cover_chacon_plug_bridge_fr;
    }

    @Override
    public String getCommercialName(Context context) {
        // A fixed literal, not a string resource, so it stays the same in every locale.
        // getFriendlyName below returns the same text.
        return "DiO 1.0 Bridge";
    }

    @Override
    public String getFriendlyName(Context context) {
        return "DiO 1.0 Bridge";
    }

    @Override
    public String getModelName() {
        return MODEL_NAME;
    }
}
