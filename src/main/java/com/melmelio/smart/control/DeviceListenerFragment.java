/*
 * Lets fragments take device controller events and override only those they need. onMtuChanged has
 * no body here, and Fragment does not supply one, so a concrete subclass must implement it; each
 * callback receives the controller that raised the event.
 */
package com.melmelio.smart.control;

import androidx.fragment.app.Fragment;

import com.melmelio.core.DeviceController;

/**
 * <p>Base Fragment which implements DeviceController.DeviceListener with empty callbacks.
 */
public abstract class DeviceListenerFragment extends Fragment implements DeviceController.DeviceListener {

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
