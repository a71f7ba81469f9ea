/*
 * Keeps one BluetoothGatt per device, serves as the GATT callback for every one of them, and
 * forwards each callback to the registered Callback listeners. Reads, writes and notification
 * toggles for all devices go into one shared FIFO. Only its head is sent to the stack, and the
 * read, write and descriptor-write callbacks pop that head and start the next entry, so at most
 * one queued request is in flight. A head the stack cannot run is dropped and the next one is
 * tried. Disconnect events and close also clear this device's head and move the queue on.
 * Listeners are cast to DeviceController, so each one must be of that type.
 */
package com.melmelio.core.bluetooth;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;

import com.melmelio.bluetooth.BluetoothManagerCompat;
import com.melmelio.core.DeviceController;
import com.melmelio.core.impl.Protocol;
import com.melmelio.smart.control.common.Log;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.NoSuchElementException;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

public class BluetoothGattManager extends BluetoothGattCallback {

    /**
     * Standard Client Characteristic Configuration Descriptor; the notification operations write
     * their enable or disable value to it.
     */
    private static final UUID UUID_NOTIFICATION_DESCRIPTOR = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    /**
     * Process-wide instance created lazily by getInstance.
     */
    private static BluetoothGattManager sInstance;
    private Context mContext;

    /**
     * Mirrors the GATT callbacks the manager forwards; onCharacteristicNotification carries
     * descriptor-write results and onMtuChanged is passed no gatt, so listeners cannot tell which
     * device it came from.
     */
    public interface Callback {
        void onConnectionStateChange(BluetoothGatt gatt, int status, int newState);
        void onServicesDiscovered(BluetoothGatt gatt, int status);
        void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status);
        void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status);
        void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic);
        void onCharacteristicNotification(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status);
        void onMtuChanged(int mtu, int status);
    }

    /**
     * Copy-on-write, so registerCallback can remove entries while iterating and the dispatch loops
     * see a stable snapshot; registerCallback keeps at most one listener per device.
     */
    private final CopyOnWriteArrayList<BluetoothGattManager.Callback> mCallbacks;
    /**
     * Filled by connect and emptied by close; every per-device lookup scans it with device.equals.
     */
    private ArrayList<BluetoothGatt> mGatts;
    /**
     * Set only while gatt.disconnect() runs, so a nested disconnect of the same link is ignored.
     */
    private BluetoothGatt mDisconnecting;
    /**
     * Head is the operation currently in flight; every access runs under this object's monitor.
     */
    private LinkedList<BluetoothGattOperation> mQueue;

    private BluetoothGattManager(Context context) {
        mContext = context;
        mCallbacks = new CopyOnWriteArrayList<>();
        mGatts = new ArrayList<>();
        mQueue = new LinkedList<>();
    }

    /**
     * The application context is stored so the singleton holds no Activity; the argument is
     * ignored after the first call.
     */
    public static BluetoothGattManager getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new BluetoothGattManager(context.getApplicationContext());
        }
        return sInstance;
    }

    public void registerCallback(Callback callback) {

        // Throws ClassCastException unless the listener is a DeviceController.
        DeviceController deviceControllerRC = (DeviceController) callback;
        // Replaces an older listener for the same device: if controller X for device A is
        // registered and then Y for A, X is removed and only Y gets events.
        for (Callback monCallback: mCallbacks) {
            DeviceController deviceController = (DeviceController) monCallback;
            if (deviceController.getDevice().equals(deviceControllerRC.getDevice())) {
                mCallbacks.remove(monCallback);
                break;
            }
        }

        mCallbacks.add(callback);
    }

    public void unregisterCallback(Callback callback) {
        mCallbacks.remove(callback);
    }

    /**
     * Linear scan returning null when the device has no tracked gatt; device must not be null
     * because its equals is called.
     */
    public BluetoothGatt getBluetoothGatt(BluetoothDevice device) {
        for (int index =0 ; index < mGatts.size(); index++) {
            BluetoothGatt gatt = mGatts.get(index);
            if (gatt != null && device.equals(gatt.getDevice())) {
                return gatt;
            }
        }
        return null;
    }

    /**
     * Clears the GATT cache of the device through the hidden refresh() method.
     */
    public boolean refreshDeviceCache(BluetoothDevice device) {
        try {
            BluetoothGatt gatt = getBluetoothGatt(device);
            // refresh is looked up by reflection because it is hidden; with no tracked gatt, gatt
            // is null, the NullPointerException is caught and false is returned.
            Method localMethod = gatt.getClass().getMethod("refresh");
            if (localMethod != null) {
                boolean result = ((Boolean) localMethod.invoke(gatt)).booleanValue();
                return result;
            }
        } catch (Exception localException) {
            Log.e(this, "An exception occurred while refreshing device");
        }
        return false;
    }

    public boolean connect(BluetoothDevice device) {
        if (device == null) {
            Log.e(getClass().getName(), "connect() device is null ");
            return false;
        }
        // Discovery is stopped first because scanning competes with connection setup for the
        // radio.
        BluetoothManagerCompat.getAdapter(mContext).cancelDiscovery();
        BluetoothGatt gatt = getBluetoothGatt(device);
        // A tracked gatt is reused and reconnected instead of opening a second one for the same
        // device.
        if (gatt != null) {
            return gatt.connect();
        } else {
            // Direct connection (autoConnect false) with this manager as callback; the gatt is
            // tracked only when the stack returns one, and the add result is true.
            gatt = device.connectGatt(mContext, false, this);
            if (gatt != null) {
                return mGatts.add(gatt);
            }
        }
        return false;
    }

    /**
     * Returns false when connect has not created a gatt; results arrive through
     * onServicesDiscovered.
     */
    public boolean discoverServices(BluetoothDevice device) {
        BluetoothGatt gatt = getBluetoothGatt(device);
        if (gatt != null) {
            return gatt.discoverServices();
        }
        return false;
    }

    /**
     * The gatt object stays tracked so connect can reuse it; only close releases it. Asked again
     * while that link is being disconnected (its callback disconnects too), it does nothing.
     */
    public void disconnect(BluetoothDevice device) {
        BluetoothGatt gatt = getBluetoothGatt(device);
        if (gatt != null && gatt != mDisconnecting) {
            mDisconnecting = gatt;
            gatt.disconnect();
            mDisconnecting = null;
        }
    }

    /**
     * Once closed and untracked, a later connect creates a fresh gatt.
     */
    public void close(BluetoothDevice device) {
        BluetoothGatt gatt = getBluetoothGatt(device);
        if (gatt != null) {
            try {
                gatt.close();
                mGatts.remove(gatt);
                // Drops pending operations for this device only.
                synchronized (this) {
                    // Read before removal because the head is the request in flight. If it
                    // belonged to this device, its completion never arrives and the queue must be
                    // restarted here. If it belongs to another device, it is still running and
                    // must not be restarted. Example: [A-read, B-write, A-write] with close(A)
                    // leaves [B-write], and B-write is started.
                    boolean headRemoved = !mQueue.isEmpty() && device.equals(mQueue.getFirst().device);
                    for (Iterator<BluetoothGattOperation> it = mQueue.iterator(); it.hasNext(); ) {
                        if (device.equals(it.next().device)) {
                            it.remove();
                        }
                    }
                    if (headRemoved) {
                        performCharacteristic();
                    }
                }
            } catch (NullPointerException err) {
                err.printStackTrace();
            }
        }
    }

    /**
     * Same as the four-argument form with force false, so duplicates are rejected.
     */
    public boolean readCharacteristic(BluetoothDevice device, String serviceUuid, String characteristicUuid) {
        return readCharacteristic(device, serviceUuid, characteristicUuid, false);
    }

    @Deprecated
    public synchronized boolean readCharacteristic(BluetoothDevice device, String serviceUuid, String characteristicUuid, boolean force) {
        // UUID.fromString throws IllegalArgumentException on a malformed string, before anything
        // is queued.
        BluetoothGattOperation operation = new BluetoothGattOperation(device, serviceUuid, characteristicUuid);
        if (mQueue.contains(operation) == false || force) {
            // A non-empty queue means a request is in flight, so this one waits until the
            // callbacks drain the queue.
            if (mQueue.isEmpty() == false) {
                // Queue the operation for later
                return mQueue.add(operation);
            }
            if (mQueue.add(operation)) {
                return performCharacteristic();
            }
        }
        return false;
    }

    /**
     * Duplicates are judged by BluetoothGattOperation.equals; force adds one anyway. Returns true
     * whenever the operation is appended behind others, even if it later proves invalid. On an
     * empty queue it returns the start result instead; an invalid first operation is dropped and
     * false is returned with the queue empty again. Synchronized on the same monitor the callbacks
     * use.
     */
    public synchronized boolean readCharacteristic(BluetoothDevice device, UUID serviceUuid, UUID characteristicUuid, boolean force) {
        BluetoothGattOperation operation = new BluetoothGattOperation(device, serviceUuid, characteristicUuid);
        if (mQueue.contains(operation) == false || force) {
            if (mQueue.isEmpty() == false) {
                // Queue the operation for later
                return mQueue.add(operation);
            }
            if (mQueue.add(operation)) {
                return performCharacteristic();
            }
        }
        return false;
    }

    @Deprecated
    public boolean writeCharacteristic(BluetoothDevice device, String serviceUuid, String characteristicUuid, byte[] value) {
        return writeCharacteristic(device, serviceUuid, characteristicUuid, value, false);
    }

    @Deprecated
    public synchronized boolean writeCharacteristic(BluetoothDevice device, String serviceUuid, String characteristicUuid, byte[] value, boolean force) {
        BluetoothGattOperation operation = new BluetoothGattOperation(device, serviceUuid, characteristicUuid, value);
        if (mQueue.contains(operation) == false || force) {
            if (mQueue.isEmpty() == false) {
                // Queue the operation for later
                return mQueue.add(operation);
            }
            if (mQueue.add(operation)) {
                return performCharacteristic();
            }
        }
        return false;
    }

    /**
     * The payload is compared by content, so writing the same bytes to the same characteristic
     * while an identical write is still queued returns false unless force is set.
     */
    public synchronized boolean writeCharacteristic(BluetoothDevice device, UUID serviceUuid, UUID characteristicUuid, byte[] value, boolean force) {
        BluetoothGattOperation operation = new BluetoothGattOperation(device, serviceUuid, characteristicUuid, value);
        if (mQueue.contains(operation) == false || force) {
            if (mQueue.isEmpty() == false) {
                // Queue the operation for later
                return mQueue.add(operation);
            }
            if (mQueue.add(operation)) {
                return performCharacteristic();
            }
        }
        return false;
    }

    @Deprecated
    public boolean setCharacteristicNotification(BluetoothDevice device, String serviceUuid, String characteristicUuid, boolean enable) {
        return setCharacteristicNotification(device, serviceUuid, characteristicUuid, enable, false);
    }

    public boolean setCharacteristicNotification(BluetoothDevice device, UUID serviceUuid, UUID characteristicUuid, boolean enable) {
        return setCharacteristicNotification(device, serviceUuid, characteristicUuid, enable, false);
    }

    @Deprecated
    public synchronized boolean setCharacteristicNotification(BluetoothDevice device, String serviceUuid, String characteristicUuid, boolean enable, boolean force) {
        // The enable flag picks the operation type, which also decides the descriptor value
        // written later.
        final int type = enable ? BluetoothGattOperation.ENABLE_NOTIFICATION: BluetoothGattOperation.DISABLE_NOTIFICATION;
        BluetoothGattOperation operation = new BluetoothGattOperation(device, serviceUuid, characteristicUuid, null, type);
        if (mQueue.contains(operation) == false || force) {
            if (mQueue.isEmpty() == false) {
                // Queue the operation for later
                return mQueue.add(operation);
            }
            if (mQueue.add(operation)) {
                return performCharacteristic();
            }
        }
        return false;
    }

    /**
     * Notification operations carry no payload, so duplicates differ only by device, UUIDs and
     * enable flag.
     */
    public synchronized boolean setCharacteristicNotification(BluetoothDevice device, UUID serviceUuid, UUID characteristicUuid, boolean enable, boolean force) {
        final int type = enable ? BluetoothGattOperation.ENABLE_NOTIFICATION: BluetoothGattOperation.DISABLE_NOTIFICATION;
        BluetoothGattOperation operation = new BluetoothGattOperation(device, serviceUuid, characteristicUuid, null, type);
        if (mQueue.contains(operation) == false || force) {
            if (mQueue.isEmpty() == false) {
                // Queue the operation for later
                return mQueue.add(operation);
            }
            if (mQueue.add(operation)) {
                return performCharacteristic();
            }
        }
        return false;
    }

    @Override
    public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
        // Listeners run before the queue is touched. A listener that calls close has already
        // removed this device's head, so the check below then sees another device's head or an
        // empty queue.
        for (BluetoothGattManager.Callback callback : mCallbacks) {
            callback.onConnectionStateChange(gatt, status, newState);
        }
        // The operation in flight for a device that went down never completes, unless a callback
        // closed the gatt: it ends here and the next one starts.
        synchronized (this) {
            if (newState == BluetoothProfile.STATE_DISCONNECTED && !mQueue.isEmpty() && gatt.getDevice().equals(mQueue.getFirst().device)) {
                mQueue.removeFirst();
                performCharacteristic();
            }
        }
    }

    @Override
    public void onServicesDiscovered(BluetoothGatt gatt, int status) {
        for (BluetoothGattManager.Callback callback : mCallbacks) {
            callback.onServicesDiscovered(gatt, status);
        }
    }

    /**
     * Listeners run first, while the head is still queued, so an operation they enqueue is
     * appended and not started directly.
     */
    @Override
    public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        for (BluetoothGattManager.Callback callback : mCallbacks) {
            callback.onCharacteristicRead(gatt, characteristic, status);
        }
        synchronized (this) {
            // The head is popped whatever the status, on the basis that it is the request this
            // callback answers; an empty queue is tolerated.
            try {
                mQueue.removeFirst();
            } catch (NoSuchElementException err) {
            }
            // Continue to next operation
            performCharacteristic();
        }
    }

    /**
     * Same pop-and-continue flow as reads, including for failed writes.
     */
    @Override
    public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        for (BluetoothGattManager.Callback callback : mCallbacks) {
            callback.onCharacteristicWrite(gatt, characteristic, status);
        }
        synchronized (this) {
            try {
                mQueue.removeFirst();
            } catch (NoSuchElementException err) {
            }
            // Continue to next operation
            performCharacteristic();
        }
    }

    /**
     * Notifications answer no queued request, so the queue is left alone.
     */
    @Override
    public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        for (BluetoothGattManager.Callback callback : mCallbacks) {
            callback.onCharacteristicChanged(gatt, characteristic);
        }
    }

    /**
     * Completion of an ENABLE or DISABLE_NOTIFICATION operation, forwarded as
     * onCharacteristicNotification.
     */
    @Override
    public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
        for (BluetoothGattManager.Callback callback : mCallbacks) {
            callback.onCharacteristicNotification(gatt, descriptor, status);
        }
        synchronized (this) {
            try {
                mQueue.removeFirst();
            } catch (NoSuchElementException err) {
            }
            // Continue to next operation
            performCharacteristic();
        }
    }

    /**
     * Milliseconds to sleep before each queued operation on the OTA characteristic; 0 means no
     * pause.
     */
    long sleepDelayOTAWrite = 0L;

    /**
     * Perform top operation within the queue. If operation is not valid, ends it and move to the
     * next one.
     *
     * @return true if operation is successfully performed.
     */
    private boolean performCharacteristic() {
        BluetoothGattOperation head = null;
        try {
            // Throws NoSuchElementException on an empty queue, which ends the chain with false.
            // Every caller holds the monitor, so the sleep also blocks other enqueue calls and
            // callbacks.
            head = mQueue.getFirst();
            if (Protocol.CHARACTERISTIC_MESH_LIGHT_OTA_UUID.equals(head.getCharacteristic_UUID())) {
                if (sleepDelayOTAWrite > 0) {
                    Thread.sleep(sleepDelayOTAWrite);
                }
            }

            // Invalid heads are dropped one by one until one starts or the queue is empty. For
            // [bad, bad, good], two are removed and good is started, returning true. An
            // interrupted sleep returns false and leaves the head in place.
            boolean result = performCharacteristic(head);
            if (result == false) {
                // This operation is invalid, remove it
                mQueue.removeFirst();
                // Continue to next operation
                result = performCharacteristic();
            }
            return result;
        } catch (Exception err) {

        }

        return false;
    }

    /**
     * Perform this operation.
     * @return  true if this operation can be perform.
     */
    private synchronized boolean performCharacteristic(final BluetoothGattOperation operation) {
        if (operation != null) {
            // Returns false when the device has no gatt, the service is unknown (for example,
            // before discovery), the characteristic is missing or the type is unknown.
            BluetoothGatt gatt = getBluetoothGatt(operation.device);
            if (gatt != null) {
                BluetoothGattService service = gatt.getService(operation.getService_UUID());
                if (service != null) {
                    BluetoothGattCharacteristic characteristic = service.getCharacteristic(operation.getCharacteristic_UUID());
                    if (characteristic != null) {
                        if (operation.type == BluetoothGattOperation.WRITE_CHARACTERISTIC) {
                            // OTA data goes out without response; every other write uses
                            // acknowledged writes.
                            if( Protocol.CHARACTERISTIC_MESH_LIGHT_OTA_UUID.equals(operation.getCharacteristic_UUID()))
                                characteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
                            else
                                characteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
                            characteristic.setValue(operation.value);

                            // True only if the stack accepted the request; completion arrives in
                            // onCharacteristicWrite.
                            return gatt.writeCharacteristic(characteristic);
                        } else if (operation.type == BluetoothGattOperation.READ_CHARACTERISTIC) {
                            return gatt.readCharacteristic(characteristic);
                        } else if (operation.type == BluetoothGattOperation.ENABLE_NOTIFICATION) {
                            // This only switches local delivery; the peripheral starts sending
                            // once the descriptor write below succeeds. Without that descriptor
                            // the method falls through to false, so the operation is dropped even
                            // though local delivery was switched on.
                            boolean result = gatt.setCharacteristicNotification(characteristic, true);
                            if (result) {
                                BluetoothGattDescriptor gattDescriptor = characteristic.getDescriptor(UUID_NOTIFICATION_DESCRIPTOR);
                                if (gattDescriptor != null) {
                                    gattDescriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                                    result = gatt.writeDescriptor(gattDescriptor);
                                    return result;
                                }
                            }
                        } else if (operation.type == BluetoothGattOperation.DISABLE_NOTIFICATION) {
                            boolean result = gatt.setCharacteristicNotification(characteristic, false);
                            if (result) {
                                BluetoothGattDescriptor gattDescriptor = characteristic.getDescriptor(UUID_NOTIFICATION_DESCRIPTOR);
                                if (gattDescriptor != null) {
                                    gattDescriptor.setValue(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
                                    result = gatt.writeDescriptor(gattDescriptor);
                                    return result;
                                }
                            }
                        }
                    }
                }
            }
        }
        return false;
    }

    /**
     * Forwarded only; this class issues no MTU request itself.
     */
    @Override
    public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
        for (BluetoothGattManager.Callback callback : mCallbacks) {
            callback.onMtuChanged(mtu, status);
        }
    }

    /**
     * Takes effect for the next OTA operation started from the queue.
     */
    public void setSleepDelayOTAWrite(long sleepDelayOTAWrite) {
        this.sleepDelayOTAWrite = sleepDelayOTAWrite;
    }
}
