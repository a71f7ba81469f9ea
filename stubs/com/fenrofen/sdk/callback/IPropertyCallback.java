package com.fenrofen.sdk.callback;

import com.fenrofen.sdk.bean.IotPropertyInfo;

/**
 * Stand-in for the camera SDK's callback of a camera's IoT properties, parsed and as JSON text.
 */
public interface IPropertyCallback {
    void onSuccess(IotPropertyInfo info, String result);

    void onError(int code, String error);
}
