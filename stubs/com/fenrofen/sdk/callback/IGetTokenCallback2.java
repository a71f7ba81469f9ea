package com.fenrofen.sdk.callback;

/**
 * Stand-in for the camera SDK's second token callback; no caller implements it, it answers like
 * IGetTokenCallback.
 */
public interface IGetTokenCallback2 extends IGetTokenCallback {
}
