package com.ppstrong.listener;

import com.fenrofen.sdk.bean.CameraSdCardInfo;

/**
 * Stand-in for the camera player's SD card query listener.
 */
public interface StorageStatusListener {
    void PPSuccessHandler(CameraSdCardInfo info);

    void PPFailureError(String error);
}
