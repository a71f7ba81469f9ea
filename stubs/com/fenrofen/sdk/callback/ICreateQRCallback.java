package com.fenrofen.sdk.callback;

import android.graphics.Bitmap;

/**
 * Stand-in for the camera SDK's callback that receives the pairing code picture.
 */
public interface ICreateQRCallback {
    void onSuccess(Bitmap bitmap);
}
