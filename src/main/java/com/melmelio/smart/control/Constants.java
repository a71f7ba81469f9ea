/*
 * Adds app-level extra keys, request codes and tuning values on top of the core constants. Some
 * request codes share a value, such as REQUEST_CODE_DEVICE_WIZARD and
 * REQUEST_CODE_ACCOUNT_ACTIVITY both being 1. Each is therefore only distinct within the activity
 * that checks it.
 */
package com.melmelio.smart.control;

public class Constants extends com.melmelio.core.Constants {

    /**
     * The preference file name is the activity's fully qualified class name. Renaming or moving
     * that class changes which file is read.
     */
    public static final String PREF_NAME_SMARTCONTROL = SmartControlActivity.class.getName();

    public static final String EXTRA_HIDE_DISCO_MODE = "hide_disco_mode";
    public static final String EXTRA_MESH_ADDRESS = "mesh_address";
    public static final String EXTRA_FRAGMENT = "fragment";
    public static final String EXTRA_ITEM = "item";

    public static final int REQUEST_CODE_DEVICE_WIZARD = 1;
    public static final int REQUEST_CODE_SETUP_WIFI_DEVICE = 2;

    static final int REQUEST_CODE_ACCOUNT_ACTIVITY = 1;
    protected static final int REQUEST_CODE_ADD_RCU = 2;
    protected static final int REQUEST_CODE_OVERVIEW = 3;
    protected static final int REQUEST_CODE_UPDATE = 4;
    protected static final int REQUEST_CODE_WIZARD = 5;
    public static final int REQUEST_CODE_ADD_CAMERA = 6;
    public static final int REQUEST_CALIBRATION = 7;
    public static final int REQUEST_DIOBELL_TEST = 8;
    static final int REQUEST_CODE_ENABLE_LOCATION_POP_UP = 101;

    public static final float ITEM_VIEW_ALPHA_NORMAL = 1.0f;
    /**
     * An alpha of 0.3 renders greyed-out items at 30% opacity, against full opacity for normal
     * items.
     */
    public static final float ITEM_VIEW_ALPHA_GREYED_OUT = 0.3f;

    public static final int SUCCESSFUL_ACTION_COUNT_BEFORE_RATING_APP = 3;
    public static final int DAY_COUNT_BEFORE_RATE_APP_REMINDER = 30;
    public static final int APP_LAUNCH_COUNT_TO_RATE_APP = 3;
}
