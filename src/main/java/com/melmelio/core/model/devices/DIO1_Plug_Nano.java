/*
 * Describes a DIO1 nano plug: the constructor flags it as a DIO1, Gateware actuator with power
 * state, power control and "pts" keys, getNewDevice returns a plain Device stamped with
 * MODEL_NAME, and openController wraps the device in a new GatewareController.
 */
package com.melmelio.core.model.devices;

import android.content.Context;

import com.melmelio.core.DeviceController;
import com.melmelio.core.R;
import com.melmelio.core.impl.GatewareController;
import com.melmelio.core.model.Device;

public class DIO1_Plug_Nano extends DeviceDescriptor {
    public static String MODEL_NAME = "D1Act-Pn";

    public DIO1_Plug_Nano() {
        isDIO1Device=true;
        isGatewareDevice =true;
        isActuator =true;
        // Same three keys, in the same order, as DIO1_Generic_Receiver.
        properties.add("power_state");
        properties.add("plug_power_control");
        properties.add("pts");
    }

    @Override
    public int getIconResource() {
        return R.mipmap.ic_dio_plug_nano;
    }

    @Override
    public int getCoverResource() {
        return R.drawable.cover_dio_plug_nano;
    }

    @Override
    public Device getNewDevice() {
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
        // Each call creates a separate controller; nothing here caches or reuses one for the same
        // device.
        return new GatewareController(device);
    }

    @Override
    public String getCommercialName(Context c) {
        return c.getString(R.string.chacon_dio_commercial_name);
    }

    @Override
    public String getFriendlyName(Context c) {
        return c.getString(R.string.plug_nano_dio1);
    }
}
