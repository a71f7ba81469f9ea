/*
 * One shared instance holds a notification and its id, so code can set them in one place and read
 * them in another.
 */
package com.tuya.sdk.hardware.config;

import android.app.Notification;

public class TransferServiceNotification {
    private int mGetNotificationId = 2018062716;

    private Notification mNotification;

    private final static TransferServiceNotification mServiceNotication = new TransferServiceNotification();
    public static TransferServiceNotification getInstance(){
        return mServiceNotication;
    }

    /**
     * Replaces the notification and the id together. Until this is first called, getNotification
     * returns null and the id keeps its default.
     */
    public void setNotification(int id, Notification notification){
        mNotification = notification;
        mGetNotificationId = id;
    }

    public Notification getNotification(){
        return mNotification;
    }

    public int getNotificationId(){
        return mGetNotificationId;
    }
}
