/*
 * Exposes the network address of a discovered device by reading it from the first UriResource in
 * its resource list. Each getter scans getResourceList().values() and returns that resource's IP,
 * port or message port as a string. Each returns null when no UriResource exists, so callers must
 * handle null. Ports stay strings and are never parsed here.
 */
package com.melmelio.gateware.discoverable;

import com.melmelio.gateware.GatewareManagerInterface;
import com.melmelio.gateware.resource.IGWResource;
import com.melmelio.gateware.resource.device.GWDevice;
import com.melmelio.gateware.resource.device.IDiscoverableDevice;
import com.melmelio.gateware.resource.device.IGWDevice;
import com.melmelio.gateware.resource.global.uri.UriResource;

import org.json.JSONObject;

/**
 * This class represents the Gwdevice Gateware device which inherits {@link IDiscoverableDevice}.
 */
public class DiscoverableDevice extends GWDevice implements IDiscoverableDevice {

    private static final String TAG = "AGWGwdeviceDevice";

    public DiscoverableDevice(JSONObject configuration, IGWDevice parent, GatewareManagerInterface gatewareManager) {
        super(configuration, parent, gatewareManager);
    }

    /**
     * Synchronized on this device, so the three getters do not interleave their scans with each
     * other.
     */
    public synchronized String getIP() {
        String ip = null;
        for (IGWResource resource:getResourceList().values()) {
            if (resource instanceof UriResource) {
                ip = ((UriResource)resource).getIP();
                break;
            }
        }
        return ip;
    }

    public synchronized String getPort() {
        String port = null;
        for (IGWResource resource:getResourceList().values()) {
            if (resource instanceof UriResource) {
                port = ((UriResource)resource).getPort();
                break;
            }
        }
        return port;
    }

    /**
     * Uses the same first UriResource as getPort but reads its separate message port.
     */
    public synchronized String getMessagePort() {
        String port = null;
        for (IGWResource resource:getResourceList().values()) {
            if (resource instanceof UriResource) {
                port = ((UriResource)resource).getMessagePort();
                break;
            }
        }
        return port;
    }
}
