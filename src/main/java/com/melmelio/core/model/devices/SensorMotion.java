/*
 * Motion sensor descriptor. It has no constructor of its own, so it keeps the base sensor's
 * generic on and off labels, and it creates BluefiDevice instances stamped with the motion model
 * name.
 */
package com.melmelio.core.model.devices;

import android.content.Context;

import com.melmelio.core.R;
import com.melmelio.core.model.BluefiDevice;
import com.melmelio.core.model.Device;

public class SensorMotion extends Sensor {

    public static final String MODEL_NAME = "SSns-M";

    public static final String LEGACY_PRODUCT_ID = "0x0422";

    /**
     * Same ternary as the base class, so the returned text is the sensor_on_label or
     * sensor_off_label string loaded by the Sensor constructor.
     */
    @Override
    public String getLabelForState(boolean isActivated) {
        return isActivated ? sensorActivatedLabel : sensorInactivatedLabel;
    }

    @Override
    public String getFriendlyName(Context context) {
        return context.getString(R.string.sensor_smartsens_motion);
    }

    @Override
    public int getIconResource() {
        return R.mipmap.ic_sensor_motion;
    }

    @Override
    public int getCoverResource() {
        return R.drawable.cover_sensor_motion;
    }

    @Override
    public Device getNewDevice() {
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
