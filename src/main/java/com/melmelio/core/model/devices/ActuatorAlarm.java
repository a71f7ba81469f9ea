/*
 * Describes the SAct-A-FR alarm actuator. It keeps Actuator's flags, properties and Bluefi
 * controller. New devices are BluefiDevice instances tagged with the model name, and the display
 * name, icon and cover come from resources.
 */
package com.melmelio.core.model.devices;

import android.content.Context;

import com.melmelio.core.R;
import com.melmelio.core.model.BluefiDevice;
import com.melmelio.core.model.Device;

public class ActuatorAlarm extends Actuator {
    static public final String MODEL_NAME = "SAct-A-FR";

    @Override
    public String getFriendlyName(Context context) {
        return context.getString(R.string.actuator_smartact_alarm);
    }

    @Override
    public int getIconResource() {
        return R.mipmap.ic_actuator_alarm;
    }

    @Override
    public int getCoverResource() {
        return R.drawable.cover_actuator_alarm;
    }

    @Override
    public Device getNewDevice() {
        // BluefiDevice matches the BluefiController that Actuator returns from openController.
        Device device = new BluefiDevice();
        device.setModelName(MODEL_NAME);

        return device;
    }

    @Override
    public String getModelName() {
        return MODEL_NAME;
    }
}
