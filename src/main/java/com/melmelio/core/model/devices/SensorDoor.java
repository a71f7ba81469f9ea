/*
 * Door sensor descriptor. It reuses the base sensor setup, swaps in open and closed labels, and
 * builds new devices as BluefiDevice instances tagged with the door model name.
 */
package com.melmelio.core.model.devices;

import android.content.Context;

import com.melmelio.core.R;
import com.melmelio.core.model.BluefiDevice;
import com.melmelio.core.model.Device;

public class SensorDoor extends Sensor {

    public static final String MODEL_NAME = "SSns-D";
    public static final String LEGACY_PRODUCT_ID = "0x0420";

    public SensorDoor() {
        // The base constructor must run first because it sets the generic on and off labels. The
        // next two lines then replace them, so getLabelForState(true) returns the open label.
        super();
        sensorActivatedLabel = context.getResources().getString(R.string.sensor_door_open_label);
        sensorInactivatedLabel = context.getResources().getString(R.string.sensor_door_closed_label);
    }

    @Override
    public String getFriendlyName(Context context) {
        return context.getString(R.string.sensor_smartsens_door);
    }

    @Override
    public int getIconResource() {
        return R.mipmap.ic_sensor_door;
    }

    @Override
    public int getCoverResource() {
        return R.drawable.cover_sensor_door;
    }

    @Override
    public Device getNewDevice() {
        // The device subtype is BluefiDevice, not the plain Device that the thermostat descriptors
        // create.
        Device newDevice = new BluefiDevice();
        newDevice.setModelName(MODEL_NAME);
        return newDevice;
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
