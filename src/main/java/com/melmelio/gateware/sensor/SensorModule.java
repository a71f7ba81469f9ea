package com.melmelio.gateware.sensor;

import com.melmelio.gateware.GatewareManager;
import com.melmelio.gateware.Module;
import com.melmelio.gateware.resource.device.IGWDevice;

import org.json.JSONObject;

/**
 * This class represents the Sensor Gateware module which inherits {@link Module}: it creates
 * {@link SensorDevice}s and adds them to {@link Module#devices} and to the {@link GatewareManager}
 * device list.
 */
public class SensorModule extends Module {

    public SensorModule() {
        super();
        mResourceType = "oic.d.sensor";
        TAG = "AGWModuleSensor";
    }

    @Override
    protected void addDevice(JSONObject configuration) {
        IGWDevice sensorDevice = new SensorDevice(configuration, null, mGatewareManager);
        devices.put(sensorDevice.getReference(), sensorDevice);
        ((GatewareManager) mGatewareManager).addDevice(sensorDevice);
    }

    @Override
    protected void addDevice(JSONObject configuration, JSONObject routes) {
        IGWDevice sensorDevice = new SensorDevice(configuration, null, mGatewareManager, routes);
        devices.put(sensorDevice.getReference(), sensorDevice);
        ((GatewareManager) mGatewareManager).addDevice(sensorDevice);
    }
}
