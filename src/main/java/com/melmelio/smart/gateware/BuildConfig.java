package com.melmelio.smart.gateware;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
    public static final Boolean INCLUDE_CAMERA = true;
    public static final Boolean IS_VDP_QUHWA = false;
}
