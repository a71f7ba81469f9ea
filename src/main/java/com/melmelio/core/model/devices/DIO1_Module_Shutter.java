/*
 * Describes a DIO1 shutter module: the constructor flags it as a DIO1, Gateware actuator,
 * getNewDevice returns a plain Device stamped with MODEL_NAME, and openController wraps the device
 * in a new GatewareController.
 */
package com.melmelio.core.model.devices;

import android.content.Context;

import com.melmelio.core.DeviceController;
import com.melmelio.core.R;
import com.melmelio.core.impl.GatewareController;
import com.melmelio.core.model.Device;

public class DIO1_Module_Shutter extends DeviceDescriptor{
    public static String MODEL_NAME = "D1Act-Ms";

    public DIO1_Module_Shutter() {
        isDIO1Device=true;
        isGatewareDevice =true;
        isActuator =true;
        // "movement_linear" stands in place of "power_state", so this is the only DIO1 descriptor
        // shown that declares no on/off key.
        properties.add("movement_linear");
        properties.add("pts");
    }

    @Override
    public int getIconResource() {
        return R.mipmap.ic_dio_module_shutter;
    }

    @Override
    public int getCoverResource() {
        return R.drawable.cover_dio_module_shutter;
    }

    @Override
    public Device getNewDevice() {
        // A plain Device whose model name is its only link back to this descriptor's MODEL_NAME.
        Device newDevice = new Device();
        newDevice.setModelName(MODEL_NAME);
        return newDevice;
    }

    @Override
    public String getModelName() {
        return MODEL_NAME;
    }

    @Override
    public DeviceController openController(Device device) {
        return new GatewareController(device);
    }

    @Override
    public String getCommercialName(Context c) {
        return c.getString(R.string.chacon_dio_commercial_name);
    }

    @Override
    public String getFriendlyName(Context c) {
        return c.getString(R.string.module_shutter_dio1);
    }
}
