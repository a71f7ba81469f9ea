/*
 * Reads a camera's IoT property values once, in the constructor, from a JSON object keyed by the
 * IotConstants ids, and keeps them in final fields that the getters return unchanged. An absent or
 * unreadable number reads as 0 and an absent text as "", except the sleep period list, which falls
 * back to "[]" so it still parses as an empty JSON array.
 */
package com.fenrofen.sdk.bean;

import com.fenrofen.sdk.common.IotConstants;

import org.json.JSONObject;

import java.io.Serializable;

/**
 * Stand-in for the camera SDK's IoT properties of a camera, read from the property JSON keyed by
 * the ids of com.fenrofen.sdk.common.IotConstants. An absent number reads as 0, an absent text as "".
 */
public class IotPropertyInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private final int batteryPercent;
    private final int chargeStatus;
    private final int powerType;
    private final String firmwareCode;
    private final String firmwareVersion;
    private final String macAddress;
    private final int otaUpgradeTotal;
    private final int motionDetEnable;
    private final int motionDetSensitivity;
    private final int pirDetEnable;
    private final int pirDetSensitivity;
    private final int soundDetEnable;
    private final int soundDetSensitivity;
    private final int rotateEnable;
    private final int sdStatus;
    private final String sdCapacity;
    private final String sdRemainingCapacity;
    private final int sdRecordType;
    private final int sdRecordDuration;
    private final int sleepMode;
    private final String sleepTimeList;
    private final int wirelessChimeEnable;

    /**
     * properties must not be null, since each field is read from it without a check.
     */
    public IotPropertyInfo(JSONObject properties) {
        batteryPercent = properties.optInt(IotConstants.batteryPercent);
        chargeStatus = properties.optInt(IotConstants.chargeStatus);
        powerType = properties.optInt(IotConstants.powerType);
        firmwareCode = properties.optString(IotConstants.firmwareCode);
        firmwareVersion = properties.optString(IotConstants.firmwareVersion);
        macAddress = properties.optString(IotConstants.macAddress);
        otaUpgradeTotal = properties.optInt(IotConstants.OTAUpgradeTotal);
        motionDetEnable = properties.optInt(IotConstants.motionDetEnable);
        motionDetSensitivity = properties.optInt(IotConstants.motionDetSensitivity);
        pirDetEnable = properties.optInt(IotConstants.pirDetEnable);
        pirDetSensitivity = properties.optInt(IotConstants.pirDetSensitivity);
        soundDetEnable = properties.optInt(IotConstants.soundDetEnable);
        soundDetSensitivity = properties.optInt(IotConstants.soundDetSensitivity);
        rotateEnable = properties.optInt(IotConstants.rotateEnable);
        sdStatus = properties.optInt(IotConstants.sdStatus);
        sdCapacity = properties.optString(IotConstants.sdCapacity);
        sdRemainingCapacity = properties.optString(IotConstants.sdRemainingCapacity);
        sdRecordType = properties.optInt(IotConstants.sdRecordType);
        sdRecordDuration = properties.optInt(IotConstants.sdRecordDuration);
        sleepMode = properties.optInt(IotConstants.sleepMode);
        sleepTimeList = properties.optString(IotConstants.sleepTimeList, "[]");
        wirelessChimeEnable = properties.optInt(IotConstants.wirelessChimeEnable);
    }

    public int getBatteryPercent() {
        return batteryPercent;
    }

    public int getChargeStatus() {
        return chargeStatus;
    }

    public int getPowerType() {
        return powerType;
    }

    public String getFirmwareCode() {
        return firmwareCode;
    }

    public String getFirmwareVersion() {
        return firmwareVersion;
    }

    public String getMacAddress() {
        return macAddress;
    }

    /** Progress of a firmware upgrade, 0 to 100. */
    public int getOTAUpgradeTotal() {
        return otaUpgradeTotal;
    }

    public int getMotionDetEnable() {
        return motionDetEnable;
    }

    /** 0 low, 1 medium, 2 high. */
    public int getMotionDetSensitivity() {
        return motionDetSensitivity;
    }

    public int getPirDetEnable() {
        return pirDetEnable;
    }

    /** 0 low, 1 medium, 2 high. */
    public int getPirDetSensitivity() {
        return pirDetSensitivity;
    }

    public int getSoundDetEnable() {
        return soundDetEnable;
    }

    /** 0 low, 1 medium, 2 high. */
    public int getSoundDetSensitivity() {
        return soundDetSensitivity;
    }

    public int getRotateEnable() {
        return rotateEnable;
    }

    /** 0 no card, 1 card in use, 3 formatting. */
    public int getSdStatus() {
        return sdStatus;
    }

    /** In MB. */
    public String getSdCapacity() {
        return sdCapacity;
    }

    /** In MB. */
    public String getSdRemainingCapacity() {
        return sdRemainingCapacity;
    }

    /** 0 records on events, 1 records all the time. */
    public int getSdRecordType() {
        return sdRecordType;
    }

    /** Clip length index: 0 one minute, 1 two, 2 three. */
    public int getSdRecordDuration() {
        return sdRecordDuration;
    }

    /** Index of the sleep type: 0 off, 1 on, 2 time, 3 geographic. */
    public int getSleepMode() {
        return sleepMode;
    }

    /** JSON array of sleep periods, see SleepTimeInfo. */
    public String getSleepTimeList() {
        return sleepTimeList;
    }

    public int getWirelessChimeEnable() {
        return wirelessChimeEnable;
    }
}
