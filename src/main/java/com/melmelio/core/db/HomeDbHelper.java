/*
 * Owns the home.db SQLite file: it builds the schema named by HomeContract on first open and
 * brings older files forward through stepwise migrations. It wraps query, insert, update and
 * delete with soft-delete bookkeeping for tables that have sync columns. On those tables, writes
 * mark rows dirty, deletes remove rows never synced (updated_at 0) and flag the rest as deleted,
 * and reads hide flagged rows. Each insert, update and delete then calls notifyChange, which
 * broadcasts the changed table and may request a cloud sync for the matching object type.
 */
package com.melmelio.core.db;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.CharArrayBuffer;
import android.database.ContentObserver;
import android.database.Cursor;
import android.database.DataSetObserver;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.os.Bundle;

import com.melmelio.core.ConfigHelper;
import com.melmelio.core.cloud.SyncAdapter;
import com.melmelio.core.util.MeshUtils;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

/**
 * Helper to maintain {@link SQLiteDatabase} that stores user data.
 */
public class HomeDbHelper extends SQLiteOpenHelper {
    /**
     * File name passed to SQLiteOpenHelper. The framework opens or creates this file on the first
     * getReadableDatabase or getWritableDatabase call.
     */
    private static final String DATABASE_NAME = "home.db";
    // IMPORTANT: Don't forget to update version when new migration is added
    private static final int DATABASE_VERSION = 10;
    /**
     * Used for the change broadcast, for mesh activation and for sync requests, and held for the
     * helper's lifetime.
     */
    private Context mContext;

    /**
     * Broadcast by notifyChange after every write through this helper. The extra under
     * KEY_TABLE_NAME carries the table name, for example "devices".
     */
    public static final String ACTION_DATA_CHANGED = "com.melmelio.smart.control.action.DATA_CHANGED";
    public static final String KEY_TABLE_NAME = "TABLE_NAME";

    /**
     * Passes no cursor factory. The schema is created or upgraded lazily on first database access,
     * not here.
     */
    @Deprecated
    public HomeDbHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        mContext = context;
    }

    @Override
    public void onConfigure(SQLiteDatabase db) {
        super.onConfigure(db);
        db.execSQL("PRAGMA foreign_keys = ON");
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Creates the full current devices layout in one statement. The column order must stay
        // identical to devicesNew in the version 10 step, because that step copies rows by
        // position; fresh and upgraded installs then share one layout. incomingCall and
        // incomingSms have no constants in HomeContract.
        db.execSQL("CREATE TABLE IF NOT EXISTS "
                + HomeContract.Devices.TABLE_NAME
                + " (" + HomeContract.Devices._ID + " INTEGER PRIMARY KEY,"
                + HomeContract.DevicesColumns.UUID + " TEXT UNIQUE,"
                + HomeContract.DevicesColumns.FRIENDLY_NAME + " TEXT,"
                + HomeContract.DevicesColumns.MODEL_NAME + " TEXT,"
                + HomeContract.DevicesColumns.DISPLAY_NAME + " TEXT,"
                + HomeContract.DevicesColumns.ROOM + " TEXT,"
                + HomeContract.DevicesColumns.IMAGE + " TEXT,"
                + HomeContract.DevicesColumns.FIRMWARE_VERSION + " TEXT,"
                + "incomingCall INTEGER,"
                + "incomingSms INTEGER,"
                + HomeContract.DevicesColumns.SYNCABLE + " INTEGER NOT NULL DEFAULT 1,"
                + HomeContract.DevicesColumns.MAC_ADDRESS + " TEXT," // Available since DATABASE_VERSION = 5
                + HomeContract.DevicesColumns.ROOM_UUID + " TEXT," // Available since DATABASE_VERSION = 7
                + HomeContract.SyncColumns.UPDATED_AT + " INTEGER NOT NULL DEFAULT 0,"
                + HomeContract.SyncColumns.DIRTY + " INTEGER NOT NULL DEFAULT 0,"
                + HomeContract.SyncColumns.DELETED + " INTEGER NOT NULL DEFAULT 0,"
                + HomeContract.DevicesColumns.ADDRESS + " TEXT," // Available since DATABASE_VERSION = 8
                + HomeContract.DevicesColumns.HARDWARE_VERSION + " TEXT" // Available since DATABASE_VERSION = 9
                + ")"
        );

        // Devices._ID and Groups._ID are the same BaseColumns "_id" name, so this key column
        // matches the other tables.
        db.execSQL("CREATE TABLE IF NOT EXISTS "
                + HomeContract.Groups.TABLE_NAME
                + " (" + HomeContract.Devices._ID + " INTEGER PRIMARY KEY,"
                + HomeContract.GroupsColumns.UUID + " TEXT UNIQUE,"
                + HomeContract.GroupsColumns.DISPLAY_NAME + " TEXT,"
                + HomeContract.GroupsColumns.IMAGE + " TEXT,"
                + HomeContract.GroupsColumns.ADDRESS + " TEXT," // Available since DATABASE_VERSION = 4
                + HomeContract.SyncColumns.UPDATED_AT + " INTEGER NOT NULL DEFAULT 0,"
                + HomeContract.SyncColumns.DIRTY + " INTEGER NOT NULL DEFAULT 0,"
                + HomeContract.SyncColumns.DELETED + " INTEGER NOT NULL DEFAULT 0"
                + ")"
        );

        // Holds one row per device–group link, keyed by the two UUID strings. The schema declares
        // no key and no uniqueness over the pair.
        db.execSQL("CREATE TABLE IF NOT EXISTS "
                + HomeContract.DevicesGroups.TABLE_NAME
                + " (" + HomeContract.DevicesGroupsColumns.DEVICE_UUID + " TEXT NOT NULL,"
                + HomeContract.DevicesGroupsColumns.GROUP_UUID + " TEXT NOT NULL"
                + ")"
        );

        // The four light settings default to 0 when an insert omits them. lightMode has no default
        // and stays NULL if omitted.
        db.execSQL("CREATE TABLE IF NOT EXISTS "
                + HomeContract.Favorites.TABLE_NAME
                + " (" + HomeContract.Devices._ID + " INTEGER PRIMARY KEY,"
                + HomeContract.FavoritesColumns.UUID + " TEXT UNIQUE,"
                + HomeContract.FavoritesColumns.NAME + " TEXT,"
                + HomeContract.FavoritesColumns.LIGHT_MODE + " INTEGER,"
                + HomeContract.FavoritesColumns.WHITE_TEMPERATURE + " INTEGER NOT NULL DEFAULT 0,"
                + HomeContract.FavoritesColumns.WHITE_BRIGHTNESS + " INTEGER NOT NULL DEFAULT 0,"
                + HomeContract.FavoritesColumns.COLOR + " INTEGER NOT NULL DEFAULT 0,"
                + HomeContract.FavoritesColumns.COLOR_BRIGHTNESS + " INTEGER NOT NULL DEFAULT 0,"
                + HomeContract.SyncColumns.UPDATED_AT + " INTEGER NOT NULL DEFAULT 0,"
                + HomeContract.SyncColumns.DIRTY + " INTEGER NOT NULL DEFAULT 0,"
                + HomeContract.SyncColumns.DELETED + " INTEGER NOT NULL DEFAULT 0"
                + ")"
        );

        // Available since DATABASE_VERSION = 6
        db.execSQL("CREATE TABLE IF NOT EXISTS "
                + HomeContract.Preferences.TABLE_NAME
                + " (" + HomeContract.Preferences._ID + " INTEGER PRIMARY KEY,"
                + "object_id TEXT UNIQUE,"
                + HomeContract.PreferencesColumns.NEWS_LETTER_OPT_IN + " INTEGER,"
                + HomeContract.SyncColumns.UPDATED_AT + " INTEGER NOT NULL DEFAULT 0,"
                + HomeContract.SyncColumns.DIRTY + " INTEGER NOT NULL DEFAULT 0,"
                + HomeContract.SyncColumns.DELETED + " INTEGER NOT NULL DEFAULT 0"
                + ")"
        );

        // Available since DATABASE_VERSION = 7
        db.execSQL("CREATE TABLE IF NOT EXISTS "
                + HomeContract.Rooms.TABLE_NAME
                + " (" + HomeContract.Rooms._ID + " INTEGER PRIMARY KEY,"
                + HomeContract.RoomsColumns.UUID + " TEXT UNIQUE,"
                + HomeContract.RoomsColumns.DISPLAY_NAME + " TEXT,"
                + HomeContract.RoomsColumns.IMAGE + " TEXT,"
                + HomeContract.RoomsColumns.ADDRESS + " TEXT,"
                + HomeContract.RoomsColumns.TYPE + " TEXT,"
                + HomeContract.SyncColumns.UPDATED_AT + " INTEGER NOT NULL DEFAULT 0,"
                + HomeContract.SyncColumns.DIRTY + " INTEGER NOT NULL DEFAULT 0,"
                + HomeContract.SyncColumns.DELETED + " INTEGER NOT NULL DEFAULT 0"
                + ")"
        );
    }

    // IMPORTANT: Don't forget to update onCreate when new migration is added
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Databases older than version 2 are dropped and recreated from scratch
        if (oldVersion < 2) {
            // Tables are dropped inside one transaction. setTransactionSuccessful is reached only
            // if every drop runs, so a failure rolls all of them back in endTransaction. The error
            // is logged or swallowed, and onCreate runs either way. IF EXISTS lets drops of tables
            // an old file never had succeed.
            try {
                db.beginTransaction();
                db.execSQL("DROP TABLE IF EXISTS " + HomeContract.Rooms.TABLE_NAME);
                db.execSQL("DROP TABLE IF EXISTS " + HomeContract.Preferences.TABLE_NAME);
                db.execSQL("DROP TABLE IF EXISTS " + HomeContract.Favorites.TABLE_NAME);
                db.execSQL("DROP TABLE IF EXISTS " + HomeContract.DevicesGroups.TABLE_NAME);
                db.execSQL("DROP TABLE IF EXISTS " + HomeContract.Groups.TABLE_NAME);
                db.execSQL("DROP TABLE IF EXISTS " + HomeContract.Devices.TABLE_NAME);
                db.setTransactionSuccessful();
            } catch (SQLiteException e) {
                e.printStackTrace();
            } catch (Throwable ignored) {
                // Any other failure is ignored and the tables are recreated anyway
            } finally {
                db.endTransaction();
            }
            // onCreate builds the current schema directly, so the return skips every later step.
            // Example: oldVersion 1 drops all six tables and recreates them in the version 10
            // layout.
            onCreate(db);
            return;
        }
        // The steps use separate ifs, not else-if, so one upgrade runs every step above oldVersion
        // in order. Example: from version 6, the steps for 7, 8, 9 and 10 run. Each step commits
        // only if it reaches setTransactionSuccessful. On an exception, endTransaction rolls that
        // step back and the exception leaves onUpgrade.
        if (oldVersion < 3) {
            db.beginTransaction();
            try {
                // Available since this version
                db.execSQL("ALTER TABLE " + HomeContract.Devices.TABLE_NAME
                        + " ADD COLUMN " + HomeContract.DevicesColumns.FIRMWARE_VERSION + " TEXT");
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
        }

        // ALTER TABLE ADD COLUMN leaves existing group rows with NULL in address.
        if (oldVersion < 4) {
            db.beginTransaction();
            try {
                // Available since this version
                db.execSQL("ALTER TABLE " + HomeContract.Groups.TABLE_NAME
                        + " ADD COLUMN " + HomeContract.GroupsColumns.ADDRESS + " TEXT");
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
        }

        // Existing device rows get NULL in macAddress.
        if (oldVersion < 5) {
            db.beginTransaction();
            try {
                // Available since this version
                db.execSQL("ALTER TABLE " + HomeContract.Devices.TABLE_NAME
                        + " ADD COLUMN " + HomeContract.DevicesColumns.MAC_ADDRESS + " TEXT");
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
        }

        // Same definition as the settings table in onCreate. Plain CREATE TABLE relies on the
        // table not existing at version 5.
        if (oldVersion < 6) {
            db.beginTransaction();
            try {
                // Available since this version
                db.execSQL("CREATE TABLE "
                        + HomeContract.Preferences.TABLE_NAME
                        + " (" + HomeContract.Preferences._ID + " INTEGER PRIMARY KEY,"
                        + "object_id TEXT UNIQUE,"
                        + HomeContract.PreferencesColumns.NEWS_LETTER_OPT_IN + " INTEGER,"
                        + HomeContract.SyncColumns.UPDATED_AT + " INTEGER NOT NULL DEFAULT 0,"
                        + HomeContract.SyncColumns.DIRTY + " INTEGER NOT NULL DEFAULT 0,"
                        + HomeContract.SyncColumns.DELETED + " INTEGER NOT NULL DEFAULT 0"
                        + ")"
                );
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
        }

        // The roomUuid column and the rooms table are added in one transaction, so both exist or
        // neither does.
        if (oldVersion < 7) {
            db.beginTransaction();
            try {
                // Available since this version
                db.execSQL("ALTER TABLE " + HomeContract.Devices.TABLE_NAME
                        + " ADD COLUMN " + HomeContract.DevicesColumns.ROOM_UUID + " TEXT");
                db.execSQL("CREATE TABLE "
                        + HomeContract.Rooms.TABLE_NAME
                        + " (" + HomeContract.Rooms._ID + " INTEGER PRIMARY KEY,"
                        + HomeContract.RoomsColumns.UUID + " TEXT UNIQUE,"
                        + HomeContract.RoomsColumns.DISPLAY_NAME + " TEXT,"
                        + HomeContract.RoomsColumns.IMAGE + " TEXT,"
                        + HomeContract.RoomsColumns.ADDRESS + " TEXT,"
                        + HomeContract.RoomsColumns.TYPE + " TEXT,"
                        + HomeContract.SyncColumns.UPDATED_AT + " INTEGER NOT NULL DEFAULT 0,"
                        + HomeContract.SyncColumns.DIRTY + " INTEGER NOT NULL DEFAULT 0,"
                        + HomeContract.SyncColumns.DELETED + " INTEGER NOT NULL DEFAULT 0"
                        + ")"
                );
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
        }

        // Existing device rows get NULL in address.
        if (oldVersion < 8) {
            db.beginTransaction();
            try {
                // Available since this version
                db.execSQL("ALTER TABLE " + HomeContract.Devices.TABLE_NAME
                        + " ADD COLUMN " + HomeContract.DevicesColumns.ADDRESS + " TEXT");
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
        }

        // After this step the devices table has every column that the version 10 copy selects.
        if (oldVersion < 9) {
            db.beginTransaction();
            try {
                // Available since this version
                db.execSQL("ALTER TABLE " + HomeContract.Devices.TABLE_NAME
                        + " ADD COLUMN " + HomeContract.DevicesColumns.HARDWARE_VERSION + " TEXT");
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
        }

        // Rebuilds devices as a new table, copies every row, drops the old table and renames the
        // new one, all in one transaction. A failure at any point rolls back to the original
        // devices table.
        if (oldVersion < 10) {
            db.beginTransaction();
            try {
                // Rebuild the devices table with the current schema and copy existing rows into it
                db.execSQL("CREATE TABLE devicesNew"
                        + " (" + HomeContract.Devices._ID + " INTEGER PRIMARY KEY,"
                        + HomeContract.DevicesColumns.UUID + " TEXT UNIQUE,"
                        + HomeContract.DevicesColumns.FRIENDLY_NAME + " TEXT,"
                        + HomeContract.DevicesColumns.MODEL_NAME + " TEXT,"
                        + HomeContract.DevicesColumns.DISPLAY_NAME + " TEXT,"
                        + HomeContract.DevicesColumns.ROOM + " TEXT,"
                        + HomeContract.DevicesColumns.IMAGE + " TEXT,"
                        + HomeContract.DevicesColumns.FIRMWARE_VERSION + " TEXT,"
                        + "incomingCall INTEGER,"
                        + "incomingSms INTEGER,"
                        + HomeContract.DevicesColumns.SYNCABLE + " INTEGER NOT NULL DEFAULT 1,"
                        + HomeContract.DevicesColumns.MAC_ADDRESS + " TEXT," // Available since DATABASE_VERSION = 5
                        + HomeContract.DevicesColumns.ROOM_UUID + " TEXT," // Available since DATABASE_VERSION = 7
                        + HomeContract.SyncColumns.UPDATED_AT + " INTEGER NOT NULL DEFAULT 0,"
                        + HomeContract.SyncColumns.DIRTY + " INTEGER NOT NULL DEFAULT 0,"
                        + HomeContract.SyncColumns.DELETED + " INTEGER NOT NULL DEFAULT 0,"
                        + HomeContract.DevicesColumns.ADDRESS + " TEXT," // Available since DATABASE_VERSION = 8
                        + HomeContract.DevicesColumns.HARDWARE_VERSION + " TEXT" // Available since DATABASE_VERSION = 9
                        + ")"
                );
                // INSERT … SELECT without a column list fills devicesNew by position. The 18
                // selected names must stay in the same order as the 18 columns of devicesNew, or
                // values land in the wrong columns. The _id values are copied, so row ids survive
                // the rebuild.
                db.execSQL("INSERT INTO devicesNew SELECT _id,uuid,friendlyName,modelName,displayName,room,image,version,incomingCall,incomingSms,syncable,macAddress,roomUuid,updated_at,dirty,deleted,address,hardwareVersion FROM devices");
                db.execSQL("DROP TABLE devices");
                // The rename restores the name "devices" that HomeContract and every query use.
                db.execSQL("ALTER TABLE devicesNew RENAME TO devices");
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
        }
    }

    /**
     * Same as the six-argument query with ignoreSync false, so rows flagged deleted are hidden on
     * synced tables.
     */
    public Cursor query(String table, String[] projection, String otherSelection, String[] otherSelectionArgs,
                        String sortOrder) {
        return query(table, projection, otherSelection, otherSelectionArgs, sortOrder, false);
    }

    /**
     * Passes no selection, yet on synced tables the deleted == 0 filter is still applied. Only
     * devices_groups returns every row.
     */
    public Cursor queryForAll(String table, String[] projection, String sortOrder) {
        return query(table, projection, null, null, sortOrder, false);
    }

    /**
     * With ignoreSync, or on a table without sync columns, the query runs as given and any
     * exception reaches the caller. Otherwise the caller's selection is ANDed with the deleted
     * filter. Example: "uuid = ?" with {"a"} becomes "(uuid = ?) AND (deleted == 0)" with {"a"}. A
     * null selection leaves just "(deleted == 0)".
     */
    public Cursor query(String table, String[] projection, String otherSelection, String[] otherSelectionArgs,
                        String sortOrder, boolean ignoreSync) {
        if (ignoreSync || !hasSyncColumns(table)) {
            return getReadableDatabase().query(table, projection, otherSelection, otherSelectionArgs, null, null,
                    sortOrder);
        }
        try {
            SelectionBuilder builder = new SelectionBuilder()
                    .where(otherSelection, otherSelectionArgs)
                    .where(HomeContract.SyncColumns.DELETED + " == 0");
            return getReadableDatabase().query(table, projection, builder.getSelection(), builder.getSelectionArgs(),
                    null, null, sortOrder);
        } catch (SQLiteException | IllegalArgumentException e) {
            // The error is reported to Crashlytics and printed. The method then returns an
            // EmptyCursor, not null, so callers can still call moveToFirst and close.
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }
        return new EmptyCursor();
    }

    /**
     * On devices this acts as an upsert keyed by uuid. The lookup reads the raw table, so rows
     * already flagged deleted count as present. Re-adding a deleted device revives its row with
     * deleted 0. When no row matches, this returns the new row id. When a row exists, it returns
     * the number of updated rows, not an id. Other tables go straight to the synced insert.
     */
    public long insert(String table, ContentValues values) {
        if (table.equals(HomeContract.Devices.TABLE_NAME)) {
            String deviceUuid = values.getAsString(HomeContract.DevicesColumns.UUID);
            String[] selectionArgs = {deviceUuid};
            Cursor cursor = getReadableDatabase().query(table, new String[]{HomeContract.DevicesColumns.MAC_ADDRESS},
                    HomeContract.DevicesColumns.UUID + " = ?", selectionArgs, null, null, null);
            // The cursor is only counted here, and each branch closes it before returning.
            if (cursor.getCount() == 0) {
                long id = insert(table, values, false);
                cursor.close();
                return id;
            } else {
                // This branch calls the database update directly, bypassing update(...), so the
                // dirty and deleted flags are set here. The caller's ContentValues is modified in
                // place.
                values.put(HomeContract.SyncColumns.DIRTY, true);
                values.put(HomeContract.SyncColumns.DELETED, false);
                int affected = getWritableDatabase().update(table, values,
                        HomeContract.DevicesColumns.UUID + " = ?", selectionArgs);
                // A sync is requested even if the update matched no row.
                notifyChange(table, true);
                cursor.close();
                return affected;
            }
        } else {
            return insert(table, values, false);
        }
    }

    /**
     * With forceNoSync, or on a table without sync columns, values are stored as given and
     * notifyChange requests no sync. Otherwise dirty 1 and deleted 0 are written into the caller's
     * ContentValues, replacing any given values, and a sync is requested. The result is
     * SQLiteDatabase.insert's row id, which is -1 when the insert fails.
     */
    public long insert(String table, ContentValues values, boolean forceNoSync) {
        if (forceNoSync || !hasSyncColumns(table)) {
            long id = getWritableDatabase().insert(table, null, values);
            notifyChange(table, false);
            return id;
        } else {
            values.put(HomeContract.SyncColumns.DIRTY, true);
            values.put(HomeContract.SyncColumns.DELETED, false);
            long id = getWritableDatabase().insert(table, null, values);
            notifyChange(table, true);
            return id;
        }
    }

    public int update(String table, ContentValues values, String selection,
                      String[] selectionArgs) {
        return update(table, values, selection, selectionArgs, false);
    }

    /**
     * Follows the same split as insert(table, values, forceNoSync). On the synced path, a sync is
     * requested only when at least one row changed. Example: a selection matching no row still
     * sends the broadcast, but requests no sync. The update path does not skip rows flagged
     * deleted, and it resets their deleted to 0.
     */
    public int update(String table, ContentValues values, String selection,
                      String[] selectionArgs, boolean forceNoSync) {
        if (forceNoSync || !hasSyncColumns(table)) {
            int affected = getWritableDatabase().update(table, values, selection, selectionArgs);
            notifyChange(table, false);
            return affected;
        } else {
            values.put(HomeContract.SyncColumns.DIRTY, true);
            values.put(HomeContract.SyncColumns.DELETED, false);
            int affected = getWritableDatabase().update(table, values, selection, selectionArgs);
            notifyChange(table, affected > 0);
            return affected;
        }
    }

    public int delete(String table, String selection, String[] selectionArgs) {
        return delete(table, selection, selectionArgs, false);
    }

    /**
     * On synced tables a delete runs in two steps. The first step removes matching rows that were
     * never synced (updated_at 0). The second step flags the remaining matching rows with deleted
     * 1 and dirty 0 so the next sync can see them. The two counts are summed. Example: 3 matching
     * rows, one with updated_at 0, means 1 is removed and 2 are flagged, so the result is 3. Rows
     * already flagged are flagged and counted again.
     */
    public int delete(String table, String selection, String[] selectionArgs, boolean forceNoSync) {
        if (forceNoSync || !hasSyncColumns(table)) {
            int affected = getWritableDatabase().delete(table, selection, selectionArgs);
            notifyChange(table, false);
            return affected;
        } else {
            // SelectionBuilder ANDs the caller's selection with the updated_at test. A null
            // selection leaves only "(updated_at == 0)", which removes every unsynced row.
            SelectionBuilder builder = new SelectionBuilder()
                    .where(selection, selectionArgs)
                    // We delete local data which haven't been synchronized yet
                    .where(HomeContract.SyncColumns.UPDATED_AT + " == 0");
            int affected = getWritableDatabase().delete(table,
                    builder.getSelection(), builder.getSelectionArgs());

            ContentValues values = new ContentValues();
            values.put(HomeContract.SyncColumns.DIRTY, false);
            values.put(HomeContract.SyncColumns.DELETED, true);
            // Uses the caller's plain selection. The rows removed by the first step no longer
            // exist, so they are not counted twice.
            affected += getWritableDatabase().update(table, values, selection, selectionArgs);
            notifyChange(table, affected > 0);
            return affected;
        }
    }

    /**
     * Lists the five tables created with dirty, deleted and updated_at. Any other name, including
     * devices_groups, takes the plain paths in query, insert, update and delete. A new synced
     * table must be added here and to the object-type mapping in notifyChange.
     */
    private boolean hasSyncColumns(String table) {
        return table.equals(HomeContract.Devices.TABLE_NAME)
                || table.equals(HomeContract.Groups.TABLE_NAME)
                || table.equals(HomeContract.Favorites.TABLE_NAME)
                || table.equals(HomeContract.Preferences.TABLE_NAME)
                || table.equals(HomeContract.Rooms.TABLE_NAME);
    }

    /**
     * In demo mode the whole method does nothing: no mesh activation, broadcast or sync request.
     * Otherwise the broadcast is sent on every call, and a sync is requested only when requestSync
     * is true.
     */
    private void notifyChange(String table, boolean requestSync) {
        if (!ConfigHelper.DEMO_MODE) {
            // Reconnect mesh after devices change
            if (table.equals(HomeContract.Devices.TABLE_NAME)) {
                // Runs on every devices write, whether or not a sync is requested.
                MeshUtils.activateMesh(mContext);
            }

            Intent intent = new Intent(ACTION_DATA_CHANGED);
            intent.putExtra(KEY_TABLE_NAME, table);
            // An implicit broadcast carrying the table name under KEY_TABLE_NAME.
            mContext.sendBroadcast(intent);

            if (requestSync) {
                // Stays null for any table not listed below, and null is passed on to requestSync
                // unchanged.
                String objectType = null;

                if (table.equals(HomeContract.Devices.TABLE_NAME)) {
                    objectType = "Device";
                } else if (table.equals(HomeContract.Groups.TABLE_NAME)
                        || table.equals(HomeContract.DevicesGroups.TABLE_NAME)) {
                    objectType = "Group";
                } else if (table.equals(HomeContract.Rooms.TABLE_NAME)) {
                    objectType = "Room";
                } else if (table.equals(HomeContract.Favorites.TABLE_NAME)) {
                    objectType = "LightingFavorite";
                } else if (table.equals(HomeContract.Preferences.TABLE_NAME)) {
                    objectType = "Preferences";
                }

                // Requests a sync for just the one object type derived from the table. Example: a
                // favorites write passes "LightingFavorite".
                SyncAdapter.requestSync(mContext, true, objectType);
            }
        }
    }

    /**
     * Removes every row from all six tables in one transaction, so either all are emptied or none
     * are. Rows are removed outright, without deleted flags, and no notifyChange is called, so no
     * broadcast is sent and no sync is requested.
     */
    public void clear() {
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            db.execSQL("DELETE FROM " + HomeContract.Devices.TABLE_NAME);
            db.execSQL("DELETE FROM " + HomeContract.Groups.TABLE_NAME);
            db.execSQL("DELETE FROM " + HomeContract.DevicesGroups.TABLE_NAME);
            db.execSQL("DELETE FROM " + HomeContract.Favorites.TABLE_NAME);
            db.execSQL("DELETE FROM " + HomeContract.Preferences.TABLE_NAME);
            db.execSQL("DELETE FROM " + HomeContract.Rooms.TABLE_NAME);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Reads one column from the first row whose uuid matches, and returns null when no row matches
     * or the value is NULL. It goes through query, so rows flagged deleted are skipped on synced
     * tables. LIKE treats % and _ in uuid as wildcards and matches ASCII letters regardless of
     * case.
     */
    public String getAttributeValueAsString(String table, String column, String uuid) {
        String[] projection = {column};
        SelectionBuilder builder = new SelectionBuilder()
                .where(HomeContract.DevicesColumns.UUID + " LIKE ?", uuid);
        Cursor cursor = query(
                table,
                projection,
                builder.getSelection(),
                builder.getSelectionArgs(),
                null
        );
        String value = null;
        if (cursor.moveToFirst()) {
            // Reached only when a row exists. With an EmptyCursor, moveToFirst returns false, so
            // value stays null.
            value = cursor.getString(cursor.getColumnIndex(column));
        }
        cursor.close();
        return value;
    }

    /**
     * A cursor with no rows and no columns. Every move returns false, and getters return 0, false,
     * null or an empty array. getColumnIndex returns 0 instead of -1, so callers must check a move
     * result before reading. close does nothing and isClosed stays false.
     */
    class EmptyCursor implements Cursor {

        @Override
        public int getCount() {
            return 0;
        }

        @Override
        public int getPosition() {
            return 0;
        }

        @Override
        public boolean move(int i) {
            return false;
        }

        @Override
        public boolean moveToPosition(int i) {
            return false;
        }

        @Override
        public boolean moveToFirst() {
            return false;
        }

        @Override
        public boolean moveToLast() {
            return false;
        }

        @Override
        public boolean moveToNext() {
            return false;
        }

        @Override
        public boolean moveToPrevious() {
            return false;
        }

        @Override
        public boolean isFirst() {
            return false;
        }

        @Override
        public boolean isLast() {
            return false;
        }

        @Override
        public boolean isBeforeFirst() {
            return false;
        }

        @Override
        public boolean isAfterLast() {
            return false;
        }

        @Override
        public int getColumnIndex(String s) {
            return 0;
        }

        @Override
        public int getColumnIndexOrThrow(String s) throws IllegalArgumentException {
            return 0;
        }

        @Override
        public String getColumnName(int i) {
            return null;
        }

        @Override
        public String[] getColumnNames() {
            return new String[0];
        }

        @Override
        public int getColumnCount() {
            return 0;
        }

        @Override
        public byte[] getBlob(int i) {
            return new byte[0];
        }

        @Override
        public String getString(int i) {
            return null;
        }

        @Override
        public void copyStringToBuffer(int i, CharArrayBuffer charArrayBuffer) {

        }

        @Override
        public short getShort(int i) {
            return 0;
        }

        @Override
        public int getInt(int i) {
            return 0;
        }

        @Override
        public long getLong(int i) {
            return 0;
        }

        @Override
        public float getFloat(int i) {
            return 0;
        }

        @Override
        public double getDouble(int i) {
            return 0;
        }

        @Override
        public int getType(int i) {
            return 0;
        }

        @Override
        public boolean isNull(int i) {
            return false;
        }

        @Override
        public void deactivate() {

        }

        @Override
        public boolean requery() {
            return false;
        }

        @Override
        public void close() {

        }

        @Override
        public boolean isClosed() {
            return false;
        }

        @Override
        public void registerContentObserver(ContentObserver contentObserver) {

        }

        @Override
        public void unregisterContentObserver(ContentObserver contentObserver) {

        }

        @Override
        public void registerDataSetObserver(DataSetObserver dataSetObserver) {

        }

        @Override
        public void unregisterDataSetObserver(DataSetObserver dataSetObserver) {

        }

        @Override
        public void setNotificationUri(ContentResolver contentResolver, Uri uri) {

        }

        @Override
        public Uri getNotificationUri() {
            return null;
        }

        @Override
        public boolean getWantsAllOnMoveCalls() {
            return false;
        }

        @Override
        public void setExtras(Bundle bundle) {

        }

        @Override
        public Bundle getExtras() {
            return null;
        }

        @Override
        public Bundle respond(Bundle bundle) {
            return null;
        }
    }
}
