package com.melmelio.gateware.resource.device;

import com.melmelio.gateware.resource.rswitch.SwitchBinaryState;

/**
 * A sensor (motion, door, ...), usually on battery.
 */
public interface ISensorDevice extends IGWHardwareDevice {

    int getBatteryLevel();

    /**
     * @return On while the sensor is triggered (motion seen, door open)
     */
    SwitchBinaryState getState();
}
