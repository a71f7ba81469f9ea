/*
 * Keeps the app's local SQLite tables for rooms, devices, groups, settings and the mesh credential
 * in step with the current user's objects on a Parse server. requestSync checks the session and
 * asks the platform sync framework for a run, passing an upload flag and an optional class name;
 * onPerformSync then picks the routine for that class. Each routine queries the server in the
 * background and, in the callback, first applies server objects locally when not uploading, then
 * pushes local rows that are new, dirty or flagged deleted. A local updated_at of 0 marks a row
 * never uploaded, and edits reach the server only while the local updated_at equals the server
 * object's updatedAt.
 */
package com.melmelio.core.cloud;

import android.accounts.Account;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SyncResult;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.melmelio.core.ConfigHelper;
import com.melmelio.core.DelayedMeshOperationManager;
import com.melmelio.core.application.LifecycleHandler;
import com.melmelio.core.db.DatabaseHelper;
import com.melmelio.core.db.HomeContract;
import com.melmelio.core.db.SelectionBuilder;
import com.melmelio.core.model.Device;
import com.melmelio.core.model.GroupItem;
import com.melmelio.core.util.AccountUtils;
import com.melmelio.core.util.DeviceUtils;
import com.melmelio.core.util.GroupUtils;
import com.melmelio.core.util.MeshCredentialsUtils;
import com.melmelio.core.util.MeshUtils;
import com.melmelio.core.util.RoomUtils;
import com.melmelio.smart.control.common.Log;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.parse.FindCallback;
import com.parse.GetCallback;
import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseRelation;
import com.parse.ParseUser;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Sync adapter run by the platform's sync framework. Each sync starts chains of background Parse
 * queries whose callbacks read and write the local tables through mHelper, so most of the work
 * completes after onPerformSync has returned.
 */
public class SyncAdapter extends AbstractThreadedSyncAdapter {
    /**
     * Context given at construction; used for broadcasts, shared preferences and the utility
     * calls, alongside getContext(), which the framework keeps for the same adapter.
     */
    private Context mContext;
    /**
     * Shared database helper from the application context. Every read and write in this class goes
     * through it, always with true as the last argument.
     */
    private DatabaseHelper mHelper;

    /**
     * Parse class names. They name the server classes queried and saved, and are also the values
     * of the parseClass extra that onPerformSync compares against to choose a routine.
     */
    public final static String CLASS_ROOM = "Room";
    public final static String CLASS_DEVICE = "Device";
    public final static String CLASS_GROUP = "Group";
    public final static String CLASS_LIGHTING_FAVORITE = "LightingFavorite";
    public final static String CLASS_USER = "User";
    public final static String CLASS_PREFERENCES = "Preferences";
    /**
     * Private, yet onPerformSync still routes a parseClass extra equal to "Credential" to the
     * credential-only sync.
     */
    private final static String CLASS_CREDENTIAL = "Credential";

    /**
     * Sent only at the end of the group step in performMainSync, so it signals that rooms, devices
     * and groups have all gone through one full chain.
     */
    public final static String ACTION_SYNC_FINISHED = "com.melmelio.smart.control.action.SYNC_FINISHED";

    /**
     * Becomes true after the first successful credential save and is never reset here, so
     * performCredentialSync uploads local mesh credentials at most once per adapter instance;
     * downloads are not affected.
     */
    boolean credentialsUploaded = false;

    /**
     * Key of the sync extra that carries the Parse class name; a missing or null value means a
     * full sync.
     */
    private final static String SYNC_EXTRA_PARSE_CLASS = "parseClass";

    /**
     * The helper is obtained through the application context, so it is not tied to the context
     * passed in.
     */
    public SyncAdapter(Context context, boolean autoInitialize, boolean allowParallelSyncs) {
        super(context, autoInitialize, allowParallelSyncs);
        mContext = context;
        mHelper = DatabaseHelper.getInstance(getContext().getApplicationContext());
    }

    /**
     * Requests a sync of every class, since a null class name makes onPerformSync run
     * performAllSync.
     */
    public static void requestSync(final Context context, boolean upload) {
        requestSync(context, upload, null);
    }

    /**
     * Requests a sync only while the app is visible, the account has not been deleted and a Parse
     * user is logged in. The user is fetched from the server first, so an expired session is
     * detected and leads to a log-out before any sync is requested.
     */
    public static void requestSync(final Context context, final boolean upload, final String parseClass) {

        // When the app is in the background the request is dropped, not deferred; nothing here
        // retries it later.
        if(!LifecycleHandler.isApplicationVisible()) {
            return;
        }
        if (AccountUtils.mDeletedAccount)
            return;
        // Check if we are logged in
        final ParseUser parseUser = ParseUser.getCurrentUser();
        // With no current Parse user there is nothing to sync against, so the local account is
        // logged out instead.
        if (parseUser == null) {
            AccountUtils.logOut(context);
        } else {
            // Everything from here runs in the fetch callback once the server answers; requestSync
            // itself returns at once.
            parseUser.fetchInBackground(new GetCallback<ParseUser>() {
                @Override
                public void done(ParseUser parseUser, ParseException e) {
                    if(e == null){
                        // A User-only change needs no table sync: listeners receive DATA_CHANGED
                        // with TABLE_NAME set to "User" and no account sync is requested.
                        if (parseUser != null && CLASS_USER.equals(parseClass)) {
                            // User data only: notify the change, no account sync needed
                            Intent intent = new Intent("com.melmelio.smart.control.action.DATA_CHANGED");
                            intent.putExtra("TABLE_NAME", parseClass);
                            context.sendBroadcast(intent);
                            return;
                        }
                        if (parseUser != null) {
                            AccountManager accountManager = AccountManager.getInstance(context);
                            Account[] accounts = accountManager.getAccountsByType(ConfigHelper.ACCOUNT_TYPE);
                            // If no account of the configured type exists, the framework has
                            // nothing to run against, so the request is only logged.
                            if (accounts.length == 0) {
                                Log.e(getClass().getName(), "requestSync() No account found in AccountManager for ACCOUNT_TYPE = " + ConfigHelper.ACCOUNT_TYPE);
                                return;
                            }
                            // One request per account; the extras travel in the bundle and come
                            // back as the extras argument of onPerformSync.
                            for (Account account : accounts) {
                                Bundle settingsBundle = new Bundle();
                                // Expedited asks the framework to start this sync ahead of others;
                                // the upload flag selects whether the download half is skipped in
                                // each routine.
                                settingsBundle.putBoolean(ContentResolver.SYNC_EXTRAS_EXPEDITED, true);
                                settingsBundle.putBoolean(ContentResolver.SYNC_EXTRAS_UPLOAD, upload);
                                settingsBundle.putString(SYNC_EXTRA_PARSE_CLASS, parseClass);
                                ContentResolver.requestSync(account, HomeContract.AUTHORITY, settingsBundle);
                            }
                        }
                    } else {
                        // An invalid session token means the stored login no longer works, so the
                        // user is logged out; any other error is logged and reported to
                        // Crashlytics together with the class name and, when known, the user's
                        // object id.
                        if(e.getCode() == ParseException.INVALID_SESSION_TOKEN) {
                            Log.e(getClass().getName(), "requestSync() INVALID_SESSION_TOKEN => Log out");
                            AccountUtils.logOut(context);
                        } else {
                            String errorLog = "requestSync() a parse exception occured : " + e.getMessage() + " CODE = " + e.getCode() + " parseClass = " + parseClass;
                            if (parseUser != null) {
                                errorLog = errorLog + " user object id = " + parseUser.getObjectId();
                            }
                            Log.e(getClass().getName(), "requestSync() " + errorLog);
                            FirebaseCrashlytics.getInstance().log("SyncAdapter.requestSync()" + errorLog);
                            FirebaseCrashlytics.getInstance().recordException(e);
                        }
                    }
                }
            });
        }
    }

    /**
     * Framework entry point. The account, authority, provider and syncResult are not used; the
     * sync runs only when a Parse user is logged in and nothing is reported back through
     * syncResult.
     */
    @Override
    public void onPerformSync(Account account, Bundle extras, String authority, ContentProviderClient provider, SyncResult syncResult) {
        ParseUser parseUser = ParseUser.getCurrentUser();
        if (parseUser != null) {
            onPerformSync(parseUser, extras);
        }
    }

    /**
     * Chooses the routine from the extras. For example, class "Group" with upload true goes to
     * performMainSync, while class "Group" with upload false goes to performGroupsSync; a class
     * name matching none of the cases, such as "User", falls through to a full sync.
     */
    private void onPerformSync(final ParseUser parseUser, final Bundle extras) {
        try {
            String parseClass = extras.getString(SYNC_EXTRA_PARSE_CLASS);
            boolean upload = extras.getBoolean(ContentResolver.SYNC_EXTRAS_UPLOAD);

            if (parseClass == null) {
                performAllSync(parseUser, upload);
            } else if (upload && (parseClass.equals(CLASS_DEVICE) || parseClass.equals(CLASS_GROUP))) {
                performMainSync(parseUser, true);
            } else if (parseClass.equals(CLASS_ROOM)) {
                performRoomsSync(parseUser, upload);
            } else if (parseClass.equals(CLASS_DEVICE)) {
                performDevicesSync(parseUser, upload);
            } else if (parseClass.equals(CLASS_GROUP)) {
                performGroupsSync(parseUser, upload);
            } else if (parseClass.equals(CLASS_LIGHTING_FAVORITE)) {
                performFavoritesSync(parseUser, upload);
            } else if (parseClass.equals(CLASS_CREDENTIAL)) {
                performCredentialSync(parseUser, upload);
            } else if (parseClass.equals(CLASS_PREFERENCES)) {
                performPreferencesSync(parseUser, upload);
            } else {
                performAllSync(parseUser, upload);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Each of the four calls starts its own background query and returns, so their callbacks may
     * finish in any order; performFavoritesSync has an empty body.
     */
    private void performAllSync(ParseUser parseUser, boolean upload) throws ParseException {
        performMainSync(parseUser, upload);
        performFavoritesSync(parseUser, upload);
        performCredentialSync(parseUser, upload);
        performPreferencesSync(parseUser, upload);
    }

    /**
     * Runs rooms, then devices, then groups as a chain of nested background queries, each step
     * starting only after the previous one has been handled. ACTION_SYNC_FINISHED is broadcast
     * only when the chain reaches the group step with a non-null list.
     */
    private void performMainSync(final ParseUser parseUser, final boolean upload) throws ParseException {
        ParseQuery<ParseObject> query = ParseQuery.getQuery(CLASS_ROOM);
        query.whereEqualTo("owner", parseUser);
        query.findInBackground(new FindCallback<ParseObject>() {
            @Override
            public void done(List<ParseObject> parseRooms, ParseException e) {
                // Only the room step examines the error; the later steps just stop the chain when
                // their list is null.
                if (e == null) {
                    if (parseRooms != null) {
                        // Download comes before upload, so a row the server changed is overwritten
                        // and has dirty and deleted cleared before the upload pass reads it;
                        // server changes win over pending local edits on the same row.
                        if (!upload) {
                            onDownloadRooms(parseRooms);
                        }
                        // After a download, rows that match the server carry its updatedAt with
                        // dirty off, so the upload pass only picks up rows still new, dirty or
                        // flagged deleted.
                        onUploadRooms(parseRooms, parseUser);

                        // Devices are queried only after room uploads finished, so a device upload
                        // that looks up its room by uuid can already find rooms saved in this
                        // pass.
                        ParseQuery<ParseObject> query = ParseQuery.getQuery(CLASS_DEVICE);
                        query.whereEqualTo("owner", parseUser);
                        query.findInBackground(new FindCallback<ParseObject>() {
                            @Override
                            public void done(List<ParseObject> parseDevices, ParseException e) {

                                if (parseDevices != null) {
                                    if (!upload) {
                                        onDownloadDevices(parseDevices);
                                    }
                                    onUploadDevices(parseDevices, parseUser);

                                    // Devices are queried again; this second list shadows the
                                    // first one and is the list handed to onUploadGroups, so group
                                    // relations are built from the server's device objects as they
                                    // stand after the device uploads.
                                    ParseQuery<ParseObject> query = ParseQuery.getQuery(CLASS_DEVICE);
                                    query.whereEqualTo("owner", parseUser);
                                    query.findInBackground(new FindCallback<ParseObject>() {
                                        @Override
                                        public void done(List<ParseObject> parseDevices, ParseException e) {
                                            if (parseDevices != null) {
                                                ParseQuery<ParseObject> query = ParseQuery.getQuery(CLASS_GROUP);
                                                query.whereEqualTo("owner", parseUser);
                                                query.findInBackground(new FindCallback<ParseObject>() {
                                                    @Override
                                                    public void done(List<ParseObject> parseGroups, ParseException e) {
                                                        // A null group list ends the chain silently, without
                                                        // the room-migration flag and without the finished
                                                        // broadcast.
                                                        if (parseGroups != null) {
                                                            if (!upload) {
                                                                onDownloadGroups(parseGroups);
                                                            }
                                                            onUploadGroups(parseGroups, parseDevices, parseUser);

                                                            // Remember in the preferences that the room migration is still pending.
                                                            if (!RoomUtils.isMigrationDone(getContext())) {
                                                                // Only ever set to true here; the flag is written on
                                                                // every main sync until RoomUtils reports the
                                                                // migration as done.
                                                                getContext().getSharedPreferences("com.melmelio.smart.control.PendingActionActivity", Context.MODE_PRIVATE)
                                                                        .edit()
                                                                        .putBoolean("room_migration", true)
                                                                        .apply();
                                                            }

                                                            // Sent through mContext after groups were downloaded
                                                            // and uploaded.
                                                            mContext.sendBroadcast(new Intent(ACTION_SYNC_FINISHED));
                                                        }
                                                    }
                                                });
                                            }
                                        }
                                    });
                                }
                            }
                        });
                    }
                } else {
                    // Same handling as in requestSync: an invalid session logs the user out, any
                    // other error is logged and reported without stopping anything else.
                    if(e.getCode() == ParseException.INVALID_SESSION_TOKEN) {
                        Log.e(getClass().getName(), "performMainSync() INVALID_SESSION_TOKEN => Log out");
                        AccountUtils.logOut(getContext());
                    } else {
                        String errorLog = "performMainSync() a parse exception occured : " + e.getMessage() + " CODE = " + e.getCode();
                        Log.e(getClass().getName(), "performMainSync() " + errorLog);
                        FirebaseCrashlytics.getInstance().recordException(e);
                    }
                }
            }
        });
    }

    /**
     * Room-only sync: download unless uploading, then upload. The error argument is not examined;
     * only a non-null list continues.
     */
    private void performRoomsSync(final ParseUser parseUser, final boolean upload) throws ParseException {
        ParseQuery<ParseObject> query = ParseQuery.getQuery(CLASS_ROOM);
        query.whereEqualTo("owner", parseUser);
        query.findInBackground(new FindCallback<ParseObject>() {
            @Override
            public void done(List<ParseObject> parseRooms, ParseException e) {
                if (parseRooms != null) {
                    if (!upload) {
                        onDownloadRooms(parseRooms);
                    }
                    onUploadRooms(parseRooms, parseUser);
                }
            }
        });
    }

    /**
     * Device-only sync with the same download-then-upload order as rooms; a query error just
     * leaves the list null and nothing runs.
     */
    private void performDevicesSync(final ParseUser parseUser, final boolean upload) throws ParseException {
        ParseQuery<ParseObject> query = ParseQuery.getQuery(CLASS_DEVICE);
        query.whereEqualTo("owner", parseUser);
        query.findInBackground(new FindCallback<ParseObject>() {
            @Override
            public void done(List<ParseObject> parseDevices, ParseException e) {
                if (parseDevices != null) {
                    if (!upload) {
                        onDownloadDevices(parseDevices);
                    }
                    onUploadDevices(parseDevices, parseUser);
                }
            }
        });
    }

    /**
     * Devices are fetched first because uploading groups writes server device objects into each
     * group's relation. Groups are still downloaded when the device query failed; only the upload
     * is skipped then.
     */
    private void performGroupsSync(final ParseUser parseUser, final boolean upload) throws ParseException {
        ParseQuery<ParseObject> query = ParseQuery.getQuery(CLASS_DEVICE);
        query.whereEqualTo("owner", parseUser);
        query.findInBackground(new FindCallback<ParseObject>() {
            @Override
            public void done(List<ParseObject> parseDevices, ParseException e) {
                ParseQuery<ParseObject> query = ParseQuery.getQuery(CLASS_GROUP);
                query.whereEqualTo("owner", parseUser);
                query.findInBackground(new FindCallback<ParseObject>() {
                    @Override
                    public void done(List<ParseObject> parseGroups, ParseException e) {
                        if (parseGroups != null) {
                            if (!upload) {
                                onDownloadGroups(parseGroups);
                            }
                            if (parseDevices != null)
                                onUploadGroups(parseGroups, parseDevices, parseUser);
                        }
                    }
                });
            }
        });
    }

    /**
     * Empty body, so favorites are never synced even though performAllSync calls this.
     */
    public void performFavoritesSync(ParseUser parseUser, boolean upload) throws ParseException {
    }

    /**
     * Syncs the single mesh credential. Download writes the server values into local preferences;
     * upload pushes local values unless credentialsUploaded is already set.
     */
    private void performCredentialSync(final ParseUser parseUser, final boolean upload) throws ParseException {
        ParseQuery<ParseObject> query = ParseQuery.getQuery(CLASS_CREDENTIAL);
        query.whereEqualTo("owner", parseUser);
        query.findInBackground(new FindCallback<ParseObject>() {
            @Override
            public void done(List<ParseObject> parseCredential, ParseException e) {
                if (e == null) {
                    if (parseCredential != null) {
                        if (!upload) {
                            onDownloadCredentials(parseCredential);
                        }
                        // Once one upload succeeded in this adapter instance, later syncs only
                        // download.
                        if (!credentialsUploaded) {
                            onUploadCredentials(parseCredential, parseUser);
                        }
                    } else {
                        Log.e(getClass().getName(), "performCredentialSync() parseCredential == null ");
                    }
                } else {
                    if(e.getCode() == ParseException.INVALID_SESSION_TOKEN) {
                        Log.e(getClass().getName(), "performCredentialSync() INVALID_SESSION_TOKEN => Log out");
                        AccountUtils.logOut(getContext());
                    } else {
                        String errorLog = "performCredentialSync() a parse exception occured : " + e.getMessage() + " CODE = " + e.getCode();
                        Log.e(getClass().getName(), "performCredentialSync() " + errorLog);
                        FirebaseCrashlytics.getInstance().recordException(e);
                    }
                }
            }
        });
    }

    /**
     * Preferences follow the same download-then-upload pattern as rooms; a failed query leaves the
     * list null and nothing happens.
     */
    public void performPreferencesSync(final ParseUser parseUser, final boolean upload) throws ParseException {
        ParseQuery<ParseObject> query = ParseQuery.getQuery(CLASS_PREFERENCES);
        query.whereEqualTo("owner", parseUser);
        query.findInBackground(new FindCallback<ParseObject>() {
            @Override
            public void done(List<ParseObject> parsePreferences, ParseException e) {
                if (parsePreferences != null) {
                    if (!upload) {
                        onDownloadPreferences(parsePreferences);
                    }
                    onUploadPreferences(parsePreferences, parseUser);
                }
            }
        });
    }

    /**
     * Mirrors the server rooms into the local table. Each server room is updated when its
     * updatedAt differs from the local updated_at, or inserted when missing; then every
     * already-uploaded local room absent from the server is deleted. Example: server has r1 and
     * r2, locally r1 has the same timestamp and r3 is synced: r1 is left alone, r2 is inserted and
     * r3 is deleted.
     */
    private void onDownloadRooms(List<ParseObject> parseRooms) {
        // Rows with updated_at 0 were never uploaded, so this clause keeps them out of the final
        // delete even though the server does not know them yet.
        String where = "updated_at != 0";
        SelectionBuilder selectionBuilder = new SelectionBuilder().where(where);

        for (ParseObject parseRoom : parseRooms) {
            // NOT LIKE => keep the rooms still present on the server
            selectionBuilder.where("uuid NOT LIKE ?", parseRoom.getString("uuid"));

            String[] columns = new String[]{"updated_at"};

            // Lookup of the single local row for this server uuid; the same selection is reused
            // for the update below.
            SelectionBuilder selectionBuilder2 = new SelectionBuilder().where("uuid LIKE ?", parseRoom.getString("uuid"));
            String selection = selectionBuilder2.getSelection();
            String[] selectionArgs = selectionBuilder2.getSelectionArgs();

            Cursor cursor = mHelper.query("rooms", columns, selection, selectionArgs, null, true);

            if (cursor.moveToFirst()) {
                int updatedAtColumnIndex = cursor.getColumnIndex("updated_at");
                long updatedAt = cursor.getLong(updatedAtColumnIndex);

                // A timestamp mismatch rewrites every column, including dirty and deleted set to
                // false, so a local edit or pending deletion of this room is discarded in favour
                // of the server copy.
                if (parseRoom.getUpdatedAt().getTime() != updatedAt) {
                    ContentValues values = new ContentValues();
                    values.put("uuid", parseRoom.getString("uuid"));
                    values.put("displayName", parseRoom.getString("displayName"));
                    // Downloads the room's image into a private file and stores its URI, or null
                    // when the room has no image.
                    put(values, "image", parseRoom.getParseFile("image"));
                    values.put("address", parseRoom.getString("address"));
                    values.put("type", parseRoom.getInt("type"));
                    values.put("updated_at", parseRoom.getUpdatedAt().getTime());
                    values.put("dirty", false);
                    values.put("deleted", false);

                    mHelper.update("rooms", values, selection, selectionArgs, true);
                }
            } else {
                ContentValues values = new ContentValues();
                values.put("uuid", parseRoom.getString("uuid"));
                values.put("displayName", parseRoom.getString("displayName"));
                put(values, "image", parseRoom.getParseFile("image"));
                values.put("address", parseRoom.getString("address"));
                values.put("type", parseRoom.getInt("type"));
                values.put("updated_at", parseRoom.getUpdatedAt().getTime());
                values.put("dirty", false);
                values.put("deleted", false);

                mHelper.insert("rooms", values, true);
            }
            cursor.close();
        }
        // Removes local rooms that were uploaded once but are no longer on the server.
        mHelper.delete("rooms", selectionBuilder.getSelection(), selectionBuilder.getSelectionArgs(), true);
    }

    /**
     * Mirrors server devices into the local table in the same way as rooms, and additionally
     * resolves each device's roomUuid and queues delayed mesh operations for mesh devices whose
     * room assignment is new or changed. Local devices that disappeared from the server lose their
     * pending mesh operations before their rows are deleted.
     */
    private void onDownloadDevices(List<ParseObject> parseDevices) {
        String where = "updated_at != 0";
        SelectionBuilder selectionBuilder = new SelectionBuilder().where(where);
        for (ParseObject parseDevice : parseDevices) {
            // NOT LIKE => keep the devices still present on the server
            selectionBuilder.where("uuid NOT LIKE ?", parseDevice.getString("uuid"));

            String[] columns = new String[]{"updated_at", "roomUuid"};

            SelectionBuilder selectionBuilder2 = new SelectionBuilder().where("uuid LIKE ?", parseDevice.getString("uuid"));
            String selection = selectionBuilder2.getSelection();
            String[] selectionArgs = selectionBuilder2.getSelectionArgs();

            Cursor cursor = mHelper.query("devices", columns, selection, selectionArgs, null, true);

            // Set when the resolved roomUuid differs from the stored one; only mesh devices then
            // get a delayed mesh operation.
            boolean isNeedMeshUpdate = false;

            if (cursor.moveToFirst()) {
                int updatedAtColumnIndex = cursor.getColumnIndex("updated_at");
                long updatedAt = cursor.getLong(updatedAtColumnIndex);

                // While the room migration is not done, every existing device is rewritten even if
                // unchanged on the server, so each one gets its roomUuid resolved.
                if (parseDevice.getUpdatedAt().getTime() != updatedAt || !RoomUtils.isMigrationDone(mContext)) {
                    ContentValues values = new ContentValues();
                    values.put("uuid", parseDevice.getString("uuid"));
                    values.put("friendlyName", parseDevice.getString("friendlyName"));
                    values.put("modelName", parseDevice.getString("modelName"));
                    values.put("displayName", parseDevice.getString("displayName"));
                    values.put("room", parseDevice.getString("room"));
                    put(values, "image", parseDevice.getParseFile("image"));
                    values.put("syncable", parseDevice.getBoolean("syncable"));
                    values.put("version", parseDevice.getString("version"));
                    values.put("macAddress", parseDevice.getString("macAddress"));
                    values.put("address", parseDevice.getString("address"));
                    // Written only when non-empty, so an empty server value leaves the stored
                    // hardware version untouched.
                    String hardwareVersion = parseDevice.getString("hardwareVersion");
                    if (!TextUtils.isEmpty(hardwareVersion))
                        values.put("hardwareVersion", hardwareVersion);

                    boolean updatedDeviceRoomUUID = false;
                    // Built from server fields only to ask DeviceUtils what kind of device this
                    // is.
                    Device device = new Device(parseDevice.getString("uuid"),
                            parseDevice.getString("friendlyName"),
                            parseDevice.getString("modelName"));

                    // Legacy bridge devices get no roomUuid in the values, so this update leaves
                    // their stored roomUuid column as it was.
                    if (DeviceUtils.isLegacyBridgeDevice(device)) {
                        values.remove("roomUuid");
                    } else {
                        try {
                            // If the device's typedRoom pointer exists and that room's displayName
                            // equals the device's room string, the pointer's uuid is used
                            // directly; fetchIfNeeded may load the room from the server first.
                            if (parseDevice.getParseObject("typedRoom") != null && parseDevice.getParseObject("typedRoom").fetchIfNeeded().getString("displayName").equals(parseDevice.getString("room"))) {
                                // The typed room matches the room name: take its UUID
                                values.put("roomUuid", parseDevice.getParseObject("typedRoom").fetchIfNeeded().getString("uuid"));
                            } else {
                                // Otherwise the room is found locally by its name, or a new local
                                // room with that name is created; either way the device is marked
                                // dirty so the next upload sends a typedRoom pointer for it.
                                // Example: room "Kitchen" with a typedRoom named "Living" leads to
                                // a lookup of "Kitchen".
                                String roomUuid = RoomUtils.getRoomUuid(mContext, parseDevice.getString("room"));
                                if (roomUuid != null) {
                                    values.put("roomUuid", roomUuid);
                                } else {
                                    // No local room with that name: create one
                                    roomUuid = RoomUtils.createNewRoom(mContext, mHelper, parseDevice.getString("room"));
                                    values.put("roomUuid", roomUuid);
                                }
                                // Drives the dirty value written below.
                                updatedDeviceRoomUUID = true;
                            }

                            // Reads the roomUuid stored before this update, to tell whether the
                            // assignment changed.
                            String cursorRoomUUID = cursor.getString(cursor.getColumnIndex("roomUuid"));

                            // A missing stored roomUuid is reported to Crashlytics and treated as
                            // a change, so mesh devices get an operation queued.
                            if (cursorRoomUUID == null) {
                                FirebaseCrashlytics.getInstance().log("SyncAdapter.onDownloadDevices() cursorRoomUUID IS NULL : device name = " + values.getAsString("displayName") + " MAC adresse = " + values.getAsString("macAddress") + " room UUID = " + values.getAsString("roomUuid"));
                                FirebaseCrashlytics.getInstance().recordException(new NullPointerException("AWOX_CAUGHT_EXCEPTION_NULL_CURSOR_ROOM_ID"));
                                isNeedMeshUpdate = true;
                            } else {
                                isNeedMeshUpdate = !cursorRoomUUID.equals(values.getAsString("roomUuid"));
                            }
                        } catch (ParseException e) {
                            // OBJECT_NOT_FOUND means the typedRoom pointer leads to no server
                            // object; the device is marked dirty so the next upload writes its
                            // pointer again. Any other error is only printed and the device stays
                            // clean.
                            if (e.getCode() == ParseException.OBJECT_NOT_FOUND) {
                                updatedDeviceRoomUUID = true;

                            } else {
                                e.printStackTrace();
                            }
                        }
                    }
                    values.put("updated_at", parseDevice.getUpdatedAt().getTime());
                    // dirty is true only when the room came from a name lookup or the typedRoom
                    // object was not found.
                    values.put("dirty", updatedDeviceRoomUUID);
                    values.put("deleted", false);

                    mHelper.update("devices", values, selection, selectionArgs, true);
                    // Queued only after the row is updated, and only for mesh devices.
                    if (isNeedMeshUpdate) {
                        if (DeviceUtils.isMeshDevice(device)) {
                            DelayedMeshOperationManager.addOperation(mContext, device.uuid);
                        }
                    }
                }
            } else {
                // A device new to this phone is inserted with the same field mapping and room
                // resolution as an update.
                ContentValues values = new ContentValues();
                values.put("uuid", parseDevice.getString("uuid"));
                values.put("friendlyName", parseDevice.getString("friendlyName"));
                values.put("modelName", parseDevice.getString("modelName"));
                values.put("displayName", parseDevice.getString("displayName"));
                values.put("room", parseDevice.getString("room"));
                put(values, "image", parseDevice.getParseFile("image"));
                values.put("syncable", parseDevice.getBoolean("syncable"));
                values.put("version", parseDevice.getString("version"));
                values.put("macAddress", parseDevice.getString("macAddress"));
                values.put("address", parseDevice.getString("address"));
                String hardwareVersion = parseDevice.getString("hardwareVersion");
                if (!TextUtils.isEmpty(hardwareVersion))
                    values.put("hardwareVersion", hardwareVersion);

                boolean updatedDeviceRoomUUID = false;
                Device device = new Device(parseDevice.getString("uuid"),
                        parseDevice.getString("friendlyName"),
                        parseDevice.getString("modelName"));

                if (DeviceUtils.isLegacyBridgeDevice(device)) {
                    values.remove("roomUuid");
                } else {
                    try {
                        if (parseDevice.getParseObject("typedRoom") != null && parseDevice.getParseObject("typedRoom").fetchIfNeeded().getString("displayName").equals(parseDevice.getString("room"))) {
                            // The typed room matches the room name: take its UUID
                            values.put("roomUuid", parseDevice.getParseObject("typedRoom").fetchIfNeeded().getString("uuid"));
                        } else {
                            String roomUuid = RoomUtils.getRoomUuid(mContext, parseDevice.getString("room"));
                            if (roomUuid != null) {
                                values.put("roomUuid", roomUuid);
                            } else {
                                // No local room with that name: create one
                                roomUuid = RoomUtils.createNewRoom(mContext, mHelper, parseDevice.getString("room"));
                                values.put("roomUuid", roomUuid);
                            }
                            updatedDeviceRoomUUID = true;
                        }
                    } catch (ParseException e) {
                        if (e.getCode() == ParseException.OBJECT_NOT_FOUND) {
                            updatedDeviceRoomUUID = true;
                        } else {
                            e.printStackTrace();
                        }
                    }
                }
                values.put("updated_at", parseDevice.getUpdatedAt().getTime());
                values.put("dirty", updatedDeviceRoomUUID);
                values.put("deleted", false);

                mHelper.insert("devices", values, true);
                // With no earlier room to compare, every newly inserted mesh device gets a delayed
                // mesh operation.
                if (DeviceUtils.isMeshDevice(device)) {
                    DelayedMeshOperationManager.addOperation(mContext, device.uuid);
                }
            }
            cursor.close();
        }

        // Uses the same accumulated selection as the delete below, so exactly the rows about to be
        // deleted have their pending mesh operations removed first.
        String[] deletedDevicesColumns = new String[]{"uuid", "friendlyName", "modelName"};
        Cursor deletedDevicesCursor = mHelper.query("devices", deletedDevicesColumns, selectionBuilder.getSelection(), selectionBuilder.getSelectionArgs(), null, true);

        while (deletedDevicesCursor.moveToNext()) {
            Device deletedDevice = new Device(deletedDevicesCursor.getString(deletedDevicesCursor.getColumnIndex("uuid")),
                    deletedDevicesCursor.getString(deletedDevicesCursor.getColumnIndex("friendlyName")),
                    deletedDevicesCursor.getString(deletedDevicesCursor.getColumnIndex("modelName")));
            DelayedMeshOperationManager.removeOperation(mContext, deletedDevice.uuid);
        }
        deletedDevicesCursor.close();

        // Deletes uploaded devices that are no longer on the server.
        mHelper.delete("devices", selectionBuilder.getSelection(), selectionBuilder.getSelectionArgs(), true);
    }

    /**
     * Mirrors server groups into the local groups and devices_groups tables. A changed or new
     * group gets its memberships rebuilt from the server relation and a group address assigned if
     * the server has none; membership changes queue delayed mesh operations for the mesh devices
     * that joined or left. Groups gone from the server release their member devices through mesh
     * operations and lose their membership rows before the group rows are deleted.
     */
    private void onDownloadGroups(List<ParseObject> parseGroups) {
        String where = "updated_at != 0";
        SelectionBuilder selectionBuilder = new SelectionBuilder().where(where);
        for (ParseObject parseGroup : parseGroups) {
            // NOT LIKE => keep the groups still present on the server
            selectionBuilder.where("uuid NOT LIKE ?", parseGroup.getString("uuid"));

            String[] columns = new String[]{"updated_at"};

            SelectionBuilder selectionBuilder2 = new SelectionBuilder().where("uuid LIKE ?", parseGroup.getString("uuid"));
            String selection = selectionBuilder2.getSelection();
            String[] selectionArgs = selectionBuilder2.getSelectionArgs();

            Cursor cursor = mHelper.query("groups", columns, selection, selectionArgs, null, true);

            if (cursor.moveToFirst()) {
                int updatedAtColumnIndex = cursor.getColumnIndex("updated_at");
                long updatedAt = cursor.getLong(updatedAtColumnIndex);
                long parseGroupupdatedAt = parseGroup.getUpdatedAt().getTime();

                if (parseGroupupdatedAt != updatedAt) {
                    ContentValues values = new ContentValues();
                    values.put("uuid", parseGroup.getString("uuid"));
                    values.put("displayName", parseGroup.getString("displayName"));
                    put(values, "image", parseGroup.getParseFile("image"));
                    boolean isNeedMeshUpdate = false;
                    // A null, empty or "0" address gets a free id from GroupUtils, and the group
                    // is marked dirty so the next upload writes that address to the server.
                    if (parseGroup.getString("address") == null || parseGroup.getString("address").equals("") || parseGroup.getString("address").equals("0")) {
                        // The group has no groupAddress, we will create it.
                        values.put("address", GroupUtils.getFreeGroupId(mContext));
                        isNeedMeshUpdate = true;
                    } else {
                        values.put("address", parseGroup.getString("address"));
                    }

                    // Membership as stored locally before and as read from the server after,
                    // compared below to find devices that joined or left.
                    List<String> groupDevicesUUIDsBeforeUpdate = new ArrayList<>();
                    List<String> groupDevicesUUIDsAfterUpdate = new ArrayList<>();

                    String groupDeviceSelection = "group_uuid LIKE ?";
                    SelectionBuilder groupDeviceSelectionBuilder = new SelectionBuilder().where(groupDeviceSelection, parseGroup.getString("uuid"));

                    Cursor dbGroupDevicesCursor = mHelper.query("devices_groups", new String[]{"device_uuid"}, groupDeviceSelectionBuilder.getSelection(), groupDeviceSelectionBuilder.getSelectionArgs(), null, true);

                    while (dbGroupDevicesCursor.moveToNext()) {
                        groupDevicesUUIDsBeforeUpdate.add(dbGroupDevicesCursor.getString(dbGroupDevicesCursor.getColumnIndex("device_uuid")));
                    }
                    dbGroupDevicesCursor.close();

                    // Old membership rows are dropped and rebuilt from the server relation.
                    mHelper.delete("devices_groups", groupDeviceSelectionBuilder.getSelection(), groupDeviceSelectionBuilder.getSelectionArgs(), true);

                    boolean relationSynced = true;
                    try {
                        // Blocking server query of the group's devices relation, with a fetch per
                        // device to read its uuid.
                        for (ParseObject parseDevice : parseGroup.getRelation("devices").getQuery().find()) {
                            ContentValues devicesGroupsValues = new ContentValues();
                            String parseDeviceUUID = parseDevice.fetchIfNeeded().getString("uuid");
                            groupDevicesUUIDsAfterUpdate.add(parseDeviceUUID);
                            devicesGroupsValues.put("device_uuid", parseDeviceUUID);
                            devicesGroupsValues.put("group_uuid", parseGroup.getString("uuid"));
                            mHelper.insert("devices_groups", devicesGroupsValues, true);
                        }
                    } catch (ParseException e) {
                        relationSynced = false;
                        e.printStackTrace();
                    }

                    // If the relation could not be read, the old local timestamp is kept, so the
                    // mismatch with the server remains and the next download processes this group
                    // again.
                    values.put("updated_at", relationSynced ? parseGroup.getUpdatedAt().getTime() : updatedAt);
                    values.put("dirty", isNeedMeshUpdate);
                    values.put("deleted", false);

                    mHelper.update("groups", values, selection, selectionArgs, true);
                    // A mesh operation is queued for each mesh device in only one of the two
                    // lists. Example: before {A, B}, after {B, C} queues A and C; identical lists
                    // queue nothing even when a new address was assigned.
                    if (isNeedMeshUpdate || !groupDevicesUUIDsBeforeUpdate.containsAll(groupDevicesUUIDsAfterUpdate) || !groupDevicesUUIDsAfterUpdate.containsAll(groupDevicesUUIDsBeforeUpdate)) {
                        for (String deviceUUID : groupDevicesUUIDsBeforeUpdate) {
                            if (!groupDevicesUUIDsAfterUpdate.contains(deviceUUID) && MeshUtils.isMeshDeviceFromUuid(mContext, deviceUUID)) {
                                DelayedMeshOperationManager.addOperation(mContext, deviceUUID);
                            }
                        }
                        for (String deviceUUID : groupDevicesUUIDsAfterUpdate) {
                            if (!groupDevicesUUIDsBeforeUpdate.contains(deviceUUID) && MeshUtils.isMeshDeviceFromUuid(mContext, deviceUUID)) {
                                DelayedMeshOperationManager.addOperation(mContext, deviceUUID);
                            }
                        }
                    }
                }
            } else {
                ContentValues values = new ContentValues();
                values.put("uuid", parseGroup.getString("uuid"));
                values.put("displayName", parseGroup.getString("displayName"));
                put(values, "image", parseGroup.getParseFile("image"));
                boolean isNeedMeshUpdate = false;
                if (parseGroup.getString("address") == null || parseGroup.getString("address").equals("") || parseGroup.getString("address").equals("0")) {
                    // The group has no groupAddress, we will create it.
                    values.put("address", GroupUtils.getFreeGroupId(mContext));
                    isNeedMeshUpdate = true;
                } else {
                    values.put("address", parseGroup.getString("address"));
                }

                String groupDeviceSelection = "group_uuid LIKE ?";
                SelectionBuilder groupDeviceSelectionBuilder = new SelectionBuilder().where(groupDeviceSelection, parseGroup.getString("uuid"));

                // Clears any leftover membership rows for this uuid before inserting the server's.
                mHelper.delete("devices_groups", groupDeviceSelectionBuilder.getSelection(), groupDeviceSelectionBuilder.getSelectionArgs(), true);

                try {
                    for (ParseObject parseDevice : parseGroup.getRelation("devices").getQuery().find()) {
                        ContentValues devicesGroupsValues = new ContentValues();
                        devicesGroupsValues.put("device_uuid", parseDevice.fetchIfNeeded().getString("uuid"));
                        devicesGroupsValues.put("group_uuid", parseGroup.getString("uuid"));
                        mHelper.insert("devices_groups", devicesGroupsValues, true);
                    }
                } catch (ParseException e) {
                    // On failure the group row is not inserted, so the next download sees it as
                    // new again; the cursor is closed here because continue skips the close at the
                    // end of the loop.
                    e.printStackTrace();
                    cursor.close();
                    continue;
                }
                values.put("updated_at", parseGroup.getUpdatedAt().getTime());
                values.put("dirty", isNeedMeshUpdate);
                values.put("deleted", false);

                mHelper.insert("groups", values, true);
                // Queues the mesh operations for the new group; getAsInteger converts the address,
                // so "12" from the server becomes 12.
                GroupUtils.addOperationsForGroup(mContext, new GroupItem(parseGroup.getString("uuid"), parseGroup.getString("displayName"), null, values.getAsInteger("address"), 0));
            }
            cursor.close();
        }

        // Groups the accumulated selection will delete: each one's member devices are collected
        // first so mesh devices can get an operation, then its membership rows are removed.
        String[] getGroupsToDeleteColumns = new String[]{"uuid", "displayName", "address"};
        Cursor getGroupsToDeleteCursor = mHelper.query("groups", getGroupsToDeleteColumns, selectionBuilder.getSelection(), selectionBuilder.getSelectionArgs(), null, true);
        while (getGroupsToDeleteCursor.moveToNext()) {
            SelectionBuilder groupDeviceSelectionBuilder = new SelectionBuilder().where("group_uuid LIKE ?", getGroupsToDeleteCursor.getString(getGroupsToDeleteCursor.getColumnIndex("uuid")));

            Cursor dbGroupDevicesCursor = mHelper.query("devices_groups", new String[]{"device_uuid"}, groupDeviceSelectionBuilder.getSelection(), groupDeviceSelectionBuilder.getSelectionArgs(), null, true);

            while(dbGroupDevicesCursor.moveToNext()) {
                String deviceUUID = dbGroupDevicesCursor.getString(dbGroupDevicesCursor.getColumnIndex("device_uuid"));
                if (MeshUtils.isMeshDeviceFromUuid(mContext, deviceUUID)) {
                    DelayedMeshOperationManager.addOperation(mContext, deviceUUID);
                }
            }
            dbGroupDevicesCursor.close();

            mHelper.delete("devices_groups", groupDeviceSelectionBuilder.getSelection(), groupDeviceSelectionBuilder.getSelectionArgs(), true);
        }
        getGroupsToDeleteCursor.close();
        // Deletes uploaded groups that are no longer on the server.
        mHelper.delete("groups", selectionBuilder.getSelection(), selectionBuilder.getSelectionArgs(), true);
    }

    /**
     * Mirrors server lighting favorites into the local favorites table, converting the server's
     * hue, saturation and value into one packed color integer.
     */
    private void onDownloadFavorites(List<ParseObject> parseFavorites) {
        String where = "updated_at != 0";
        SelectionBuilder selectionBuilder = new SelectionBuilder().where(where);
        for (ParseObject parseFavorite : parseFavorites) {
            // NOT LIKE => keep the favorites still present on the server
            selectionBuilder.where("uuid NOT LIKE ?", parseFavorite.getString("uuid"));

            String[] columns = new String[]{"updated_at"};

            SelectionBuilder selectionBuilder2 = new SelectionBuilder().where("uuid LIKE ?", parseFavorite.getString("uuid"));
            String selection = selectionBuilder2.getSelection();
            String[] selectionArgs = selectionBuilder2.getSelectionArgs();

            Cursor cursor = mHelper.query("favorites", columns, selection, selectionArgs, null, true);

            if (cursor.moveToFirst()) {
                int updatedAtColumnIndex = cursor.getColumnIndex("updated_at");
                long updatedAt = cursor.getLong(updatedAtColumnIndex);

                if (parseFavorite.getUpdatedAt().getTime() != updatedAt) {
                    ContentValues values = new ContentValues();
                    values.put("uuid", parseFavorite.getString("uuid"));
                    values.put("name", parseFavorite.getString("name"));
                    values.put("lightMode", parseFavorite.getInt("mode"));
                    // Color.HSVToColor takes hue in degrees and saturation and value from 0 to 1;
                    // for example hue 120, saturation 1, value 1 gives opaque green, 0xFF00FF00.
                    values.put("color", Color.HSVToColor(new float[]{parseFavorite.getNumber("hue").floatValue(), parseFavorite.getNumber("saturation").floatValue(), parseFavorite.getNumber("value").floatValue()}));
                    // The single server brightness fills both the color and the white brightness
                    // columns.
                    values.put("colorBrightness", parseFavorite.getInt("brightness"));
                    values.put("whiteTemperature", parseFavorite.getInt("temperature"));
                    values.put("whiteBrightness", parseFavorite.getInt("brightness"));
                    values.put("updated_at", parseFavorite.getUpdatedAt().getTime());
                    values.put("dirty", false);
                    values.put("deleted", false);

                    mHelper.update("favorites", values, selection, selectionArgs, true);
                }
            } else {
                ContentValues values = new ContentValues();
                values.put("uuid", parseFavorite.getString("uuid"));
                values.put("name", parseFavorite.getString("name"));
                values.put("lightMode", parseFavorite.getInt("mode"));
                values.put("color", Color.HSVToColor(new float[]{parseFavorite.getNumber("hue").floatValue(), parseFavorite.getNumber("saturation").floatValue(), parseFavorite.getNumber("value").floatValue()}));
                values.put("colorBrightness", parseFavorite.getInt("brightness"));
                values.put("whiteTemperature", parseFavorite.getInt("temperature"));
                values.put("whiteBrightness", parseFavorite.getInt("brightness"));
                values.put("updated_at", parseFavorite.getUpdatedAt().getTime());
                values.put("dirty", false);
                values.put("deleted", false);

                mHelper.insert("favorites", values, true);
            }
            cursor.close();
        }
        mHelper.delete("favorites", selectionBuilder.getSelection(), selectionBuilder.getSelectionArgs(), true);
    }

    /**
     * Only the first credential whose service is "mesh" is written to local preferences, after
     * which the method returns; a non-empty list without a mesh entry changes nothing.
     */
    private void onDownloadCredentials(List<ParseObject> parseCredential) {
        if (parseCredential != null && !parseCredential.isEmpty()) {
            for (ParseObject credential : parseCredential) {
                String service = credential.getString("service");
                if ("mesh".equals(service)) {
                    MeshCredentialsUtils.updateLocalPreferences(mContext, credential.getString("client_id"), credential.getString("access_token"), credential.getString("refresh_token"));
                    return;
                }
            }
        } else {
            // A null or empty list means the server has no credential yet, so local mesh
            // credentials are read or generated.
            MeshCredentialsUtils.getOrCreateMeshCredentials(mContext);
        }
    }

    /**
     * The settings table is handled as one row: its first row's updated_at is compared with each
     * server preference, and a changed or missing row is rewritten.
     */
    private void onDownloadPreferences(List<ParseObject> parsePreferences) {
        for (ParseObject parsePreference : parsePreferences) {
            String[] columns = new String[]{"updated_at"};
            // No clause is added, so the update below is not limited to any one uuid.
            SelectionBuilder selectionBuilder = new SelectionBuilder();
            Cursor cursor = mHelper.query("settings", columns, null, null, null, true);

            if (cursor.moveToFirst()) {
                int updatedAtColumnIndex = cursor.getColumnIndex("updated_at");
                long updatedAt = cursor.getLong(updatedAtColumnIndex);

                if (parsePreference.getUpdatedAt().getTime() != updatedAt) {
                    ContentValues values = new ContentValues();
                    values.put("newsletter_opt_in", parsePreference.getBoolean("newsletter_opt_in"));
                    values.put("updated_at", parsePreference.getUpdatedAt().getTime());
                    values.put("dirty", false);
                    values.put("deleted", false);
                    mHelper.update("settings", values, selectionBuilder.getSelection(), selectionBuilder.getSelectionArgs(), true);
                }
            } else {
                ContentValues values = new ContentValues();
                values.put("newsletter_opt_in", parsePreference.getBoolean("newsletter_opt_in"));
                values.put("updated_at", parsePreference.getUpdatedAt().getTime());
                values.put("dirty", false);
                values.put("deleted", false);
                mHelper.insert("settings", values, true);
            }
            cursor.close();
        }
    }

    /**
     * Pushes local rooms that are new, dirty or flagged deleted. New rows create a server object
     * unless one with the same uuid already exists; dirty and deleted rows act only when the
     * server copy still carries the local updated_at, so a room changed elsewhere since the last
     * sync is left for the next download.
     */
    private void onUploadRooms(List<ParseObject> parseRooms, ParseUser parseUser) {
        String[] columns = new String[]{"uuid", "displayName", "image", "address", "type", "updated_at", "dirty", "deleted"};

        String where = "updated_at == 0 OR dirty != 0 OR deleted != 0";
        SelectionBuilder selectionBuilder = new SelectionBuilder().where(where);
        String selection = selectionBuilder.getSelection();
        String[] selectionArgs = selectionBuilder.getSelectionArgs();

        Cursor cursor = mHelper.query("rooms", columns, selection, selectionArgs, null, true);

        while (cursor.moveToNext()) {
            String uuid = cursor.getString(cursor.getColumnIndex("uuid"));
            String displayName = cursor.getString(cursor.getColumnIndex("displayName"));
            String image = cursor.getString(cursor.getColumnIndex("image"));
            String address = cursor.getString(cursor.getColumnIndex("address"));
            int type = cursor.getInt(cursor.getColumnIndex("type"));
            long updatedAt = cursor.getLong(cursor.getColumnIndex("updated_at"));
            boolean dirty = cursor.getInt(cursor.getColumnIndex("dirty")) != 0;
            boolean deleted = cursor.getInt(cursor.getColumnIndex("deleted")) != 0;

            // A row never uploaded whose uuid is already on the server is neither saved nor
            // updated here; its updated_at stays 0.
            if (updatedAt == 0) {
                ParseObject parseRoom = findParseObject(parseRooms, uuid);

                if (parseRoom == null) {
                    parseRoom = new ParseObject(CLASS_ROOM);
                    parseRoom.put("owner", parseUser);
                    parseRoom.put("uuid", uuid);
                    parseRoom.put("displayName", displayName);
                    put(parseRoom, "image", image);
                    parseRoom.put("address", address);
                    parseRoom.put("type", type);
                    try {
                        parseRoom.save();
                        // Added to the list so later lookups against it in this pass find the new
                        // room.
                        parseRooms.add(parseRoom);
                        ContentValues values = new ContentValues();
                        // Storing the server's updatedAt lets later edits of this room pass the
                        // timestamp check below.
                        values.put("updated_at", parseRoom.getUpdatedAt().getTime());
                        values.put("dirty", false);
                        values.put("deleted", false);
                        String localeSelection = "uuid LIKE ?";
                        String[] localeSelectionArgs = new String[]{uuid};
                        SelectionBuilder localeSelectionBuilder = new SelectionBuilder().where(localeSelection, localeSelectionArgs);

                        mHelper.update("rooms", values, localeSelectionBuilder.getSelection(), localeSelectionBuilder.getSelectionArgs(), true);
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                }
            } else {
                ParseObject parseRoom = findParseObject(parseRooms, uuid);

                // Timestamp equality means nobody changed the server copy since this phone last
                // synced it.
                if (parseRoom != null && parseRoom.getUpdatedAt().getTime() == updatedAt) {
                    if (deleted) {
                        try {
                            // The server object is deleted first; the local row goes only when
                            // that succeeds, so a failed delete keeps the row flagged for the next
                            // sync.
                            parseRoom.delete();
                            String deleteSelection = "uuid LIKE ?";
                            String[] deleteSelectionArgs = new String[]{uuid};
                            SelectionBuilder deleteSelectionBuilder = new SelectionBuilder().where(deleteSelection, deleteSelectionArgs);

                            mHelper.delete("rooms", deleteSelectionBuilder.getSelection(), deleteSelectionBuilder.getSelectionArgs(), true);
                        } catch (ParseException e) {
                            e.printStackTrace();
                        }
                    } else if (dirty) {
                        // Every field is written back, and the image is read from its local URI
                        // and saved as a new file.
                        parseRoom.put("uuid", uuid);
                        parseRoom.put("displayName", displayName);
                        put(parseRoom, "image", image);
                        parseRoom.put("address", address);
                        parseRoom.put("type", type);
                        parseRoom.put("owner", parseUser);

                        try {
                            parseRoom.save();
                            ContentValues values = new ContentValues();
                            values.put("updated_at", parseRoom.getUpdatedAt().getTime());
                            values.put("dirty", false);
                            values.put("deleted", false);

                            String updateSelection = "uuid LIKE ?";
                            String[] updateSelectionArgs = new String[]{uuid};
                            SelectionBuilder updateSelectionBuilder = new SelectionBuilder().where(updateSelection, updateSelectionArgs);

                            mHelper.update("rooms", values, updateSelectionBuilder.getSelection(), updateSelectionBuilder.getSelectionArgs(), true);
                        } catch (ParseException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }
        cursor.close();
    }

    /**
     * Pushes local devices that are new, dirty or flagged deleted, with the same timestamp rules
     * as rooms. The typedRoom pointer is set by looking the local roomUuid up among server rooms;
     * when no room can be pointed to, the local timestamp is deliberately made to differ from the
     * server's.
     */
    private void onUploadDevices(List<ParseObject> parseDevices, ParseUser parseUser) {
        String[] columns = new String[]{"uuid", "friendlyName", "modelName", "displayName", "room", "image", "syncable", "version", "macAddress", "roomUuid", "address", "hardwareVersion", "updated_at", "dirty", "deleted"};
        String where = "updated_at == 0 OR dirty != 0 OR deleted != 0";
        SelectionBuilder selectionBuilder = new SelectionBuilder().where(where);
        String selection = selectionBuilder.getSelection();
        String[] selectionArgs = selectionBuilder.getSelectionArgs();
        Cursor cursor = mHelper.query("devices", columns, selection, selectionArgs, null, true);
        while (cursor.moveToNext()) {
            String uuid = cursor.getString(cursor.getColumnIndex("uuid"));
            String friendlyName = cursor.getString(cursor.getColumnIndex("friendlyName"));
            String modelName = cursor.getString(cursor.getColumnIndex("modelName"));
            String displayName = cursor.getString(cursor.getColumnIndex("displayName"));
            String room = cursor.getString(cursor.getColumnIndex("room"));
            String image = cursor.getString(cursor.getColumnIndex("image"));
            boolean syncable = cursor.getInt(cursor.getColumnIndex("syncable")) != 0;
            String version = cursor.getString(cursor.getColumnIndex("version"));
            String macAddress = cursor.getString(cursor.getColumnIndex("macAddress"));
            String roomUuid = cursor.getString(cursor.getColumnIndex("roomUuid"));
            String address = cursor.getString(cursor.getColumnIndex("address"));
            String hardwareVersion = cursor.getString(cursor.getColumnIndex("hardwareVersion"));
            long updatedAt = cursor.getLong(cursor.getColumnIndex("updated_at"));
            boolean dirty = cursor.getInt(cursor.getColumnIndex("dirty")) != 0;
            boolean deleted = cursor.getInt(cursor.getColumnIndex("deleted")) != 0;

            if (updatedAt == 0) {
                ParseObject parseDevice = findParseObject(parseDevices, uuid);

                if (parseDevice == null) {
                    parseDevice = new ParseObject(CLASS_DEVICE);
                    parseDevice.put("uuid", uuid);
                    parseDevice.put("friendlyName", friendlyName);
                    parseDevice.put("modelName", modelName);
                    parseDevice.put("displayName", displayName);
                    if (room != null)
                        parseDevice.put("room", room);
                    // A missing address is sent as an empty string rather than leaving the field
                    // out.
                    if (address == null)
                        address = "";
                    parseDevice.put("address", address);
                    if (hardwareVersion != null)
                        parseDevice.put("hardwareVersion", hardwareVersion);
                    put(parseDevice, "image", image);
                    parseDevice.put("syncable", syncable);
                    if (version != null)
                        parseDevice.put("version", version);
                    if (macAddress != null)
                        parseDevice.put("macAddress", macAddress);

                    // True when a non-bridge device ends up with no typedRoom, either because
                    // roomUuid is null or no server room has that uuid.
                    boolean noTypedRoom = false;
                    // Legacy bridge devices never carry a typedRoom and do not count as missing
                    // one.
                    if (DeviceUtils.isLegacyBridgeDevice(new Device(uuid, friendlyName, modelName))) {
                        parseDevice.remove("typedRoom");
                    } else if (roomUuid == null) {
                        parseDevice.remove("typedRoom");
                        noTypedRoom = true;
                    } else {
                        try {
                            // Blocking server queries by uuid: one checks for a match, the second
                            // takes the first match as the pointer.
                            if (ParseQuery.getQuery(CLASS_ROOM).whereEqualTo("uuid", roomUuid).find().isEmpty()) {
                                parseDevice.remove("typedRoom");
                                noTypedRoom = true;
                            } else {
                                parseDevice.put("typedRoom", ParseQuery.getQuery(CLASS_ROOM).whereEqualTo("uuid", roomUuid).find().get(0));
                            }
                        } catch (ParseException e) {
                            e.printStackTrace();
                            // If the room lookup fails, this device is skipped for this pass and
                            // stays selected for the next upload.
                            continue;
                        }
                    }

                    parseDevice.put("owner", parseUser);
                    try {
                        parseDevice.save();
                        parseDevices.add(parseDevice);
                        ContentValues values = new ContentValues();
                        // With noTypedRoom, the current time is stored instead of the server's
                        // updatedAt, so the next download sees a mismatch and rewrites the device,
                        // running room resolution again; until then, later dirty uploads are
                        // skipped by the timestamp check.
                        values.put("updated_at", noTypedRoom ? System.currentTimeMillis() : parseDevice.getUpdatedAt().getTime());
                        values.put("dirty", false);
                        values.put("deleted", false);

                        String uploadSelection = "uuid LIKE ?";
                        String[] uploadSelectionArgs = new String[]{uuid};
                        SelectionBuilder uploadSelectionBuilder = new SelectionBuilder().where(uploadSelection, uploadSelectionArgs);

                        mHelper.update("devices", values, uploadSelectionBuilder.getSelection(), uploadSelectionBuilder.getSelectionArgs(), true);
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                }
            } else {
                ParseObject parseDevice = findParseObject(parseDevices, uuid);
                // Only when the server copy still has the local timestamp are edits or deletions
                // pushed.
                if (parseDevice != null && parseDevice.getUpdatedAt().getTime() == updatedAt) {
                    if (deleted) {
                        try {
                            // Local row removed only after the server delete succeeds.
                            parseDevice.delete();
                            String deletionSelection = "uuid LIKE ?";
                            String[] deletionSelectionArgs = new String[]{uuid};
                            SelectionBuilder deletionSelectionBuilder = new SelectionBuilder().where(deletionSelection, deletionSelectionArgs);
                            mHelper.delete("devices", deletionSelectionBuilder.getSelection(), deletionSelectionBuilder.getSelectionArgs(), true);
                        } catch (ParseException e) {
                            e.printStackTrace();
                        }
                    } else if (dirty) {
                        // Same field mapping and room handling as for a new device.
                        parseDevice.put("uuid", uuid);
                        parseDevice.put("friendlyName", friendlyName);
                        parseDevice.put("modelName", modelName);
                        parseDevice.put("displayName", displayName);
                        if (room != null)
                            parseDevice.put("room", room);
                        if (address == null)
                            address = "";
                        parseDevice.put("address", address);
                        if (hardwareVersion != null)
                            parseDevice.put("hardwareVersion", hardwareVersion);
                        put(parseDevice, "image", image);
                        parseDevice.put("syncable", syncable);
                        if (version != null)
                            parseDevice.put("version", version);
                        if (macAddress != null)
                            parseDevice.put("macAddress", macAddress);

                        boolean noTypedRoom = false;
                        if (DeviceUtils.isLegacyBridgeDevice(new Device(uuid, friendlyName, modelName))) {
                            parseDevice.remove("typedRoom");
                        } else if (roomUuid == null) {
                            parseDevice.remove("typedRoom");
                            noTypedRoom = true;
                        } else {
                            try {
                                if (ParseQuery.getQuery(CLASS_ROOM).whereEqualTo("uuid", roomUuid).find().isEmpty()) {
                                    parseDevice.remove("typedRoom");
                                    noTypedRoom = true;
                                } else {
                                    parseDevice.put("typedRoom", ParseQuery.getQuery(CLASS_ROOM).whereEqualTo("uuid", roomUuid).find().get(0));
                                }
                            } catch (ParseException e) {
                                e.printStackTrace();
                                continue;
                            }
                        }

                        parseDevice.put("owner", parseUser);

                        try {
                            parseDevice.save();

                            ContentValues values = new ContentValues();
                            values.put("updated_at", noTypedRoom ? System.currentTimeMillis() : parseDevice.getUpdatedAt().getTime());
                            values.put("dirty", false);
                            values.put("deleted", false);
                            String updateSelection = "uuid LIKE ?";
                            String[] updateSelectionArgs = new String[]{uuid};
                            SelectionBuilder updateSelectionBuilder = new SelectionBuilder().where(updateSelection, updateSelectionArgs);

                            mHelper.update("devices", values, updateSelectionBuilder.getSelection(), updateSelectionBuilder.getSelectionArgs(), true);
                        } catch (ParseException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }
        cursor.close();
    }

    /**
     * Pushes local groups that are new, dirty or flagged deleted, with the same timestamp rules as
     * rooms. Each saved group's devices relation is set from the local devices_groups table,
     * checked against every device object in the given list.
     */
    private void onUploadGroups(List<ParseObject> parseGroups, List<ParseObject> parseDevices, ParseUser parseUser) {
        String[] columns = new String[]{"uuid", "displayName", "image", "address", "updated_at", "dirty", "deleted",};
        String where = "updated_at == 0 OR dirty != 0 OR deleted != 0";
        SelectionBuilder selectionBuilder = new SelectionBuilder().where(where);
        String selection = selectionBuilder.getSelection();
        String[] selectionArgs = selectionBuilder.getSelectionArgs();
        Cursor cursor = mHelper.query("groups", columns, selection, selectionArgs, null, true);

        while (cursor.moveToNext()) {
            String uuid = cursor.getString(cursor.getColumnIndex("uuid"));
            String displayName = cursor.getString(cursor.getColumnIndex("displayName"));
            String image = cursor.getString(cursor.getColumnIndex("image"));
            String address = cursor.getString(cursor.getColumnIndex("address"));
            // A group without an address gets a free id from GroupUtils, sent as a string; the
            // local row itself is not given that address here.
            if (address == null) {
                address = String.valueOf(GroupUtils.getFreeGroupId(mContext));
            }
            long updatedAt = cursor.getLong(cursor.getColumnIndex("updated_at"));
            boolean dirty = cursor.getInt(cursor.getColumnIndex("dirty")) != 0;
            boolean deleted = cursor.getInt(cursor.getColumnIndex("deleted")) != 0;

            if (updatedAt == 0) {
                ParseObject parseGroup = findParseObject(parseGroups, uuid);

                if (parseGroup == null) {
                    parseGroup = new ParseObject(CLASS_GROUP);
                    parseGroup.put("uuid", uuid);
                    parseGroup.put("displayName", displayName);
                    put(parseGroup, "image", image);
                    parseGroup.put("address", address);
                    // For each server device, a matching devices_groups row adds it to the
                    // relation and no row removes it; devices absent from the list are left as the
                    // relation had them.
                    ParseRelation<ParseObject> devices = parseGroup.getRelation("devices");
                    ParseObject parseDevice;
                    for (ParseObject tmpParseDevice : parseDevices) {
                        parseDevice = tmpParseDevice;
                        String devicesGroupsSelection = "device_uuid LIKE ?" + " AND " + "group_uuid LIKE ?";
                        String[] devicesGroupsSelectionArgs = new String[]{parseDevice.getString("uuid"), uuid};
                        SelectionBuilder devicesGroupseSlectionBuilder = new SelectionBuilder().where(devicesGroupsSelection, devicesGroupsSelectionArgs);

                        // An empty projection is enough, because only whether a row exists
                        // matters.
                        Cursor devicesGroupsCursor = mHelper.query("devices_groups", new String[]{}, devicesGroupseSlectionBuilder.getSelection(), devicesGroupseSlectionBuilder.getSelectionArgs(), null, true);
                        if (devicesGroupsCursor.moveToFirst()) {
                            devices.add(parseDevice);
                        } else {
                            devices.remove(parseDevice);
                        }
                        devicesGroupsCursor.close();
                    }
                    parseGroup.put("owner", parseUser);
                    try {
                        // The save writes the fields and the relation changes together; the local
                        // row is updated only after it succeeds.
                        parseGroup.save();

                        parseGroups.add(parseGroup);
                        ContentValues values = new ContentValues();
                        values.put("updated_at", parseGroup.getUpdatedAt().getTime());
                        values.put("dirty", false);
                        values.put("deleted", false);

                        String saveSelection = "uuid LIKE ?";
                        String[] saveSelectionArgs = new String[]{uuid};
                        SelectionBuilder saveSelectionBuilder = new SelectionBuilder().where(saveSelection, saveSelectionArgs);

                        mHelper.update("groups", values, saveSelectionBuilder.getSelection(), saveSelectionBuilder.getSelectionArgs(), true);
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                }
            } else {
                ParseObject parseGroup = findParseObject(parseGroups, uuid);
                // Skipped when the server group changed since the last sync; the next download
                // handles it.
                if (parseGroup != null && parseGroup.getUpdatedAt().getTime() == updatedAt) {
                    if (deleted) {
                        try {
                            // Local row removed only after the server delete succeeds.
                            parseGroup.delete();
                            String deletionSelection = "uuid LIKE ?";
                            String[] deletionSelectionArgs = new String[]{uuid};
                            SelectionBuilder deletionSelectionBuilder = new SelectionBuilder().where(deletionSelection, deletionSelectionArgs);

                            mHelper.delete("groups", deletionSelectionBuilder.getSelection(), deletionSelectionBuilder.getSelectionArgs(), true);
                        } catch (ParseException e) {
                            e.printStackTrace();
                        }
                    } else if (dirty) {
                        // Same field mapping and relation rebuild as for a new group.
                        parseGroup.put("uuid", uuid);
                        parseGroup.put("displayName", displayName);
                        put(parseGroup, "image", image);
                        parseGroup.put("address", address);
                        ParseRelation<ParseObject> devices = parseGroup.getRelation("devices");
                        ParseObject parseDevice;
                        for (ParseObject tmpParseDevice : parseDevices) {
                            parseDevice = tmpParseDevice;
                            String devicesGroupsSelection = "device_uuid LIKE ?" + " AND " + "group_uuid LIKE ?";
                            String[] devicesGroupsSelectionArgs = new String[]{parseDevice.getString("uuid"), uuid};
                            SelectionBuilder devicesGroupseSlectionBuilder = new SelectionBuilder().where(devicesGroupsSelection, devicesGroupsSelectionArgs);

                            Cursor devicesGroupsCursor = mHelper.query("devices_groups", new String[]{}, devicesGroupseSlectionBuilder.getSelection(), devicesGroupseSlectionBuilder.getSelectionArgs(), null, true);
                            if (devicesGroupsCursor.moveToFirst()) {
                                devices.add(parseDevice);
                            } else {
                                devices.remove(parseDevice);
                            }
                            devicesGroupsCursor.close();
                        }
                        parseGroup.put("owner", parseUser);
                        try {
                            parseGroup.save();

                            ContentValues values = new ContentValues();
                            values.put("updated_at", parseGroup.getUpdatedAt().getTime());
                            values.put("dirty", false);
                            values.put("deleted", false);

                            String saveSelection = "uuid LIKE ?";
                            String[] saveSelectionArgs = new String[]{uuid};
                            SelectionBuilder saveSelectionBuilder = new SelectionBuilder().where(saveSelection, saveSelectionArgs);

                            mHelper.update("groups", values, saveSelectionBuilder.getSelection(), saveSelectionBuilder.getSelectionArgs(), true);
                        } catch (ParseException e) {
                            Log.e(getClass().getName(), "Parse exception when updating the group " + displayName + " : " + e.getMessage());
                            e.printStackTrace();
                        }
                    }
                }
            }
        }
        cursor.close();
    }

    /**
     * Empty body, so local favorites are never uploaded.
     */
    public void onUploadFavorites(List<ParseObject> parseFavorites, ParseUser parseUser) {
    }

    /**
     * Uploads the locally stored mesh name, password and LTK into the credential object whose
     * service is "mesh", creating one when the server has none, and skips the save when the stored
     * values already match.
     */
    private void onUploadCredentials(List<ParseObject> parseCredential, ParseUser parseUser) {
        Map<String, String> meshCredentials = MeshCredentialsUtils.getCredentialsFromLocalPreferences(mContext);
        String meshName = meshCredentials.get("MESH_NAME");
        String meshPassword = meshCredentials.get("MESH_PASSWORD");
        String meshLTK = meshCredentials.get("MESH_LTK");

        // Nothing is uploaded until all three local values exist.
        if(meshName == null || meshPassword == null || meshLTK == null) {
            return;
        }

        ParseObject credential = null;
        // The first mesh credential on the server is updated in place, so no second one is
        // created.
        for (ParseObject parseCredentialItem : parseCredential) {
            if ("mesh".equals(parseCredentialItem.getString("service"))) {
                credential = parseCredentialItem;
                break;
            }
        }
        if (credential == null) {
            credential = new ParseObject(CLASS_CREDENTIAL);
        }

        // Nothing to upload when the stored credentials are the same
        if(credential.getString("client_id") != null &&
                credential.getString("access_token") != null &&
                credential.getString("refresh_token") != null &&
                meshName.equals(credential.getString("client_id")) &&
                meshPassword.equals(credential.getString("access_token")) &&
                meshLTK.equals(credential.getString("refresh_token"))) {
            return;
        }

        // The local mesh name, password and LTK go into client_id, access_token and refresh_token,
        // the same fields onDownloadCredentials reads back into preferences.
        credential.put("service", "mesh");
        credential.put("client_id", meshName);
        credential.put("access_token", meshPassword);
        credential.put("refresh_token", meshLTK);
        credential.put("expires", 0);
        credential.put("owner", parseUser);

        try {
            credential.save();
            // Set only after a successful save, so a failed save is retried on the next sync.
            credentialsUploaded = true;
        } catch (ParseException e) {
            Log.e(getClass().getName(), "onUploadCredentials() ERROR = " + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Pushes the local settings row to the first server Preferences object, using the same new,
     * dirty and deleted rules as the other uploads. A new row creates a server object only when
     * the server has none.
     */
    public void onUploadPreferences(List<ParseObject> parsePreferences, ParseUser parseUser) {
        String[] columns = new String[]{"newsletter_opt_in", "updated_at", "dirty", "deleted", };
        String where = "updated_at == 0 OR dirty != 0 OR deleted != 0";
        SelectionBuilder selectionBuilder = new SelectionBuilder().where(where);
        String selection = selectionBuilder.getSelection();
        String[] selectionArgs = selectionBuilder.getSelectionArgs();
        Cursor cursor = mHelper.query("settings", columns, selection, selectionArgs, null, true);
        ParseObject parsePreference = null;
        // Only the first server object is used; any others in the list are ignored.
        if (!parsePreferences.isEmpty()) {
            parsePreference = parsePreferences.get(0);
        }
        while (cursor.moveToNext()) {

            boolean newsletter = cursor.getInt(cursor.getColumnIndex("newsletter_opt_in")) != 0;
            long updatedAt = cursor.getLong(cursor.getColumnIndex("updated_at"));
            boolean dirty = cursor.getInt(cursor.getColumnIndex("dirty")) != 0;
            boolean deleted = cursor.getInt(cursor.getColumnIndex("deleted")) != 0;

            if (updatedAt == 0) {
                if (parsePreference == null) {
                    parsePreference = new ParseObject(CLASS_PREFERENCES);
                    parsePreference.put("newsletter_opt_in", newsletter);

                    parsePreference.put("owner", parseUser);
                    try {
                        parsePreference.save();
                        parsePreferences.add(parsePreference);
                        ContentValues values = new ContentValues();
                        values.put("updated_at", parsePreference.getUpdatedAt().getTime());
                        values.put("dirty", false);
                        values.put("deleted", false);

                        // No clause is added, so the timestamp and flags are written without a
                        // per-row selection.
                        SelectionBuilder saveSelectionBuilder = new SelectionBuilder();

                        mHelper.update("settings", values, saveSelectionBuilder.getSelection(), saveSelectionBuilder.getSelectionArgs(), true);
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                }
            } else {
                // Edits and deletions are pushed only while the server copy still has the local
                // timestamp.
                if (parsePreference != null && parsePreference.getUpdatedAt().getTime() == updatedAt) {
                    if (deleted) {
                        try {
                            parsePreference.delete();
                            // The delete uses a builder with no clause, so it is not limited to
                            // one row.
                            SelectionBuilder deletionSelectionBuilder = new SelectionBuilder();

                            mHelper.delete("settings", deletionSelectionBuilder.getSelection(), deletionSelectionBuilder.getSelectionArgs(), true);
                        } catch (ParseException e) {
                            e.printStackTrace();
                        }
                    } else if (dirty) {
                        parsePreference.put("newsletter_opt_in", newsletter);
                        parsePreference.put("owner", parseUser);
                        try {
                            parsePreference.save();

                            ContentValues values = new ContentValues();
                            values.put("updated_at", parsePreference.getUpdatedAt().getTime());
                            values.put("dirty", false);
                            values.put("deleted", false);

                            SelectionBuilder saveSelectionBuilder = new SelectionBuilder();

                            mHelper.update("settings", values, saveSelectionBuilder.getSelection(), saveSelectionBuilder.getSelectionArgs(), true);
                        } catch (ParseException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }
        cursor.close();
    }

    /**
     * Linear search for the first object whose uuid field equals the given uuid; a null uuid or no
     * match gives null.
     */
    private ParseObject findParseObject(List<ParseObject> parseObjects, String uuid) {
        if (uuid == null)
            return null;

        for (ParseObject parseObject : parseObjects) {
            if (uuid.equals(parseObject.getString("uuid"))) {
                return parseObject;
            }
        }

        return null;
    }

    /**
     * Replaces the object's file field with the image behind a local content or file URI,
     * uploading it as a ParseFile. The field is cleared first, so a null URI or a failed read or
     * save leaves the field empty rather than pointing at an old file.
     */
    private void put(ParseObject parseObject, String key, String uri) {
        parseObject.remove(key);

        if (uri == null) {
            return;
        }

        Uri pictureUri = Uri.parse(uri);
        InputStream inputStream = null;
        try {
            inputStream = getContext().getContentResolver().openInputStream(pictureUri);
            if (inputStream != null) {
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                byte[] buffer = new byte[1024];
                int n;
                // read returns -1 at end of stream, which ends the loop; the bytes collect in
                // memory in 1024-byte chunks.
                while ((n = inputStream.read(buffer)) > 0) {
                    bos.write(buffer, 0, n);
                }
                inputStream.close();
                byte[] data = bos.toByteArray();
                bos.close();
                // The file name is the URI's last path segment after its last underscore, for
                // example "room_42_kitchen.jpg" gives "kitchen.jpg"; a segment without underscores
                // is used as is.
                String path = pictureUri.getLastPathSegment();
                String[] parts = path.split("_");
                String name = (parts != null && parts.length >= 2) ? parts[parts.length - 1] : path;
                ParseFile parseFile = new ParseFile(name, data);
                try {
                    // Blocking upload; the field is set only when the file was saved.
                    parseFile.save();
                    parseObject.put(key, parseFile);
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Stores a server ParseFile as a private app file and puts that file's URI into the values.
     * The key is set to null first, so a missing file or any failure leaves the column null.
     */
    private void put(ContentValues contentValues, String key, ParseFile parseFile) {
        contentValues.putNull(key);

        if (parseFile == null) {
            return;
        }

        try {
            // Blocking download of the file's bytes.
            byte[] data = parseFile.getData();
            try {
                String name = parseFile.getName();
                String[] parts = name.split("_");
                // Same naming rule as the upload side, for example "abc_def_photo.png" becomes
                // "photo.png", so the local file name follows the uploaded one.
                name = (parts != null && parts.length >= 2) ? parts[parts.length - 1] : name;
                // MODE_PRIVATE replaces any existing file of that name, so two images with the
                // same trailing name share one local file.
                OutputStream fileOutputStream = getContext().openFileOutput(name, Context.MODE_PRIVATE);
                try {
                    fileOutputStream.write(data);
                } finally {
                    fileOutputStream.close();
                }
                // The stored value is a file URI for the app's private file, which the upload
                // helper can later open through the content resolver.
                Uri pictureUri = Uri.fromFile(getContext().getFileStreamPath(name));
                contentValues.put(key, pictureUri.toString());
            } catch (IOException e) {
                e.printStackTrace();
            }
        } catch (ParseException e) {
            e.printStackTrace();
        }
    }

}
