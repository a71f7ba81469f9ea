package com.melmelio.core;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;

import com.melmelio.core.db.DatabaseHelper;
import com.melmelio.core.model.Device;
import com.melmelio.core.util.DeviceUtils;

import java.util.HashSet;
import java.util.Set;

/**
 * Manages the mesh operations that will be delayed when the connection to the mesh is not established.
 */
public class DelayedMeshOperationManager {

    public static final String PREFS_NAME_OLD_OPERATIONS = "com.melmelio.core.DelayedMeshOperationManager$Operation";
    public static final String PREFS_NAME = DelayedMeshOperationManager.class.getName();

    private static final String PREF_KEY_OPERATIONS = "operations";
    private static final String PREF_KEY_OPERATIONS_MIGRATION = "operations_migration";

    /**
     * In-memory set of delayed device UUIDs; every change is also written to preferences.
     */
    private static Set<String> mUuids = new HashSet<String>();

    /**
     * Set the list of operations that will never be executed until the connection to the mesh is
     * not established.
     *
     * @param context Application's context.
     */
    public static void setOperations(Context context) {
        // On first run, the old preferences are cleared and every mesh device is marked delayed.
        // The migration flag is then set so this happens only once.
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (!prefs.getBoolean(PREF_KEY_OPERATIONS_MIGRATION, false)) {
            SharedPreferences oldPrefs = context.getSharedPreferences(PREFS_NAME_OLD_OPERATIONS, Context.MODE_PRIVATE);
            oldPrefs.edit().clear().apply();

            // We add operation for all mesh devices
            addOperationForAllDevices(context);
            prefs.edit().putBoolean(PREF_KEY_OPERATIONS_MIGRATION, true).apply();
        } else {
            Set<String> operations = prefs.getStringSet(PREF_KEY_OPERATIONS, null);
            if (operations != null) {
                // Adds the saved UUIDs to those already in memory rather than replacing them.
                mUuids.addAll(operations);
            }
        }
    }

    /**
     * Clear the list of operations that will never be executed until the connection to the mesh is
     * not established.
     */
    public static void clearOperations() {
        // Only the in-memory set is cleared; the saved set is left as it is.
        mUuids.clear();
    }

    /**
     * Add an operation to the list of operations that will never be executed until the connection to the mesh is
     * not established.
     * This method should be called only when the application is not connected to the mesh.
     *
     * @param context Application's context.
     * @param device  Device to delay
     */
    public static void addOperation(Context context, String device) {
        // Adding a UUID that is already present writes nothing.
        if (!mUuids.contains(device)) {
            mUuids.add(device);
            SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            // A separate copy is handed to the editor, so later changes to mUuids do not reach it.
            Set<String> operations = new HashSet<>();
            operations.addAll(mUuids);
            prefs.edit().putStringSet(PREF_KEY_OPERATIONS, operations).apply();
        }
    }

    /**
     * Remove an operation of the list of operations that will never be executed until the connection to the mesh is
     * not established.
     * This method should be called only when the application is not connected to the mesh.
     *
     * @param context Application's context.
     * @param device  Device to not delay anymore
     */
    public static void removeOperation(Context context, String device) {
        // Removing a UUID that is absent writes nothing.
        if (mUuids.contains(device)) {
            mUuids.remove(device);
            SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            Set<String> operations = new HashSet<>();
            operations.addAll(mUuids);
            prefs.edit().putStringSet(PREF_KEY_OPERATIONS, operations).apply();
        }
    }

    /**
     * Indicate if the device has an operation that will never be executed until the connection to the mesh is
     * not established.
     *
     * @param deviceUUID UUID of the device
     * @return True if the device is delayed.
     */
    public static boolean checkOperation(String deviceUUID) {
        // Every "_telink" is removed before lookup, so "abc_telink" matches "abc". add and remove
        // do not strip it, so callers store plain UUIDs. A null UUID throws.
        deviceUUID = deviceUUID.replace("_telink", "");
        return mUuids.contains(deviceUUID);
    }


    /**
     * Add operations for all the mesh devices stored in the database.
     *
     * @param context Application's context.
     */
    private static void addOperationForAllDevices(Context context) {
        // Cleared first, so the result reflects only the devices in the database.
        mUuids.clear();

        String[] projection = new String[]{
                "uuid",
                "friendlyName",
                "modelName"};
        // The order has no effect on the resulting set.
        String sortOrder = "room COLLATE NOCASE ASC, displayName COLLATE NOCASE ASC";
        Cursor allDevicesCursor = DatabaseHelper.getInstance(context).query("devices", projection, null, null, sortOrder);

        // Iterate over the list of devices
        while (allDevicesCursor.moveToNext()) {
            Device device = new Device(
                    allDevicesCursor.getString(allDevicesCursor.getColumnIndex("uuid")),
                    allDevicesCursor.getString(allDevicesCursor.getColumnIndex("friendlyName")),
                    allDevicesCursor.getString(allDevicesCursor.getColumnIndex("modelName")));
            // Only mesh devices are delayed; other rows are skipped.
            if (DeviceUtils.isMeshDevice(device)) {
                mUuids.add(device.uuid);
            }
        }
        allDevicesCursor.close();
        // The cursor is closed before the helper, since it reads through the helper's database.
        DatabaseHelper.getInstance(context).close();

        // Save result.
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        Set<String> operations = new HashSet<>();
        operations.addAll(mUuids);
        prefs.edit().putStringSet(PREF_KEY_OPERATIONS, operations).apply();
    }
}
