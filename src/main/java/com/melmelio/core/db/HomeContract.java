/*
 * Holds the table and column names for the local SQLite schema that HomeDbHelper creates and
 * migrates. Each public table class combines BaseColumns for the _id key, its own column interface
 * and, for the synced tables, SyncColumns, so callers can write Devices.UUID or Devices.DIRTY from
 * one place. The column interfaces are package-private, so code outside this package reaches the
 * names through the public table classes.
 */
package com.melmelio.core.db;

import android.provider.BaseColumns;

import com.melmelio.core.ConfigHelper;

/**
 * API to access and manipulate data stored in {@link HomeDbHelper}.
 */
public class HomeContract {
    /**
     * Taken from ConfigHelper.AUTORITY when the class is initialised.
     */
    public static final String AUTHORITY = ConfigHelper.AUTORITY;

    /**
     * Bookkeeping columns that HomeDbHelper manages on the five synced tables. Writes set dirty to
     * 1. Deletes of rows whose updated_at is nonzero set deleted to 1 instead of removing the row.
     * Reads hide rows whose deleted is not 0.
     */
    interface SyncColumns {
        String DIRTY = "dirty";
        String DELETED = "deleted";
        String UPDATED_AT = "updated_at";
    }

    public static class Devices implements BaseColumns, DevicesColumns, SyncColumns {
        public static final String TABLE_NAME = "devices";
    }

    interface DevicesColumns {
        String UUID = "uuid";
        String FRIENDLY_NAME = "friendlyName";
        String MODEL_NAME = "modelName";
        String DISPLAY_NAME = "displayName";
        String ROOM = "room";
        String IMAGE = "image";
        /**
         * The stored column name is "version", not the constant's name.
         */
        String FIRMWARE_VERSION = "version";
        String HARDWARE_VERSION = "hardwareVersion";
        String SYNCABLE = "syncable";
        String MAC_ADDRESS = "macAddress";
        String ROOM_UUID = "roomUuid";
        String ADDRESS = "address";
    }

    public static class Groups implements BaseColumns, GroupsColumns, SyncColumns {
        public static final String TABLE_NAME = "groups";
    }

    interface GroupsColumns {
        String UUID = "uuid";
        String DISPLAY_NAME = "displayName";
        String IMAGE = "image";
        String ADDRESS = "address";
    }

    /**
     * Links devices to groups by UUID. It has no _id and no sync columns, so HomeDbHelper writes
     * it directly with no dirty or deleted marking.
     */
    public static class DevicesGroups implements DevicesGroupsColumns {
        public static final String TABLE_NAME = "devices_groups";
    }

    interface DevicesGroupsColumns {
        String DEVICE_UUID = "device_uuid";
        String GROUP_UUID = "group_uuid";
    }

    public static class Favorites implements BaseColumns, FavoritesColumns, SyncColumns {
        public static final String TABLE_NAME = "favorites";
    }

    interface FavoritesColumns {
        String UUID = "uuid";
        String NAME = "name";
        String LIGHT_MODE = "lightMode";
        String WHITE_TEMPERATURE = "whiteTemperature";
        String WHITE_BRIGHTNESS = "whiteBrightness";
        String COLOR = "color";
        String COLOR_BRIGHTNESS = "colorBrightness";
    }

    /**
     * Stored in the table named "settings". Its rows also have an object_id column that has no
     * constant here.
     */
    public static class Preferences implements BaseColumns, PreferencesColumns, SyncColumns {
        public static final String TABLE_NAME = "settings";
    }

    interface PreferencesColumns {
        String NEWS_LETTER_OPT_IN = "newsletter_opt_in";
    }

    public static class Rooms implements BaseColumns, RoomsColumns, SyncColumns {
        public static final String TABLE_NAME = "rooms";
    }

    interface RoomsColumns {
        String UUID = "uuid";
        String DISPLAY_NAME = "displayName";
        String IMAGE = "image";
        String ADDRESS = "address";
        String TYPE = "type";
    }


}
