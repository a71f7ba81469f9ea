package com.fenrofen.sdk.callback;

import com.fenrofen.sdk.bean.DeviceUpgradeInfo;

/**
 * Stand-in for the camera SDK's firmware check callback: the offer and the JSON answer
 * ("isUpgrade" 1 when newer firmware exists, "updateVersion" "y" when it is forced).
 */
public interface ICheckNewFirmwareForDevCallback {
    void onSuccess(DeviceUpgradeInfo info, String result);

    void onError(int code, String error);
}
