package com.fenrofen.sdk.http.callback;

import com.fenrofen.sdk.callback.IStringResultCallback;

/**
 * Stand-in for the camera SDK's file download callback; no caller implements it, it answers like
 * IStringResultCallback (the stand-in cloud keeps no files, so downloads are refused).
 */
public interface FileCallback extends IStringResultCallback {
}
