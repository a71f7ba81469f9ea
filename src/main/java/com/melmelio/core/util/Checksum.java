package com.melmelio.core.util;

/**
 * Checksum of the framed BLE socket packets.
 */
public class Checksum {

    /**
     * CRC-16/CCITT-FALSE (polynomial 0x1021, start 0xFFFF, no reflection, no final xor) over
     * length bytes from offset. The ASCII bytes "123456789" give 0x29B1.
     */
    public static short crc16(byte[] data, short offset, short length) {
        int crc = 0xFFFF;
        for (int i = offset; i < offset + length; i++) {
            crc ^= (data[i] & 0xFF) << 8;
            for (int bit = 0; bit < 8; bit++) {
                if ((crc & 0x8000) != 0) {
                    crc = (crc << 1) ^ 0x1021;
                } else {
                    crc <<= 1;
                }
            }
        }
        return (short) crc;
    }
}
