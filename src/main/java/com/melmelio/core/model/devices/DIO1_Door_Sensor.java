/*
 * Describes the D1Sns-D door sensor as a DIO1 device. It builds on SensorDoor's constructor, then
 * turns off the Bluefi flag, sets the DIO1 flag, adds pts and drops battery_level. New devices are
 * plain Device objects driven through a GatewareController, and the names and artwork come from
 * resources.
 */
package com.melmelio.core.model.devices;

import android.content.Context;

import com.melmelio.core.DeviceController;
import com.melmelio.core.R;
import com.melmelio.core.impl.GatewareController;
import com.melmelio.core.model.Device;

public class DIO1_Door_Sensor extends SensorDoor {
    static public String MODEL_NAME = "D1Sns-D";

    public DIO1_Door_Sensor() {
        super();
        // These lines run after super(), so they override whatever SensorDoor and its parents set
        // for these flags.
        isBluefiDevice = false;
        isDIO1Device = true;

        properties.add("pts");
        // Because this runs after the parent constructors, it removes any battery_level entry they
        // added.
        properties.remove("battery_level");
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
        // GatewareController, the same controller DIO1Bridge uses, rather than a Bluefi or ESP
        // controller.
        return new GatewareController(device);
    }

    @Override
    public String getCommercialName(Context context) {
        return context.getString(R.string.chacon_dio_commercial_name);
    }

    @Override
    public String getFriendlyName(Context context) {
        return context.getString(R.string.door_sensor_dio1);
    }

    @Override
    public int getIconResource() {
        return R.mipmap.ic_dio_door_sensor;
    }

    @Override
    public int getCoverResource() {
        return R.drawable.cover_dio_door_sensor;
    }
}
