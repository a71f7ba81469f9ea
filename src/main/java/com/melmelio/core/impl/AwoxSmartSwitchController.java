/*
 * Drives a Bluetooth LE switch through one GATT service. writeInternal and readInternal map string
 * ids such as "switch_group_1" or "switch_preset_3" to characteristics of that service and hand
 * the bytes to the inherited GATT manager. Results arrive later through onCharacteristicRead and
 * onCharacteristicWrite, which map the characteristic UUID back to the same id and pass decoded
 * values to onRead or onWrite. The nested Protocol class holds the UUIDs, the command codes, and
 * the encoders and decoders between byte arrays and lists of addresses, presets and command bytes.
 * Each connection triggers a device cache refresh, and subscriptions are accepted as no-ops.
 */
package com.melmelio.core.impl;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.graphics.Color;

import com.melmelio.core.model.Device;
import com.melmelio.core.model.Preset;
import com.melmelio.core.util.HardwareUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.UUID;

public class AwoxSmartSwitchController extends BluetoothGattController {

    public AwoxSmartSwitchController(Device device) {
        super(device);
    }

    /**
     * Returns true only when a GATT object exists for this device and it exposes the service with
     * the fixed UUID built from the two longs below. With no GATT object it returns false rather
     * than throwing.
     */
    public boolean isInDfuMode() {
        BluetoothGatt bluetoothGatt = mBluetoothGattManager.getBluetoothGatt(mBluetoothDevice);
        return bluetoothGatt != null && bluetoothGatt.getService(new UUID(23296205844446L, 1523193452336828707L)) != null;
    }

    /**
     * Encodes params[0] for the given id and writes it to the matching characteristic. The casts
     * are unchecked. Group ids need an ArrayList<String> of addresses, preset ids an
     * ArrayList<Preset>, binding an ArrayList<Integer>, and switch_command an int code followed by
     * its arguments. Unknown ids are ignored. This only requests the write; completion is reported
     * in onCharacteristicWrite.
     */
    @Override
    protected void writeInternal(String id, Object... params) {
        // With no GATT manager attached, the write is dropped silently.
        if (mBluetoothGattManager == null) return;

        if ("switch_group_1".equals(id)) {
            byte[] value = Protocol.groupToValue((ArrayList<String>) params[0]);
            mBluetoothGattManager.writeCharacteristic(mBluetoothDevice, Protocol.UUID_SERVICE, Protocol.UUID_CHARACTERISTIC_GROUP_1, value);
        } else if ("switch_group_2".equals(id)) {
            byte[] value = Protocol.groupToValue((ArrayList<String>) params[0]);
            mBluetoothGattManager.writeCharacteristic(mBluetoothDevice, Protocol.UUID_SERVICE, Protocol.UUID_CHARACTERISTIC_GROUP_2, value);
        } else if ("switch_preset_1".equals(id)) {
            byte[] value = Protocol.presetsToValue((ArrayList<Preset>) params[0]);
            mBluetoothGattManager.writeCharacteristic(mBluetoothDevice, Protocol.UUID_SERVICE, Protocol.UUID_CHARACTERISTIC_PRESET_1, value);
        } else if ("switch_preset_2".equals(id)) {
            byte[] value = Protocol.presetsToValue((ArrayList<Preset>) params[0]);
            mBluetoothGattManager.writeCharacteristic(mBluetoothDevice, Protocol.UUID_SERVICE, Protocol.UUID_CHARACTERISTIC_PRESET_2, value);
        } else if ("switch_preset_3".equals(id)) {
            byte[] value = Protocol.presetsToValue((ArrayList<Preset>) params[0]);
            mBluetoothGattManager.writeCharacteristic(mBluetoothDevice, Protocol.UUID_SERVICE, Protocol.UUID_CHARACTERISTIC_PRESET_3, value);
        } else if ("switch_preset_4".equals(id)) {
            byte[] value = Protocol.presetsToValue((ArrayList<Preset>) params[0]);
            mBluetoothGattManager.writeCharacteristic(mBluetoothDevice, Protocol.UUID_SERVICE, Protocol.UUID_CHARACTERISTIC_PRESET_4, value);
        } else if ("switch_preset_5".equals(id)) {
            byte[] value = Protocol.presetsToValue((ArrayList<Preset>) params[0]);
            mBluetoothGattManager.writeCharacteristic(mBluetoothDevice, Protocol.UUID_SERVICE, Protocol.UUID_CHARACTERISTIC_PRESET_5, value);
        } else if ("switch_preset_6".equals(id)) {
            byte[] value = Protocol.presetsToValue((ArrayList<Preset>) params[0]);
            mBluetoothGattManager.writeCharacteristic(mBluetoothDevice, Protocol.UUID_SERVICE, Protocol.UUID_CHARACTERISTIC_PRESET_6, value);
        } else if ("switch_preset_7".equals(id)) {
            byte[] value = Protocol.presetsToValue((ArrayList<Preset>) params[0]);
            mBluetoothGattManager.writeCharacteristic(mBluetoothDevice, Protocol.UUID_SERVICE, Protocol.UUID_CHARACTERISTIC_PRESET_7, value);
        } else if ("switch_binding".equals(id)) {
            byte[] value = Protocol.commandsToValue((ArrayList<Integer>) params[0]);
            mBluetoothGattManager.writeCharacteristic(mBluetoothDevice, Protocol.UUID_SERVICE, Protocol.UUID_CHARACTERISTIC_BINDING, value);
        } else if ("switch_command".equals(id)) {
            int command = (int) params[0];
            // The default payload is just the command byte. Only the mesh group and mesh
            // credentials cases replace it with a 17-byte frame.
            byte[] value = new byte[]{(byte) command};
            switch (command) {
                case Protocol.SWITCH_CMD_SET_MESH_GROUP:
                    value = new byte[17];
                    value[0] = (byte) command;
                    // The group id is sent big-endian in bytes 1 and 2, and bytes 3 to 16 stay
                    // zero. For example, 0x0123 gives value[1]=0x01 and value[2]=0x23. Only the
                    // low 16 bits of the id survive.
                    value[1] = (byte) (((int) params[1]) >> 8);
                    value[2] = (byte) (((int) params[1]) & 0xFF);
                    mBluetoothGattManager.writeCharacteristic(mBluetoothDevice, Protocol.UUID_SERVICE, Protocol.UUID_CHARACTERISTIC_COMMAND, value);
                    break;
                case Protocol.SWITCH_CMD_SET_MESH_CREDENTIALS:
                    value = new byte[17];
                    value[0] = (byte) command;
                    String name = (String) params[1];
                    String password = (String) params[2];
                    // The name goes to bytes 1 to 8 and the password to bytes 9 to 16, each cut to
                    // at most 8 characters. Shorter strings leave their remaining bytes zero, so
                    // the name "home" fills bytes 1 to 4 and leaves 5 to 8 as zero.
                    System.arraycopy(name.getBytes(), 0, value, 1, Math.min(name.length(), 8));
                    System.arraycopy(password.getBytes(), 0, value, 9, Math.min(password.length(), 8));
                    // falls through to send the filled 17-byte value
                default:
                case Protocol.SWITCH_CMD_SAVE:
                    mBluetoothGattManager.writeCharacteristic(mBluetoothDevice, Protocol.UUID_SERVICE, Protocol.UUID_CHARACTERISTIC_COMMAND, value);
            }
        }
    }

    /**
     * Only requests a read; the value is delivered later through onCharacteristicRead. The command
     * characteristic has no read branch, and unknown ids do nothing.
     */
    @Override
    protected void readInternal(String id, Object... params) {
        if (mBluetoothGattManager == null) return;

        if ("switch_group_1".equals(id)) {
            mBluetoothGattManager.readCharacteristic(mBluetoothDevice, Protocol.UUID_SERVICE, Protocol.UUID_CHARACTERISTIC_GROUP_1);
        } else if ("switch_group_2".equals(id)) {
            mBluetoothGattManager.readCharacteristic(mBluetoothDevice, Protocol.UUID_SERVICE, Protocol.UUID_CHARACTERISTIC_GROUP_2);
        } else if ("switch_preset_1".equals(id)) {
            mBluetoothGattManager.readCharacteristic(mBluetoothDevice, Protocol.UUID_SERVICE, Protocol.UUID_CHARACTERISTIC_PRESET_1);
        } else if ("switch_preset_2".equals(id)) {
            mBluetoothGattManager.readCharacteristic(mBluetoothDevice, Protocol.UUID_SERVICE, Protocol.UUID_CHARACTERISTIC_PRESET_2);
        } else if ("switch_preset_3".equals(id)) {
            mBluetoothGattManager.readCharacteristic(mBluetoothDevice, Protocol.UUID_SERVICE, Protocol.UUID_CHARACTERISTIC_PRESET_3);
        } else if ("switch_preset_4".equals(id)) {
            mBluetoothGattManager.readCharacteristic(mBluetoothDevice, Protocol.UUID_SERVICE, Protocol.UUID_CHARACTERISTIC_PRESET_4);
        } else if ("switch_preset_5".equals(id)) {
            mBluetoothGattManager.readCharacteristic(mBluetoothDevice, Protocol.UUID_SERVICE, Protocol.UUID_CHARACTERISTIC_PRESET_5);
        } else if ("switch_preset_6".equals(id)) {
            mBluetoothGattManager.readCharacteristic(mBluetoothDevice, Protocol.UUID_SERVICE, Protocol.UUID_CHARACTERISTIC_PRESET_6);
        } else if ("switch_preset_7".equals(id)) {
            mBluetoothGattManager.readCharacteristic(mBluetoothDevice, Protocol.UUID_SERVICE, Protocol.UUID_CHARACTERISTIC_PRESET_7);
        } else if ("switch_binding".equals(id)) {
            mBluetoothGattManager.readCharacteristic(mBluetoothDevice, Protocol.UUID_SERVICE, Protocol.UUID_CHARACTERISTIC_BINDING);
        }
    }

    /**
     * The superclass sees every read first. Callbacks for other devices on the same GATT callback
     * are then ignored. Services and characteristics are matched by string, which works because
     * UUID.toString produces lowercase hex like the Protocol constants.
     */
    @Override
    public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        super.onCharacteristicRead(gatt, characteristic, status);

        if (!mBluetoothDevice.equals(gatt.getDevice())) return;

        String serviceUuid = characteristic.getService().getUuid().toString();
        String characteristicUuid = characteristic.getUuid().toString();
        byte[] data = characteristic.getValue();

        if (Protocol.UUID_SERVICE.equals(serviceUuid)) {
            if (Protocol.UUID_CHARACTERISTIC_GROUP_1.equals(characteristicUuid)) {
                onRead("switch_group_1", Protocol.valueToGroup(data));
            } else if (Protocol.UUID_CHARACTERISTIC_GROUP_2.equals(characteristicUuid)) {
                onRead("switch_group_2", Protocol.valueToGroup(data));
            } else if (Protocol.UUID_CHARACTERISTIC_PRESET_1.equals(characteristicUuid)) {
                onRead("switch_preset_1", Protocol.valueToPresets(data));
            } else if (Protocol.UUID_CHARACTERISTIC_PRESET_2.equals(characteristicUuid)) {
                onRead("switch_preset_2", Protocol.valueToPresets(data));
            } else if (Protocol.UUID_CHARACTERISTIC_PRESET_3.equals(characteristicUuid)) {
                onRead("switch_preset_3", Protocol.valueToPresets(data));
            } else if (Protocol.UUID_CHARACTERISTIC_PRESET_4.equals(characteristicUuid)) {
                onRead("switch_preset_4", Protocol.valueToPresets(data));
            } else if (Protocol.UUID_CHARACTERISTIC_PRESET_5.equals(characteristicUuid)) {
                onRead("switch_preset_5", Protocol.valueToPresets(data));
            } else if (Protocol.UUID_CHARACTERISTIC_PRESET_6.equals(characteristicUuid)) {
                onRead("switch_preset_6", Protocol.valueToPresets(data));
            } else if (Protocol.UUID_CHARACTERISTIC_PRESET_7.equals(characteristicUuid)) {
                onRead("switch_preset_7", Protocol.valueToPresets(data));
            } else if (Protocol.UUID_CHARACTERISTIC_BINDING.equals(characteristicUuid)) {
                onRead("switch_binding", Protocol.valueToCommands(data));
            }
        }
    }

    /**
     * Only two kinds of write are reported back. Group 1 is reported with a null payload, and
     * commands with the bytes just written, so a listener can tell which command finished. Writes
     * to group 2, presets and binding produce no onWrite.
     */
    @Override
    public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        super.onCharacteristicWrite(gatt, characteristic, status);

        if (!mBluetoothDevice.equals(gatt.getDevice())) return;

        String serviceUuid = characteristic.getService().getUuid().toString();
        String characteristicUuid = characteristic.getUuid().toString();

        if (Protocol.UUID_SERVICE.equals(serviceUuid)) {
            if (Protocol.UUID_CHARACTERISTIC_GROUP_1.equals(characteristicUuid)) {
                onWrite("switch_group_1", new Object[] { null });
            } else if (Protocol.UUID_CHARACTERISTIC_COMMAND.equals(characteristicUuid)) {
                onWrite("switch_command", new Object[] { characteristic.getValue() });
            }
        }
    }

    /**
     * After the superclass handles the connection, the GATT manager is asked to refresh its cache
     * for this device on every connection.
     */
    @Override
    protected void onConnected() {
        super.onConnected();
        refreshDeviceCache();
    }

    /**
     * No characteristic here is subscribed to, so subscribe and unsubscribe are accepted and do
     * nothing.
     */
    @Override
    protected void subscribeInternal(String id) {
    }

    @Override
    protected void unsubscribeInternal(String id) {
    }

    /**
     * Names and passwords longer than 8 characters are cut to 8 when writeInternal builds the
     * frame.
     */
    public void setHomeMeshCredentials(String hmName, String hmPassword) {
        writeInternal("switch_command", Protocol.SWITCH_CMD_SET_MESH_CREDENTIALS, hmName, hmPassword);
    }

    /**
     * Only the low 16 bits of groupId reach the switch.
     */
    public void setMeshGroup(int groupId) {
        writeInternal("switch_command", Protocol.SWITCH_CMD_SET_MESH_GROUP, groupId);
    }

    /**
     * Sends the single byte 14 to the command characteristic.
     */
    public void saveCurrent() {
        writeInternal("switch_command", Protocol.SWITCH_CMD_SAVE);
    }

    private void refreshDeviceCache() {
        mBluetoothGattManager.refreshDeviceCache(mBluetoothDevice);
    }

    /**
     * Holds the wire format. All characteristic UUIDs share one base and differ only in the field
     * after 002d. The three command codes are single bytes sent as the first byte on the command
     * characteristic.
     */
    public static class Protocol {
        public static final int SWITCH_CMD_SET_MESH_CREDENTIALS = 13;
        private static final int SWITCH_CMD_SAVE = 14;
        private static final int SWITCH_CMD_SET_MESH_GROUP = 15;

        private static final String UUID_SERVICE = "002d6643-2d65-6369-7672-6553586f7741";
        private static final String UUID_CHARACTERISTIC_GROUP_1 = "002d0001-2d65-6369-7672-6553586f7741";
        private static final String UUID_CHARACTERISTIC_GROUP_2 = "002d0002-2d65-6369-7672-6553586f7741";
        private static final String UUID_CHARACTERISTIC_PRESET_1 = "002d0003-2d65-6369-7672-6553586f7741";
        private static final String UUID_CHARACTERISTIC_PRESET_2 = "002d0004-2d65-6369-7672-6553586f7741";
        private static final String UUID_CHARACTERISTIC_PRESET_3 = "002d0005-2d65-6369-7672-6553586f7741";
        private static final String UUID_CHARACTERISTIC_PRESET_4 = "002d0006-2d65-6369-7672-6553586f7741";
        private static final String UUID_CHARACTERISTIC_PRESET_5 = "002d0007-2d65-6369-7672-6553586f7741";
        private static final String UUID_CHARACTERISTIC_PRESET_6 = "002d0008-2d65-6369-7672-6553586f7741";
        private static final String UUID_CHARACTERISTIC_PRESET_7 = "002d0009-2d65-6369-7672-6553586f7741";
        private static final String UUID_CHARACTERISTIC_BINDING = "002d000a-2d65-6369-7672-6553586f7741";
        private static final String UUID_CHARACTERISTIC_COMMAND = "002d000c-2d65-6369-7672-6553586f7741";

        /**
         * Splits the value into 6-byte records and turns each record that has a non-zero byte into
         * an address string via HardwareUtils. All-zero records mark empty slots and are skipped,
         * and trailing bytes that do not fill a record are ignored. For example, 48 bytes holding
         * two non-zero records give a list of two addresses.
         */
        private static ArrayList<String> valueToGroup(byte[] val) {
            ArrayList<String> devices = new ArrayList<>();
            for (int i = 0; i < val.length / 6; i++) {
                byte[] buffer = new byte[6];
                System.arraycopy(val, i * 6, buffer, 0, 6);
                boolean connected = false;
                for (int j = 0; j < 6; j++)
                    if (buffer[j] != 0) {
                        connected = true;
                        break;
                    }
                if (connected) devices.add(HardwareUtils.getAddress(buffer));
            }
            return devices;
        }

        /**
         * Concatenates each address's 6 bytes in list order, then resizes to a fixed 48 bytes, or
         * eight slots. For example, 3 devices give 18 bytes zero-padded to 48, which valueToGroup
         * reads back as the same 3 addresses. Nine or more devices exceed 48 bytes, and copyOf
         * keeps only the first eight.
         */
        private static byte[] groupToValue(ArrayList<String> devices) {
            byte[] val = new byte[6 * devices.size()];
            for (int i = 0; i < devices.size(); i++) {
                System.arraycopy(HardwareUtils.getAddress(devices.get(i)), 0, val, i * 6, 6);
            }
            if (val.length != 48)
                val = Arrays.copyOf(val, 48);
            return val;
        }

        private static ArrayList<Preset> valueToPresets(byte[] val) {
            ArrayList<Preset> presets = new ArrayList<>();
            // Byte 0 is the count, followed by 5 bytes per preset: red, green, blue, temperature
            // and brightness. The count is capped by how many complete records follow, so reads
            // never pass the end. For example, 11 bytes with count 3 give min(3, 10/5)=2 presets.
            // A count byte above 127 reads as negative and yields an empty list, as does an empty
            // array.
            int count = val.length > 0 ? val[0] : 0;
            count = Math.min(count, (val.length - 1) / 5);
            for (int i = 0; i < count; i++) {
                // The & 0xFF mask turns each signed byte into 0 to 255, so channel values above
                // 127 come back unchanged.
                int r = val[i * 5 + 1] & 0xFF;
                int g = val[i * 5 + 2] & 0xFF;
                int b = val[i * 5 + 3] & 0xFF;
                int temperature = val[i * 5 + 4] & 0xFF;
                int brightness = val[i * 5 + 5] & 0xFF;
                presets.add(new Preset(Color.rgb(r, g, b), temperature, brightness));
            }
            return presets;
        }

        /**
         * Mirrors valueToPresets: a count byte, then 5 bytes per preset. The colour channels are
         * extracted with Color, and temperature and brightness are cast to byte, so only their low
         * 8 bits are kept. More than 255 presets wrap the count byte.
         */
        private static byte[] presetsToValue(ArrayList<Preset> presets) {
            byte[] val = new byte[1 + 5 * presets.size()];
            val[0] = (byte) presets.size();
            for (int i = 0; i < presets.size(); i++) {
                Preset p = presets.get(i);
                val[i * 5 + 1] = (byte) Color.red(p.color);
                val[i * 5 + 2] = (byte) Color.green(p.color);
                val[i * 5 + 3] = (byte) Color.blue(p.color);
                val[i * 5 + 4] = (byte) p.temperature;
                val[i * 5 + 5] = (byte) p.brightness;
            }
            return val;
        }

        /**
         * Each byte becomes one unsigned value from 0 to 255, and an empty value gives an empty
         * list.
         */
        private static ArrayList<Integer> valueToCommands(byte[] val) {
            ArrayList<Integer> commands = new ArrayList<>();
            for (byte b : val) {
                commands.add(b & 0xFF);
            }
            return commands;
        }

        /**
         * byteValue keeps only the low 8 bits. So 200 round-trips through valueToCommands as 200,
         * while 300 comes back as 44.
         */
        private static byte[] commandsToValue(ArrayList<Integer> commands) {
            byte[] val = new byte[commands.size()];
            for (int i = 0; i < commands.size(); i++) {
                val[i] = commands.get(i).byteValue();
            }
            return val;
        }
    }
}
