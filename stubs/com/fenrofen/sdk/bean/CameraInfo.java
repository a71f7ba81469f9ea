package com.fenrofen.sdk.bean;

import java.io.Serializable;

/**
 * Stand-in for the camera SDK's camera description. A search fills what the camera tells about
 * itself (serial number, product tp, type and protocol figures, firmware version); the cloud adds
 * the rest when the camera is bound (device id, host key, owner, sleep type, share flag).
 */
public class CameraInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private String snNum;
    private String deviceUUID;
    private String tp;
    private String version;
    private int devTypeID;
    private int protocolVersion;
    private int ver;
    private int spp;
    private int pwm;
    private int ptz;
    private String deviceID;
    private String hostKey;
    private int userID;
    private String userAccount;
    private boolean asFriend;
    private String sleep = "off";
    private int addStatus;

    public String getSnNum() {
        return snNum;
    }

    public void setSnNum(String snNum) {
        this.snNum = snNum;
    }

    public String getDeviceUUID() {
        return deviceUUID;
    }

    public void setDeviceUUID(String deviceUUID) {
        this.deviceUUID = deviceUUID;
    }

    public String getTp() {
        return tp;
    }

    public void setTp(String tp) {
        this.tp = tp;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    /** Camera kind, see com.fenrofen.sdk.common.DeviceType (4 doorbell, 5 battery camera, 6 voice bell). */
    public int getDevTypeID() {
        return devTypeID;
    }

    public void setDevTypeID(int devTypeID) {
        this.devTypeID = devTypeID;
    }

    public int getProtocolVersion() {
        return protocolVersion;
    }

    public void setProtocolVersion(int protocolVersion) {
        this.protocolVersion = protocolVersion;
    }

    public int getVer() {
        return ver;
    }

    public void setVer(int ver) {
        this.ver = ver;
    }

    public int getSpp() {
        return spp;
    }

    public void setSpp(int spp) {
        this.spp = spp;
    }

    public int getPwm() {
        return pwm;
    }

    public void setPwm(int pwm) {
        this.pwm = pwm;
    }

    public int getPtz() {
        return ptz;
    }

    public void setPtz(int ptz) {
        this.ptz = ptz;
    }

    /** Cloud id of a bound camera, a decimal number; null before binding. */
    public String getDeviceID() {
        return deviceID;
    }

    public void setDeviceID(String deviceID) {
        this.deviceID = deviceID;
    }

    /** Key the player needs to reach the camera; given by the cloud to the accounts that may view it. */
    public String getHostKey() {
        return hostKey;
    }

    public void setHostKey(String hostKey) {
        this.hostKey = hostKey;
    }

    /** Id of the owning account, 0 when none. */
    public int getUserID() {
        return userID;
    }

    public void setUserID(int userID) {
        this.userID = userID;
    }

    public String getUserAccount() {
        return userAccount;
    }

    public void setUserAccount(String userAccount) {
        this.userAccount = userAccount;
    }

    /** True when the camera is shared with the account, not owned by it. */
    public boolean isAsFriend() {
        return asFriend;
    }

    public void setAsFriend(boolean asFriend) {
        this.asFriend = asFriend;
    }

    /** Sleep type, see com.fenrofen.sdk.common.CameraSleepType. */
    public String getSleep() {
        return sleep;
    }

    public void setSleep(String sleep) {
        this.sleep = sleep;
    }

    /** Bind status from a status check: 1 bound to this account, 2 free to bind, 3 bound to another account. */
    public int getAddStatus() {
        return addStatus;
    }

    public void setAddStatus(int addStatus) {
        this.addStatus = addStatus;
    }
}
