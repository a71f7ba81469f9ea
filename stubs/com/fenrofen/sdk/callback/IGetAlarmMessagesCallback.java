package com.fenrofen.sdk.callback;

import com.fenrofen.sdk.bean.CameraInfo;
import com.fenrofen.sdk.bean.DeviceAlarmMessage;

import java.util.List;

/**
 * Stand-in for the camera SDK's callback of a camera's alarm messages (newest first); unread tells
 * whether some were unread before this fetch.
 */
public interface IGetAlarmMessagesCallback {
    void onSuccess(List<DeviceAlarmMessage> messages, CameraInfo camera, boolean unread);

    void onError(int code, String error);
}
