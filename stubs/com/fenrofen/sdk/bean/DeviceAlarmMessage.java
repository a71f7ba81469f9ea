package com.fenrofen.sdk.bean;

/**
 * Stand-in for the camera SDK's alarm message of a camera. Alert type 6 is a sound alarm (as the
 * app reads it), any other a movement alarm.
 */
public class DeviceAlarmMessage {

    private final long msgID;
    private final long deviceID;
    private final String createDate;
    private final String imgUrl;
    private final int imageAlertType;
    private boolean read;

    /** createDate is local time, yyyy-MM-dd HH:mm:ss. */
    public DeviceAlarmMessage(long msgID, long deviceID, String createDate, String imgUrl, int imageAlertType) {
        this.msgID = msgID;
        this.deviceID = deviceID;
        this.createDate = createDate;
        this.imgUrl = imgUrl;
        this.imageAlertType = imageAlertType;
    }

    public long getMsgID() {
        return msgID;
    }

    public long getDeviceID() {
        return deviceID;
    }

    public String getCreateDate() {
        return createDate;
    }

    public String getImgUrl() {
        return imgUrl;
    }

    public int getImageAlertType() {
        return imageAlertType;
    }

    public boolean isRead() {
        return read;
    }

    public void setRead(boolean read) {
        this.read = read;
    }
}
