package com.melmelio.gateware.light;

import com.melmelio.gateware.GatewareManager;
import com.melmelio.gateware.Module;
import com.melmelio.gateware.resource.device.IGWDevice;

import org.json.JSONObject;

/**
 * This class represents the Light Gateware module which inherits {@link Module}.
 * <p>
 * This module:<br>
 * <ul>
 *     <li>create {@link LightDevice}</li>
 *     <li>add {@link LightDevice} to {@link Module#devices}</li>
 *     <li>add {@link LightDevice} to the {@link GatewareManager} device list</li>
 * </ul>
 */
public class LightModule extends Module {

    public LightModule() {
        super();
        mResourceType = "oic.d.light";
        TAG = "AGWModuleLight";
    }

    @Override
    protected void addDevice(JSONObject configuration) {
        // Created with no parent and added both to devices and to the manager. The cast fails with
        // ClassCastException for any other GatewareManagerInterface implementation.
        IGWDevice lightDevice = new LightDevice(configuration, null, mGatewareManager);
        devices.put(lightDevice.getReference(), lightDevice);
        ((GatewareManager)mGatewareManager).addDevice(lightDevice);
    }

    @Override
    protected void addDevice(JSONObject configuration, JSONObject extraData) {
        // Same as the one-argument overload, except extraData goes to the four-argument
        // LightDevice constructor.
        IGWDevice lightDevice = new LightDevice(configuration, null, mGatewareManager, extraData);
        devices.put(lightDevice.getReference(), lightDevice);
        ((GatewareManager)mGatewareManager).addDevice(lightDevice);
    }
}
