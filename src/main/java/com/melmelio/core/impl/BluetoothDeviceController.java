/*
 * Base for Bluetooth controllers that resolves the model Device's BLE address to an Android
 * BluetoothDevice through the adapter. It also caches that device's hardware address bytes in
 * reverse order, and setBluetoothDevice updates both fields together.
 */
package com.melmelio.core.impl;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import com.melmelio.bluetooth.BluetoothManagerCompat;
import com.melmelio.core.DeviceController;
import com.melmelio.core.SingletonApplication;
import com.melmelio.core.model.Device;
import com.melmelio.core.util.ByteUtils;
import com.melmelio.core.util.HardwareUtils;

public abstract class BluetoothDeviceController extends DeviceController {

    protected BluetoothDevice mBluetoothDevice;
    byte[] reversedHardwareAddress;

    BluetoothDeviceController(Device device) {
        super(device);

        BluetoothAdapter bluetoothAdapter = BluetoothManagerCompat.getAdapter(SingletonApplication.INSTANCE.getApplicationContext());
        if (device.getBleAddress() != null) {
            setBluetoothDevice(bluetoothAdapter.getRemoteDevice(device.getBleAddress()));
        } else {
            setBluetoothDevice(null);
        }
    }

    public BluetoothDevice getBluetoothDevice() {
        return mBluetoothDevice;
    }

    public boolean isDirectConnection() {
        // Dereferences mBluetoothDevice, so a device must be set first. Returns true when that
        // device is the one named by the stored BLE address.
        return mBluetoothDevice.getAddress().equals(getDevice().getBleAddress());
    }

    public void setBluetoothDevice(BluetoothDevice bluetoothDevice) {
        this.mBluetoothDevice = bluetoothDevice;
        // When null is passed, the device is cleared but reversedHardwareAddress keeps its earlier
        // value.
        if (bluetoothDevice != null) {
            this.reversedHardwareAddress = ByteUtils.reverse(HardwareUtils.getAddress(bluetoothDevice.getAddress()));
        }
    }

    public byte[] getReversedHardwareAddress() {
        return reversedHardwareAddress;
    }
}
