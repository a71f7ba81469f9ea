/*
 * Controls a Bluetooth LE device with light, white, color, fan, battery and OAD image features by
 * mapping named properties to GATT service and characteristic UUID pairs. The constructor fills
 * mMap once. writeInternal encodes caller values with getValue and passes the bytes to the
 * inherited GATT manager, while readInternal, subscribeInternal and unsubscribeInternal only look
 * up the pair. GATT callbacks run the other way: getProperty turns the UUID pair back into a name,
 * and getValues decodes the raw bytes into Objects for onRead, onWrite or onChange. getValue and
 * getValues must agree on each property's byte layout, so changing one side needs the matching
 * change on the other.
 */
package com.melmelio.core.impl;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.util.Pair;

import com.melmelio.core.model.Device;
import com.melmelio.core.util.ByteUtils;
import com.melmelio.core.util.MathUtils;

import java.nio.ByteOrder;
import java.util.HashMap;
import java.util.Map;

/**
 * Relies on mBluetoothGattManager and mBluetoothDevice, which are not declared here and so come
 * from BluetoothGattController; every operation and callback is scoped to that single device.
 */
public class AwoxSmartLightController extends BluetoothGattController {
    /**
     * Maps each property name to a (service UUID, characteristic UUID) pair. It is filled only in
     * the constructor and only read afterwards. Names missing from it are silently ignored by the
     * *Internal methods. Callbacks compare against UUID.toString(), which yields lowercase hex, so
     * every UUID constant stored here must stay lowercase or no match is found.
     */
    private final HashMap<String, Pair<String, String>> mMap = new HashMap<>();
    /**
     * Device-side bounds handed to MathUtils to convert between the raw byte and the caller's
     * progress value in both directions: white brightness spans 2..127, white temperature 0..127
     * and color brightness 2..100.
     */
    private static final int WHITE_BRIGHTNESS_MIN = 2;
    private static final int WHITE_BRIGHTNESS_MAX = 127;
    private static final int WHITE_TEMPERATURE_MIN = 0;
    private static final int WHITE_TEMPERATURE_MAX = 127;
    private static final int COLOR_BRIGHTNESS_MIN = 2;
    private static final int COLOR_BRIGHTNESS_MAX = 100;
    /**
     * Raw fan speed range 0..5; the fan timer payload reuses it but starts at FAN_SPEED_MIN + 1.
     */
    private static final int FAN_SPEED_MIN = 0;
    private static final int FAN_SPEED_MAX = 5;

    public AwoxSmartLightController(Device device) {
        super(device);

        // Light-control entries; the four timer properties travel as little-endian ints in
        // getValue and getValues.
        mMap.put("power_state", Pair.create(Protocol.SERVICE_LIGHT_CONTROL, Protocol.CHARACTERISTIC_LIGHT_STATE));
        mMap.put("light_mode", Pair.create(Protocol.SERVICE_LIGHT_CONTROL, Protocol.CHARACTERISTIC_LIGHT_MODE));
        mMap.put("timer_on_delay", Pair.create(Protocol.SERVICE_LIGHT_CONTROL, Protocol.CHARACTERISTIC_TIMER_ON_DELAY));
        mMap.put("timer_off_delay", Pair.create(Protocol.SERVICE_LIGHT_CONTROL, Protocol.CHARACTERISTIC_TIMER_OFF_DELAY));
        mMap.put("timer_on_fade_duration", Pair.create(Protocol.SERVICE_LIGHT_CONTROL, Protocol.CHARACTERISTIC_TIMER_ON_FADE_DURATION));
        mMap.put("timer_off_fade_duration", Pair.create(Protocol.SERVICE_LIGHT_CONTROL, Protocol.CHARACTERISTIC_TIMER_OFF_FADE_DURATION));

        mMap.put("white_brightness", Pair.create(Protocol.SERVICE_WHITE_CONTROL, Protocol.CHARACTERISTIC_WHITE_BRIGHTNESS));
        mMap.put("white_temperature", Pair.create(Protocol.SERVICE_WHITE_CONTROL, Protocol.CHARACTERISTIC_WHITE_TEMPERATURE));

        mMap.put("color_brightness", Pair.create(Protocol.SERVICE_COLOR_CONTROL, Protocol.CHARACTERISTIC_COLOR_BRIGHTNESS));
        mMap.put("color", Pair.create(Protocol.SERVICE_COLOR_CONTROL, Protocol.CHARACTERISTIC_COLOR));
        mMap.put("color_sequence_colors", Pair.create(Protocol.SERVICE_COLOR_CONTROL, Protocol.CHARACTERISTIC_COLOR_SEQUENCE));
        mMap.put("color_sequence_color_duration", Pair.create(Protocol.SERVICE_COLOR_CONTROL, Protocol.CHARACTERISTIC_COLOR_SEQUENCE_COLOR_DURATION));
        mMap.put("color_sequence_fade_duration", Pair.create(Protocol.SERVICE_COLOR_CONTROL, Protocol.CHARACTERISTIC_COLOR_SEQUENCE_FADE_DURATION));

        mMap.put("fan_speed", Pair.create(Protocol.SERVICE_FAN_CONTROL, Protocol.CHARACTERISTIC_FAN_SPEED));
        mMap.put("fan_timer_on_delay", Pair.create(Protocol.SERVICE_FAN_CONTROL, Protocol.CHARACTERISTIC_FAN_TIMER_ON_DELAY));
        mMap.put("fan_timer_off_delay", Pair.create(Protocol.SERVICE_FAN_CONTROL, Protocol.CHARACTERISTIC_FAN_TIMER_OFF_DELAY));

        mMap.put("battery_level", Pair.create(Protocol.SERVICE_BATTERY_CONTROL, Protocol.CHARACTERISTIC_BATTERY_LEVEL));

        // The start-upgrade entry is keyed ota_image_start_upgrade rather than with the oad_
        // prefix, so callers must use that exact key.
        mMap.put("oad_image_set_identify", Pair.create(Protocol.SERVICE_OAD_CONTROL, Protocol.CHARACTERISTIC_OAD_IMAGE_IDENTIFY));
        mMap.put("oad_image_block", Pair.create(Protocol.SERVICE_OAD_CONTROL, Protocol.CHARACTERISTIC_OAD_IMAGE_BLOCK));
        mMap.put("ota_image_start_upgrade", Pair.create(Protocol.SERVICE_OAD_CONTROL, Protocol.CHARACTERISTIC_OAD_IMAGE_START_UPGRADE));
    }

    @Override
    public void writeInternal(String name, Object[] values) {
        // A null manager makes the write a silent no-op; nothing is queued for later.
        if (mBluetoothGattManager == null) return;

        if (mMap.containsKey(name)) {
            // Encoding happens before any GATT call, so a wrongly typed element in values throws
            // ClassCastException, and too few elements throw ArrayIndexOutOfBoundsException,
            // before anything reaches the manager.
            byte[] value = getValue(name, values);
            mBluetoothGattManager.writeCharacteristic(mBluetoothDevice, mMap.get(name).first, mMap.get(name).second, value);
        }
    }

    @Override
    public void readInternal(String name, Object... values) {
        // values is unused; the result is not returned here but arrives later through
        // onCharacteristicRead.
        if (mBluetoothGattManager == null) return;

        if (mMap.containsKey(name)) {
            mBluetoothGattManager.readCharacteristic(mBluetoothDevice, mMap.get(name).first, mMap.get(name).second);
        }
    }

    @Override
    public void subscribeInternal(String name) {
        if (mBluetoothGattManager == null) return;

        if (mMap.containsKey(name)) {
            // Once enabled, later value changes arrive through onCharacteristicChanged and reach
            // onChange.
            mBluetoothGattManager.setCharacteristicNotification(mBluetoothDevice, mMap.get(name).first, mMap.get(name).second, true);
        }
    }

    @Override
    public void unsubscribeInternal(String name) {
        if (mBluetoothGattManager == null) return;

        if (mMap.containsKey(name)) {
            mBluetoothGattManager.setCharacteristicNotification(mBluetoothDevice, mMap.get(name).first, mMap.get(name).second, false);
        }
    }

    @Override
    public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        // super runs first, so the base controller sees every callback, including those this
        // override then filters out.
        super.onCharacteristicRead(gatt, characteristic, status);
        // Events for any device other than mBluetoothDevice are ignored.
        if (!mBluetoothDevice.equals(gatt.getDevice())) return;
        // Failed reads are dropped, so onRead only ever receives values from successful reads.
        if (!(status == BluetoothGatt.GATT_SUCCESS)) return;

        String serviceUuid = characteristic.getService().getUuid().toString();
        String characteristicUuid = characteristic.getUuid().toString();
        byte[] value = characteristic.getValue();

        String name = getProperty(serviceUuid, characteristicUuid);
        // name is null when the pair is not in mMap, and the decoded array is null when getValues
        // has no branch for the pair; both are passed on as they are.
        onRead(name, getValues(serviceUuid, characteristicUuid, value));
    }

    @Override
    public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        super.onCharacteristicWrite(gatt, characteristic, status);
        if (!mBluetoothDevice.equals(gatt.getDevice())) return;
        if (!(status == BluetoothGatt.GATT_SUCCESS)) return;

        String serviceUuid = characteristic.getService().getUuid().toString();
        String characteristicUuid = characteristic.getUuid().toString();
        byte[] value = characteristic.getValue();

        String name = getProperty(serviceUuid, characteristicUuid);
        // onWrite receives the value decoded back from the characteristic in the same shape a read
        // produces, e.g. [delay, speed] for fan_timer_on_delay.
        onWrite(name, getValues(serviceUuid, characteristicUuid, value));
    }

    @Override
    public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        super.onCharacteristicChanged(gatt, characteristic);
        // Notifications carry no status, so only the device filter applies here.
        if (!mBluetoothDevice.equals(gatt.getDevice())) return;

        String serviceUuid = characteristic.getService().getUuid().toString();
        String characteristicUuid = characteristic.getUuid().toString();
        byte[] value = characteristic.getValue();

        String name = getProperty(serviceUuid, characteristicUuid);
        onChange(name, getValues(serviceUuid, characteristicUuid, value));
    }

    /**
     * Reverse lookup by a linear scan of mMap. No two entries share a pair, so at most one key can
     * match and HashMap iteration order cannot change the result; an unmapped pair returns null.
     */
    private String getProperty(String service, String characteristic) {
        for (Map.Entry<String, Pair<String, String>> entry : mMap.entrySet()) {
            String property = entry.getKey();
            Pair<String, String> value = entry.getValue();

            if (value.first.equals(service) && value.second.equals(characteristic)) {
                return property;
            }
        }

        return null;
    }

    /**
     * Decodes a raw value by matching the service first and then the characteristic. Single-byte
     * fields are read from value[0] with & 0xff so the byte counts as unsigned: byte 0xC8 yields
     * 200, not -56. An empty array throws ArrayIndexOutOfBoundsException for those fields, and any
     * pair without a branch falls through to null.
     */
    private Object[] getValues(String service, String characteristic, byte[] value) {
        if (Protocol.SERVICE_LIGHT_CONTROL.equals(service)) {
            if (Protocol.CHARACTERISTIC_LIGHT_STATE.equals(characteristic)) {
                return new Object[] {(value[0] & 0xff)};
            } else if (Protocol.CHARACTERISTIC_LIGHT_MODE.equals(characteristic)) {
                return new Object[] {(value[0] & 0xff)};
            } else if (Protocol.CHARACTERISTIC_TIMER_ON_DELAY.equals(characteristic)) {
                // Delays and durations are whole little-endian ints: bytes 2C 01 00 00 decode to
                // 300.
                return new Object[] {ByteUtils.bytesToInt(ByteOrder.LITTLE_ENDIAN, value)};
            } else if (Protocol.CHARACTERISTIC_TIMER_OFF_DELAY.equals(characteristic)) {
                return new Object[] {ByteUtils.bytesToInt(ByteOrder.LITTLE_ENDIAN, value)};
            } else if (Protocol.CHARACTERISTIC_TIMER_ON_FADE_DURATION.equals(characteristic)) {
                return new Object[] {ByteUtils.bytesToInt(ByteOrder.LITTLE_ENDIAN, value)};
            } else if (Protocol.CHARACTERISTIC_TIMER_OFF_FADE_DURATION.equals(characteristic)) {
                return new Object[] {ByteUtils.bytesToInt(ByteOrder.LITTLE_ENDIAN, value)};
            }
        } else if (Protocol.SERVICE_WHITE_CONTROL.equals(service)) {
            if (Protocol.CHARACTERISTIC_WHITE_BRIGHTNESS.equals(characteristic)) {
                // Scaled with the same bounds that getValue passes to progressToValue for
                // white_brightness, so reads and writes use one range.
                return new Object[] {MathUtils.valueToProgress((value[0] & 0xff), WHITE_BRIGHTNESS_MIN, WHITE_BRIGHTNESS_MAX)};
            } else if (Protocol.CHARACTERISTIC_WHITE_BRIGHTNESS_MAX.equals(characteristic)) {
                // The *_MAX characteristics are returned as raw unsigned bytes without any
                // scaling.
                return new Object[] {(value[0] & 0xff)};
            } else if (Protocol.CHARACTERISTIC_WHITE_TEMPERATURE.equals(characteristic)) {
                return new Object[] {MathUtils.valueToProgress((value[0] & 0xff), WHITE_TEMPERATURE_MIN, WHITE_TEMPERATURE_MAX)};
            } else if (Protocol.CHARACTERISTIC_WHITE_TEMPERATURE_MAX.equals(characteristic)) {
                return new Object[] {(value[0] & 0xff)};
            }
        } else if (Protocol.SERVICE_COLOR_CONTROL.equals(service)) {
            if (Protocol.CHARACTERISTIC_COLOR_BRIGHTNESS.equals(characteristic)) {
                return new Object[] {MathUtils.valueToProgress((value[0] & 0xff), COLOR_BRIGHTNESS_MIN, COLOR_BRIGHTNESS_MAX)};
            } else if (Protocol.CHARACTERISTIC_COLOR_BRIGHTNESS_MAX.equals(characteristic)) {
                return new Object[] {(value[0] & 0xff)};
            } else if (Protocol.CHARACTERISTIC_COLOR.equals(characteristic)) {
                // The color and sequence layouts are defined by ByteUtils and must match
                // colorToBytes and colorsToBytes used in getValue.
                return new Object[] {ByteUtils.bytesToColor(value)};
            } else if (Protocol.CHARACTERISTIC_COLOR_SEQUENCE.equals(characteristic)) {
                return new Object[] {ByteUtils.bytesToColors(value)};
            } else if (Protocol.CHARACTERISTIC_COLOR_SEQUENCE_COLOR_DURATION.equals(characteristic)) {
                return new Object[] {ByteUtils.bytesToInt(ByteOrder.LITTLE_ENDIAN, value)};
            } else if (Protocol.CHARACTERISTIC_COLOR_SEQUENCE_FADE_DURATION.equals(characteristic)) {
                return new Object[] {ByteUtils.bytesToInt(ByteOrder.LITTLE_ENDIAN, value)};
            }
        } else if (Protocol.SERVICE_FAN_CONTROL.equals(service)) {
            if (Protocol.CHARACTERISTIC_FAN_SPEED.equals(characteristic)) {
                return new Object[] {MathUtils.valueToProgress((value[0] & 0xff), FAN_SPEED_MIN, FAN_SPEED_MAX)};
            } else if (Protocol.CHARACTERISTIC_FAN_SPEED_MAX.equals(characteristic)) {
                return new Object[] {(value[0] & 0xff)};
            } else if (Protocol.CHARACTERISTIC_FAN_TIMER_ON_DELAY.equals(characteristic)) {
                // 4-byte little-endian delay followed by one speed byte
                byte[] delayValue = new byte[4];
                // Copying out only the first four bytes keeps the trailing speed byte out of the
                // int conversion; a payload shorter than five bytes throws here or at value[4].
                System.arraycopy(value, 0, delayValue, 0, 4);
                int delay = ByteUtils.bytesToInt(ByteOrder.LITTLE_ENDIAN, delayValue);
                // The speed is scaled over 1..5, not the 0..5 used by fan_speed, matching what
                // getValue writes at index 4.
                int speed = MathUtils.valueToProgress((value[4] & 0xff), FAN_SPEED_MIN + 1, FAN_SPEED_MAX);
                // The order [delay, speed] is the same order that writeInternal expects in values
                // for this property.
                return new Object[] {delay, speed};
            } else if (Protocol.CHARACTERISTIC_FAN_TIMER_OFF_DELAY.equals(characteristic)) {
                return new Object[] {ByteUtils.bytesToInt(ByteOrder.LITTLE_ENDIAN, value)};
            }
        } else if (Protocol.SERVICE_BATTERY_CONTROL.equals(service)) {
            if (Protocol.CHARACTERISTIC_BATTERY_LEVEL.equals(characteristic)) {
                return new Object[] {(value[0] & 0xff)};
            }
        } else if (Protocol.SERVICE_OAD_CONTROL.equals(service)) {
            if (Protocol.CHARACTERISTIC_OAD_IMAGE_IDENTIFY.equals(characteristic)) {
                // OAD payloads are handed on undecoded as the same array the characteristic
                // returned.
                return new Object[] { value };
            } else if (Protocol.CHARACTERISTIC_OAD_IMAGE_BLOCK.equals(characteristic)) {
                return new Object[] { value };
            } else if (Protocol.CHARACTERISTIC_OAD_IMAGE_START_UPGRADE.equals(characteristic)) {
                return new Object[] { value };
            }
        }

        return null;
    }

    /**
     * Encodes caller values for a named property and is the inverse of getValues. For numeric
     * properties values[0] must be an Integer, and for the OAD keys it must be a byte[]. A name
     * with no branch leaves value null, and that null is returned.
     */
    private byte[] getValue(String name, Object[] values) {
        byte[] value = null;

        if ("power_state".equals(name)) {
            // The (byte) cast keeps only the low eight bits: 200 becomes 0xC8, which reads back as
            // 200, while 256 becomes 0. Callers therefore keep power and mode values within
            // 0..255.
            value = new byte[] {(byte) ((Integer) values[0]).intValue()};
        } else if ("light_mode".equals(name)) {
            value = new byte[] {(byte) ((Integer) values[0]).intValue()};
        } else if ("timer_on_delay".equals(name)) {
            int delay = (Integer) values[0];
            // The int is laid out least significant byte first, the same layout getValues reads
            // back.
            value = ByteUtils.intToBytes(ByteOrder.LITTLE_ENDIAN, delay);
        } else if ("timer_off_delay".equals(name)) {
            int delay = (Integer) values[0];
            value = ByteUtils.intToBytes(ByteOrder.LITTLE_ENDIAN, delay);
        } else if ("timer_on_fade_duration".equals(name)) {
            int duration = (Integer) values[0];
            value = ByteUtils.intToBytes(ByteOrder.LITTLE_ENDIAN, duration);
        } else if("timer_off_fade_duration".equals(name)) {
            int duration = (Integer) values[0];
            value = ByteUtils.intToBytes(ByteOrder.LITTLE_ENDIAN, duration);
        } else if ("white_brightness".equals(name)) {
            // Caller progress is mapped into the device range 2..127 before being cut to one byte;
            // these bounds must stay identical to the ones in getValues.
            value = new byte[] {(byte) MathUtils.progressToValue((Integer) values[0], WHITE_BRIGHTNESS_MIN, WHITE_BRIGHTNESS_MAX)};
        } else if ("white_temperature".equals(name)) {
            value = new byte[] {(byte) MathUtils.progressToValue((Integer) values[0], WHITE_TEMPERATURE_MIN, WHITE_TEMPERATURE_MAX)};
        } else if ("color_brightness".equals(name)) {
            value = new byte[] {(byte) MathUtils.progressToValue((Integer) values[0], COLOR_BRIGHTNESS_MIN, COLOR_BRIGHTNESS_MAX)};
        } else if ("color".equals(name)) {
            // The color arrives as a single Integer, and ByteUtils decides its byte layout.
            value = ByteUtils.colorToBytes((Integer) values[0]);
        } else if ("color_sequence_colors".equals(name)) {
            value = ByteUtils.colorsToBytes(cast(values[0]));
        } else if ("color_sequence_color_duration".equals(name)) {
            int duration = (Integer) values[0];
            value = ByteUtils.intToBytes(ByteOrder.LITTLE_ENDIAN, duration);
        } else if("color_sequence_fade_duration".equals(name)) {
            int duration = (Integer) values[0];
            value = ByteUtils.intToBytes(ByteOrder.LITTLE_ENDIAN, duration);
        } else if ("fan_speed".equals(name)) {
            // Plain fan speed uses the full 0..5 range, unlike the timer's speed byte.
            value = new byte[] {(byte) MathUtils.progressToValue((Integer) values[0], FAN_SPEED_MIN, FAN_SPEED_MAX)};
        } else if ("fan_timer_on_delay".equals(name)) {
            int delay = (Integer) values[0];
            int speed = (Integer) values[1];
            // The payload is five bytes: the delay's four little-endian bytes at 0..3 and the
            // scaled speed at index 4. For example, delay 300 with speed byte s gives 2C 01 00 00
            // s. values must hold at least two Integers.
            value = new byte[5];
            System.arraycopy(ByteUtils.intToBytes(ByteOrder.LITTLE_ENDIAN, delay), 0, value, 0, 4);
            // Uses the same 1..5 bounds that getValues applies when decoding index 4.
            value[4] = (byte) MathUtils.progressToValue(speed, FAN_SPEED_MIN + 1, FAN_SPEED_MAX);
        } else if ("fan_timer_off_delay".equals(name)) {
            int delay = (Integer) values[0];
            value = ByteUtils.intToBytes(ByteOrder.LITTLE_ENDIAN, delay);
        } else if ("oad_image_set_identify".equals(name)) {
            // The caller supplies the complete payload as a byte[], which is written unchanged.
            value = (byte[]) values[0];
        } else if ("oad_image_block".equals(name)) {
            value = (byte[]) values[0];
        } else if ("ota_image_start_upgrade".equals(name)) {
            value = (byte[]) values[0];
        }

        return value;
    }

    /**
     * UUID strings grouped by service. Each characteristic constant only has meaning together with
     * the service constant above it. All are lowercase so that equals() matches UUID.toString() in
     * the callbacks.
     */
    private static class Protocol {
        private static final String SERVICE_LIGHT_CONTROL = "33160fb9-5b27-4e70-b0f8-ff411e3ae078";
        private static final String CHARACTERISTIC_LIGHT_STATE = "217887f8-0af2-4002-9c05-24c9ecf71600";
        private static final String CHARACTERISTIC_LIGHT_MODE = "9e926da7-cffa-47f5-8d4b-7e82aff1a02a";
        private static final String CHARACTERISTIC_BLINK_PERIOD = "928ae0f2-e5e9-4788-a1ab-ec4515e44a72";
        private static final String CHARACTERISTIC_BLINK_DUTY_CYCLE = "27efa8ec-a2cd-47a9-9d33-35d4f56311e0";
        private static final String CHARACTERISTIC_BLINK_DURATION = "fa2739fc-88ef-4e64-8edc-dfc62c55106b";
        private static final String CHARACTERISTIC_TIMER_ON_DELAY = "3c454b07-eb5a-48b1-88a9-56dcd7ade76d";
        private static final String CHARACTERISTIC_TIMER_OFF_DELAY = "9a42cd96-e436-4e4c-9098-c6583018d5a3";
        private static final String CHARACTERISTIC_TIMER_ON_FADE_DURATION = "d86b5f61-f715-4e11-ad86-7bd6755fc7aa";
        private static final String CHARACTERISTIC_TIMER_OFF_FADE_DURATION = "bf5cfb87-34dd-4739-9edb-d7383de3b18c";

        /**
         * Besides the settable characteristics, this group holds *_MAX characteristics that
         * getValues can decode but mMap does not name.
         */
        private static final String SERVICE_WHITE_CONTROL = "fff6fe25-469d-42bc-9179-b3a093f19032";
        private static final String CHARACTERISTIC_WHITE_BRIGHTNESS = "d8da934c-3d8f-4bdf-9230-f61295b69570";
        private static final String CHARACTERISTIC_WHITE_BRIGHTNESS_MAX = "dece189d-40f8-47bf-90d9-0e160b53bc6e";
        private static final String CHARACTERISTIC_WHITE_TEMPERATURE = "5b430c99-cb06-4c66-be2c-b538acfd1961";
        private static final String CHARACTERISTIC_WHITE_TEMPERATURE_MAX = "01468bea-fa0f-4587-8726-e606f5bcf6ed";

        private static final String SERVICE_COLOR_CONTROL = "b882e31b-5096-43d1-90a9-edbf95073337";
        private static final String CHARACTERISTIC_COLOR_BRIGHTNESS = "1c537b0a-4eaa-4e19-b98c-eaaa5bcd9bc9";
        private static final String CHARACTERISTIC_COLOR_BRIGHTNESS_MAX = "96aa63e2-78a5-4452-bc30-06d827bb17df";
        private static final String CHARACTERISTIC_COLOR = "74532143-fff1-460d-8e8a-370f934d40be";
        private static final String CHARACTERISTIC_COLOR_SEQUENCE = "7ff06071-bc5c-4ff9-9b92-ce321979e75c";
        private static final String CHARACTERISTIC_COLOR_SEQUENCE_COLOR_DURATION = "4bf6470e-b562-4e6b-8132-233a83a6d304";
        private static final String CHARACTERISTIC_COLOR_SEQUENCE_FADE_DURATION = "dbdbee3d-a12d-42ef-910b-16bf138d663d";
        private static final String CHARACTERISTIC_COLOR_MODE = "6b1108bb-5ac3-4927-af4f-a11c8802b1a2";

        private static final String SERVICE_FAN_CONTROL = "869ad934-a7ac-49b8-8f86-2bfaf81f4f4b";
        private static final String CHARACTERISTIC_FAN_SPEED = "2be85bf5-9b4f-4b15-a19b-9d5a87efbb0e";
        private static final String CHARACTERISTIC_FAN_SPEED_MAX = "44d085eb-58eb-4aec-9c83-846524dba04c";
        private static final String CHARACTERISTIC_FAN_TIMER_ON_DELAY = "b19caffc-27d2-4ed3-8822-d7974b591d78";
        private static final String CHARACTERISTIC_FAN_TIMER_OFF_DELAY = "963c939d-1b3b-4201-bd21-c1314c2bffa1";

        private static final String SERVICE_BATTERY_CONTROL = "0000180f-0000-1000-8000-00805f9b34fb";
        private static final String CHARACTERISTIC_BATTERY_LEVEL = "00002a19-0000-1000-8000-00805f9b34fb";

        /**
         * The three characteristics below carry opaque byte arrays in both directions, so this
         * class holds no encoding rules for them.
         */
        private static final String SERVICE_OAD_CONTROL = "f000ffc0-0451-4000-b000-000000000000";
        private static final String CHARACTERISTIC_OAD_IMAGE_IDENTIFY = "f000ffc1-0451-4000-b000-000000000000";
        private static final String CHARACTERISTIC_OAD_IMAGE_BLOCK = "f000ffc2-0451-4000-b000-000000000000";
        private static final String CHARACTERISTIC_OAD_IMAGE_START_UPGRADE = "f000ffc3-0451-4000-b000-000000000000";
    }
}
