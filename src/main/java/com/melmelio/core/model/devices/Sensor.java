/*
 * Abstract base for the sensor descriptors. Its constructor flags every sensor as a Bluefi,
 * gateway-managed device that needs internet access and supports rules but cannot be reset from
 * the app, and registers the friendly-name and battery-level properties.
 */
package com.melmelio.core.model.devices;

import com.melmelio.core.DeviceController;
import com.melmelio.core.R;
import com.melmelio.core.impl.BluefiController;
import com.melmelio.core.model.Device;

public abstract class Sensor extends DeviceDescriptor {
    public static String MODEL_NAME_PREFIX = "SSns";

    public static final String L4HDeviceType = "L4HSensor";

    public String sensorActivatedLabel;
    public String sensorInactivatedLabel;

    public Sensor() {
        isBluefiDevice = true;
        isGatewareDevice = true;
        isSensor = true;

        doNeedInternetAccess = true;
        rulesSupported = true;
        canBeResetFromApp = false;

        // The default labels are resolved once here through the inherited context. Subclass
        // constructors run after this one and may overwrite them.
        sensorActivatedLabel = context.getResources().getString(R.string.sensor_on_label);
        sensorInactivatedLabel = context.getResources().getString(R.string.sensor_off_label);

        properties.add("friendly_name");
        properties.add("battery_level");
    }

    @Override
    public DeviceController openController(Device device) {
        return new BluefiController(device);
    }

    public String getLabelForState(boolean isActivated) {
        return isActivated ? sensorActivatedLabel : sensorInactivatedLabel;
    }

    @Override
    public String getL4HDeviceType() {
        return L4HDeviceType;
    }
}
