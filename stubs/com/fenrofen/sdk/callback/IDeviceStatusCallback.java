package com.fenrofen.sdk.callback;

import com.fenrofen.sdk.bean.CameraInfo;

import java.util.ArrayList;

/**
 * Stand-in for the camera SDK's callback of the bind status of cameras found by a search.
 */
public interface IDeviceStatusCallback {
    void onSuccess(ArrayList<CameraInfo> cameras);

    void onError(int code, String error);
}
