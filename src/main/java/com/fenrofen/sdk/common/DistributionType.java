/*
 * Integer codes for the ways a device is put onto a network, read through static fields.
 */
package com.fenrofen.sdk.common;

/**
 * desc:  配网方式
 */

public class DistributionType {

    public static int TYPE_COMMON = 0; //通用方式，声音配网，默认直连wifi
    public static int TYPE_SMART_AP = 1;
    public static int TYPE_SMART_QR = 2; //苹果二维码
    public static int TYPE_SMART_WIFI = 0; //快速配网
}
