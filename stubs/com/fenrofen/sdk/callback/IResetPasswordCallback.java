package com.fenrofen.sdk.callback;

/**
 * Stand-in for a camera SDK callback that no caller implements; it answers like IResultCallback.
 */
public interface IResetPasswordCallback extends IResultCallback {
}
