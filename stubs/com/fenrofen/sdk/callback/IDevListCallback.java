package com.fenrofen.sdk.callback;

import com.fenrofen.sdk.bean.FenrofenDevice;

/**
 * Stand-in for the camera SDK's callback of the account's camera list.
 */
public interface IDevListCallback {
    void onSuccess(FenrofenDevice devices);

    void onError(int code, String error);
}
