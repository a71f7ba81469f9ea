/*
 * Drives a Bluetooth LE light strip. writeInternal maps each supported property to a command
 * payload, Protocol.getValue wraps it in a frame with a length byte and a checksum, and the frame
 * is written to one characteristic of the service. readInternal only writes a query frame;
 * power_state values reach the base class through onRead once notifications, switched on after
 * service discovery, change the notification characteristic. Writes are reported through onWrite
 * 200 ms later on the main thread rather than on a device answer.
 */
package com.melmelio.core.impl;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;

import com.melmelio.core.model.Device;

public class EccoStripLedController extends BluetoothGattController {

    /**
     * writeInternal scales 0 to 100 percentages into these byte ranges, so color brightness
     * bottoms out at 1 and white brightness at 2, and both reach 255 at 100.
     */
    private static final int COLOR_BRIGHTNESS_MIN = 1;
    private static final int COLOR_BRIGHTNESS_MAX = 255;
    private static final int WHITE_BRIGHTNESS_MIN = 2;
    private static final int WHITE_BRIGHTNESS_MAX = 255;

    /**
     * Milliseconds between sending a frame and reporting the write through onWrite.
     */
    private static final long WRITE_DELAY = 200L;

    /**
     * Bound to the main looper, so onWrite always runs on the main thread.
     */
    private final Handler mHandler;

    public EccoStripLedController(Device device) {
        super(device);

        mHandler = new Handler(Looper.getMainLooper());
    }

    /**
     * Every supported property expects an Integer in args[0]; an unknown property leaves value
     * null, so nothing is written and onWrite is never called.
     */
    @Override
    protected void writeInternal(String property, Object... args) {
        byte[] value = null;
        if ("power_state".equals(property)) {
            // Only 1 selects 0x11; any other value, including 0, selects 0x12.
            int flag = (Integer) args[0] == 1 ? (byte) 0x11 : (byte) 0x12;
            byte[] subValue = new byte[]{(byte) 0xa3, 0x01, (byte) flag};
            value = Protocol.getValue(subValue);
        } else if ("white_brightness".equals(property)) {
            int brightness = (Integer) args[0];
            // Integer arithmetic: 50 gives 50 * 253 / 100 = 126, plus 2 = 128, while 0 gives 2 and
            // 100 gives 255. Math.round receives an int, so it changes nothing.
            byte[] subValue = new byte[]{(byte) 0xa7, 0x01, (byte) Math.round(brightness * (WHITE_BRIGHTNESS_MAX - WHITE_BRIGHTNESS_MIN) / 100 + WHITE_BRIGHTNESS_MIN)};
            value = Protocol.getValue(subValue);
        } else if ("white_temperature".equals(property)) {
            int temperature = (Integer) args[0];
            // 40 gives a level of 102 and a second byte of 153; for 0 to 100 the two bytes always
            // add up to 255.
            int level = temperature * 255 / 100;
            byte[] subValue = new byte[]{(byte) 0xa1, 0x01, (byte) Math.round(level), (byte) Math.round(255 - level)};
            value = Protocol.getValue(subValue);
        } else if ("color_brightness".equals(property)) {
            int brightness = (Integer) args[0];
            // Same scaling with a minimum of 1: 50 gives 50 * 254 / 100 = 127, plus 1 = 128.
            byte[] subValue = new byte[]{(byte) 0xa2, 0x01, (byte) Math.round(brightness * (COLOR_BRIGHTNESS_MAX - COLOR_BRIGHTNESS_MIN) / 100 + COLOR_BRIGHTNESS_MIN)};
            value = Protocol.getValue(subValue);
        } else if ("color".equals(property)) {
            int color = (Integer) args[0];
            // Only the red, green and blue components of the ARGB int are sent; alpha is dropped.
            byte[] subValue = new byte[]{(byte) 0xa1, 0x01, (byte) Color.red(color), (byte) Color.green(color), (byte) Color.blue(color)};
            value = Protocol.getValue(subValue);
        }

        // Send command to device
        if (value != null) {
            mBluetoothGattManager.writeCharacteristic(
                    mBluetoothDevice,
                    Protocol.UUID_SERVICE,
                    Protocol.UUID_CHARACTERISTIC,
                    value);

            // onWrite fires after the delay whether or not the device accepted the frame, since
            // nothing here waits for a write result.
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    onWrite(property, args);
                }
            }, WRITE_DELAY);
        }
    }

    @Override
    protected void readInternal(String property, Object... args) {
        // Only power_state can be read; the frame is just written, and the state comes back later
        // through onCharacteristicChanged.
        if ("power_state".equals(property)) {
            byte[] subValue = new byte[]{(byte) 0xe4, 0x01};
            byte[] value = Protocol.getValue(subValue);
            mBluetoothGattManager.writeCharacteristic(
                    mBluetoothDevice,
                    Protocol.UUID_SERVICE,
                    Protocol.UUID_CHARACTERISTIC,
                    value);
        }
    }

    @Override
    protected void subscribeInternal(String property) {

    }

    @Override
    protected void unsubscribeInternal(String property) {

    }

    /**
     * Ignores callbacks for other devices, then turns on notifications for the notification
     * characteristic so power_state reports arrive.
     */
    @Override
    public void onServicesDiscovered(BluetoothGatt gatt, int status) {
        super.onServicesDiscovered(gatt, status);

        BluetoothDevice device = gatt.getDevice();
        if (!device.equals(mBluetoothDevice)) {
            return;
        }

        // Set channel notification
        mBluetoothGattManager.setCharacteristicNotification(
                mBluetoothDevice,
                Protocol.UUID_SERVICE,
                Protocol.UUID_CHARACTERISTIC_NOTIFICATION,
                true);
    }

    @Override
    public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        super.onCharacteristicChanged(gatt, characteristic);

        BluetoothDevice device = gatt.getDevice();
        if (!device.equals(mBluetoothDevice)) {
            return;
        }

        String service = characteristic.getService().getUuid().toString();
        String uuid = characteristic.getUuid().toString();
        byte[] value = characteristic.getValue();

        // UUID.toString gives lowercase text, which matches the lowercase constants.
        if (Protocol.UUID_SERVICE.equals(service)
                && Protocol.UUID_CHARACTERISTIC_NOTIFICATION.equals(uuid)) {
            try {
                // Byte 5 equal to 0x01 reports 1 and anything else reports 0. A shorter array
                // throws ArrayIndexOutOfBoundsException, a subclass of the caught exception, and
                // the notification is dropped.
                onRead("power_state", value[5] == 0x01 ? 1 : 0);
            } catch (IndexOutOfBoundsException exception) {
                // Nothing to do
            }
        }
    }

    private static class Protocol {

        private static final String UUID_SERVICE = "0000fff0-0000-1000-8000-00805f9b34fb";
        private static final String UUID_CHARACTERISTIC = "0000fff3-0000-1000-8000-00805f9b34fb";
        private static final String UUID_CHARACTERISTIC_NOTIFICATION = "0000fff4-0000-1000-8000-00805f9b34fb";

        /**
         * Frames a payload as two fixed bytes, a length byte, the payload, then a checksum byte; a
         * 3-byte payload becomes a 7-byte frame with length byte 4.
         */
        private static byte[] getValue(byte[] value) {
            int valueLength = value.length;

            // Header length : 3
            // Checksum length : 1
            byte[] result = new byte[valueLength + 4];

            // Header
            result[0] = (byte) 0xfe;
            result[1] = (byte) 0xef;
            result[2] = (byte) (1 + value.length);

            // Message content
            System.arraycopy(value, 0, result, 3, value.length);

            // Checksum
            result[result.length - 1] = (byte) checksum(value);

            return result;
        }

        /**
         * Adds the signed bytes and XORs the sum with 0xff. The caller keeps the low 8 bits, which
         * are the bitwise inverse of the sum's low byte: payload {0x01, 0x02} sums to 3 and gives
         * 0xfc.
         */
        private static int checksum(byte[] value) {
            int sum = 0;

            for (byte b : value) {
                sum += b;
            }

            sum = sum ^ 0xff;

            return sum;
        }
    }
}
