package com.fenrofen.sdk.bean;

/**
 * Stand-in for the camera SDK's network video recorder description. Callers only pass it on; the
 * stand-in cloud serves no recorders.
 */
public class NVRInfo {
}
