package com.melmelio.core.util;

import java.nio.ByteOrder;
import java.util.ArrayList;

/**
 * Byte helpers shared by the BLE controllers and the device model. Colours travel as three bytes
 * R, G, B; integers and shorts take the byte order the caller gives.
 */
public class ByteUtils {

    private static final char[] HEX = "0123456789ABCDEF".toCharArray();

    /**
     * Three bytes R, G, B (any further byte is ignored) give an opaque ARGB colour, e.g. {0x12,
     * 0x34, 0x56} gives 0xFF123456. Fewer than three bytes give 0.
     */
    public static int bytesToColor(byte[] value) {
        if (value == null || value.length < 3) {
            return 0;
        }
        return 0xFF000000 | ((value[0] & 0xFF) << 16) | ((value[1] & 0xFF) << 8) | (value[2] & 0xFF);
    }

    /**
     * One colour per group of three bytes; a trailing group shorter than three bytes is dropped.
     */
    public static ArrayList<Integer> bytesToColors(byte[] value) {
        ArrayList<Integer> colors = new ArrayList<>();
        if (value == null) {
            return colors;
        }
        for (int i = 0; i + 3 <= value.length; i += 3) {
            colors.add(bytesToColor(new byte[]{value[i], value[i + 1], value[i + 2]}));
        }
        return colors;
    }

    /**
     * Reads up to four bytes in the given order, e.g. {0x01, 0x02} is 0x0102 big-endian and 0x0201
     * little-endian. Only the last four bytes (big-endian) or the first four (little-endian) count.
     */
    public static int bytesToInt(ByteOrder order, byte[] value) {
        int result = 0;
        if (order == ByteOrder.LITTLE_ENDIAN) {
            for (int i = Math.min(value.length, 4) - 1; i >= 0; i--) {
                result = (result << 8) | (value[i] & 0xFF);
            }
        } else {
            for (int i = Math.max(0, value.length - 4); i < value.length; i++) {
                result = (result << 8) | (value[i] & 0xFF);
            }
        }
        return result;
    }

    /**
     * Two bytes, the first one high: a product id {0x00, 0x23} gives 0x0023 = 35.
     */
    public static int bytesToInt(byte high, byte low) {
        return ((high & 0xFF) << 8) | (low & 0xFF);
    }

    public static short bytesToShort(ByteOrder order, byte[] value) {
        if (order == ByteOrder.LITTLE_ENDIAN) {
            return (short) ((value[0] & 0xFF) | ((value[1] & 0xFF) << 8));
        }
        return (short) (((value[0] & 0xFF) << 8) | (value[1] & 0xFF));
    }

    public static byte[] intToBytes(ByteOrder order, int value) {
        byte[] bytes = new byte[4];
        for (int i = 0; i < 4; i++) {
            byte b = (byte) (value >> (8 * i));
            if (order == ByteOrder.LITTLE_ENDIAN) {
                bytes[i] = b;
            } else {
                bytes[3 - i] = b;
            }
        }
        return bytes;
    }

    public static byte[] shortToBytes(ByteOrder order, short value) {
        if (order == ByteOrder.LITTLE_ENDIAN) {
            return new byte[]{(byte) value, (byte) (value >> 8)};
        }
        return new byte[]{(byte) (value >> 8), (byte) value};
    }

    /**
     * The alpha byte is dropped: 0xFF123456 gives {0x12, 0x34, 0x56}.
     */
    public static byte[] colorToBytes(int color) {
        return new byte[]{(byte) (color >> 16), (byte) (color >> 8), (byte) color};
    }

    public static byte[] colorsToBytes(ArrayList<Integer> colors) {
        byte[] bytes = new byte[colors.size() * 3];
        for (int i = 0; i < colors.size(); i++) {
            System.arraycopy(colorToBytes(colors.get(i)), 0, bytes, i * 3, 3);
        }
        return bytes;
    }

    /**
     * CRC-16 of an OTA packet: every byte except the last two, which are the CRC slot that
     * fillCrc writes. The rule is CRC-16/MODBUS: reflected polynomial 0xA001, start 0xFFFF, no
     * final xor. For example the 4-byte check packet {0x3F, 0x00, 0xFF, 0xFF} covers {0x3F, 0x00}.
     */
    public static int crc16(byte[] packet) {
        int crc = 0xFFFF;
        for (int i = 0; i < packet.length - 2; i++) {
            crc ^= packet[i] & 0xFF;
            for (int bit = 0; bit < 8; bit++) {
                if ((crc & 0x0001) != 0) {
                    crc = (crc >> 1) ^ 0xA001;
                } else {
                    crc >>= 1;
                }
            }
        }
        return crc & 0xFFFF;
    }

    /**
     * Writes the CRC into the last two bytes, low byte first, like the packet index at the head.
     */
    public static void fillCrc(byte[] packet, int crc) {
        packet[packet.length - 2] = (byte) crc;
        packet[packet.length - 1] = (byte) (crc >> 8);
    }

    /**
     * Bit 0 is the least significant bit.
     */
    public static boolean getBitInByte(byte value, int bit) {
        return ((value >> bit) & 0x01) == 1;
    }

    /**
     * Returns a copy of the byte with one bit set or cleared, e.g. (0x10, 4, false) gives 0x00.
     */
    public static byte setBitInByte(byte value, int bit, boolean set) {
        if (set) {
            return (byte) (value | (1 << bit));
        }
        return (byte) (value & ~(1 << bit));
    }

    /**
     * Upper-case hex, two digits per byte, no separator: {0x0A, (byte) 0xFF} gives "0AFF".
     */
    public static String getBytesArrayAsString(byte[] value) {
        if (value == null) {
            return "";
        }
        StringBuilder builder = new StringBuilder(value.length * 2);
        for (byte b : value) {
            builder.append(HEX[(b >> 4) & 0x0F]).append(HEX[b & 0x0F]);
        }
        return builder.toString();
    }

    /**
     * A new array in reverse order; the given one is left as is.
     */
    public static byte[] reverse(byte[] value) {
        byte[] reversed = new byte[value.length];
        for (int i = 0; i < value.length; i++) {
            reversed[i] = value[value.length - 1 - i];
        }
        return reversed;
    }

    /**
     * Cuts the data in front of each occurrence of the separator, which stays at the head of its
     * piece: "xxSaaSb" gives "xx", "Saa", "Sb". An empty leading piece is not returned.
     */
    public static byte[][] split(byte[] data, byte[] separator) {
        ArrayList<Integer> starts = new ArrayList<>();
        starts.add(0);
        for (int i = 1; i + separator.length <= data.length; i++) {
            if (matchesAt(data, separator, i)) {
                starts.add(i);
                i += separator.length - 1;
            }
        }
        ArrayList<byte[]> pieces = new ArrayList<>();
        for (int i = 0; i < starts.size(); i++) {
            int from = starts.get(i);
            int to = i + 1 < starts.size() ? starts.get(i + 1) : data.length;
            if (to > from) {
                byte[] piece = new byte[to - from];
                System.arraycopy(data, from, piece, 0, piece.length);
                pieces.add(piece);
            }
        }
        return pieces.toArray(new byte[pieces.size()][]);
    }

    private static boolean matchesAt(byte[] data, byte[] pattern, int offset) {
        for (int j = 0; j < pattern.length; j++) {
            if (data[offset + j] != pattern[j]) {
                return false;
            }
        }
        return true;
    }

    /**
     * The UTF-8 bytes of the text in a field of exactly the given length: cut when longer, padded
     * with zeros when shorter. A null text gives zeros only.
     */
    public static byte[] toByteArray(String text, int length) {
        byte[] field = new byte[length];
        if (text != null) {
            byte[] bytes = text.getBytes(java.nio.charset.StandardCharsets.UTF_8);
            System.arraycopy(bytes, 0, field, 0, Math.min(bytes.length, length));
        }
        return field;
    }
}
