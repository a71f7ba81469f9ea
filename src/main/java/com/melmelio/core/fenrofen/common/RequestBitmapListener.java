/*
 * Callback for a bitmap request: a Bitmap on success, or an error code and message.
 */
package com.melmelio.core.fenrofen.common;

import android.graphics.Bitmap;

public interface RequestBitmapListener {
    public void onSuccess(Bitmap bitmap);
    public void onError(int errorcode, String msg);
}
