/*
 * Base descriptor for actuator devices. Its constructor sets the capability flags and the starting
 * property names, which subclass constructors then edit after it runs. By default a device is
 * driven through a BluefiController.
 */
package com.melmelio.core.model.devices;

import com.melmelio.core.DeviceController;
import com.melmelio.core.impl.BluefiController;
import com.melmelio.core.model.Device;

public abstract class Actuator extends DeviceDescriptor {
    public static final String L4HDeviceType = "L4HActuator";

    /**
     * Every subclass constructor runs this first, so overrides of these flags and removals of
     * these two properties must come after it.
     */
    public Actuator() {
        isActuator = true;
        isBluefiDevice = true;
        isGatewareDevice = true;
        doNeedInternetAccess = true;
        canBeResetFromApp = false;

        properties.add("power_state");
        properties.add("friendly_name");
    }

    @Override
    public DeviceController openController(Device device) {
        return new BluefiController(device);
    }

    @Override
    public String getL4HDeviceType() {
        return L4HDeviceType;
    }
}
