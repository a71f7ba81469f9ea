/*
 * Packs and unpacks a message made of three header bytes (service id, characteristic id,
 * operation) followed by a value of any length. fromBytes and getBytes invert each other:
 * {1,2,3,9,9} gives value {9,9} and back.
 */
package com.melmelio.core.bluetooth;

public class BluetoothSocketCharacteristic {

    public final byte serviceId;
    public final byte characteristicId;
    public final byte operation;
    public final byte[] value;

    /**
     * Stores the array reference without copying it.
     */
    BluetoothSocketCharacteristic(byte serviceId, byte characteristicId, byte operation, byte[] value) {
        this.serviceId = serviceId;
        this.characteristicId = characteristicId;
        this.operation = operation;
        this.value = value;
    }

    /**
     * Returns null for null input or input shorter than 3 bytes. Exactly 3 bytes yields an empty
     * value.
     */
    static BluetoothSocketCharacteristic fromBytes(byte[] bytes) {
        if (bytes == null) return null;
        if (bytes.length < 3) return null;

        byte serviceId = bytes[0];
        byte characteristicId = bytes[1];
        byte operation = bytes[2];
        byte[] value = new byte[bytes.length - 3];
        System.arraycopy(bytes, 3, value, 0, value.length);
        return new BluetoothSocketCharacteristic(serviceId, characteristicId, operation, value);
    }

    /**
     * Requires value to be non-null.
     */
    byte[] getBytes() {
        byte[] bytes = new byte[3 + value.length];
        bytes[0] = serviceId;
        bytes[1] = characteristicId;
        bytes[2] = operation;
        System.arraycopy(value, 0, bytes, 3, value.length);
        return bytes;
    }
}
