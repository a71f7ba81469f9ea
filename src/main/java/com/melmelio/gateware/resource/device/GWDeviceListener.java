package com.melmelio.gateware.resource.device;

/**
 * Told by the manager, on the main thread, when its device list changes.
 */
public interface GWDeviceListener {

    void onDeviceAdded(IGWDevice device);

    void onDeviceRemoved(IGWDevice device);

    /**
     * The device's state or one of its resources changed.
     */
    void onDeviceUpdate(IGWDevice device);
}
