/*
 * Stores the app's devices, groups, device-group links, lighting favorites, settings and rooms in
 * one SQLite database, reached through a single shared helper. onCreate builds the version 10
 * schema directly, and onUpgrade brings older files up to it step by step. For the five tables
 * that carry dirty, deleted and updated_at columns, the query, insert, update and delete wrappers
 * keep those flags unless called with forSync, so deleted rows are hidden and local edits are
 * marked for upload. Writes through those wrappers end in notifyChange, which broadcasts
 * ACTION_DATA_CHANGED, activates the mesh for device changes and can request a sync.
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
 * Only one instance exists per process, and close() is a no-op, so the same open database is
 * shared by every caller for the life of the process.
 */
public class DatabaseHelper extends SQLiteOpenHelper {

    /**
     * Give a way to know about a specific table
     */
    public static final String KEY_TABLE_NAME = "TABLE_NAME";
    /**
     * Notify when a table changed
     */
    public static final String ACTION_DATA_CHANGED = "com.melmelio.smart.control.action.DATA_CHANGED";
    private static final String DATABASE_NAME = "home.db";
    /**
     * Raising this makes SQLiteOpenHelper call onUpgrade with the stored version, so each new
     * value needs a matching oldVersion step there, and onCreate must produce the same final
     * schema.
     */
    private static final int DATABASE_VERSION = 10;

    /**
     * Created lazily by getInstance and guarded by the class lock, so every caller shares one
     * helper and one connection pool.
     */
    private static DatabaseHelper sInstance;
    private Context mContext;

    /**
     * synchronized so two threads racing on the first call cannot build two helpers over the same
     * file.
     */
    public static synchronized DatabaseHelper getInstance(Context context) {
        if (sInstance == null) {
            // The application context is kept rather than the caller's, so the process-wide
            // singleton does not hold on to a short-lived component such as an Activity.
            sInstance = new DatabaseHelper(context.getApplicationContext());
        }
        return sInstance;
    }

    private DatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        mContext = context;
    }

    @Override
    public void onConfigure(SQLiteDatabase db) {
        super.onConfigure(db);
        // SQLite leaves foreign key enforcement off on each new connection, so it is switched on
        // here, where every connection passes before use.
        db.execSQL("PRAGMA foreign_keys = ON");
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // IF NOT EXISTS lets onUpgrade call this after its version 1 drop step without failing on
        // tables that survived. In the sync tables, updated_at 0 marks a row that never reached
        // the server, dirty marks a pending upload, and deleted hides a row without removing it.
        db.execSQL("CREATE TABLE IF NOT EXISTS devices ("
                + "_id INTEGER PRIMARY KEY,"
                + "uuid TEXT UNIQUE,"
                + "friendlyName TEXT,"
                + "modelName TEXT,"
                + "displayName TEXT,"
                + "room TEXT,"
                + "image TEXT,"
                + "version TEXT,"
                + "incomingCall INTEGER,"
                + "incomingSms INTEGER,"
                + "syncable INTEGER NOT NULL DEFAULT 1,"
                + "macAddress TEXT,"
                + "roomUuid TEXT,"
                + "updated_at INTEGER NOT NULL DEFAULT 0,"
                + "dirty INTEGER NOT NULL DEFAULT 0,"
                + "deleted INTEGER NOT NULL DEFAULT 0,"
                + "address TEXT,"
                + "hardwareVersion TEXT)");

        db.execSQL("CREATE TABLE IF NOT EXISTS groups (" + "_id INTEGER PRIMARY KEY,"
                + "uuid TEXT UNIQUE," + "displayName TEXT," + "image TEXT," + "address TEXT,"
                + "updated_at INTEGER NOT NULL DEFAULT 0," + "dirty INTEGER NOT NULL DEFAULT 0,"
                + "deleted INTEGER NOT NULL DEFAULT 0)"
        );

        // Rows link a device and a group by their uuid text. There are no sync columns, so
        // hasSyncColumns excludes this table and its writes are never soft.
        db.execSQL("CREATE TABLE IF NOT EXISTS devices_groups (" + "device_uuid TEXT NOT NULL,"
                + "group_uuid TEXT NOT NULL"
                + ")");

        db.execSQL("CREATE TABLE IF NOT EXISTS favorites (" + "_id INTEGER PRIMARY KEY,"
                + "uuid TEXT UNIQUE,"
                + "name TEXT,"
                + "lightMode INTEGER,"
                + "whiteTemperature INTEGER NOT NULL DEFAULT 0,"
                + "whiteBrightness INTEGER NOT NULL DEFAULT 0,"
                + "color INTEGER NOT NULL DEFAULT 0,"
                + "colorBrightness INTEGER NOT NULL DEFAULT 0,"
                + "updated_at INTEGER NOT NULL DEFAULT 0,"
                + "dirty INTEGER NOT NULL DEFAULT 0,"
                + "deleted INTEGER NOT NULL DEFAULT 0)"
        );

        db.execSQL("CREATE TABLE IF NOT EXISTS settings (" + "_id INTEGER PRIMARY KEY,"
                + "object_id TEXT UNIQUE,"
                + "newsletter_opt_in INTEGER,"
                + "updated_at INTEGER NOT NULL DEFAULT 0,"
                + "dirty INTEGER NOT NULL DEFAULT 0,"
                + "deleted INTEGER NOT NULL DEFAULT 0)"
        );

        db.execSQL("CREATE TABLE IF NOT EXISTS rooms (" + "_id INTEGER PRIMARY KEY,"
                + "uuid TEXT UNIQUE,"
                + "displayName TEXT,"
                + "image TEXT,"
                + "address TEXT,"
                + "type TEXT,"
                + "updated_at INTEGER NOT NULL DEFAULT 0,"
                + "dirty INTEGER NOT NULL DEFAULT 0,"
                + "deleted INTEGER NOT NULL DEFAULT 0)"
        );
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // A database older than version 2 keeps no data: every table is dropped, then onCreate
        // builds the current schema and the method returns, skipping the ALTER steps, which would
        // otherwise fail on columns that already exist.
        if (oldVersion < 2) {
            try {
                db.beginTransaction();
                db.execSQL("DROP TABLE IF EXISTS rooms");
                db.execSQL("DROP TABLE IF EXISTS settings");
                db.execSQL("DROP TABLE IF EXISTS favorites");
                db.execSQL("DROP TABLE IF EXISTS devices_groups");
                db.execSQL("DROP TABLE IF EXISTS groups");
                db.execSQL("DROP TABLE IF EXISTS devices");
                db.setTransactionSuccessful();
            } catch (SQLiteException e) {
                e.printStackTrace();
            } finally {
                db.endTransaction();
            }
            onCreate(db);
            return;
        }

        // From here the steps are cumulative: each runs when oldVersion is below its number, so
        // upgrading from 6 runs steps 7, 8, 9 and 10 in order. Each step commits on its own, and
        // with no catch an exception leaves the earlier steps committed and escapes onUpgrade.
        if (oldVersion < 3) {
            db.beginTransaction();
            try {
                db.execSQL("ALTER TABLE devices ADD COLUMN version TEXT");
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
        }
        if (oldVersion < 4) {
            db.beginTransaction();
            try {
                db.execSQL("ALTER TABLE groups ADD COLUMN address TEXT");
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
        }
        if (oldVersion < 5) {
            db.beginTransaction();
            try {
                db.execSQL("ALTER TABLE devices ADD COLUMN macAddress TEXT");
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
        }
        if (oldVersion < 6) {
            db.beginTransaction();
            try {
                // Unlike onCreate there is no IF NOT EXISTS, so this relies on settings being
                // absent in every version-5 database.
                db.execSQL("CREATE TABLE settings (" + "_id INTEGER PRIMARY KEY,"
                        + "object_id TEXT UNIQUE,"
                        + "newsletter_opt_in INTEGER,"
                        + "updated_at INTEGER NOT NULL DEFAULT 0,"
                        + "dirty INTEGER NOT NULL DEFAULT 0,"
                        + "deleted INTEGER NOT NULL DEFAULT 0)"
                );
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
        }
        if (oldVersion < 7) {
            db.beginTransaction();
            try {
                db.execSQL("ALTER TABLE devices ADD COLUMN roomUuid TEXT");
                // Rooms arrive together with devices.roomUuid in one transaction, so a version 7
                // database either has both or neither.
                db.execSQL("CREATE TABLE rooms (" + "_id INTEGER PRIMARY KEY,"
                        + "uuid TEXT UNIQUE,"
                        + "displayName TEXT,"
                        + "image TEXT,"
                        + "address TEXT,"
                        + "type TEXT,"
                        + "updated_at INTEGER NOT NULL DEFAULT 0,"
                        + "dirty INTEGER NOT NULL DEFAULT 0,"
                        + "deleted INTEGER NOT NULL DEFAULT 0)"
                );
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
        }
        if (oldVersion < 8) {
            db.beginTransaction();
            try {
                db.execSQL("ALTER TABLE devices ADD COLUMN address TEXT");
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
        }
        if (oldVersion < 9) {
            db.beginTransaction();
            try {
                db.execSQL("ALTER TABLE devices ADD COLUMN hardwareVersion TEXT");
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
        }
        if (oldVersion < 10) {
            db.beginTransaction();
            try {
                // Recreate the devices table and copy its rows into it
                db.execSQL("CREATE TABLE devicesNew ("
                        + "_id INTEGER PRIMARY KEY,"
                        + "uuid TEXT UNIQUE,"
                        + "friendlyName TEXT,"
                        + "modelName TEXT,"
                        + "displayName TEXT,"
                        + "room TEXT,"
                        + "image TEXT,"
                        + "version TEXT,"
                        + "incomingCall INTEGER,"
                        + "incomingSms INTEGER,"
                        + "syncable INTEGER NOT NULL DEFAULT 1,"
                        + "macAddress TEXT,"
                        + "roomUuid TEXT,"
                        + "updated_at INTEGER NOT NULL DEFAULT 0,"
                        + "dirty INTEGER NOT NULL DEFAULT 0,"
                        + "deleted INTEGER NOT NULL DEFAULT 0,"
                        + "address TEXT,"
                        + "hardwareVersion TEXT)");
                // The insert is positional: the SELECT list follows devicesNew's column order, so
                // reordering either list would put values into the wrong columns.
                db.execSQL("INSERT INTO devicesNew SELECT _id,uuid,friendlyName,modelName,displayName,room,image,version,incomingCall,incomingSms,syncable,macAddress,roomUuid,updated_at,dirty,deleted,address,hardwareVersion FROM devices");
                // The old table is dropped and the new one renamed inside the same transaction, so
                // a failure at any point rolls back to the original devices table.
                db.execSQL("DROP TABLE devices");
                db.execSQL("ALTER TABLE devicesNew RENAME TO devices");
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
        }
    }

    @Override
    public synchronized void close() {
        // Override close() to not close the database
    }

    /**
     * Query the given table.
     */
    public Cursor query(String table, String[] projection, String selection,
            String[] selectionArgs, String sortOrder) {
        // Calls the full overload with forSync false, so soft-deleted rows are filtered out of the
        // five sync tables.
        return query(table, projection, selection, selectionArgs, sortOrder, false);
    }

    public Cursor queryForAll(String table, String[] projection, String sortOrder) {
        // With no selection, a sync table still gets the deleted == 0 filter from the full
        // overload, so this returns all live rows, not every stored row.
        return query(table, projection, null, null, sortOrder, false);
    }

    /**
     * Query the given table.
     */
    public Cursor query(String table, String[] projection, String selection,
            String[] selectionArgs, String sortOrder, boolean forSync) {
        try {
            // Sync code passes forSync true to see soft-deleted rows. devices_groups has no
            // deleted column, so it is always queried as given.
            if (forSync || !hasSyncColumns(table)) {
                return getReadableDatabase().query(table, projection, selection, selectionArgs,
                        null, null, sortOrder);

            } else {
                // Hide the rows marked as deleted
                SelectionBuilder builder =
                        new SelectionBuilder().where(selection, selectionArgs).where("deleted == 0");
                return getReadableDatabase().query(table, projection, builder.getSelection(),
                        builder.getSelectionArgs(), null, null, sortOrder);
            }
        } catch (SQLiteException | IllegalArgumentException e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
            return new EmptyCursor();
        }
    }

    /**
     * Insert a row in the given table.
     */
    public long insert(String table, ContentValues values) {
        // For devices this works as an upsert keyed on uuid. The return value differs by branch: a
        // new row gives its row id, while an existing device gives the number of rows updated,
        // usually 1.
        long result;
        // Manually check if it is a new device; if it already exists, update it instead
        if (table.equals("devices")) {
            // Do a query to see if the device already exists
            Cursor cursor = getReadableDatabase().query(table, new String[] { "macAddress" },
                    "uuid = ?", new String[] { values.getAsString("uuid") }, null, null, null);
            if (cursor.getCount() == 0) {
                // Device doesn't exist yet
                result = insert(table, values, false);
            } else {
                // Device already exist, update instead
                values.put("dirty", true);
                values.put("deleted", false);
                result = getWritableDatabase().update(table, values,
                        "uuid = ?", new String[] { values.getAsString("uuid") });
                // A sync is requested even when the update matched no rows.
                notifyChange(table, true);
            }
            cursor.close();
        } else {
            result = insert(table, values, false);
        }
        return result;
    }

    public long insert(String table, ContentValues values, boolean forSync) {
        // Server data written by sync code is stored exactly as given and notified without a sync
        // request, so applying server changes does not start another upload.
        if (forSync || !hasSyncColumns(table)) {
            // The row doesn't need to be synced

            long result = getWritableDatabase().insert(table, null, values);
            // Notify changes
            notifyChange(table, false);
            return result;

        } else {
            // Want to insert the given values

            // dirty = true, deleted = false
            values.put("dirty", true); // Even if we just created the row, set it as dirty, because
                                       // we need to commit the new row to the server
            values.put("deleted", false);

            // SQLiteDatabase.insert returns -1 on failure, but the broadcast and sync request
            // below still run.
            long result = getWritableDatabase().insert(table, null, values);
            // Notify changes
            notifyChange(table, true);
            return result;
        }
    }

    /**
     * Insert a row in the given table, without notifying it to the application.
     *
     * @param table table in which insert the row.
     * @param values content to insert.
     */
    public long insertWithoutBroadcast(String table, ContentValues values) {
        // Skips the dirty and deleted flags as well as the broadcast, mesh activation and sync
        // request, so nothing else learns of the row.
        return getWritableDatabase().insert(table, null, values);
    }

    /**
     * Update a row of the given table.
     */
    public int update(String table, ContentValues values, String selection, String[] selectionArgs) {
        // Calls the full overload with forSync false, so on a sync table the updated rows become
        // dirty and undeleted.
        return update(table, values, selection, selectionArgs, false);
    }

    /**
     * Update a row of the given table.
     */
    public int update(String table, ContentValues values, String selection, String[] selectionArgs,
            boolean forSync) {
        if (forSync || !hasSyncColumns(table)) {
            // The row doesn't need to be synced

            int rowCount =
                    getWritableDatabase().update(table, values, selection, selectionArgs);
            // Notify changes
            notifyChange(table, false);
            return rowCount;

        } else {
            // Want to update the given values

            // Set dirty = true, deleted = false
            values.put("dirty", true);
            // Forcing deleted false means updating a soft-deleted row brings it back.
            values.put("deleted", false);

            int rowCount =
                    getWritableDatabase().update(table, values, selection, selectionArgs);
            // Notify changes
            notifyChange(table, rowCount > 0);
            return rowCount;
        }
    }

    /**
     * Delete the rows of the given table that match the given selection.
     */
    public int delete(String table, String selection, String[] selectionArgs) {
        // Calls the full overload with forSync false, so sync tables get the two-step soft delete.
        return delete(table, selection, selectionArgs, false);
    }

    /**
     * Delete the rows of the given table that match the given selection.
     */
    public int delete(String table, String selection, String[] selectionArgs,
            boolean forSync) {
        // With forSync, or for devices_groups, rows are removed outright.
        if (forSync || !hasSyncColumns(table)) {
            // Want to delete rows that doesn't need to be synced

            int rowCount =
                    getWritableDatabase().delete(table, selection, selectionArgs);
            // Notify changes
            notifyChange(table, false);
            return rowCount;

        } else {
            // Want to delete the given rows

            SelectionBuilder builder = new SelectionBuilder().where(selection, selectionArgs)
                    .where("updated_at == 0"); // Only delete rows that were never synced

            int deletedUnsynced =
                    getWritableDatabase().delete(table, builder.getSelection(),
                            builder.getSelectionArgs());

            // Mark the remaining rows as deleted
            ContentValues values = new ContentValues();
            values.put("dirty", false);
            values.put("deleted", true);
            // Runs with the original selection after the hard delete, so the rows just removed are
            // not counted again. In the example the 2 synced rows get deleted set to 1, and the
            // method returns 3.
            int deletedSynced =
                    getWritableDatabase().update(table, values, selection, selectionArgs);

            // Notify changes
            notifyChange(table, deletedUnsynced + deletedSynced > 0);
            return deletedUnsynced + deletedSynced;
        }
    }

    /**
     * @return true if the table has sync columns, false else.
     */
    private boolean hasSyncColumns(String table) {
        // These five tables are the ones created with dirty, deleted and updated_at. Any table
        // name outside the list takes the plain, unflagged path in every wrapper.
        return table.equals("devices") || table.equals("groups") || table.equals("favorites")
                || table.equals("settings") || table.equals("rooms");
    }

    /**
     * Notify a change on the table.
     */
    private void notifyChange(String tableName, boolean toSync) {
        // In demo mode there is no broadcast, no mesh activation and no sync request.
        if (ConfigHelper.DEMO_MODE)
            return;

        // Runs on every devices write through the wrappers, including forSync writes.
        if (tableName.equals("devices")) {
            // Activate the mesh when the devices table changes
            MeshUtils.activateMesh(mContext);
        }

        Intent intent = new Intent(ACTION_DATA_CHANGED);
        intent.putExtra(KEY_TABLE_NAME, tableName);
        // Receivers can read KEY_TABLE_NAME to refresh only the views for that table.
        mContext.sendBroadcast(intent);

        if (toSync) {
            // Each table maps to a sync object type. An unlisted table leaves objectType null, and
            // that null is still passed to requestSync.
            String objectType = null;
            if (tableName.equals("devices")) {
                objectType = "Device";
            } else if (tableName.equals("groups") || tableName.equals("devices_groups")) {
                objectType = "Group";
            } else if (tableName.equals("rooms")) {
                objectType = "Room";
            } else if (tableName.equals("favorites")) {
                objectType = "LightingFavorite";
            } else if (tableName.equals("settings")) {
                objectType = "Preferences";
            }

            // Request a sync
            SyncAdapter.requestSync(mContext, true, objectType);
        }
    }

    public void clear() {
        // Hard-deletes every row of all six tables in one transaction, so either all are emptied
        // or none. There are no soft deletes, no broadcast and no sync request.
        SQLiteDatabase db = getWritableDatabase();

        db.beginTransaction();
        try {
            db.execSQL("DELETE FROM devices");
            db.execSQL("DELETE FROM groups");
            db.execSQL("DELETE FROM devices_groups");
            db.execSQL("DELETE FROM favorites");
            db.execSQL("DELETE FROM settings");
            db.execSQL("DELETE FROM rooms");

            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Search the value in database from the table name and the uuid. This function assume that you
     * will fetch a single result.
     */
    public String getAttributeValueAsString(
            String tableName, String attributeName, String uuid) {
        String[] projection = new String[] { attributeName };
        // LIKE matches ASCII letters without regard to case and treats % and _ in the uuid as
        // wildcards.
        SelectionBuilder builder = new SelectionBuilder().where("uuid LIKE ?", uuid);
        // Goes through query(), so soft-deleted rows are not returned. A failed query gives an
        // EmptyCursor, whose moveToFirst is false, so the method returns null.
        Cursor cursor = query(tableName, projection, builder.getSelection(), builder.getSelectionArgs(), null);

        String value = null;
        // Only the first matching row is read. If the uuid matches several rows, the rest are
        // ignored.
        if (cursor.moveToFirst()) {
            int index = cursor.getColumnIndex(attributeName);
            value = cursor.getString(index);
        }

        cursor.close();
        return value;
    }

    /**
     * An empty result returned by query when the database throws. getCount is 0 and every move
     * returns false, so the usual while (moveToNext) and moveToFirst checks skip reading entirely.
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
            // Returns 0 rather than -1, so a column lookup always looks successful. The getters
            // then return zero, null or empty values.
            return 0;
        }

        @Override
        public int getColumnIndexOrThrow(String s) throws IllegalArgumentException {
            return 0;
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
            // Reports false even after close() has been called.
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

        @Override
        public String[] getColumnNames() {
            // An empty array rather than null, so callers can loop over the column names safely.
            return new String[0];
        }

        @Override
        public byte[] getBlob(int columnIndex) {
            return new byte[0];
        }

        @Override
        public int getColumnCount() {
            return 0;
        }

        @Override
        public String getColumnName(int columnIndex) {
            return null;
        }
    }
}
