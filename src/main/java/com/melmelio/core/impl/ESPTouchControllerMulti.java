/*
 * Variant of ESPTouchController that treats the device as always connected: connect does nothing,
 * isConnected returns true, and the constructor sets the connection flags to connected and not
 * connecting.
 */
package com.melmelio.core.impl;

import com.melmelio.core.model.Device;

public class ESPTouchControllerMulti extends ESPTouchController implements GatewareControllerInterface, GatewareControllable {

    @Override
    public void connect() {
        // Do nothing
    }

    @Override
    public boolean isConnected() {
        return true;
    }

    public ESPTouchControllerMulti(Device device) {
        super(device);
        this.device = device;
        device.setmController(this);
        gatewareController = new GatewareController(device);
        mConnected = true;
        mConnecting = false;
    }

}
