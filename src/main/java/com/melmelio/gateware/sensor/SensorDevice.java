/*
 * Reads a sensor's battery level and on/off state from the resources held by its hardware-device
 * base, scanning the resource map on each call. Both getters are synchronized on the device and
 * fall back to 0 or Off when no matching resource is present.
 */
package com.melmelio.gateware.sensor;

import com.melmelio.gateware.GatewareManagerInterface;
import com.melmelio.gateware.resource.IGWResource;
import com.melmelio.gateware.resource.device.GWHardwareDevice;
import com.melmelio.gateware.resource.device.IGWDevice;
import com.melmelio.gateware.resource.device.ISensorDevice;
import com.melmelio.gateware.resource.rswitch.SwitchBinaryState;
import com.melmelio.gateware.resource.sensor.DoorResource;
import com.melmelio.gateware.resource.sensor.EnergyBatteryResource;
import com.melmelio.gateware.resource.sensor.SensorResource;

import org.json.JSONObject;

/**
 * Device of type sensor (motion or door/window), with its battery.
 */
public class SensorDevice extends GWHardwareDevice implements ISensorDevice {

    private static final String TAG = "AGWSensorDevice";

    public SensorDevice(JSONObject configuration, IGWDevice parent, GatewareManagerInterface gatewareManager) {
        super(configuration, parent, gatewareManager);
    }

    /**
     * Passes routes to the base constructor, whose argument order differs: routes come before the
     * parent.
     */
    public SensorDevice(JSONObject configuration, IGWDevice parent, GatewareManagerInterface gatewareManager, JSONObject routes) {
        super(configuration, routes, parent, gatewareManager);
    }

    /**
     * Returns 0 when there is no EnergyBatteryResource.
     */
    @Override
    public synchronized int getBatteryLevel() {
        // Returns the level of the first battery resource the map's iteration yields; any others
        // are ignored.
        for (IGWResource resource : getResourceList().values()) {
            if (resource instanceof EnergyBatteryResource) {
                return ((EnergyBatteryResource) resource).getBatteryLevel();
            }
        }
        return 0;
    }

    /**
     * The first SensorResource or DoorResource gives the state; a door is On while "Open". Off when
     * the sensor has neither.
     */
    @Override
    public synchronized SwitchBinaryState getState() {
        // Whichever sensor or door resource the iteration reaches first decides the state, even
        // when the device holds both.
        for (IGWResource resource : getResourceList().values()) {
            if (resource instanceof SensorResource) {
                return ((SensorResource) resource).getState();
            } else if (resource instanceof DoorResource) {
                // The comparison ignores case, so "open" or "OPEN" also gives On; any other text,
                // including "", gives Off.
                return "Open".equalsIgnoreCase(((DoorResource) resource).getOpenState()) ? SwitchBinaryState.On : SwitchBinaryState.Off;
            }
        }
        return SwitchBinaryState.Off;
    }
}
