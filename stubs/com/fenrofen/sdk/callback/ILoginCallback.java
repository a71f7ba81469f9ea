package com.fenrofen.sdk.callback;

import com.fenrofen.sdk.bean.UserInfo;

/**
 * Stand-in for the camera SDK's login callback.
 */
public interface ILoginCallback {
    void onSuccess(UserInfo userInfo);

    void onError(int code, String error);
}
