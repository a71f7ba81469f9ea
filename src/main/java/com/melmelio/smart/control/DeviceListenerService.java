/*
 * Base for Android services that listen to device controllers: the connection and property
 * callbacks do nothing until overridden. A concrete service still has to implement onMtuChanged as
 * well as onBind, which Service leaves abstract.
 */
package com.melmelio.smart.control;

import android.app.Service;

import com.melmelio.core.DeviceController;

public abstract class DeviceListenerService extends Service implements DeviceController.DeviceListener {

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
