/*
 * Keeps one DeviceControllerWrapper per device, created on the first write and sharing the
 * listener given to the constructor. Lookups match devices with equals and refresh the wrapper's
 * stored Device to the caller's instance. disconnect tears down and forgets every wrapper, so the
 * next write starts a new one.
 */
package com.melmelio.smart.control;

import com.melmelio.core.DeviceController;
import com.melmelio.core.DeviceManager;
import com.melmelio.core.model.Device;
import com.melmelio.smart.control.common.Log;

import java.util.concurrent.CopyOnWriteArrayList;

class DeviceControlHelper {
    private static final String TAG = DeviceControlHelper.class.getSimpleName();

    /**
     * The copy-on-write list lets the loops below iterate while other calls add or clear wrappers.
     */
    private CopyOnWriteArrayList<DeviceControllerWrapper> mWrappers;
    private DeviceController.DeviceListener mListener;

    DeviceControlHelper(DeviceController.DeviceListener listener) {
        mListener = listener;
        mWrappers = new CopyOnWriteArrayList<>();
    }

    /**
     * Returns false when no wrapper exists for the device, or when DeviceManager returns no
     * controller for it; the missing-controller case is also logged.
     */
    boolean isConnecting(Device device) {
        DeviceControllerWrapper wrapper = getWrapper(device);
        if (wrapper == null){
            return false;
        } else {
            boolean isConnecting = false;
            DeviceController controller = DeviceManager.getInstance().getController(wrapper.getDevice(),
                    false);
            if (controller == null) {
                Log.e(getClass().getName(), "controller is null for device " + wrapper.getDevice());
            } else {
                isConnecting = controller.isConnecting();
            }

            return ((wrapper != null) && isConnecting);
        }
    }

    /**
     * Creates and keeps a wrapper on first use, then delegates the write to it; writeWithMeshId
     * follows the same steps.
     */
    public void write(Device device, String key, Object... value) {
        DeviceControllerWrapper wrapper = getWrapper(device);

        if (wrapper == null) {
            wrapper = new DeviceControllerWrapper(device, mListener);
            mWrappers.add(wrapper);
        }

        wrapper.write(key, value);
    }

    void writeWithMeshId(Device device, short meshId, String key, Object... value) {
        DeviceControllerWrapper wrapper = getWrapper(device);

        if (wrapper == null) {
            wrapper = new DeviceControllerWrapper(device, mListener);
            mWrappers.add(wrapper);
        }

        wrapper.writeWithMeshId(meshId, key, value);
    }

    public void disconnect() {
        for (DeviceControllerWrapper wrapper : mWrappers) {
            wrapper.disconnect();
        }

        // Cleared after disconnecting, so getWrapper returns null until the next write.
        mWrappers.clear();
    }

    public DeviceControllerWrapper getWrapper(Device device) {
        for (DeviceControllerWrapper wrapper : mWrappers) {
            if (wrapper.getDevice().equals(device)) {
                // Replaces the stored Device with the caller's equal instance, so the wrapper
                // works with the latest object.
                wrapper.setDevice(device);
                return wrapper;
            }
        }

        return null;
    }

    public void clearAllPendingDisconnect() {
        for (DeviceControllerWrapper wrapper : mWrappers) {
            wrapper.clearPendingDisconnect();
        }
    }
}
