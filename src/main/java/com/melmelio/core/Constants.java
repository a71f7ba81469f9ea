/*
 * Shared keys, event names, mesh thresholds and environment names, plus a helper that maps a build
 * flavor name to an environment.
 */
package com.melmelio.core;

/**
 * Definition of constants used in controllers
 */
public class Constants {

    public static final String LOGIN_EVENT_NAME = "Login";
    public static final String SIGNUP_EVENT_NAME = "Signup";

    public static final String PREF_NAME_UPDATE_POP_UP = "UPDATE_POP_UP";

    public static final String PREF_KEY_ROOM_MIGRATION = "room_migration";
    public static final String PREF_KEY_SUCCESSFUL_ACTION_COUNT_KEY = "successful_action_count_key";

    public static final String PREF_NAME_KIOSK = "com.melmelio.smart.control.kiosk";
    public static final String KIOSK_FLAG = "Kiosk_flag";

    public static final String PLUG_SCHEDULE_EVENT_NAME = "PlugSchedule";
    public static final String PLUG_SCHEDULE_TYPE_PARAM_NAME = "Schedule";

    public static final String RULE_GROUP_ID = "rule_group_id";
    public static final String RULE_GROUP_NAME = "rule_group_name";

    public static final String PREF_NAME_PENDING_ACTION = "com.melmelio.smart.control.PendingActionActivity";
    public static final String PREF_KEY_UPDATE_POP_UP_DATE = "UPDATE_POP_UP_DATE";

    public static final String INSTALL_EVENT_NAME = "Install";

    /**
     * Casting 0xFFFF to short yields -1, the all-ones 16-bit value.
     */
    public static final short MESH_ID_ALL = (short) 0xFFFF;
    /**
     * The same address prefix in two forms: six hex digits without separators, and the first two
     * bytes with colon separators.
     */
    public static final String START_MAC_ADDRESS_3_BYTES = "A4C138";
    public static final String START_MAC_ADDRESS = "A4:C1";
    public static final int MIN_DEVICE_COUNT_FOR_AUTO_MESH_NETWORK = 4;
    public static final int MIN_DEVICE_COUNT_FOR_MESH_ASSISTANCE = 2;
    public static final int FAILED_MESH_CONNECTION_ATTEMPTS_THRESHOLD = 2;


    public static final String LIGHT_SCHEDULE_EVENT_NAME = "LightSchedule";
    public static final String LIGHT_SCHEDULE_TYPE_PARAM_NAME = "Type";
    public static final String MEARICAM = "mearicam";

    public static final String PREF_KEY_DISPLAY_LOCATION_ACTIVATION_POPUP = "PREF_KEY_DISPLAY_LOCATION_ACTIVATION_POPUP";
    /**
     * Prefix only: an application id must be appended to form a store URL.
     */
    public static final String GOOGLE_PLAY = "https://play.google.com/store/apps/details?id=";


    public static final String DEV = "dev";
    public static final String PROD = "prod";
    public static final String PREPROD = "preprod";

    /**
     * Matches by prefix. "produs" gives PROD, and "preprodus" gives PREPROD because it does not
     * begin with "prod". Anything else, such as "devus", falls back to DEV. A null flavor throws
     * NullPointerException.
     */
    public static String getEnvFromFlavor(String flavor) {

        if (flavor.startsWith(PROD)) {
            return PROD;
        } else if (flavor.startsWith(PREPROD)) {
            return PREPROD;
        }

        return DEV;
    }

}
