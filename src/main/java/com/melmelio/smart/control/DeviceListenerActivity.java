/*
 * Gives activities a DeviceController.DeviceListener whose five event callbacks do nothing, so a
 * subclass overrides only the events it handles. It extends ToolbarActivity and stays abstract,
 * and onMtuChanged is not given a body here.
 */
package com.melmelio.smart.control;

import com.melmelio.core.DeviceController;

public abstract class DeviceListenerActivity extends ToolbarActivity implements DeviceController.DeviceListener {

    @Override
    public void onConnected(final DeviceController controller) {
        // Placeholder
    }

    @Override
    public void onDisconnected(final DeviceController controller, final int... status) {
        // Placeholder
    }

    @Override
    public void onWrite(final DeviceController controller, final String propertyId, final Object... value) {
        // Placeholder
    }

    @Override
    public void onRead(final DeviceController controller, final String propertyId, final Object... value) {
        // Placeholder
    }

    @Override
    public void onChange(final DeviceController controller, final String propertyId, final Object... value) {
        // Placeholder
    }

}
