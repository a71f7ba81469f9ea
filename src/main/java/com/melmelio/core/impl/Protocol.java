package com.melmelio.core.impl;

import java.util.UUID;

/**
 * GATT layout and frames of the BLE mesh lights, plugs and remotes driven by
 * TelinkMeshController. The UUIDs and opcodes are this project's own numbering of the link.
 *
 * <p>The connected node exposes four characteristics in one service: PAIR (login and network
 * credentials, written then read back), COMMAND (mesh commands, written), STATUS (mesh answers and
 * node notifications, notified) and OTA (firmware packets written without response, and a
 * progress read).
 *
 * <p>COMMAND frame, at most 20 bytes: destination address (2 bytes, low first), opcode, then up to
 * 17 parameter bytes. A destination is a node address (1..0x7FFF), a group address (0x8000 and
 * up), ADDRESS_ALL, or ADDRESS_CONNECTED_NODE for the node the phone is connected to.
 *
 * <p>STATUS frame, at most 20 bytes: source address (2 bytes), opcode, the destination of the
 * command answered (2 bytes, ADDRESS_UNSOLICITED for a notification nobody asked for), then up to
 * 15 parameter bytes.
 *
 * <p>Values too long for one frame (schedules, sensor settings, colour lists, histories) go as a
 * blob: OP_BLOB_WRITE / OP_BLOB frames carrying key, slot, segment index and segment count, then
 * the segment bytes. A blob with a segment count of 0 is empty (nothing stored, or delete).
 */
public class Protocol {

    public static final UUID SERVICE_MESH_LIGHT_UUID = UUID.fromString("93e81e9c-b770-4f99-8507-1d9a47b80100");
    public static final UUID CHARACTERISTIC_MESH_LIGHT_STATUS_UUID = UUID.fromString("93e81e9c-b770-4f99-8507-1d9a47b80101");
    public static final UUID CHARACTERISTIC_MESH_LIGHT_COMMAND_UUID = UUID.fromString("93e81e9c-b770-4f99-8507-1d9a47b80102");
    public static final UUID CHARACTERISTIC_MESH_LIGHT_OTA_UUID = UUID.fromString("93e81e9c-b770-4f99-8507-1d9a47b80103");
    public static final UUID CHARACTERISTIC_MESH_LIGHT_PAIR_UUID = UUID.fromString("93e81e9c-b770-4f99-8507-1d9a47b80104");

    public static final int COMMAND_HEADER_LENGTH = 3;
    public static final int STATUS_HEADER_LENGTH = 5;

    public static final int ADDRESS_CONNECTED_NODE = 0x0000;
    public static final int ADDRESS_ALL = 0xFFFF;
    public static final int ADDRESS_UNSOLICITED = 0xFFFE;
    public static final int GROUP_ADDRESS_FLAG = 0x8000;

    /**
     * PAIR characteristic. Login writes {OP_PAIR_LOGIN, nonce (8), proof (8)} where the proof is
     * the first 8 bytes of SHA-256(nonce, mesh name, password); the read that follows gives
     * {OP_PAIR_LOGIN_OK} or {OP_PAIR_FAILED}. New credentials are three writes of 16-byte fields
     * (name, password, long term key), and the read gives {OP_PAIR_SET_OK} or {OP_PAIR_FAILED}.
     */
    public static final byte OP_PAIR_LOGIN = 0x01;
    public static final byte OP_PAIR_LOGIN_OK = 0x02;
    public static final byte OP_PAIR_FAILED = 0x03;
    public static final byte OP_PAIR_NETWORK_NAME = 0x04;
    public static final byte OP_PAIR_NETWORK_PASSWORD = 0x05;
    public static final byte OP_PAIR_NETWORK_LTK = 0x06;
    public static final byte OP_PAIR_SET_OK = 0x07;
    public static final int PAIR_NONCE_LENGTH = 8;
    public static final int PAIR_FIELD_LENGTH = 16;

    /**
     * Light state, one byte each: power 0/1, white brightness 1..127, white temperature 0..127,
     * colour brightness 10..100, colour R G B, light mode 0 white / 1 colour.
     */
    public static final byte OP_POWER = 0x01;
    public static final byte OP_WHITE_BRIGHTNESS = 0x02;
    public static final byte OP_WHITE_TEMPERATURE = 0x03;
    public static final byte OP_COLOR_BRIGHTNESS = 0x04;
    public static final byte OP_COLOR = 0x05;
    public static final byte OP_LIGHT_MODE = 0x06;

    /**
     * OP_STATUS parameters: flags, white brightness, white temperature, colour brightness, R, G,
     * B. Flags: bit 0 power, bit 1 colour mode, bit 2 sequence running, bit 3 candle, bit 4 disco.
     */
    public static final byte OP_STATUS_QUERY = 0x10;
    public static final byte OP_STATUS = 0x11;
    public static final int STATUS_FLAG_POWER = 0x01;
    public static final int STATUS_FLAG_COLOR_MODE = 0x02;
    public static final int STATUS_FLAG_SEQUENCE = 0x04;
    public static final int STATUS_FLAG_CANDLE = 0x08;
    public static final int STATUS_FLAG_DISCO = 0x10;

    /**
     * Seconds since 1970 (4 bytes, low first) then the local offset in minutes (2 bytes, signed).
     */
    public static final byte OP_TIME = 0x12;

    /**
     * Group membership. OP_GROUP_ADD / OP_GROUP_DELETE carry one group address. OP_GROUPS_SET
     * carries {first, count, addresses...}, first = 1 replacing the whole list. OP_GROUPS answers
     * OP_GROUPS_QUERY with {more, count, addresses...}, more = 1 while frames follow.
     */
    public static final byte OP_GROUP_ADD = 0x13;
    public static final byte OP_GROUP_DELETE = 0x14;
    public static final byte OP_GROUPS_SET = 0x15;
    public static final byte OP_GROUPS_QUERY = 0x16;
    public static final byte OP_GROUPS = 0x17;
    public static final int GROUPS_PER_SET_FRAME = 7;
    public static final int GROUPS_PER_ANSWER_FRAME = 6;

    /**
     * New node address (2 bytes); OP_KICK_OUT returns the node to the factory network.
     */
    public static final byte OP_SET_ADDRESS = 0x18;
    public static final byte OP_KICK_OUT = 0x19;

    /**
     * Rescue window and disco heartbeat in seconds (1 byte, 0 stops), candle effect (no
     * parameter).
     */
    public static final byte OP_RESCUE = 0x1A;
    public static final byte OP_DISCO = 0x1B;
    public static final byte OP_CANDLE = 0x1C;

    /**
     * Colour sequences. OP_SEQUENCE_PRESET: {preset (0xFF keeps the current one)}. Durations are
     * milliseconds on 4 bytes. OP_SEQUENCE answers OP_SEQUENCE_QUERY with {preset, colour duration
     * (4), fade duration (4)}.
     */
    public static final byte OP_SEQUENCE_PRESET = 0x20;
    public static final byte OP_SEQUENCE_COLOR_DURATION = 0x21;
    public static final byte OP_SEQUENCE_FADE_DURATION = 0x22;
    public static final byte OP_SEQUENCE_QUERY = 0x23;
    public static final byte OP_SEQUENCE = 0x24;
    public static final int SEQUENCE_PRESET_CURRENT = 0xFF;

    /**
     * Scenes: {store 1 / restore 0, preset id}.
     */
    public static final byte OP_SCENE = 0x25;

    /**
     * Node settings: power-loss recovery byte and plug LED (1 on). OP_SETTINGS answers
     * OP_SETTINGS_QUERY with {power-loss recovery, plug LED}.
     */
    public static final byte OP_POWER_LOSS_RECOVERY = 0x30;
    public static final byte OP_PLUG_LED = 0x31;
    public static final byte OP_SETTINGS_QUERY = 0x32;
    public static final byte OP_SETTINGS = 0x33;

    /**
     * Plug metering: reset sequence (1 byte), instant consumption in milliwatts (4 bytes).
     */
    public static final byte OP_PLUG_RESET = 0x34;
    public static final byte OP_CONSUMPTION_QUERY = 0x35;
    public static final byte OP_CONSUMPTION = 0x36;

    /**
     * Motion sensor: current luminosity in percent (1 byte).
     */
    public static final byte OP_LUMINOSITY_QUERY = 0x37;
    public static final byte OP_LUMINOSITY = 0x38;

    /**
     * Node gone from the mesh (unsolicited, no parameter).
     */
    public static final byte OP_OFFLINE = 0x3F;

    /**
     * Blobs. OP_BLOB_WRITE: {key, slot, index, count, bytes (up to 13)}. OP_BLOB_QUERY: {key,
     * slot}. OP_BLOB: {key, slot, index, count, bytes (up to 11)}. Querying the plug schedules with
     * SLOT_ALL answers every stored slot and ends with an empty blob on SLOT_ALL.
     */
    public static final byte OP_BLOB_WRITE = 0x40;
    public static final byte OP_BLOB_QUERY = 0x41;
    public static final byte OP_BLOB = 0x42;
    public static final int BLOB_WRITE_SEGMENT_LENGTH = 13;
    public static final int BLOB_SEGMENT_LENGTH = 11;
    public static final int SLOT_ALL = 0xFF;

    public static final int KEY_TIMER = 1;
    public static final int KEY_NIGHTLIGHT = 2;
    public static final int KEY_DAWN_SIMULATOR = 3;
    public static final int KEY_PRESENCE_SIMULATOR = 4;
    public static final int KEY_PROGRAM = 5;
    public static final int KEY_PLUG_SCHEDULE = 6;
    public static final int KEY_PIR_SETTINGS = 7;
    public static final int KEY_SEQUENCE_COLORS = 8;
    public static final int KEY_CONSUMPTION_HISTORY = 9;

    /**
     * OTA: 20-byte packets {index low, index high, 16 image bytes, CRC low, CRC high}, then a
     * 4-byte check packet {next index low, next index high, CRC low, CRC high}; see
     * ByteUtils.crc16. Reading the characteristic gives {last index low, last index high, 1 when
     * the image was accepted}.
     */
    public static final int OTA_PACKET_LENGTH = 20;
    public static final int OTA_CHECK_PACKET_LENGTH = 4;
}
