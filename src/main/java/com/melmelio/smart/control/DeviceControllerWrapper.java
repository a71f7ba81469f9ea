/*
 * Sends property writes for one Device through whichever controller suits its current link,
 * connecting on demand and disconnecting once writes go idle. write and writeWithMeshId choose the
 * controller in a runnable on the main looper and record it in currentBluefiController. They then
 * either write at once, or queue the write by property id and connect with this wrapper as
 * listener; onConnected then sends the queue. A single pending disconnect() on mHandler is
 * replaced by each write. disconnect and clearPendingDisconnect both cancel it, drop queued writes
 * and unregister, but only disconnect closes the link.
 */
package com.melmelio.smart.control;

import android.os.Handler;
import android.os.Looper;

import com.melmelio.core.DeviceController;
import com.melmelio.core.DeviceManager;
import com.melmelio.core.DeviceScanner;
import com.melmelio.core.impl.BluefiController;
import com.melmelio.core.impl.MeshController;
import com.melmelio.core.impl.TelinkMeshController;
import com.melmelio.core.model.BluefiDevice;
import com.melmelio.core.model.Device;
import com.melmelio.smart.control.common.Log;
import com.melmelio.smart.control.util.DeviceUtils;

import java.util.HashMap;
import java.util.Map;

public class DeviceControllerWrapper implements DeviceController.DeviceListener {
    /**
     * Milliseconds before the idle disconnect() runs after a write had to queue and wait for a
     * connection; onConnected replaces it with WRITE_TIMEOUT once the queue is sent.
     */
    private static final long CONNECT_TIMEOUT = 20000;
    /**
     * Milliseconds the link stays open after the latest write on a connected controller before
     * disconnect() runs.
     */
    private static final long WRITE_TIMEOUT = 3000;

    /**
     * Built without a Looper argument, so it posts to the looper of the thread that created the
     * wrapper; it only ever holds the delayed disconnect() runnable, which is why
     * removeCallbacksAndMessages(null) serves to cancel it.
     */
    private final Handler mHandler;
    /**
     * Writes waiting for a connection, keyed by property id: a second write of the same property
     * before connecting replaces the first, and entries are later sent in HashMap order, not call
     * order.
     */
    private HashMap<String, Object[]> mQueue;

    private Device mDevice;
    private DeviceController.DeviceListener mListener;

    /**
     * Set by write() when a mesh device is routed through its gateware controller; onConnected()
     * reads it only when no controller is recorded.
     */
    private boolean isMeshControlledByGateware = false;
    /**
     * Controller chosen by the latest posted write; disconnect(), clearPendingDisconnect(),
     * onConnected() and onDisconnected() use it instead of asking DeviceManager again.
     */
    private DeviceController currentBluefiController;

    DeviceControllerWrapper(final Device device, final DeviceController.DeviceListener listener) {
        mHandler = new Handler();
        mDevice = device;
        mListener = listener;
        mQueue = new HashMap<>();
    }

    public Device getDevice() {
        return mDevice;
    }

    public void setDevice(Device device) {
        mDevice = device;
    }

    /**
     * The choice of controller, the queue and the timer are all handled in a runnable posted to
     * the main looper, so callers on any thread get the same ordering.
     */
    public void write(final String propertyId, final Object... values) {
        Handler handler = new Handler(Looper.getMainLooper());
        // Reset before posting; run() then records the controller it uses, for disconnect() and
        // onConnected().
        currentBluefiController = null;
        handler.post(new Runnable() {

            @Override
            public void run() {
                DeviceController controller = DeviceManager.getInstance().getController(mDevice, false);
                // Cancels the idle disconnect left by an earlier write; every path below that
                // keeps the link open posts a new one.
                mHandler.removeCallbacksAndMessages(null);
                isMeshControlledByGateware = false;
                // The cast relies on DeviceManager returning a BluefiController for a
                // BluefiDevice; getOptimalController then picks which of its links carries the
                // write.
                if (controller != null && mDevice instanceof BluefiDevice) {
                    controller = ((BluefiController) controller).getOptimalController();
                } else if (controller instanceof MeshController) {
                    // In the test below && binds tighter than ||: with Bluetooth on, the gateware
                    // is chosen only if neither controller.getDevice() nor mDevice is linked by
                    // scan, and in every case the controller's device must be linked by gateware
                    // scan.
                    MeshController meshController = ((MeshController)controller);
                    // Use the gateware when Bluetooth is off or the device is not reachable by scan
                    if ((!DeviceScanner.getInstance().isBluetoothOn() || !controller.getDevice().getLinkedByScan() && !mDevice.getLinkedByScan())
                            && controller.getDevice().getIsLinkedByGatewareScan()) {
                        if (meshController.getGatewareController() != null) {
                            controller = (DeviceController)meshController.getGatewareController();
                            isMeshControlledByGateware = true;
                        } else {
                            // The mesh controller itself stays selected and is used below.
                            Log.e(getClass().getName(), "Device linked by gateware but GATEWARECONTROLLER NOT FOUND  device = " + controller.getDevice());
                        }
                    }
                } else if (controller != null && mDevice.isGatewareControllable()) {
                    controller.write(propertyId, values);
                    return;
                }
                if (controller==null) {
                    Log.e(getClass().getName(), "No controller found for property  " + propertyId);
                    return;
                }
                currentBluefiController = controller;
                // Example: a connected controller gets the write now and a 3000 ms timer;
                // otherwise the write is queued and the timer is 20000 ms.
                long timeout = CONNECT_TIMEOUT;
                if (controller.isConnected())
                {
                    controller.write(propertyId, values);
                    timeout = WRITE_TIMEOUT;
                }
                else if ( controller.isConnecting() )
                {
                    // connect() is not called again while a connection is in progress; the write
                    // waits in the queue for onConnected.
                    mQueue.put( propertyId, values );
                }
                else
                {
                    mQueue.put( propertyId, values );
                    // Registered before connect() so the onConnected callback that sends mQueue
                    // reaches this wrapper.
                    controller.registerDeviceListener(DeviceControllerWrapper.this);
                    controller.connect();
                }
                // If onConnected arrives first it replaces this timer with a WRITE_TIMEOUT one.
                mHandler.postDelayed(new Runnable() { public void run() { disconnect(); }}, timeout);
            }
        });
    }

    /**
     * Mesh devices reachable by scan or mesh while the mesh is active use a clone of the connected
     * TelinkMeshController set to this device; otherwise a BluefiController whose optimal own
     * controller is still a BluefiController sends the value over Wi-Fi.
     */
    void writeWithMeshId(final short meshId, final String propertyId, final Object... values) {
        Handler handler = new Handler(Looper.getMainLooper());
        currentBluefiController = null;
        handler.post(new Runnable() {
            @Override
            public void run() {
                DeviceController controller = DeviceManager.getInstance().getController(mDevice, false);
                mHandler.removeCallbacksAndMessages(null);
                isMeshControlledByGateware = false;
                if (DeviceUtils.isMeshDevice(mDevice)) {
                    if ((mDevice.getLinkedByScan() || mDevice.getLinkedByMesh()) && DeviceManager.getInstance().isMeshActivated()) {
                        TelinkMeshController meshController = DeviceManager.getInstance().getConnectedController().clone();
                        controller = meshController;
                        meshController.setDevice(mDevice);
                    } else {
                        if (controller instanceof BluefiController) {
                            controller = ((BluefiController) controller).getOptimalOwnController();

                            if  (controller instanceof BluefiController) {
                                ((BluefiController) controller).handlePropertyUpdateViaWifiForMeshId(meshId, propertyId, values);
                                // This Wi-Fi path returns before any controller is recorded or any
                                // disconnect is scheduled.
                                return;
                            }
                        }
                    }
                }

                if (controller instanceof MeshController) {
                    MeshController meshController = ((MeshController) controller);
                    // Unlike write(), the gateware is taken whenever the mesh controller is
                    // neither connected nor connecting, without checking Bluetooth or scan state,
                    // and isMeshControlledByGateware stays false.
                    if (meshController.getGatewareController() != null && !controller.isConnected() && !controller.isConnecting()){
                        controller = (DeviceController) meshController.getGatewareController();
                    }
                }

                if (controller == null) {
                    Log.e(getClass().getName(), "No controller found for property  " + propertyId);
                    return;
                }
                currentBluefiController = controller;
                // The mesh id is set on the controller before the write or queued writes it applies to.
                if (controller instanceof TelinkMeshController) {
                    ((TelinkMeshController)controller).setMeshId(meshId);
                }
                long timeout = CONNECT_TIMEOUT;
                if (controller.isConnected()) {
                    controller.write(propertyId, values);
                    timeout = WRITE_TIMEOUT;
                } else if ( controller.isConnecting() ) {
                    mQueue.put( propertyId, values );
                } else {
                    mQueue.put( propertyId, values );
                    controller.registerDeviceListener(DeviceControllerWrapper.this);
                    controller.connect();
                }
                mHandler.postDelayed(new Runnable() { public void run() { disconnect(); }}, timeout);
            }
        });
    }

    /**
     * Falls back to DeviceManager's controller when no write recorded one; queued writes are
     * dropped unsent.
     */
    public void disconnect() {
        DeviceController controller = currentBluefiController;
        if (controller == null) {
            controller = DeviceManager.getInstance().getController(mDevice, false);
        }
        mHandler.removeCallbacksAndMessages(null);
        mQueue.clear();
        if (controller == null) {
            return;
        }
        controller.unregisterDeviceListener(DeviceControllerWrapper.this);
        // For a mesh device while the mesh is enabled, the listener is only unregistered: the link
        // stays up and mListener hears nothing. Otherwise disconnect(true) closes it and mListener
        // gets onDisconnected with an empty status array.
        if ((!DeviceUtils.isMeshDevice(mDevice) || !DeviceManager.getInstance().isMeshEnabled())) {
            controller.disconnect(true);
            if (mListener != null) {
                mListener.onDisconnected(controller);
            }
        }
    }

    /**
     * Does the same cleanup as disconnect() but leaves the connection open and notifies no one.
     */
    public void clearPendingDisconnect() {
        DeviceController controller = currentBluefiController;
        if (controller == null) {
            controller = DeviceManager.getInstance().getController(mDevice, false);
        }
        mHandler.removeCallbacksAndMessages(null);
        mQueue.clear();
        if (controller != null) {
            controller.unregisterDeviceListener(DeviceControllerWrapper.this);
        }
    }

    /**
     * With an empty queue nothing is written, mListener is not told and the CONNECT_TIMEOUT
     * disconnect from write() keeps running.
     */
    @Override
    public void onConnected(DeviceController controller) {
        mDevice.cancelScanCheck();
        for (Map.Entry<String, Object[]> entry : mQueue.entrySet()) {
            if (currentBluefiController != null) {
                currentBluefiController.write(entry.getKey(), entry.getValue());
            } else {
                DeviceController deviceController = DeviceManager.getInstance().getController(mDevice, false);
                if (deviceController instanceof MeshController && isMeshControlledByGateware) {
                    MeshController meshController = ((MeshController) deviceController);
                    if (meshController.getGatewareController() != null){
                        // This reassigns the parameter, so mListener is also handed the gateware
                        // controller.
                        controller = (DeviceController) meshController.getGatewareController();
                    } else {
                        controller = deviceController;
                    }
                }

                controller.write(entry.getKey(), entry.getValue());
            }
            // Inside the loop, so mListener.onConnected runs once per queued write.
            if (mListener != null) {
                mListener.onConnected(controller);
            }
            mHandler.removeCallbacksAndMessages(null);
            // Restarted for each entry, so the link closes WRITE_TIMEOUT ms after the last queued
            // write is sent.
            mHandler.postDelayed(new Runnable() { public void run() { disconnect(); }}, WRITE_TIMEOUT);
        }
        mQueue.clear();
    }

    @Override
    public void onMtuChanged(int mtu, int status) {

    }

    /**
     * onWrite, onRead and onChange are passed to mListener unchanged when one is set.
     */
    @Override
    public void onWrite(DeviceController controller, String propertyId, Object... values) {
        if (mListener != null) {
            mListener.onWrite(controller, propertyId, values);
        }
    }

    @Override
    public void onRead(DeviceController controller, String propertyId, Object... values) {
        if (mListener != null) {
            mListener.onRead(controller, propertyId, values);
        }
    }

    @Override
    public void onChange(DeviceController controller, String propertyId, Object... values) {
        if (mListener != null) {
            mListener.onChange(controller, propertyId, values);
        }
    }

    /**
     * Unregisters from the controller this wrapper listened on, leaving the timer and queue as
     * they are, then forwards the status; for non-Bluefi devices DeviceManager must still return a
     * controller for mDevice.
     */
    @Override
    public void onDisconnected(DeviceController controller, final int... status) {
        if (mDevice.isBluefiDevice()){
            if (currentBluefiController != null) {
                currentBluefiController.unregisterDeviceListener(DeviceControllerWrapper.this);
            }
        } else {
            DeviceController mainController = DeviceManager.getInstance().getController(mDevice, false);
            mainController.unregisterDeviceListener(DeviceControllerWrapper.this);
        }
        if (mListener != null) {
            mListener.onDisconnected(controller, status);
        }
    }

}
