package com.melmelio.gateware.resource.device;

/**
 * Firmware upgrade state of one part (Wi-Fi module or MCU) of a device.
 */
public enum UpgradeStatus {
    Unknown, UpToDate, Available, InProgress;

    /**
     * @return the status named by value (case ignored), or Unknown
     */
    public static UpgradeStatus fromString(String value) {
        for (UpgradeStatus status : values()) {
            if (status.name().equalsIgnoreCase(value)) {
                return status;
            }
        }
        return Unknown;
    }
}
