package com.fenrofen.sdk.callback;

/**
 * Stand-in for a camera SDK callback that no caller implements; it answers with a JSON text like
 * IStringResultCallback.
 */
public interface IUploadAudioCallback extends IStringResultCallback {
}
