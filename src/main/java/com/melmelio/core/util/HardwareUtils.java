package com.melmelio.core.util;

import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.UUID;

/**
 * Hardware address helpers. The standard address form is six upper-case hex pairs joined by
 * colons, "A4:C1:38:0A:1B:2C".
 */
public class HardwareUtils {

    /**
     * "A4:C1:38:0A:1B:2C" (any case, with or without separators) gives its six bytes in order.
     */
    public static byte[] getAddress(String address) {
        String hex = address.replaceAll("[^0-9A-Fa-f]", "");
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }

    /**
     * The six bytes in the standard form, e.g. {0xA4, 0xC1, 0x38, 0x0A, 0x1B, 0x2C} gives
     * "A4:C1:38:0A:1B:2C".
     */
    public static String getAddress(byte[] address) {
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < address.length; i++) {
            if (i > 0) {
                builder.append(':');
            }
            builder.append(String.format(Locale.US, "%02X", address[i] & 0xFF));
        }
        return builder.toString();
    }

    /**
     * "a4c1380a1b2c" or "a4-c1-38-0a-1b-2c" give "A4:C1:38:0A:1B:2C". A null address stays null.
     */
    public static String getMACAddressInStandardFormat(String address) {
        if (address == null) {
            return null;
        }
        return getAddress(getAddress(address));
    }

    /**
     * Unicast mesh address proposed for a device: the low 15 bits of its last two address bytes,
     * so it never collides with group addresses (0x8000 and up). "..:1B:2C" gives 0x1B2C = 6956;
     * a result of 0 becomes 1, since 0 stands for the directly connected node.
     */
    public static int getMeshId(String address) {
        byte[] bytes = getAddress(address);
        int meshId = ((bytes[bytes.length - 2] & 0x7F) << 8) | (bytes[bytes.length - 1] & 0xFF);
        return meshId == 0 ? 1 : meshId;
    }

    /**
     * Device uuid derived from its hardware address: the name-based (MD5) UUID of the address in
     * the standard form, so every spelling of one address gives the same uuid.
     */
    public static String getUuid(String address) {
        String standard = getMACAddressInStandardFormat(address);
        return UUID.nameUUIDFromBytes(standard.getBytes(StandardCharsets.US_ASCII)).toString();
    }
}
