/*
 * Implements the DeviceController.DeviceListener callbacks with empty bodies, so a subclass can
 * override just the callbacks it needs.
 */
package com.melmelio.smart.control;

import com.melmelio.core.DeviceController;

public class SimpleDeviceListener implements DeviceController.DeviceListener{
    @Override
    public void onChange(final DeviceController controller, final String attribute, final Object... value) {
    }

    @Override
    public void onRead(final DeviceController controller, final String attribute, final Object... value) {
    }

    @Override
    public void onWrite(final DeviceController controller, final String attribute, final Object... value) {
    }

    /**
     * Unlike the other callbacks, this one receives only the MTU and a status code, with no
     * controller.
     */
    @Override
    public void onMtuChanged(int mtu, int status) {

    }

    @Override
    public void onConnected(final DeviceController controller) {
    }

    @Override
    public void onDisconnected(final DeviceController controller, final int... statusCodes) {
    }
}
