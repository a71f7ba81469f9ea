/*
 * Parses a raw BLE scan record into its length-type-data structures, keyed by type, and extracts
 * single structures from it. Manufacturer data from the matching vendor, at least 29 bytes long,
 * is rearranged into a fixed 29-byte layout by from(). getMeshId reads a 16-bit value from the
 * manufacturer data as received. Each call parses the record anew, so nothing is shared between
 * calls.
 */
package com.melmelio.core.bluetooth;

import android.util.Log;

import com.melmelio.core.util.ByteUtils;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.HashMap;
import java.util.Map;

public class AdvertisingPacket {

    // Advertising data types as defined by the Bluetooth assigned numbers.
    public final static byte TYPE_FLAGS                                       = 0x01; //Flag:  Bluetooth Core Specification:  Flags
    public final static byte TYPE_INCOMPLETE_LIST_16_SERVICE_CLASS_UUIDS      = 0x02;
    public final static byte TYPE_COMPLETE_LIST_16_SERVICE_CLASS_UUIDS        = 0x03;
    public final static byte TYPE_INCOMPLETE_LIST_32_SERVICE_CLASS_UUIDS      = 0x04;
    public final static byte TYPE_COMPLETE_LIST_32_SERVICE_CLASS_UUIDS        = 0x05;
    public final static byte TYPE_INCOMPLETE_LIST_128_SERVICE_CLASS_UUIDS     = 0x06;
    public final static byte TYPE_COMPLETE_LIST_128_SERVICE_CLASS_UUIDS       = 0x07;
    public final static byte TYPE_SHORT_LOCAL_NAME                            = 0x08;
    public final static byte TYPE_COMPLETE_LOCAL_NAME                         = 0x09;
    public final static byte TYPE_TX_POWER_LEVEL                              = 0x0A;
    public final static byte TYPE_CLASS_OF_DEVICE                             = 0x0D;
    public final static byte TYPE_SIMPLE_PAIRING_HASH_C_192                   = 0x0E;
    /**
     * Several constants share a value with another name, so they select the same map entry.
     */
    public final static byte TYPE_SIMPLE_PAIRING_HASH_C                       = 0x0E;
    public final static byte TYPE_SIMPLE_RANDOMIZER_R_192                     = 0x0F;
    public final static byte TYPE_SIMPLE_RANDOMIZER_R                         = 0x0F;
    public final static byte TYPE_DEVICE_ID /*16*/                            = 0x10;
    public final static byte TYPE_SECURITY_MANAGER_TK_VALUE                   = 0x10;
    public final static byte TYPE_SECURITY_MANAGER_OUT_OF_BAND_FLAGS /*17*/   = 0x11;
    public final static byte TYPE_SLAVE_CONNECTION_INTERVAL_RANGE /*18*/      = 0x12;
    public final static byte TYPE_LIST_16_SERVICE_SOLICITATION_UUIDS /*20*/   = 0x14;
    public final static byte TYPE_LIST_128_SERVICE_SOLICITATION_UUIDS /*21*/  = 0x15;
    public final static byte TYPE_SERVICE_DATA_16_UUID /*22(SERVICE_DATA)*/   = 0x16;
    public final static byte TYPE_SERVICE_DATA                                = 0x16;
    public final static byte TYPE_PUBLIC_TARGET_ADDRESS /*23*/                = 0x17;
    public final static byte TYPE_RANDOM_TARGET_ADDRESS /*24*/                = 0x18;
    public final static byte TYPE_APPERANCE /*25*/                            = 0x19;
    public final static byte TYPE_ADVERTISING_INTERVAL /*26*/                 = 0x1A;
    public final static byte TYPE_LE_DEVICE_ADDRESS /*27*/                    = 0x1B;
    public final static byte TYPE_LE_ROLE /*28*/                              = 0x1C;
    public final static byte TYPE_SIMPLE_PAIRING_HASH_C_256 /*29*/            = 0x1D;
    public final static byte TYPE_SIMPLE_PAIRING_RANDOMIZER_R_256 /*30*/      = 0x1E;
    public final static byte TYPE_LIST_32_SERVICE_SOLICITATION_UUIDS /*31*/   = 0x1F;
    public final static byte TYPE_SERVICE_DATA_32_UUID /*32(SERVICE_DATA_32)*/= 0x20;
    public final static byte TYPE_SERVICE_DATA_128_UUID /*33(SERVICE_DATA_128)*/    = 0x21;
    public final static byte TYPE_LE_SECURE_CONNECTIONS_CONFIRMATION_VALUE = 0x22;
    public final static byte TYPE_LE_SECURE_CONNECTIONS_RANDOM_VALUE          = 0x23;
    public final static byte TYPE_3D_INFORMATION_DATA /*61*/                  = 0x3D;
    /**
     * -1 is the byte 0xFF as a signed Java byte, so it compares directly with the type byte read
     * from the record.
     */
    public final static byte TYPE_MANUFACTURER_SPECIFIC_DATA                  =   -1; //Manufacturer Specific Data: Bluetooth Core Specification:  Manufacturer Specific Data
    /**
     * from() rearranges manufacturer data only when its first two bytes equal these, in this
     * order.
     */
    private final static byte[] AWOX_VENDOR_BLE_ID = {0x60, 0x01};
    public final static byte[] APPLE_VENDOR_BLE_ID = {0x4C, 0x00};

    /**
     * The length counts the type byte, so data always holds length - 1 bytes.
     */
    public byte length;
    public byte type;
    /**
     * Mutable: from() replaces it with the rearranged array for vendor packets.
     */
    public byte[] data;

    private AdvertisingPacket(byte length, byte type, byte[] data) {
        this.length = length;
        this.type = type;
        this.data = data;
    }

    /**
     * Keyed by type, so a later structure replaces an earlier one of the same type. For
     * manufacturer data, the longest is kept instead. A zero length ends parsing as padding. A
     * device never scanned (a mesh node joined through the mesh) has no record, so no structure.
     */
    public static Map<Byte,AdvertisingPacket> getPacketMap(byte[] scanRecord) {
        Map<Byte,AdvertisingPacket> packetMap = new HashMap<>();

        // Each structure is a length byte L, a type byte at i+1, and data at i+2 through i+L.
        // After i += L, the loop's ++i lands on the next length byte. For {2,1,6,3,9,'A','B',0}:
        // i=0 gives type 1 with data {6}, i=3 gives type 9 with data {'A','B'}, and i=7 reads 0
        // and stops.
        for (int i=0; scanRecord != null && i < scanRecord.length; ++i) {
            byte length = scanRecord[i];
            if (length == 0) {
                break;
            } else if (length < 0){
                String scanRecordStr = ByteUtils.getBytesArrayAsString(scanRecord);
                Log.e("AdvertisingPacket", "getPacketMap() Negative scan record length : length = " + length + " i = " + i + " scanRecord = " + scanRecordStr);
                FirebaseCrashlytics.getInstance().log("AdvertisingPacket.getPacketMap() length = " + length + " i = " + i + " scanRecord = " + scanRecordStr);
                FirebaseCrashlytics.getInstance().recordException(new NullPointerException("AWOX_CAUGHT_EXCEPTION_negativeArraySizeException"));
                break;
            } else if ((i + length) < scanRecord.length) {
                byte type = scanRecord[i + 1];
                byte[] data;
                if (type == TYPE_MANUFACTURER_SPECIFIC_DATA) {
                    // Only keep longest advertising packet manufacturer data.
                    AdvertisingPacket advertisingPacket = packetMap.get(type);
                    // Equal lengths still replace the earlier entry. Example: with an existing
                    // 10-byte entry, a structure with L=7 (6 data bytes) is skipped, while L=11
                    // (10 bytes) replaces it.
                    if (advertisingPacket != null && advertisingPacket.data.length > length - 1) {
                        // The packet already exists with longer data: skip the current one.
                        i += length;
                        continue;
                    }
                }
                // L=1 yields an empty data array.
                data = new byte[length - 1];
                System.arraycopy(scanRecord, i + 2, data, 0, data.length);
                AdvertisingPacket advertisingPacket = new AdvertisingPacket(length, type, data);
                packetMap.put(type, advertisingPacket);
                i += length;
            }
        }

        return packetMap;
    }

    /**
     * Only three types are handled: complete local name, complete 128-bit UUID list and
     * manufacturer data. Any other type is logged and gives null, as does a type absent from the
     * record.
     */
    public static AdvertisingPacket from(byte[] scanRecord, byte type) {
        Map<Byte,AdvertisingPacket> packetMap = getPacketMap(scanRecord);
        AdvertisingPacket advertisingPacket = packetMap.get(type);
        if (advertisingPacket == null) {
            return null;
        }
        if (type == TYPE_COMPLETE_LOCAL_NAME) {
            return advertisingPacket;
        } else if (type == TYPE_COMPLETE_LIST_128_SERVICE_CLASS_UUIDS) {
            return advertisingPacket;
        } else if (type == TYPE_MANUFACTURER_SPECIFIC_DATA) {
            // Manufacturer data shorter than 29 bytes is returned unchanged whatever its vendor.
            // From 29 bytes on, it must match the vendor bytes, or null is returned.
            if (advertisingPacket.data.length < 29) {
                return advertisingPacket;
            }
            // Output layout: bytes 0-1 from data 0-1, bytes 2-5 from data 4-7, bytes 6-7 fixed,
            // bytes 8-9 from data 2-3, bytes 10-12 from data 8-10, and bytes 13-28 from data
            // 13-28. Data bytes 11-12, and any beyond 28, are left out.
            if (advertisingPacket.data[0] == AWOX_VENDOR_BLE_ID[0]
                    && advertisingPacket.data[1] == AWOX_VENDOR_BLE_ID[1]) {
                // We need to re-order the scan record for Android smartphone to fit with
                // format returned by old iOS driver.

                byte[] scanRecordCorrected = new byte[29];
                // Set Product Vendor ID
                System.arraycopy(advertisingPacket.data, 0, scanRecordCorrected, 0, 2);
                // Set Product ID
                System.arraycopy(advertisingPacket.data, 4, scanRecordCorrected, 2, 4);
                // Set CID
                scanRecordCorrected[6] = (byte)0xC1;
                scanRecordCorrected[7] = (byte)0xA4;
                // Set Unicast
                System.arraycopy(advertisingPacket.data, 2, scanRecordCorrected, 8, 2);
                // Set Signature
                System.arraycopy(advertisingPacket.data, 8, scanRecordCorrected, 10, 3);
                // Copy the remaining bytes
                System.arraycopy(advertisingPacket.data, 13, scanRecordCorrected, 13, 16);
                // The packet was created by this call's own parse, so replacing its data affects
                // only the object returned here.
                advertisingPacket.data = scanRecordCorrected;
                return advertisingPacket;
            }
            return null;
        } else {
            Log.e("AdvertisingPacket", "type not handled : " + type);
            return null;
        }
    }

    /**
     * Reads data bytes 11 and 12 of the manufacturer data as parsed, not as rearranged by from().
     * It returns 0 when that data is missing or has 12 bytes or fewer.
     */
    public static short getMeshId(byte[] scanRecord) {
        Map<Byte,AdvertisingPacket> packetMap = getPacketMap(scanRecord);
        AdvertisingPacket advertisingPacket = packetMap.get(TYPE_MANUFACTURER_SPECIFIC_DATA);
        short meshId = 0;
        if (advertisingPacket != null && advertisingPacket.data.length > 12) {
            // Little-endian: bytes 0x34 then 0x12 give 0x1234. The high byte is shifted without a
            // mask, but the cast to short drops the sign-extended upper bits.
            meshId = (short)((advertisingPacket.data[11] & 0xFF) | (advertisingPacket.data[12] << 8));
        }
        return meshId;
    }

    @Override
    public String toString() {
        // Formats only the data bytes; length and type are not included.
        return ByteUtils.getBytesArrayAsString(data);
    }
}
