/*
 * Connects to a BLE device through the BluetoothGattManager singleton and turns GATT connection
 * events into the controller's onConnected and onDisconnected calls. connectInternal registers
 * this controller as a callback and asks the scanner to stop scanning and connect. When the link
 * comes up, a main-thread timeout is armed and service discovery is requested.
 * onServicesDiscovered then cancels the timeout, restores the scan and reports the connection. The
 * timeout, a failed discovery and a dropped link each go through disconnectInternal and then
 * onDisconnected.
 */
package com.melmelio.core.impl;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothProfile;
import android.os.Handler;
import android.os.Looper;

import com.melmelio.bluetooth.BluetoothManagerCompat;
import com.melmelio.core.DeviceScanner;
import com.melmelio.core.bluetooth.BluetoothGattManager;
import com.melmelio.core.model.Device;
import com.melmelio.core.util.DeviceUtils;
import com.melmelio.smart.control.common.Log;

public abstract class BluetoothGattController extends BluetoothDeviceController implements BluetoothGattManager.Callback {

    /**
     * These are the discovery windows chosen in onConnectionStateChange; once the window passes,
     * disconnectOnTimeout fires.
     */
    private static final int MESH_TIMEOUT = 8 * 1000; // 8s
    private static final int DISCOVERED_TIMEOUT = 20 * 1000; // 20s
    private static final int GATT_CONN_TIMEOUT = 8;
    /**
     * The handler is bound to the main looper, so the timeout runnable runs on the main thread
     * whatever thread delivers the GATT callbacks.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    BluetoothGattManager mBluetoothGattManager;

    /**
     * Fires only if services are not discovered in time. It tears the link down and reports status
     * -1.
     */
    private Runnable disconnectOnTimeout = new Runnable() {
        @Override
        public void run() {
            Log.e("BluetoothGattController", "Failed to discover service !!!!! hardwareAddress = "
                    + mBluetoothDevice.getAddress());
            disconnectInternal();
            onDisconnected(-1);
        }
    };

    BluetoothGattController(final Device device) {
        super(device);
    }

    /**
     * Registers on the gatt manager and lets the scanner stop the BLE scan before connecting.
     */
    @Override
    public synchronized void connectInternal() {

        // The callback is registered before the connection starts, so events for this device are
        // delivered to this controller.
        mBluetoothGattManager = BluetoothGattManager.getInstance(mContext);
        mBluetoothGattManager.registerCallback(this);

        DeviceScanner.getInstance().stopBLEScanThenConnect(mBluetoothGattManager, mBluetoothDevice);
    }

    @Override
    public synchronized void disconnectInternal() {

        // Cancelling first stops a pending timeout from firing a second disconnect after this one.
        mHandler.removeCallbacks(disconnectOnTimeout);
        if (mBluetoothGattManager != null && mBluetoothDevice != null) {
            if (DeviceScanner.getInstance().getBleScanner() != null) {
                DeviceScanner.getInstance().getBleScanner().removeScanFromMap(mBluetoothDevice.getAddress());
            }
            mBluetoothGattManager.disconnect(mBluetoothDevice);
            // mConnected is cleared only when both the manager and the device exist; otherwise the
            // flag keeps its value.
            mConnected = false;
        }
    }

    @Override
    protected void prepareConnect() {
        /* Release any previous gatt instance if needed */
        if (mBluetoothGattManager != null && mBluetoothDevice != null) {
            mBluetoothGattManager.close(mBluetoothDevice);
        }
    }

    /* *********************************************** BluetoothGattManager.Callback */

    @Override
    public void onConnectionStateChange(final BluetoothGatt gatt,
                                        final int status,
                                        final int newState) {
        // Events for other devices, and any event while no device is set, are ignored.
        if (mBluetoothDevice == null || !gatt.getDevice().equals(mBluetoothDevice)) {
            Log.e("BluetoothGattController", "onConnectionStateChange() BluetoothDeviceController.mBluetoothDevice : "
                    + mBluetoothDevice + " not equals to given BluetoothGatt device  " + gatt.getDevice());
            return;
        }
        if (newState == BluetoothProfile.STATE_CONNECTED && status == BluetoothGatt.GATT_SUCCESS) {
            // Passing null clears every pending runnable on this handler, including a timeout
            // armed by an earlier connection.
            mHandler.removeCallbacksAndMessages(null);
            int timeout = DISCOVERED_TIMEOUT;
            if (DeviceUtils.isMeshDevice(mDevice)) {
                timeout = MESH_TIMEOUT;
            }
            try {
                // Blocks the thread delivering this callback for 600 ms before the timeout is
                // armed and discovery is requested.
                Thread.sleep(600);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            // For example, a mesh device that has not reported its services 8 s after this point
            // is disconnected by disconnectOnTimeout with status -1.
            mHandler.postDelayed(disconnectOnTimeout, timeout);

            if (mBluetoothGattManager == null) {
                return;
            }
            this.mBluetoothGattManager.discoverServices(mBluetoothDevice);
        } else if (newState == BluetoothProfile.STATE_DISCONNECTED && status == BluetoothGatt.GATT_SUCCESS) {
            disconnectInternal();
            onDisconnected(status);
        } else if (status == GATT_CONN_TIMEOUT) {
            Log.e("BluetoothGattController", "GATT_CONN_TIMEOUT ! hardwareAddress = " + mBluetoothDevice.getAddress());
            disconnectInternal();
            onDisconnected(status);
        } else if (status == 22) {
            /* GATT_CONN_TERMINATE_LOCAL_HOST */
            Log.e("BluetoothGattController", "onConnectionStateChange() status = GATT_CONN_TERMINATE_LOCAL_HOST !");
            disconnectInternal();
            onDisconnected(status);
        } else {

            // Any other combination, including a connected state with a non-success status, is
            // treated as a disconnection.
            disconnectInternal();
            onDisconnected(status);
        }

        // Whichever branch ran above, a disconnected state also cancels the timeout and closes the
        // GATT for this device.
        if (newState == BluetoothProfile.STATE_DISCONNECTED) {
            mHandler.removeCallbacks(disconnectOnTimeout);
            mBluetoothGattManager.close(mBluetoothDevice);
        }
    }

    /**
     * need to restore Ble Scan, previously stopped when connecting a device
     *
     * @param gatt   bluetooth gatt
     * @param status gatt status
     */
    @Override
    public void onServicesDiscovered(final BluetoothGatt gatt, final int status) {

        if (mBluetoothDevice == null) {
            // Rebuilds the device from the stored BLE address before the comparison below. If that
            // address is null, the device stays null and the check below drops the event.
            updateBluetoothDevice();
        }

        if (!gatt.getDevice().equals(mBluetoothDevice)) {
            return;
        }

        if (DeviceScanner.getInstance().isCurrentBLEScanner()) {
            DeviceScanner.getInstance().restoreBLEScanAfterConnect();
        }

        // Cancels the discovery timeout on both success and failure.
        mHandler.removeCallbacksAndMessages(null);

        if (status == BluetoothGatt.GATT_SUCCESS) {
            onConnected();
        } else {
            disconnectInternal();
            onDisconnected(status);
        }
    }

    /**
     * No-op defaults for the remaining GATT events.
     */
    @Override
    public void onCharacteristicRead(final BluetoothGatt gatt,
                                     final BluetoothGattCharacteristic characteristic,
                                     final int status) {
    }

    @Override
    public void onCharacteristicWrite(final BluetoothGatt gatt,
                                      final BluetoothGattCharacteristic characteristic,
                                      final int status) {
    }

    @Override
    public void onCharacteristicChanged(final BluetoothGatt gatt,
                                        final BluetoothGattCharacteristic characteristic) {
    }

    @Override
    public void onCharacteristicNotification(final BluetoothGatt gatt,
                                             final BluetoothGattDescriptor descriptor,
                                             final int status) {
    }

    public void updateBluetoothDevice() {

        if (getDevice().getBleAddress() == null) {
            Log.e(getClass().getName(), "updateBluetoothDevice() BLE address is null  " +
                    "current mBluetoothDevice :" + mBluetoothDevice);
            return;
        }

        // Keeps the existing object when the address already matches, so reversedHardwareAddress
        // is recomputed only when the address changes.
        if (mBluetoothDevice != null && mBluetoothDevice.getAddress().equals(getDevice().getBleAddress())) {
            return;
        }

        BluetoothAdapter bluetoothAdapter = BluetoothManagerCompat.getAdapter(mContext);
        setBluetoothDevice(bluetoothAdapter.getRemoteDevice(getDevice().getBleAddress()));
    }
}
