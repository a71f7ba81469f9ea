/*
 * Drives a Bluetooth-socket light by turning named properties into protocol frames and turning
 * frames back into named values. writeInternal encodes a value and sends it as an OPERATION_SET
 * frame, and readInternal sends an empty OPERATION_GET frame to the same service and
 * characteristic. Incoming frames arrive in onCharacteristicRead, which accepts only
 * OPERATION_REPORT, and in onCharacteristicWrite, which accepts only OPERATION_SET. Both decode
 * with the inverse of the write encoding and pass the value to onRead or onWrite under the same
 * name. All traffic goes through the inherited mBluetoothSocketManager, so nothing is sent while
 * it is null.
 */
package com.melmelio.core.impl;

import android.bluetooth.BluetoothSocket;

import com.melmelio.core.bluetooth.BluetoothSocketCharacteristic;
import com.melmelio.core.model.Device;
import com.melmelio.core.util.ByteUtils;
import com.melmelio.core.util.MathUtils;

import java.nio.ByteOrder;
import java.util.ArrayList;

public class AwoxStriimLightController extends BluetoothSocketController {

    /* Min/Max scroll value used for brightness */
    private static final int WHITE_BRIGHTNESS_MIN = 1;
    /**
     * These bounds, and the two pairs below, are passed both to progressToValue when writing and
     * to valueToProgress when decoding. Each pair must stay identical on both sides for a progress
     * value to survive the round trip.
     */
    private static final int WHITE_BRIGHTNESS_MAX = 10;

    /* Min/Max scroll value used for white temperature */
    private static final int WHITE_TEMPERATURE_MIN = 0;
    private static final int WHITE_TEMPERATURE_MAX = 10;

    /* Min/Max scroll value used for color brightness */
    private static final int COLOR_BRIGHTNESS_MIN = 1;
    private static final int COLOR_BRIGHTNESS_MAX = 10;

    public AwoxStriimLightController(final Device device) {
        super(device);
    }

    /**
     * Dispatches on name. Every branch except color_sequence_colors reads args[0] as an int, so a
     * missing argument throws ArrayIndexOutOfBoundsException and an argument of another type
     * throws ClassCastException. A name that matches no branch sends nothing.
     */
    @Override
    public void writeInternal(final String name, final Object... args) {

        // Before connectInternal has created the manager, or after disconnectInternal has cleared
        // it, the call is dropped and no error is reported.
        if (mBluetoothSocketManager == null) {
            return;
        }

        if ("power_state".equals(name)) {
            // The byte cast keeps only the low 8 bits, so values outside 0..255 wrap; for example,
            // 256 is sent as 0.
            int value = (int) args[0];
            mBluetoothSocketManager.writeCharacteristic(Protocol.SERVICE_LIGHT_CONTROL,
                    Protocol.CHARACTERISTIC_LIGHT_STATE, Protocol.OPERATION_SET, new byte[]{(byte) value});
        }

        else if ("light_mode".equals(name)) {
            int value = (int) args[0];
            mBluetoothSocketManager.writeCharacteristic(Protocol.SERVICE_LIGHT_CONTROL,
                    Protocol.CHARACTERISTIC_LIGHT_MODE, Protocol.OPERATION_SET, new byte[]{(byte) value});
        }

        else if ("timer_on_delay".equals(name)) {
            // The delay is sent as a big-endian integer from ByteUtils.intToBytes, and both
            // callbacks decode it with bytesToInt in the same byte order, so the two sides must
            // change together.
            int delaySeconds = (int) args[0];
            mBluetoothSocketManager.writeCharacteristic(Protocol.SERVICE_LIGHT_CONTROL,
                    Protocol.CHARACTERISTIC_TIMER_ON_DELAY, Protocol.OPERATION_SET,
                    ByteUtils.intToBytes(ByteOrder.BIG_ENDIAN, delaySeconds));
        }

        else if ("timer_off_delay".equals(name)) {
            int delaySeconds = (int) args[0];
            mBluetoothSocketManager.writeCharacteristic(Protocol.SERVICE_LIGHT_CONTROL,
                    Protocol.CHARACTERISTIC_TIMER_OFF_DELAY, Protocol.OPERATION_SET,
                    ByteUtils.intToBytes(ByteOrder.BIG_ENDIAN, delaySeconds));
        }

        else if ("white_brightness".equals(name)) {
            int progress = (int) args[0];
            // The slider progress is converted through MathUtils with the 1..10 bounds and then
            // narrowed to one byte. onCharacteristicWrite applies valueToProgress with the same
            // bounds when it reports the value back.
            int value = MathUtils.progressToValue(progress, WHITE_BRIGHTNESS_MIN, WHITE_BRIGHTNESS_MAX);
            mBluetoothSocketManager.writeCharacteristic(Protocol.SERVICE_WHITE_CONTROL,
                    Protocol.CHARACTERISTIC_WHITE_BRIGHTNESS, Protocol.OPERATION_SET, new byte[]{(byte) value});
        }

        else if ("white_temperature".equals(name)) {
            int progress = (int) args[0];
            int value = MathUtils.progressToValue(progress, WHITE_TEMPERATURE_MIN, WHITE_TEMPERATURE_MAX);
            mBluetoothSocketManager.writeCharacteristic(Protocol.SERVICE_WHITE_CONTROL,
                    Protocol.CHARACTERISTIC_WHITE_TEMPERATURE, Protocol.OPERATION_SET, new byte[]{(byte) value});
        }

        else if ("color_brightness".equals(name)) {
            int progress = (int) args[0];
            int value = MathUtils.progressToValue(progress, COLOR_BRIGHTNESS_MIN, COLOR_BRIGHTNESS_MAX);
            mBluetoothSocketManager.writeCharacteristic(Protocol.SERVICE_COLOR_CONTROL,
                    Protocol.CHARACTERISTIC_COLOR_BRIGHTNESS, Protocol.OPERATION_SET, new byte[]{(byte) value});
        }

        else if ("color".equals(name)) {
            int intColor = (int) args[0];
            // The packed int color is split into bytes by ByteUtils.colorToBytes, and bytesToColor
            // in the callbacks rebuilds the int from the reported bytes.
            mBluetoothSocketManager.writeCharacteristic(Protocol.SERVICE_COLOR_CONTROL,
                    Protocol.CHARACTERISTIC_COLOR, Protocol.OPERATION_SET, ByteUtils.colorToBytes(intColor));
        }

        else if ("color_sequence_colors".equals(name)) {
            // The whole list goes out in one frame built by ByteUtils.colorsToBytes.
            ArrayList<Integer> colors = cast(args[0]);
            mBluetoothSocketManager.writeCharacteristic(Protocol.SERVICE_COLOR_CONTROL,
                    Protocol.CHARACTERISTIC_COLOR_SEQUENCE, Protocol.OPERATION_SET, ByteUtils.colorsToBytes(colors));
        }

        else if ("color_sequence_fade_duration".equals(name)) {
            int fadeDuration = (int) args[0];

            /*
             * 0 = Color swiping, 1 or + = Color fading
             */
            boolean fading = fadeDuration > 0;
            // Only the sign matters: 500 and 8000 both send 1, while 0 or any negative duration
            // sends 0. The exact duration is therefore not kept on the device.
            byte value = fading ? (byte) 1 : (byte) 0;
            mBluetoothSocketManager.writeCharacteristic(Protocol.SERVICE_COLOR_CONTROL,
                    Protocol.CHARACTERISTIC_COLOR_SEQUENCE_MODE, Protocol.OPERATION_SET, new byte[]{value});
        }
    }

    /**
     * Each property is requested with an empty OPERATION_GET frame to the same service and
     * characteristic used for writing. Nothing is returned here; a value reaches onRead only
     * through onCharacteristicRead, which handles OPERATION_REPORT frames.
     */
    @Override
    public void readInternal(final String name, final Object... args) {

        if (mBluetoothSocketManager == null) {
            return;
        }

        if ("power_state".equals(name)) {
            mBluetoothSocketManager.writeCharacteristic(Protocol.SERVICE_LIGHT_CONTROL,
                    Protocol.CHARACTERISTIC_LIGHT_STATE, Protocol.OPERATION_GET, new byte[0]);
        }

        else if ("light_mode".equals(name)) {
            mBluetoothSocketManager.writeCharacteristic(Protocol.SERVICE_LIGHT_CONTROL,
                    Protocol.CHARACTERISTIC_LIGHT_MODE, Protocol.OPERATION_GET, new byte[0]);
        }

        else if ("timer_on_delay".equals(name)) {
            mBluetoothSocketManager.writeCharacteristic(Protocol.SERVICE_LIGHT_CONTROL,
                    Protocol.CHARACTERISTIC_TIMER_ON_DELAY, Protocol.OPERATION_GET, new byte[0]);
        }

        else if ("timer_off_delay".equals(name)) {
            mBluetoothSocketManager.writeCharacteristic(Protocol.SERVICE_LIGHT_CONTROL,
                    Protocol.CHARACTERISTIC_TIMER_OFF_DELAY, Protocol.OPERATION_GET, new byte[0]);
        }

        else if ("white_brightness".equals(name)) {
            mBluetoothSocketManager.writeCharacteristic(Protocol.SERVICE_WHITE_CONTROL,
                    Protocol.CHARACTERISTIC_WHITE_BRIGHTNESS, Protocol.OPERATION_GET, new byte[0]);
        }

        else if ("white_temperature".equals(name)) {
            mBluetoothSocketManager.writeCharacteristic(Protocol.SERVICE_WHITE_CONTROL,
                    Protocol.CHARACTERISTIC_WHITE_TEMPERATURE, Protocol.OPERATION_GET, new byte[0]);
        }

        else if ("color_brightness".equals(name)) {
            mBluetoothSocketManager.writeCharacteristic(Protocol.SERVICE_COLOR_CONTROL,
                    Protocol.CHARACTERISTIC_COLOR_BRIGHTNESS, Protocol.OPERATION_GET, new byte[0]);
        }

        else if ("color".equals(name)) {
            mBluetoothSocketManager.writeCharacteristic(Protocol.SERVICE_COLOR_CONTROL,
                    Protocol.CHARACTERISTIC_COLOR, Protocol.OPERATION_GET, new byte[0]);
        }

        else if ("color_sequence_colors".equals(name)) {
            mBluetoothSocketManager.writeCharacteristic(Protocol.SERVICE_COLOR_CONTROL,
                    Protocol.CHARACTERISTIC_COLOR_SEQUENCE, Protocol.OPERATION_GET, new byte[0]);
        }

        else if ("color_sequence_fade_duration".equals(name)) {
            mBluetoothSocketManager.writeCharacteristic(Protocol.SERVICE_COLOR_CONTROL,
                    Protocol.CHARACTERISTIC_COLOR_SEQUENCE_MODE, Protocol.OPERATION_GET, new byte[0]);
        }
    }

    /**
     * Subscriptions are not used here. Both methods do nothing, and values reach listeners only
     * through the frame callbacks.
     */
    @Override
    protected void subscribeInternal(final String name) {
    }

    @Override
    protected void unsubscribeInternal(final String name) {
    }

    @Override
    public void onCharacteristicRead(final BluetoothSocket socket,
                                     final BluetoothSocketCharacteristic characteristic) {

        super.onCharacteristicRead(socket, characteristic);

        // Frames from a socket connected to a different remote device are ignored.
        if (!mBluetoothDevice.equals(socket.getRemoteDevice())) {
            return;
        }

        // Any operation other than OPERATION_REPORT, such as GET or SET, is skipped here.
        if (characteristic.operation != Protocol.OPERATION_REPORT) {
            return;
        }

        byte serviceId = characteristic.serviceId;
        byte characteristicId = characteristic.characteristicId;
        byte[] value = characteristic.value;

        // Characteristic ids repeat across services, so the service id is matched first. For
        // example, characteristic 1 means light state under service 1 but a different
        // characteristic under service 2.
        if (serviceId == Protocol.SERVICE_LIGHT_CONTROL) {
            if (characteristicId == Protocol.CHARACTERISTIC_LIGHT_STATE) {
                // Masking with 0xff reads the byte as unsigned, so (byte) 0xc8, which is -56 in
                // Java, becomes 200. Every single-byte branch needs value to hold at least one
                // byte.
                onRead("power_state", value[0] & 0xff);
            }
            else if (characteristicId == Protocol.CHARACTERISTIC_LIGHT_MODE) {
                onRead("light_mode", value[0] & 0xff);
            }
            else if (characteristicId == Protocol.CHARACTERISTIC_TIMER_ON_DELAY) {
                onRead("timer_on_delay", ByteUtils.bytesToInt(ByteOrder.BIG_ENDIAN, value));
            }
            else if (characteristicId == Protocol.CHARACTERISTIC_TIMER_OFF_DELAY) {
                onRead("timer_off_delay", ByteUtils.bytesToInt(ByteOrder.BIG_ENDIAN, value));
            }
        }
        else if (serviceId == Protocol.SERVICE_WHITE_CONTROL) {
            if (characteristicId == Protocol.CHARACTERISTIC_WHITE_BRIGHTNESS) {
                onRead("white_brightness", MathUtils.valueToProgress(
                        value[0] & 0xff, WHITE_BRIGHTNESS_MIN, WHITE_BRIGHTNESS_MAX));
            }
            else if (characteristicId == Protocol.CHARACTERISTIC_WHITE_TEMPERATURE) {
                onRead("white_temperature", MathUtils.valueToProgress(
                        value[0] & 0xff, WHITE_TEMPERATURE_MIN, WHITE_TEMPERATURE_MAX));
            }
        }
        else if (serviceId == Protocol.SERVICE_COLOR_CONTROL) {
            if (characteristicId == Protocol.CHARACTERISTIC_COLOR_BRIGHTNESS) {
                onRead("color_brightness", MathUtils.valueToProgress(
                        value[0] & 0xff, COLOR_BRIGHTNESS_MIN, COLOR_BRIGHTNESS_MAX));
            }
            else if (characteristicId == Protocol.CHARACTERISTIC_COLOR) {
                onRead("color", ByteUtils.bytesToColor(value));
            }
            else if (characteristicId == Protocol.CHARACTERISTIC_COLOR_SEQUENCE) {
                onRead("color_sequence_colors", ByteUtils.bytesToColors(value));
            }
            else if (characteristicId == Protocol.CHARACTERISTIC_COLOR_SEQUENCE_MODE) {
                // The device stores only zero versus non-zero, so any fading state is reported as
                // a fixed duration of 8000 and swiping as 0.
                boolean fading = value[0] != 0;
                onRead("color_sequence_fade_duration", fading ? 8000 : 0);
            }
        }
    }

    /**
     * Mirrors onCharacteristicRead for frames carrying OPERATION_SET. It decodes the sent bytes
     * the same way and passes the result to onWrite.
     */
    @Override
    public void onCharacteristicWrite(final BluetoothSocket socket,
                                      final BluetoothSocketCharacteristic characteristic) {

        super.onCharacteristicWrite(socket, characteristic);

        if (!mBluetoothDevice.equals(socket.getRemoteDevice())) {
            return;
        }

        // Frames with any other operation are ignored here.
        if (characteristic.operation != Protocol.OPERATION_SET) {
            return;
        }

        byte serviceId = characteristic.serviceId;
        byte characteristicId = characteristic.characteristicId;
        byte[] value = characteristic.value;

        if (serviceId == Protocol.SERVICE_LIGHT_CONTROL) {
            if (characteristicId == Protocol.CHARACTERISTIC_LIGHT_STATE) {
                onWrite("power_state", value[0] & 0xff);
            }
            else if (characteristicId == Protocol.CHARACTERISTIC_LIGHT_MODE) {
                onWrite("light_mode", value[0] & 0xff);
            }
            else if (characteristicId == Protocol.CHARACTERISTIC_TIMER_ON_DELAY) {
                onWrite("timer_on_delay", ByteUtils.bytesToInt(ByteOrder.BIG_ENDIAN, value));
            }
            else if (characteristicId == Protocol.CHARACTERISTIC_TIMER_OFF_DELAY) {
                onWrite("timer_off_delay", ByteUtils.bytesToInt(ByteOrder.BIG_ENDIAN, value));
            }
        }
        else if (serviceId == Protocol.SERVICE_WHITE_CONTROL) {
            if (characteristicId == Protocol.CHARACTERISTIC_WHITE_BRIGHTNESS) {
                onWrite("white_brightness", MathUtils.valueToProgress(
                        value[0] & 0xff, WHITE_BRIGHTNESS_MIN, WHITE_BRIGHTNESS_MAX));
            }
            else if (characteristicId == Protocol.CHARACTERISTIC_WHITE_TEMPERATURE) {
                onWrite("white_temperature", MathUtils.valueToProgress(
                        value[0] & 0xff, WHITE_TEMPERATURE_MIN, WHITE_TEMPERATURE_MAX));
            }
        }
        else if (serviceId == Protocol.SERVICE_COLOR_CONTROL) {
            if (characteristicId == Protocol.CHARACTERISTIC_COLOR_BRIGHTNESS) {
                onWrite("color_brightness", MathUtils.valueToProgress(
                        value[0] & 0xff, COLOR_BRIGHTNESS_MIN, COLOR_BRIGHTNESS_MAX));
            }
            else if (characteristicId == Protocol.CHARACTERISTIC_COLOR) {
                onWrite("color", ByteUtils.bytesToColor(value));
            }
            else if (characteristicId == Protocol.CHARACTERISTIC_COLOR_SEQUENCE) {
                onWrite("color_sequence_colors", ByteUtils.bytesToColors(value));
            }
            else if (characteristicId == Protocol.CHARACTERISTIC_COLOR_SEQUENCE_MODE) {
                boolean fading = value[0] != 0;
                // For example, a fade duration of 3000 passed to writeInternal comes back to
                // onWrite as 8000.
                onWrite("color_sequence_fade_duration", fading ? 8000 : 0);
            }
        }
    }

    /**
     * Byte constants for the frame fields: the operation code, the service id, and the
     * characteristic id within that service. Ids restart at 1 in each service, so a characteristic
     * constant only has meaning together with its service.
     */
    private static class Protocol {

        /**
         * This controller sends OPERATION_SET and OPERATION_GET. OPERATION_REPORT is the only
         * operation the read callback decodes.
         */
        static final byte OPERATION_SET = (byte) 0xaa;
        static final byte OPERATION_GET = (byte) 0x55;
        static final byte OPERATION_REPORT = (byte) 0;

        static final byte SERVICE_LIGHT_CONTROL = (byte) 1;
        static final byte CHARACTERISTIC_LIGHT_STATE = 1;
        static final byte CHARACTERISTIC_LIGHT_MODE = 2;
        static final byte CHARACTERISTIC_TIMER_OFF_DELAY = 3;
        static final byte CHARACTERISTIC_TIMER_ON_DELAY = 4;

        static final byte SERVICE_WHITE_CONTROL = (byte) 2;
        static final byte CHARACTERISTIC_WHITE_TEMPERATURE_MAX = 1;
        static final byte CHARACTERISTIC_WHITE_TEMPERATURE = 2;
        static final byte CHARACTERISTIC_WHITE_BRIGHTNESS_MAX = 3;
        static final byte CHARACTERISTIC_WHITE_BRIGHTNESS = 4;

        static final byte SERVICE_COLOR_CONTROL = (byte) 3;
        static final byte CHARACTERISTIC_COLOR_MODE = 1;
        static final byte CHARACTERISTIC_COLOR = 2;
        static final byte CHARACTERISTIC_COLOR_SEQUENCE = 3;
        static final byte CHARACTERISTIC_COLOR_BRIGHTNESS_MAX = 4;
        static final byte CHARACTERISTIC_COLOR_BRIGHTNESS = 5;
        static final byte CHARACTERISTIC_COLOR_SEQUENCE_MODE = 6;

        static final byte SERVICE_IDENTIFICATION = (byte) 4;
        static final byte CHARACTERISTIC_DEVICE_REFERENCE_NAME = 1;
        static final byte CHARACTERISTIC_HARDWARE_REVISION = 2;
        static final byte CHARACTERISTIC_SOFTWARE_REVISION = 3;
        static final byte CHARACTERISTIC_DEVICE_FRIENDLY_NAME = 4;

        static final byte SERVICE_TEST = (byte) 5;
        static final byte CHARACTERISTIC_LOOPBACK = 1;
    }
}
