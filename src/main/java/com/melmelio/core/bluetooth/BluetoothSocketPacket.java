/*
 * Builds and parses the wire frame: a fixed four-byte header, a big-endian two-byte size, one
 * protocol byte, the payload and a big-endian CRC-16. The package-visible constructor computes
 * size and checksum for an outgoing payload. fromBytes validates each field of an incoming frame
 * and returns null on any mismatch. getBytes serializes the fields back in the same order.
 */
package com.melmelio.core.bluetooth;

import com.melmelio.core.util.ByteUtils;
import com.melmelio.core.util.Checksum;

import java.nio.ByteOrder;
import java.util.Arrays;

class BluetoothSocketPacket {

    static final byte[] HEADER = new byte[]{(byte)0x55, (byte)0x55, (byte)0x55, (byte)0xd5};
    private static final byte PROTOCOL = (byte)0x03;

    private final byte[] header;
    private final byte[] size;
    private final byte protocol;
    final byte[] payload;
    private final byte[] checksum;

    BluetoothSocketPacket(byte[] payload) {
        this(HEADER, computeSize(payload), PROTOCOL, payload, computeChecksum(PROTOCOL, payload));
    }

    private BluetoothSocketPacket(byte[] header, byte[] size, byte protocol, byte[] payload, byte[] checksum) {
        this.header = header;
        this.size = size;
        this.protocol = protocol;
        this.payload = payload;
        this.checksum = checksum;
    }

    static BluetoothSocketPacket fromBytes(byte[] data) {
        if (data == null) {
            return null;
        }
        // minimum packet_size = header_size + ssss_size + protocol_size + checksum_size
        if (data.length < 4 + 2 + 1 + 2) {
            return null;
        }

        // check header
        byte[] header = new byte[4];
        System.arraycopy(data, 0, header, 0, 4);
        if (! Arrays.equals(header, HEADER)) {
            return null;
        }

        // check size
        byte[] size = new byte[2];
        System.arraycopy(data, 4, size, 0, 2);
        // The size counts protocol, payload and checksum, which is the frame length minus six. For
        // a 5-byte payload the frame is 14 bytes and the size must be 8.
        if (ByteUtils.bytesToShort(ByteOrder.BIG_ENDIAN, size) != data.length - 2 - 1 - 2 - 1) {
            return null;
        }

        // check protocol
        byte protocol = data[4 + 2];
        if (protocol != PROTOCOL) {
            return null;
        }

        // grab payload
        byte[] payload = new byte[data.length - 4 - 2 - 1 - 2];
        System.arraycopy(data, 4 + 2 + 1, payload, 0, payload.length);

        // check checksum
        byte[] checksum = new byte[2];
        System.arraycopy(data, data.length - 2, checksum, 0, 2);
        // The checksum is recomputed over the protocol byte and payload, then compared byte by
        // byte with the last two bytes of the frame.
        byte[] checksum_be = computeChecksum(protocol, payload);
        if (! Arrays.equals(checksum, checksum_be)) {
            return null;
        }

        return new BluetoothSocketPacket(header, size, protocol, payload, checksum);
    }

    byte[] getBytes() {
        // Lengths come from the stored fields, so a packet returned by fromBytes serializes back
        // to the same bytes it was parsed from.
        byte[] data = new byte[header.length + size.length + 1 + payload.length + checksum.length];
        System.arraycopy(header, 0, data, 0, header.length);
        System.arraycopy(size, 0, data, header.length, size.length);
        data[header.length + size.length] = protocol;
        System.arraycopy(payload, 0, data, header.length + size.length + 1, payload.length);
        System.arraycopy(checksum, 0, data, header.length + size.length + 1 + payload.length, checksum.length);
        return data;
    }

    private static byte[] computeSize(byte[] payload) {
        // The size is the payload length plus three, cast to short, so it stays positive only for
        // payloads up to 32764 bytes.
        short size = (short) (1 + payload.length + 2);
        return ByteUtils.shortToBytes(ByteOrder.BIG_ENDIAN, size);
    }

    private static byte[] computeChecksum(byte protocol, byte[] payload) {
        // The CRC covers the protocol byte followed by the payload, and not the header or size.
        byte[] crc_data = new byte[1 + payload.length];
        crc_data[0] = protocol;
        System.arraycopy(payload, 0, crc_data, 1, payload.length);
        short checksum = Checksum.crc16(crc_data, (short) 0, (short) crc_data.length);
        byte[] checksum_be = ByteUtils.shortToBytes(ByteOrder.BIG_ENDIAN, checksum);
        return checksum_be;
    }
}
