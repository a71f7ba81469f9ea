/*
 * Integer codes 1 through 4 for a device's cloud-service state; no named code uses 0 or 5.
 */
package com.fenrofen.sdk.common;

/**
 * desc:  设备的云服务状态
 */

public class DeviceCloudStatus {

    public static final int CLOUD_STATUS_TRIAL = 1; //试用中
    public static final int CLOUD_STATUS_OPEN = 2;  //正常开通
    public static final int CLOUD_STATUS_RENEWAL = 3; //即将到期
    public static final int CLOUD_STATUS_EXPIRED = 4; //已过期
}
