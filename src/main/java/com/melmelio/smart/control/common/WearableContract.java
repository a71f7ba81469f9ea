/*
 * Groups string constants used as keys or a path elsewhere: one path, two preference keys for mesh
 * options, and key names for display and model names, groups, devices, rooms, their addresses,
 * device UUIDs and mesh credentials.
 */
package com.melmelio.smart.control.common;

public class WearableContract {

    public static final String PATH = "/home";

    /**
     * Only these two keys carry the "pref_" prefix; their values differ from the constant names.
     */
    public static final String KEY_SETUP_MESH = "pref_enable_mesh";

    public static final String KEY_AUTO_MESH = "pref_auto_mesh";

    public static final String DISPLAY_NAME = "displayName";

    public static final String MODEL_NAME = "modelName";

    public final static String GROUPS = "groups";

    public final static String DEVICES = "devices";

    public final static String ROOM = "room";

    public static final String GROUP_ADDRESS = "groupAddress";

    public static final String ROOM_ADDRESS = "roomAddress";

    public static final String DEVICE_UUIDS = "deviceUuids";

    public static final String FRIENDLY_NAME = "friendlyName";
    public static final String UUID = "uuid";

    /**
     * These constants are only key names; no credential value is held here.
     */
    public static final String MESH_NAME = "meshName";
    public static final String MESH_PASSWORD = "meshPassword";
    public static final String LONG_TERM_KEY = "longTermKey";
}
