/*
 * Base for controllers that talk to a device over a Bluetooth socket through a
 * BluetoothSocketManager owned by this controller. connectInternal creates, registers and connects
 * the manager, and disconnectInternal unregisters, closes and drops it. The listener callbacks
 * forward connection changes for this device to onConnected and onDisconnected.
 */
package com.melmelio.core.impl;

import android.bluetooth.BluetoothSocket;

import com.melmelio.core.bluetooth.BluetoothSocketCharacteristic;
import com.melmelio.core.bluetooth.BluetoothSocketManager;
import com.melmelio.core.model.Device;

import java.io.IOException;

abstract class BluetoothSocketController extends BluetoothDeviceController
        implements BluetoothSocketManager.BluetoothSocketListener {

    BluetoothSocketManager mBluetoothSocketManager;

    BluetoothSocketController(final Device device) {
        super(device);
    }

    @Override
    public void connectInternal() {

        // While a manager exists, further connect calls do nothing; disconnectInternal must clear
        // it first.
        if (mBluetoothSocketManager == null) {
            try {
                mBluetoothSocketManager = new BluetoothSocketManager(mContext, mBluetoothDevice);
                mBluetoothSocketManager.registerBluetoothSocketListener(this);
                mBluetoothSocketManager.connect();
            } catch (final IOException e) {
                /* Cannot connect */
                onDisconnected(-1);
            }
        }
    }

    @Override
    public void disconnectInternal() {
        /* Disconnect the current bluetooth socket */
        if (mBluetoothSocketManager != null) {
            mBluetoothSocketManager.unregisterBluetoothSocketListener(this);
            mBluetoothSocketManager.close();
            // Clearing the field lets the next connectInternal build a new manager. It also makes
            // writes in subclasses stop at their null check.
            mBluetoothSocketManager = null;
        }
    }

    /* *********************************************** BluetoothSocketListener */

    @Override
    public void onConnected(final BluetoothSocket socket) {

        // Events from sockets connected to other devices are ignored.
        if (!mBluetoothDevice.equals(socket.getRemoteDevice())) {
            return;
        }

        onConnected();
    }

    @Override
    public void onCharacteristicRead(final BluetoothSocket socket,
                                     final BluetoothSocketCharacteristic characteristic) {
    }

    @Override
    public void onCharacteristicWrite(final BluetoothSocket socket,
                                      final BluetoothSocketCharacteristic characteristic) {
    }

    @Override
    public void onDisconnected(final BluetoothSocket socket) {

        if (!mBluetoothDevice.equals(socket.getRemoteDevice())) {
            return;
        }

        // A lost socket carries no status, so -1 is reported.
        onDisconnected(-1);
    }
}
