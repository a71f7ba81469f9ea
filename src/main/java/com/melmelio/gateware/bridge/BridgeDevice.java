/*
 * Gives a bridge hardware device its connection and Zigbee network operations by passing each call
 * to a matching resource in the device's resource list. Every method scans
 * getResourceList().values() and uses the first ConnectionResource or ZigbeeNetworkResource that
 * the iteration yields, so when several exist, the collection's order decides which one is used.
 * Commands report a missing resource through the listener with code 10004, while the state getters
 * log an error and return an Unknown value. The class keeps no state of its own and takes no
 * locks.
 */
package com.melmelio.gateware.bridge;

import com.melmelio.gateware.GatewareManagerInterface;
import com.melmelio.gateware.Log;
import com.melmelio.gateware.resource.GWListener;
import com.melmelio.gateware.resource.IGWResource;
import com.melmelio.gateware.resource.connection.ConnectionResource;
import com.melmelio.gateware.resource.connection.ConnectionState;
import com.melmelio.gateware.resource.device.GWHardwareDevice;
import com.melmelio.gateware.resource.device.IBridgeDevice;
import com.melmelio.gateware.resource.device.IGWDevice;
import com.melmelio.gateware.resource.zigbee.ZigbeeNetworkResource;
import com.melmelio.gateware.resource.zigbee.ZigbeeNetworkState;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONObject;

/**
 * This class represents the Bridge Gateware device which inherits {@link IBridgeDevice}.
 * <p>
 * This device provides:<br>
 * <ul>
 *     <li>{@link ConnectionResource} supports<br>
 *     <ul>
 *         <li>{@link ConnectionResource#connect(GWListener)}</li>
 *         <li>{@link ConnectionResource#disconnect(GWListener)}</li>
 *     </ul>
 * </ul>
 */
public class BridgeDevice extends GWHardwareDevice implements IBridgeDevice {

    /**
     * Log tag for the error lines written by the state getters.
     */
    private static final String TAG = "AGWBridgeDevice";

    public BridgeDevice(JSONObject configuration, IGWDevice parent, GatewareManagerInterface gatewareManager) {
        super(configuration, parent, gatewareManager);
    }

    /**
     * Forwards to the first ConnectionResource found and stops, so the listener then hears only
     * from that resource. Without one, onError(10004, ...) is called directly, so a null listener
     * throws on that path.
     */
    public void connect(GWListener listener) {
        boolean found = false;
        for (IGWResource resource:getResourceList().values()) {
            if (resource instanceof ConnectionResource) {
                found = true;
                ((ConnectionResource)resource).connect(listener);
                break;
            }
        }
        if (!found) {
            listener.onError(10004, "connect: unable to find connection resource");
        }
    }

    /**
     * Mirrors connect, with the same first-match rule and the same 10004 fallback.
     */
    public void disconnect(GWListener listener) {
        boolean found = false;
        for (IGWResource resource:getResourceList().values()) {
            if (resource instanceof ConnectionResource) {
                found = true;
                ((ConnectionResource)resource).disconnect(listener);
                break;
            }
        }
        if (!found) {
            listener.onError(10004, "disconnect: unable to find connection resource");
        }
    }

    /**
     * Builds a new HashSet on each call from the resources that also implement IGWDevice, so
     * changing the returned set leaves the resource list alone. The set is empty, not null, when
     * nothing matches.
     */
    public Set<IGWDevice> getDevices() {
        Set<IGWDevice> list = new HashSet<>();
        for (IGWResource resource:getResourceList().values()) {
            if (resource instanceof IGWDevice) {
                list.add((IGWDevice)resource);
            }
        }
        return list;
    }

    public ConnectionState getConnectionState() {
        ConnectionState connectionState = ConnectionState.Unknown;
        for (IGWResource resource:getResourceList().values()) {
            if (resource instanceof ConnectionResource) {
                connectionState = ((ConnectionResource)resource).getState();
                break;
            }
        }
        // The log fires whenever the result is Unknown. That covers both a missing resource and a
        // ConnectionResource that itself reports Unknown.
        if (ConnectionState.Unknown.equals(connectionState)) {
            Log.e(TAG, "getConnectionState: unable to find connection resource");
        }
        return connectionState;
    }


    /**
     * Returns at the first ZigbeeNetworkResource; an empty list gives false.
     */
    @Override
    public boolean supportsZigbeeNetwork() {
        for (IGWResource resource:getResourceList().values()) {
            if (resource instanceof ZigbeeNetworkResource) {
                return true;
            }
        }
        return false;
    }

    @Override
    public ZigbeeNetworkState getZigbeeNetworkState() {
        // Here the found flag, not the returned value, decides the log, so a present resource
        // reporting Unknown is not logged, unlike in getConnectionState.
        boolean found = false;
        ZigbeeNetworkState deviceType = ZigbeeNetworkState.Unknown;
        for (IGWResource resource:getResourceList().values()) {
            if (resource instanceof ZigbeeNetworkResource) {
                deviceType = ((ZigbeeNetworkResource) resource).getState();
                found = true;
                break;
            }
        }
        if (!found) {
            Log.e(TAG,"getZigbeeNetworkState, resource ZigbeeNetworkResource not found");
        }
        return deviceType;
    }

    /**
     * form, leave, open and close all follow the connect pattern against the first
     * ZigbeeNetworkResource.
     */
    public void formZigbeeNetwork(GWListener listener) {
        boolean found = false;
        for (IGWResource resource:getResourceList().values()) {
            if (resource instanceof ZigbeeNetworkResource) {
                found = true;
                ((ZigbeeNetworkResource)resource).form(listener);
                break;
            }
        }
        if (!found) {
            listener.onError(10004, "formZigbeeNetwork, resource ZigbeeNetworkResource not found");
        }
    }

    public void leaveZigbeeNetwork(GWListener listener) {
        boolean found = false;
        for (IGWResource resource:getResourceList().values()) {
            if (resource instanceof ZigbeeNetworkResource) {
                found = true;
                ((ZigbeeNetworkResource)resource).leave(listener);
                break;
            }
        }
        if (!found) {
            listener.onError(10004, "leaveZigbeeNetwork, resource ZigbeeNetworkResource not found");
        }
    }

    /**
     * openTime goes to open unchanged; no range check is made here.
     */
    public void openZigbeeNetwork(int openTime, GWListener listener) {
        boolean found = false;
        for (IGWResource resource:getResourceList().values()) {
            if (resource instanceof ZigbeeNetworkResource) {
                found = true;
                ((ZigbeeNetworkResource)resource).open(openTime, listener);
                break;
            }
        }
        if (!found) {
            listener.onError(10004, "openZigbeeNetwork, resource ZigbeeNetworkResource not found");
        }
    }

    public void closeZigbeeNetwork(GWListener listener) {
        boolean found = false;
        for (IGWResource resource:getResourceList().values()) {
            if (resource instanceof ZigbeeNetworkResource) {
                found = true;
                ((ZigbeeNetworkResource)resource).close(listener);
                break;
            }
        }
        if (!found) {
            listener.onError(10004, "closeZigbeeNetwork, resource ZigbeeNetworkResource not found");
        }
    }
}
