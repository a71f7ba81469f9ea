/*
 * Describes a DIO1 generic receiver model: the constructor marks it as a DIO1, Gateware actuator
 * and declares its property keys, getNewDevice stamps a plain Device with MODEL_NAME, and
 * openController wraps the given device in a new GatewareController on each call.
 */
package com.melmelio.core.model.devices;

import android.content.Context;

import com.melmelio.core.DeviceController;
import com.melmelio.core.R;
import com.melmelio.core.impl.GatewareController;
import com.melmelio.core.model.Device;

public class DIO1_Generic_Receiver extends DeviceDescriptor {
    public static String MODEL_NAME = "D1Act-Gen";

    public DIO1_Generic_Receiver() {
        isDIO1Device=true;
        isGatewareDevice =true;
        isActuator =true;
        // Declares "plug_power_control" next to "power_state", the same key set as DIO1_Plug_Nano,
        // unlike the light module, which has no power-control key.
        properties.add("power_state");
        properties.add("plug_power_control");
        properties.add("pts");

    }


    @Override
    public int getIconResource() {
        return R.mipmap.ic_dio_generic_receiver;
    }

    @Override
    public int getCoverResource() {
        return R.drawable.cover_dio_generic_receiver ;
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
        return new GatewareController(device);
    }

    @Override
    public String getCommercialName(Context c) {
        return c.getString(R.string.chacon_dio_commercial_name);
    }

    @Override
    public String getFriendlyName(Context c) {
        return c.getString(R.string.generic_receiver_dio1);
    }
}
