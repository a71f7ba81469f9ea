/*
 * Declares a bridge that other devices are reached through: connecting and disconnecting, its
 * connection state, the set of devices behind it, and forming, leaving, opening and closing a
 * Zigbee network.
 */
package com.melmelio.gateware.resource.device;

import com.melmelio.gateware.resource.GWListener;
import com.melmelio.gateware.resource.connection.ConnectionState;
import com.melmelio.gateware.resource.zigbee.ZigbeeNetworkState;

import java.util.Set;

/**
 * A bridge that other devices are reached through.
 */
public interface IBridgeDevice extends IGWHardwareDevice {

    void connect(GWListener listener);

    void disconnect(GWListener listener);

    ConnectionState getConnectionState();

    /**
     * @return the devices reached through this bridge
     */
    Set<IGWDevice> getDevices();

    /**
     * Check this before calling the Zigbee network methods below.
     */
    boolean supportsZigbeeNetwork();

    ZigbeeNetworkState getZigbeeNetworkState();

    void formZigbeeNetwork(GWListener listener);

    void leaveZigbeeNetwork(GWListener listener);

    void openZigbeeNetwork(int openTime, GWListener listener);

    void closeZigbeeNetwork(GWListener listener);
}
