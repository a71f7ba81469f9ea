/*
 * Integer codes for push channels, declared as instance fields, so reading one needs a PushType
 * object.
 */
package com.fenrofen.sdk.common;

/**
 * desc:  推送的类型
 */

public class PushType {

    public int PUSH_JPUSH = 0;
    public int PUSH_FCM = 1;
    public int PUSH_HUAWEI = 2;

	public int PUSH_VIVO = 7;
}
