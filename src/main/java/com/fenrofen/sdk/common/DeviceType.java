package com.fenrofen.sdk.common;

public class DeviceType {

    /**
     * Type codes run from 1 to 8 with no gaps; 0 matches no type here.
     */
    public static final int NVR = 1;
    public static final int IPC = 2; //摄像机
    public static final int BABY_MONITOR = 3; //婴儿监视器
    public static final int DOORBELL = 4; //可视门铃
    public static final int BATTERY_CAMERA = 5; //电池相机
    public static final int VOICEBELL = 6; //语音门铃
    public static final int CAMERA_4G = 7; //4G camera
    public static final int FLIGHT_CAMERA = 8; //flight camera
}
