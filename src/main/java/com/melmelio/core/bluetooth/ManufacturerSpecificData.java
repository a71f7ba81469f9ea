/*
 * Reads device attributes out of Bluetooth advertisement manufacturer data. Each getter first
 * checks that bytes 0 and 1 are 0x60 and 0x01, then reads fixed offsets: bytes 2 to 7 for the
 * address, 8 and 9 for the product id, 10 to 12 for firmware, 13 for power or battery, and 14 to
 * 19 for further version and battery fields. Arrays that are too short throw
 * IndexOutOfBoundsException. Each of these getters catches that exception and returns its
 * caller-supplied default, or null for the Bluefi firmware. Only getFirmwareVersion also decodes
 * data without that marker, and only when isLightOrEgloDimmer is set.
 */
package com.melmelio.core.bluetooth;

import com.melmelio.core.model.devices.DeviceDescriptor;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Arrays;
import java.util.Locale;

public class ManufacturerSpecificData {

    public static String getHardwareAddress(byte[] manufacturerData, String defaultMacAddress) {
        try {
            if (manufacturerData[0] == (byte) 0x60 && manufacturerData[1] == (byte) 0x01) {
                // Bytes 2 to 7 are printed in reverse order as uppercase hex, so bytes 11 22 33 44
                // 55 66 give "66:55:44:33:22:11".
                return String.format(Locale.US, "%02X:%02X:%02X:%02X:%02X:%02X",
                        manufacturerData[0 + 7], manufacturerData[0 + 6], manufacturerData[0 + 5],
                        manufacturerData[0 + 4], manufacturerData[0 + 3], manufacturerData[0 + 2]);
            }
        } catch (IndexOutOfBoundsException ignored) {}
        return defaultMacAddress;
    }

    public static String getFirmwareVersion(byte[] manufacturerData, boolean isLightOrEgloDimmer, String defaultFirmwareVersion) {
        try {
            if (manufacturerData[0] == (byte) 0x60 && manufacturerData[1] == (byte) 0x01) {
                // Bytes 10, 11 and 12 are printed as signed decimals, so 1, 2, 3 give "1.2.3".
                return String.format(Locale.US, "%d.%d.%d",
                        manufacturerData[0 + 10],
                        manufacturerData[0 + 11],
                        manufacturerData[0 + 12]);
            } else if (isLightOrEgloDimmer) {
                // Without the marker, byte 0 is the major version and byte 1, read unsigned,
                // splits into tens and units: bytes 1 and 23 give "1.2.3".
                return String.format(Locale.US, "%d.%d.%d",
                        manufacturerData[0],
                        (manufacturerData[1] & 0xFF) / 10,
                        (manufacturerData[1] & 0xFF) % 10);
            } else {
                return defaultFirmwareVersion;
            }
        } catch (IndexOutOfBoundsException exception) {
            return defaultFirmwareVersion;
        }
    }

    public static String getFirmwareVersionBluefiDevice(byte[] manufacturerData) {
        try {
            if (manufacturerData[0] == (byte) 0x60 && manufacturerData[1] == (byte) 0x01) {
                // Uses the same format as the regular firmware version but reads bytes 14 to 16;
                // data without the marker yields null instead of a default.
                return String.format(Locale.US, "%d.%d.%d",
                        manufacturerData[0 + 14],
                        manufacturerData[0 + 15],
                        manufacturerData[0 + 16]);
            } else {
                return null;
            }
        } catch (IndexOutOfBoundsException exception) {
            return null;
        }
    }

    public static int getPowerState(byte[] manufacturerData, int defaultPowerState) {
        try {
            if (manufacturerData[0] == (byte) 0x60 && manufacturerData[1] == (byte) 0x01) {
                // Only the lowest bit of byte 13 counts, so the result is 0 or 1.
                return (manufacturerData[0 + 13] & 0x01);
            } else {
                return defaultPowerState;
            }
        } catch (IndexOutOfBoundsException exception) {
            return defaultPowerState;
        }
    }

    public static int getBatteryLevel(byte[] manufacturerData, int defaultBatteryLevel) {
        try {
            if (manufacturerData[0] == (byte) 0x60 && manufacturerData[1] == (byte) 0x01) {
                // The product id is byte 9 followed by byte 8, the same order that getProductId
                // returns.
                byte[] productId = new byte[]{manufacturerData[0 + 9], manufacturerData[0 + 8]};
                if(DeviceDescriptor.isRCUDevice(productId)) {
                    // For these device kinds byte 13 holds the battery level, read unsigned as 0
                    // to 255.
                    return manufacturerData[0 + 13] & 0xFF;
                }
                if(DeviceDescriptor.isEGLOPIR(productId)) {
                    return manufacturerData[0 + 13] & 0xFF;
                }
                if(DeviceDescriptor.isMeshDevice(productId)) {
                    // Mesh devices and the two product ids below carry no battery field, so the
                    // caller's default is returned.
                    return defaultBatteryLevel;
                }
                if(Arrays.equals(productId, new byte[]{0x00, 0x19})) {
                    return defaultBatteryLevel;
                }
                if(Arrays.equals(productId, new byte[]{0x00, 0x1A})) {
                    return defaultBatteryLevel;
                }
                // Any other marked device reports its battery at byte 18, read unsigned.
                return manufacturerData[0 + 18] & 0xFF;
            } else {
                return defaultBatteryLevel;
            }
        } catch (IndexOutOfBoundsException exception) {
            return defaultBatteryLevel;
        }
    }

    public static byte[] getProductId(byte[] manufacturerData, byte[] defaultProductId) {
        try {
            if (manufacturerData[0] == (byte) 0x60 && manufacturerData[1] == (byte) 0x01) {
                byte[] productId = new byte[]{manufacturerData[0 + 9], manufacturerData[0 + 8]};
                return productId;
            } else {
                return defaultProductId;
            }
        } catch (IndexOutOfBoundsException exception) {
            return defaultProductId;
        }
    }

    public static String getHardwareVersion(byte[] manufacturerData,
                                            String defaultHardwareVersion, boolean isLightOrEgloDimmer,
                                            String deviceName) {
        try {
            if (manufacturerData[0] == (byte) 0x60 && manufacturerData[1] == (byte) 0x01) {
                String firmabre_version = String.format(Locale.US, "%d.%d.%d",
                        manufacturerData[0 + 10],
                        manufacturerData[0 + 11],
                        manufacturerData[0 + 12]);
                // check only the three first firmwareVersion number
                String bytesVersion[] = firmabre_version.split("\\.");
                if(isLightOrEgloDimmer) {
                    String hardwareVersionString = "1.0";
                    // The three parts are joined as decimal strings, so 1.1.2 becomes 112 and
                    // keeps hardware version "1.0", while 1.2.3 becomes 123.
                    int firmwareVersionInt = Integer.parseInt(bytesVersion[0]+bytesVersion[1]+bytesVersion[2]);
                    if(firmwareVersionInt > 112) {   // version 1.2.3 maps to hardware version 2.0
                        if (firmwareVersionInt == 123) {
                            hardwareVersionString = "2.0";
                        } else {
                            // Firmware above 112 other than 123 reads the hardware version from
                            // bytes 14 and 15, so 2 and 1 give "2.1".
                            hardwareVersionString = String.format(Locale.US, "%d.%d",
                                    manufacturerData[0 + 14],
                                    manufacturerData[0 + 15]);
                        }
                    }
                    return hardwareVersionString;
                }
                else{
                    String hardwareVersionString;
                    // For this firmware the hardware version comes from the device name: a name
                    // containing "SMLm" gives "1.1", and any other name gives "1.0".
                    if (firmabre_version.equals("1.0.2")){
                        if(deviceName.indexOf("SMLm") > -1){
                            return "1.1";
                        } else {
                            return "1.0";
                        }
                    } else {
                        hardwareVersionString = String.format(Locale.US, "%d.%d",
                                manufacturerData[0 + 18],
                                manufacturerData[0 + 19]);
                        // Zero in both bytes 18 and 19 means no hardware version is stored, so the
                        // same name rule applies.
                        if (!hardwareVersionString.equals("0.0")){
                            return hardwareVersionString;
                        } else {
                            if(deviceName.indexOf("SMLm") > -1){
                                return "1.1";
                            } else {
                                return "1.0";
                            }
                        }
                    }
                }
            } else {
                return defaultHardwareVersion;
            }
        } catch (IndexOutOfBoundsException exception) {
            return defaultHardwareVersion;
        }
    }

    /**
     * Rounds to at most two decimals and drops trailing zeros, so 3.14159 gives "3.14" and 2.0
     * gives "2". DecimalFormat rounds half-even by default, and the decimal separator follows the
     * default locale.
     */
    public static NumberFormat twoDecimalsFormat = new DecimalFormat("#.##");
    public static String getFloatAsString(double doubleAttribute, NumberFormat formatter) {
        return formatter.format(doubleAttribute);
    }
}
