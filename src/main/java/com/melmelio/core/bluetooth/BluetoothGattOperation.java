/*
 * Describes one queued GATT request: the target device, the service and characteristic UUIDs, a
 * type code and an optional payload. The manager checks for duplicates with contains(), which
 * relies on value equality over all five fields, with payloads compared by content. The String
 * constructors parse their text into UUIDs and then delegate to the UUID ones.
 */
package com.melmelio.core.bluetooth;

import android.bluetooth.BluetoothDevice;

import java.util.Arrays;
import java.util.UUID;

class BluetoothGattOperation {
    /**
     * performCharacteristic branches on these codes; any other value makes the operation invalid,
     * so it is dropped.
     */
    static final int WRITE_CHARACTERISTIC = 0;
    static final int READ_CHARACTERISTIC = 1;
    static final int ENABLE_NOTIFICATION = 2;
    static final int DISABLE_NOTIFICATION = 3;

    String serviceUuid;
    String characteristicUuid;

    UUID service_UUID;
    UUID characteristic_UUID;

    BluetoothDevice device;
    int type;
    byte[] value;

    /**
     * The payload is null for reads and notification toggles.
     */
    BluetoothGattOperation(BluetoothDevice device, UUID serviceUuid, UUID characteristicUuid, byte[] value, int type) {
        this.device = device;
        this.service_UUID =  serviceUuid;
        this.characteristic_UUID = characteristicUuid;
        this.value = value;
        this.type = type;
    }

    BluetoothGattOperation(BluetoothDevice device, UUID serviceUuid, UUID characteristicUuid) {
        this(device, serviceUuid, characteristicUuid, null, READ_CHARACTERISTIC);
    }

    BluetoothGattOperation(BluetoothDevice device, UUID serviceUuid, UUID characteristicUuid, byte[] value) {
        this(device, serviceUuid, characteristicUuid, value, WRITE_CHARACTERISTIC);
    }

    @Deprecated
    BluetoothGattOperation(BluetoothDevice device, String serviceUuid, String characteristicUuid, byte[] value, int type) {
        // UUID.fromString throws on malformed text, so no operation is created.
        this(device, UUID.fromString(serviceUuid), UUID.fromString(characteristicUuid), value, type);
    }

    @Deprecated
    BluetoothGattOperation(BluetoothDevice device, String serviceUuid, String characteristicUuid) {
        this(device, UUID.fromString(serviceUuid), UUID.fromString(characteristicUuid), null, READ_CHARACTERISTIC);
    }

    @Deprecated
    BluetoothGattOperation(BluetoothDevice device, String serviceUuid, String characteristicUuid, byte[] value) {
        this(device, serviceUuid, characteristicUuid, value, WRITE_CHARACTERISTIC);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o instanceof BluetoothGattOperation == false) {
            return false;
        }
        BluetoothGattOperation bgo = (BluetoothGattOperation) o;
        // Null-tolerant comparison of every field; two writes with equal byte contents but
        // different array instances are equal.
        return (device == null ?
                        bgo.device == null :
                        device.equals(bgo.device)) &&
                (getService_UUID() == null ?
                        bgo.getService_UUID() == null :
                        getService_UUID().equals(bgo.getService_UUID())) &&
                (getCharacteristic_UUID() == null ?
                        bgo.getCharacteristic_UUID() == null :
                        getCharacteristic_UUID().equals(bgo.getCharacteristic_UUID())) &&
                Arrays.equals(value, bgo.value) &&
                type == bgo.type;
    }

    @Override
    public int hashCode() {
        // Hashes exactly the fields equals compares, with the array by content, so equal
        // operations hash alike.
        int result = 17;
        result = 31 * result + (device == null ? 0 : device.hashCode());
        result = 31 * result + (getService_UUID() == null ? 0 : getService_UUID().hashCode());
        result = 31 * result + (getCharacteristic_UUID() == null ? 0 : getCharacteristic_UUID().hashCode());
        result = 31 * result + Arrays.hashCode(value);
        result = 31 * result + type;
        return result;
    }

    public UUID getService_UUID() {
        return service_UUID;
    }

    public UUID getCharacteristic_UUID() {
        return characteristic_UUID;
    }
}
