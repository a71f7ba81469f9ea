package com.melmelio.core.db;

import android.database.Cursor;

import com.melmelio.core.SingletonApplication;
import com.melmelio.core.model.BluefiDevice;
import com.melmelio.core.model.Device;
import com.melmelio.core.model.FenrofenDevice;
import com.melmelio.core.model.devices.DeviceDescriptor;
import com.melmelio.core.util.DeviceUtils;
import com.melmelio.smart.control.common.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * Static helpers that read and remove devices through a database helper. Lookups by uuid use LIKE
 * selections.
 */
public class DevicesDbHelper {

    /**
     * Inform if the given device exists in the database. The identifier is the UUID.
     */
    public static boolean isDeviceExist(DatabaseHelper db, Device newDevice)
    {
        // A null device counts as absent rather than throwing.
        if (newDevice == null) {
            return false; // The device doesn't exist
        }

        String[] projection = new String[] {};
        SelectionBuilder builder = new SelectionBuilder().where("uuid LIKE ?", newDevice.uuid);
        Cursor cursor = null;
        boolean isExist = false;

        // The count leaves out soft-deleted devices, since query hides them. Any exception also
        // yields false.
        try {
            cursor = db.query("devices", projection, builder.getSelection(),
                    builder.getSelectionArgs(), null);
            isExist = (cursor.getCount() != 0);
        } catch(Exception e) {
            // Treat a failed query as a missing device
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return isExist;
    }

    /**
     * Variant over HomeDbHelper. Unlike the DatabaseHelper overload it has no Fenrofen branch, so
     * those models come back as plain Device.
     */
    @Deprecated
    public static List<Device> getDevices(HomeDbHelper db, boolean showSwitch)
    {
        String[] columns = new String[] { "uuid", "friendlyName", "modelName", "macAddress", "version" };
        // Sorts case-insensitively by room and then by display name, although neither column is
        // read back.
        String order = "room COLLATE NOCASE ASC, displayName COLLATE NOCASE ASC";

        List<Device> devices = new ArrayList<>();

        Cursor c = db.query("devices", columns, null, null, order);
        while (c.moveToNext()) {
            final String modelName = c.getString(c.getColumnIndex("modelName"));
            DeviceDescriptor descriptor = DeviceDescriptor.getDeviceDescriptor(modelName);
            Device device;
            if (descriptor != null && descriptor.isBluefiDevice) {
                device = new BluefiDevice(c.getString(c.getColumnIndex("uuid")),
                        c.getString(c.getColumnIndex("friendlyName")), modelName);
            } else {
                device = new Device(c.getString(c.getColumnIndex("uuid")),
                        c.getString(c.getColumnIndex("friendlyName")), modelName);
            }
            device.hardwareAddress = c.getString(c.getColumnIndex("macAddress"));
            device.firmwareVersion = c.getString(c.getColumnIndex("version"));

            if (showSwitch) {
                devices.add(device);
            } else {
                if (!DeviceUtils.isSwitch(device)) {
                    devices.add(device); // Hide Switches
                }
            }
        }
        c.close();

        return devices;
    }

    /**
     * Get the list of devices saved in the given database.
     */
    public static List<Device> getDevices(DatabaseHelper db, boolean showSwitch)
    {
        String[] columns = new String[] { "uuid", "friendlyName", "modelName", "macAddress", "version" };
        String order = "room COLLATE NOCASE ASC, displayName COLLATE NOCASE ASC";

        List<Device> devices = new ArrayList<>();

        // Soft-deleted devices are left out by query.
        Cursor c = db.query("devices", columns, null, null, order);
        while (c.moveToNext()) {
            final String modelName = c.getString(c.getColumnIndex("modelName"));
            DeviceDescriptor descriptor = DeviceDescriptor.getDeviceDescriptor(modelName);
            Device device;
            // Bluefi is checked first, so a descriptor flagged as both yields a BluefiDevice. An
            // unknown model, whose descriptor is null, gives a plain Device.
            if (descriptor != null && descriptor.isBluefiDevice) {
                device = new BluefiDevice(
                        c.getString(c.getColumnIndex("uuid")),
                        c.getString(c.getColumnIndex("friendlyName")),
                        modelName);
            } else if (descriptor != null && descriptor.isFenrofenDevice) {
                device = new FenrofenDevice(
                        c.getString(c.getColumnIndex("uuid")),
                        c.getString(c.getColumnIndex("friendlyName")),
                        modelName);
            } else {
                device = new Device(
                        c.getString(c.getColumnIndex("uuid")),
                        c.getString(c.getColumnIndex("friendlyName")),
                        modelName);
            }
            device.hardwareAddress = c.getString(c.getColumnIndex("macAddress"));
            device.firmwareVersion = c.getString(c.getColumnIndex("version"));

            // With showSwitch false, devices that DeviceUtils reports as switches are dropped.
            if (showSwitch) {
                devices.add(device);
            } else {
                if (!DeviceUtils.isSwitch(device)) {
                    devices.add(device); // Hide Switches
                }
            }
        }
        c.close();

        return devices;
    }


    /**
     * Get a device by its UUID.
     */
    public static Device getDeviceByUUID(DatabaseHelper db, String uuid)
    {
        // Only name and model are read, so the result is always a plain Device with no hardware
        // address or firmware version. It is built with the uuid as passed in.
        String[] projection = new String[] { "friendlyName", "modelName" };
        Cursor cursor = null;
        Device device = null;

        SelectionBuilder builder = new SelectionBuilder().where("uuid LIKE ?", uuid);
        // Returns null when no row matches, which is logged, or when the query throws.
        try {
            cursor = db
                    .query("devices", projection, builder.getSelection(), builder.getSelectionArgs(),
                            null);

            if (cursor.getCount() > 0) {
                cursor.moveToNext();
                String modelName = cursor.getString(cursor.getColumnIndex("modelName"));
                // There is a UNIQUE constraint for uuid column in devices table, so only one
                // item will be there, no need for checks
                device = new Device(uuid, cursor.getString(cursor.getColumnIndex("friendlyName")),
                        modelName);
            } else {
                Log.e("DevicesDbHelper", "getDeviceByUUID() device not found with UUID = " + uuid);
            }
        } catch (Exception e) {
            // Return null when the query fails
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return device;
    }

    @Deprecated
    public static void removeDevice(HomeDbHelper db, Device toRemove)
    {
        // Retrieve the device UUID
        String uuid = toRemove.uuid;
        SelectionBuilder builder = new SelectionBuilder().where("device_uuid LIKE ?", uuid);
        db.delete("devices_groups", builder.getSelection(), builder.getSelectionArgs());

        builder = new SelectionBuilder().where("uuid LIKE ?", uuid);
        db.delete("devices", builder.getSelection(), builder.getSelectionArgs());
    }

    /**
     * Remove the given device from the given database.
     */
    public static void removeDevice(DatabaseHelper db, Device toRemove)
    {
        // Retrieve the device UUID
        String uuid = toRemove.uuid;
        // Group links go first. The two deletes share no transaction, and each sends its own
        // change broadcast. The device row follows the soft-delete rule of DatabaseHelper.delete.
        // A null toRemove throws a NullPointerException.
        SelectionBuilder builder = new SelectionBuilder().where("device_uuid LIKE ?", uuid);
        db.delete("devices_groups", builder.getSelection(), builder.getSelectionArgs());

        builder = new SelectionBuilder().where("uuid LIKE ?", uuid);
        db.delete("devices", builder.getSelection(), builder.getSelectionArgs());
    }

    /**
     * Helper function to avoid duplicating code extracting the firmware version from an SQL query
     * it returns null when version not found
     */
    public static String getFirmwareVersionOfDevice(String deviceUUID)
    {
        // Reads every column of the matching row. Returns null when no row matches, the row is
        // soft-deleted or the version column is null.
        DatabaseHelper dbHelper = DatabaseHelper.getInstance(
                SingletonApplication.INSTANCE.getApplicationContext());

        SelectionBuilder builder = new SelectionBuilder().where("uuid LIKE ?", deviceUUID);
        Cursor cursor = dbHelper
                .query("devices", null, builder.getSelection(), builder.getSelectionArgs(), null);

        String firmwareVersion = null;
        boolean noResult = cursor.isLast();
        // moveToNext returns false on an empty cursor, so with no row firmwareVersion stays null.
        if (!noResult && cursor.moveToNext()) {
            // There is a UNIQUE constraint for uuid column in devices table, so only one item
            // will be there, no need for checks
            int index = cursor.getColumnIndex("version");
            firmwareVersion = cursor.getString(index);
        }

        cursor.close();
        // close() is overridden to do nothing on this helper, so the shared connection stays open.
        dbHelper.close();
        return firmwareVersion;
    }


    /**
     * Helper function to avoid duplicating code extracting the hardware version from an SQL query it
     * returns null when version not found
     */
    public static String getHardwareVersionOfDevice(String deviceUUID)
    {
        // Same lookup as getFirmwareVersionOfDevice, but reads hardwareVersion instead.
        DatabaseHelper dbHelper = DatabaseHelper.getInstance(
                SingletonApplication.INSTANCE.getApplicationContext());

        SelectionBuilder builder = new SelectionBuilder().where("uuid LIKE ?", deviceUUID);
        Cursor cursor = dbHelper.query("devices", null, builder.getSelection(), builder.getSelectionArgs(), null);

        String hardwareVersion = null;
        boolean noResult = cursor.isLast();
        if (!noResult && cursor.moveToNext()) {
            // There is a UNIQUE constraint for uuid column in devices table, so only one item
            // will be there, no need for checks
            hardwareVersion = cursor.getString(cursor.getColumnIndex("hardwareVersion"));
        }

        cursor.close();
        dbHelper.close();
        return hardwareVersion;
    }

}
