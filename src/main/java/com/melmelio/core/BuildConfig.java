package com.melmelio.core;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String LIBRARY_PACKAGE_NAME = "com.melmelio.core";
    public static final String BUILD_TYPE = "release";
    public static final String FLAVOR = "prodmychacon";
    public static final int VERSION_CODE = -1;
    public static final String VERSION_NAME = "";
    public static final String APP_ID = "com.chacon.mychacon";

    public static final String KIOSK_HW_MODEL = "DIOVDP_SC01_EEA";
    public static final Boolean INCLUDE_CAMERA = true;
}
