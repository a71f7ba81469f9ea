package com.melmelio.gateware.bridge;

import com.melmelio.gateware.GatewareManager;
import com.melmelio.gateware.Module;
import com.melmelio.gateware.resource.device.IGWDevice;

import org.json.JSONObject;

/**
 * This class represents the Bridge Gateware module which inherits {@link Module}.
 * <p>
 * This module:<br>
 * <ul>
 *     <li>create {@link BridgeDevice}</li>
 *     <li>add {@link BridgeDevice} to {@link Module#devices}</li>
 *     <li>add {@link BridgeDevice} to the {@link GatewareManager} device list</li>
 * </ul>
 */
public class BridgeModule extends Module {

    public BridgeModule() {
        super();
        mResourceType = "oic.d.bridge";
        TAG = "AGWModuleBridge";
    }

    @Override
    protected void addDevice(JSONObject configuration) {
        // Created with no parent device.
        IGWDevice bridgeDevice = new BridgeDevice(configuration, null, mGatewareManager);
        // Also registered with the manager. The cast throws ClassCastException if mGatewareManager
        // is another GatewareManagerInterface implementation.
        devices.put(bridgeDevice.getReference(), bridgeDevice);
        ((GatewareManager)mGatewareManager).addDevice(bridgeDevice);
    }
}
