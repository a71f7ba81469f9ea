package com.melmelio.gateware.discoverable;

import com.melmelio.gateware.Module;
import com.melmelio.gateware.resource.device.IGWDevice;

import org.json.JSONObject;

/**
 * This class represents the Discoverable Gateware module which inherits {@link Module}.
 * <p>
 * This module:<br>
 * <ul>
 *     <li>create {@link DiscoverableDevice}</li>
 *     <li>add {@link DiscoverableDevice} to {@link Module#devices}</li>
 * </ul>
 */
public class DiscoverableModule extends Module {

    public DiscoverableModule() {
        super();
        mResourceType = "oic.wk.res";
        TAG = "AGWGwdeviceModule";
    }

    @Override
    protected void addDevice(JSONObject configuration) {
        // Kept only in devices. Unlike the bridge and light modules, it is not added to the
        // manager's device list.
        IGWDevice discoverableDevice = new DiscoverableDevice(configuration, null, mGatewareManager);
        devices.put(discoverableDevice.getReference(), discoverableDevice);
    }
}
