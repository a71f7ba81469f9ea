/*
 * Keeps group records in the local database, plus the link rows in devices_groups that tie devices
 * to groups. All methods but getControllerByMACAddress get the DatabaseHelper from getInstance,
 * query through SelectionBuilder with LIKE on uuid or address columns, and close the helper before
 * returning. getControllerByMACAddress works on a helper its caller passes in and leaves open. A
 * controller's group is built from an address taken from getFreeGroupId and stored by
 * createControllerGroup. It is later read back by getControllerGroup or extended by
 * addDeviceInControllerGroup. Membership is always read in two steps: uuids from devices_groups
 * first, then the matching rows in groups or devices.
 */
package com.melmelio.core.util;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.melmelio.core.DelayedMeshOperationManager;
import com.melmelio.core.SingletonApplication;
import com.melmelio.core.db.DatabaseHelper;
import com.melmelio.core.db.SelectionBuilder;
import com.melmelio.core.model.Device;
import com.melmelio.core.model.DeviceItem;
import com.melmelio.core.model.GroupItem;
import com.melmelio.smart.control.common.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class GroupUtils {

    /**
     * Returns the first address, counting up from 32768, that appears in neither the groups nor
     * the rooms address column when checked. Each pass checks groups, and checks rooms only if
     * groups had no match; any match bumps the candidate and forces another pass. Example: with
     * 32768 in groups and 32769 in rooms, pass one moves to 32769, pass two finds it in rooms and
     * moves to 32770, and pass three finds nothing and returns 32770.
     */
    public static int getFreeGroupId(Context context) {
        final DatabaseHelper databaseHelper = DatabaseHelper.getInstance(context);

        int freeId = 32768;
        boolean isFree = false;
        do {
            isFree = true;
            //Check if id is free in GROUP table
            String[] groupProjection = {"address"};
            // The argument has no wildcard, so LIKE compares the whole address text, and only the
            // exact decimal string of the candidate matches.
            SelectionBuilder groupSelectionBuilder = new SelectionBuilder()
                    .where("address LIKE ?", Integer.toString(freeId));
            Cursor cursorG = databaseHelper.query("groups", groupProjection, groupSelectionBuilder.getSelection(), groupSelectionBuilder.getSelectionArgs(), null);
            // Each matching row raises the candidate by one and marks it taken; the new value is
            // checked from the groups table again on the next pass.
            while (cursorG.moveToNext()) {
                freeId++;
                isFree = false;
            }
            cursorG.close();

            // Rooms are checked only once groups shows no match, because a changed candidate has
            // to be checked against groups again first.
            if(isFree) {
                //Check if id is free in ROOM table
                String[] roomProjection = {"address"};
                SelectionBuilder roomSelectionBuilder = new SelectionBuilder()
                        .where("address LIKE ?", Integer.toString(freeId));
                Cursor cursorR = databaseHelper.query("rooms", roomProjection, roomSelectionBuilder.getSelection(), roomSelectionBuilder.getSelectionArgs(), null);
                while (cursorR.moveToNext()) {
                    freeId++;
                    isFree = false;
                }
                cursorR.close();
            }
        } while (!isFree);
        databaseHelper.close();
        return freeId;
    }

    /**
     * Creates a group at the given address that holds only the controller and is named after it.
     * The name is the displayName of the controller's devices row: it stays empty if no row
     * matches, and the last row read wins if several match. A new random uuid is made on each
     * call, so each call writes its own group row rather than reusing an earlier one.
     */
    public static void createControllerGroup(Context context, Device controller, int groupId) {

        final DatabaseHelper databaseHelper = DatabaseHelper.getInstance(context);
        String groupUuid = UUID.randomUUID().toString();

        // Get device name
        String[] projection = { "displayName" };
        SelectionBuilder selectionBuilder = new SelectionBuilder()
                .where("uuid LIKE ?", controller.uuid);
        Cursor cursor = databaseHelper.query("devices", projection, selectionBuilder.getSelection(),
                selectionBuilder.getSelectionArgs(), null);
        String groupName = "";
        while (cursor.moveToNext()) {
            groupName = cursor.getString(cursor.getColumnIndex("displayName"));
        }
        cursor.close();

        GroupItem groupItem = new GroupItem(groupUuid, groupName, null, groupId, 0);

        // Insert group in database
        ContentValues groupValues = new ContentValues();
        groupValues.put("uuid", groupItem.uuid);
        groupValues.put("displayName", groupItem.displayName);
        groupValues.put("image", groupItem.image);
        // address is stored as the decimal string of groupId, the same text form that
        // getFreeGroupId searches for with LIKE.
        groupValues.put("address", String.valueOf(groupItem.groupId));

        // The controller is added to the item's device list here, and the loop below turns each
        // entry of that list into one devices_groups row.
        groupItem.deviceItems.add(new DeviceItem(controller));

        // Updates by uuid first and inserts only when no row changed, so an existing group row
        // with this uuid is overwritten rather than duplicated.
        int nbUpdatedGroupRows = databaseHelper.update("groups", groupValues, "uuid LIKE ?", new String[]{groupItem.uuid});

        if(nbUpdatedGroupRows == 0) {
            databaseHelper.insert("groups", groupValues);
        }

        // Delete existing device in group
        SelectionBuilder deleteSelectionBuilder = new SelectionBuilder().where("group_uuid LIKE ?", groupItem.uuid);
        // Clears this group's old links before the new ones are written, so its membership ends up
        // exactly the device list built above.
        databaseHelper.delete("devices_groups", deleteSelectionBuilder.getSelection(), deleteSelectionBuilder.getSelectionArgs());

        // Insert devices in group in database
        for (DeviceItem editingRoomItem : groupItem.deviceItems) {
            ContentValues deviceGroupValues = new ContentValues();
            deviceGroupValues.put("device_uuid", editingRoomItem.device.uuid);
            deviceGroupValues.put("group_uuid", groupItem.uuid);
            databaseHelper.insert("devices_groups", deviceGroupValues);
        }
        databaseHelper.close();
    }

    /**
     * Loads the group the controller is linked to, with its member devices. Returns null and logs
     * an error when no group row is found. Three reads run in order: the controller's group uuid
     * from devices_groups, then every device uuid linked to that group, then the group row itself.
     * If the controller has several links, the last one read decides the group.
     */
    public static GroupItem getControllerGroup(Context context, Device controller) {
        Cursor cursor;
        final DatabaseHelper databaseHelper = DatabaseHelper.getInstance(context);

        // Get group uuid
        String groupUuid = "";
        String[] groupProjection = { "group_uuid" };
        SelectionBuilder groupSelectionBuilder = new SelectionBuilder().where("device_uuid LIKE ?", controller.uuid);
        cursor = databaseHelper.query("devices_groups", groupProjection, groupSelectionBuilder.getSelection(), groupSelectionBuilder.getSelectionArgs(), null);
        while (cursor.moveToNext()) {
            groupUuid = cursor.getString(cursor.getColumnIndex("group_uuid"));
        }
        cursor.close();

        // Get group's devices uuid
        final ArrayList<String> devicesUuid = new ArrayList<>();
        String[] devicesUuidProjection = { "device_uuid" };
        SelectionBuilder devicesUuidSelectionBuilder = new SelectionBuilder().where("group_uuid LIKE ?", groupUuid);
        cursor = databaseHelper.query("devices_groups", devicesUuidProjection, devicesUuidSelectionBuilder.getSelection(), devicesUuidSelectionBuilder.getSelectionArgs(), null);
        while (cursor.moveToNext()) {
            devicesUuid.add(cursor.getString(cursor.getColumnIndex("device_uuid")));
        }
        cursor.close();

        // Create GroupItem
        GroupItem groupItem = null;
        String[] projection = { "uuid", "displayName", "image", "address" };
        SelectionBuilder selectionBuilder = new SelectionBuilder().where("uuid LIKE ?", groupUuid);
        cursor = databaseHelper.query("groups", projection, selectionBuilder.getSelection(), selectionBuilder.getSelectionArgs(), null);
        while (cursor.moveToNext()) {
            // getInt turns the stored decimal address text into an int. If more than one group row
            // matches, the last one read is kept.
            groupItem = new GroupItem(
                    cursor.getString(cursor.getColumnIndex("uuid")),
                    cursor.getString(cursor.getColumnIndex("displayName")),
                    cursor.getString(cursor.getColumnIndex("image")),
                    cursor.getInt(cursor.getColumnIndex("address")),
                    0);
        }
        cursor.close();

        if (groupItem != null) {
            // Get devices
            String[] deviceProjection = { "uuid", "friendlyName", "modelName", "macAddress", "address" };
            // Each member uuid gets its own devices query; uuids with no devices row are skipped,
            // so the device list can be shorter than the link list.
            for (String uuid : devicesUuid) {
                SelectionBuilder deviceSelectionBuilder = new SelectionBuilder().where("uuid LIKE ?", uuid);
                cursor = databaseHelper.query("devices", deviceProjection, deviceSelectionBuilder.getSelection(), deviceSelectionBuilder.getSelectionArgs(), null);
                while (cursor.moveToNext()) {
                    Device device = new Device(cursor.getString(cursor.getColumnIndex("uuid")),
                            cursor.getString(cursor.getColumnIndex("friendlyName")),
                            cursor.getString(cursor.getColumnIndex("modelName")));
                    // meshId is not read from a column; MeshUtils.getMeshId works it out from the
                    // row's uuid, macAddress and address.
                    device.meshId = MeshUtils.getMeshId(context,
                            cursor.getString(cursor.getColumnIndex("uuid")),
                            cursor.getString(cursor.getColumnIndex("macAddress")),
                            cursor.getString(cursor.getColumnIndex("address")));
                    groupItem.deviceItems.add(new DeviceItem(device));
                }
                cursor.close();
            }
        } else {
            Log.e("GroupUtils", "getControllerGroup() groupItem is null for device " + controller);
        }

        databaseHelper.close();
        return groupItem;
    }

    /**
     * Finds the group that deviceUuidToAddInList is linked to and links controller to that same
     * group. Returns the group's address, or 0 when no group row is found, in which case nothing
     * is written.
     */
    public static int addDeviceInControllerGroup(Context context, Device controller, String deviceUuidToAddInList) {
        Cursor cursor;
        final DatabaseHelper databaseHelper = DatabaseHelper.getInstance(context);

        // Get group uuid
        String groupUuid = "";
        String[] groupProjection = { "device_uuid", "group_uuid" };
        SelectionBuilder groupSelectionBuilder = new SelectionBuilder().where("device_uuid LIKE ?", deviceUuidToAddInList);
        cursor = databaseHelper.query("devices_groups", groupProjection, groupSelectionBuilder.getSelection(), groupSelectionBuilder.getSelectionArgs(), null);
        // An if rather than a loop: only the first link row of the looked-up device decides the
        // group.
        if (cursor.moveToNext()) {
            groupUuid = cursor.getString(cursor.getColumnIndex("group_uuid"));
        }
        cursor.close();

        // Create GroupItem
        int groupAddress = 0;
        GroupItem groupItem = null;
        String[] projection = { "uuid", "displayName", "image", "address" };
        SelectionBuilder selectionBuilder = new SelectionBuilder().where("uuid LIKE ?", groupUuid);
        cursor = databaseHelper.query("groups", projection, selectionBuilder.getSelection(), selectionBuilder.getSelectionArgs(), null);
        while (cursor.moveToNext()) {
            groupItem = new GroupItem(
                    cursor.getString(cursor.getColumnIndex("uuid")),
                    cursor.getString(cursor.getColumnIndex("displayName")),
                    cursor.getString(cursor.getColumnIndex("image")),
                    cursor.getInt(cursor.getColumnIndex("address")),
                    0);
            // groupAddress keeps its 0 default unless a group row is read, so a return of 0 tells
            // the caller nothing was linked.
            groupAddress = groupItem.groupId;
        }
        cursor.close();

        if (groupItem != null) {
            ContentValues groupValues = new ContentValues();
            groupValues.put("uuid", groupItem.uuid);
            groupValues.put("displayName", groupItem.displayName);
            groupValues.put("image", groupItem.image);
            groupValues.put("address", groupItem.groupId);

            // Insert new device in group in database
            ContentValues deviceGroupValues = new ContentValues();
            deviceGroupValues.put("device_uuid", controller.uuid);
            deviceGroupValues.put("group_uuid", groupItem.uuid);
            // The controller link is inserted without checking for an existing one, so repeated
            // calls add identical link rows.
            databaseHelper.insert("devices_groups", deviceGroupValues);

            // The group row is written back with the values just read, and inserted only if the
            // update matched nothing.
            int nbUpdatedGroupRows = databaseHelper.update("groups", groupValues, "uuid LIKE ?", new String[]{groupItem.uuid});

            if(nbUpdatedGroupRows == 0) {
                databaseHelper.insert("groups", groupValues);
            }
        }
        databaseHelper.close();
        return groupAddress;
    }

    /**
     * Counts the distinct existing groups that the item's device is linked to. Links that point to
     * a uuid missing from groups are deleted along the way, so the call also prunes
     * devices_groups. Example: links to A, A and a deleted B give a count of 1 and remove every
     * link to B.
     */
    public static int getGroupsCount(Context context, DeviceItem item){
        // Get all the different groups uuid the device is attached to
        List<String> groups = new ArrayList<>();

        final DatabaseHelper databaseHelper = DatabaseHelper.getInstance(context);
        String[] groupUuidProjection = { "group_uuid" };

        SelectionBuilder groupUuidSelectionBuilder = new SelectionBuilder().where(
                "device_uuid LIKE ?", item.device.uuid);
        Cursor cursor = databaseHelper.query("devices_groups", groupUuidProjection,
                groupUuidSelectionBuilder.getSelection(), groupUuidSelectionBuilder.getSelectionArgs(), null);
        while (cursor.moveToNext()) {
            String groupUuid = cursor.getString(cursor.getColumnIndex("group_uuid"));
            if (isGroupInApp(context, groupUuid)) {
                // A device can be linked to the same group more than once; the contains check
                // counts each uuid once.
                if (!groups.contains(groupUuid)) {
                    groups.add(groupUuid);
                }
            } else {
                SelectionBuilder selectionBuilder = new SelectionBuilder().where("group_uuid LIKE ?", groupUuid);
                // Deletes every link to the missing group, for all devices, not only the one being
                // counted.
                databaseHelper.delete("devices_groups", selectionBuilder.getSelection(), selectionBuilder.getSelectionArgs());
            }
        }
        cursor.close();
        databaseHelper.close();

        return groups.size();
    }

    // Adds a delayed mesh operation for every mesh device in the group
    public static void addOperationsForGroup(Context context, GroupItem groupItem) {
        final DatabaseHelper databaseHelper = DatabaseHelper.getInstance(context);

        // Get group's devices uuid
        final ArrayList<String> devicesUuid = new ArrayList<>();
        String[] devicesUuidProjection = { "device_uuid" };
        SelectionBuilder devicesUuidSelectionBuilder = new SelectionBuilder().where("group_uuid LIKE ?", groupItem.uuid);
        Cursor cursor = databaseHelper.query("devices_groups", devicesUuidProjection, devicesUuidSelectionBuilder.getSelection(), devicesUuidSelectionBuilder.getSelectionArgs(), null);
        while (cursor.moveToNext()) {
            devicesUuid.add(cursor.getString(cursor.getColumnIndex("device_uuid")));
        }
        cursor.close();

        // All devices information
        String[] deviceProjection = { "uuid", "friendlyName", "modelName" };
        // Devices are looked up one uuid at a time; a linked uuid with no devices row adds
        // nothing.
        for (String uuid : devicesUuid) {
            SelectionBuilder deviceSelectionBuilder = new SelectionBuilder().where("uuid LIKE ?", uuid);
            cursor = databaseHelper.query("devices", deviceProjection, deviceSelectionBuilder.getSelection(), deviceSelectionBuilder.getSelectionArgs(), null);
            while (cursor.moveToNext()) {
                Device device = new Device(cursor.getString(cursor.getColumnIndex("uuid")),
                        cursor.getString(cursor.getColumnIndex("friendlyName")),
                        cursor.getString(cursor.getColumnIndex("modelName")));
                // Device.isMesh decides which rows qualify; one operation is queued per qualifying
                // device row, keyed by its uuid.
                if (device.isMesh()) {
                    DelayedMeshOperationManager.addOperation(context, device.uuid);
                }
            }
            cursor.close();
        }
        databaseHelper.close();
    }

    /**
     * Returns true when the groups table has at least one row whose uuid matches the argument,
     * which is compared against group uuids whatever its name says. The null projection fetches
     * all columns, though only whether a row exists is used.
     */
    private static boolean isGroupInApp(Context context, String roomUuid) {
        final DatabaseHelper databaseHelper = DatabaseHelper.getInstance(context);
        SelectionBuilder selectionBuilder = new SelectionBuilder().where("uuid LIKE ?", roomUuid);
        Cursor cursor = databaseHelper.query("groups", null, selectionBuilder.getSelection(), selectionBuilder.getSelectionArgs(), null);
        boolean ret = cursor.moveToFirst();
        cursor.close();
        databaseHelper.close();
        return ret;
    }
    /**
     * Returns the address of each group the device is linked to, in link order. A group linked
     * twice gives its address twice, and links to missing groups give nothing. The helper comes
     * from SingletonApplication's application context.
     */
    static List<Integer> getGroupsByDevice(Context context, Device device){
        // Util to get all the different groups id a device is attached to

        final DatabaseHelper databaseHelper = DatabaseHelper.getInstance(SingletonApplication.INSTANCE.getApplicationContext());
        // Get all the different rooms uuid the device is attached to
        List<String> groups = new ArrayList<>();
        List<Integer> groupAddresses = new ArrayList<>();

        String[] groupUuidProjection = { "group_uuid" };
        SelectionBuilder groupUuidSelectionBuilder = new SelectionBuilder()
                .where("device_uuid LIKE ?", device.uuid);
        Cursor cursor = databaseHelper.query("devices_groups", groupUuidProjection, groupUuidSelectionBuilder.getSelection(), groupUuidSelectionBuilder.getSelectionArgs(), null);
        while (cursor.moveToNext()) {
            groups.add(cursor.getString(cursor.getColumnIndex("group_uuid")));
        }
        cursor.close();

        // Get all the group address using the uuid list
        String[] groupAddressProjection = { "address" };
        for (String group : groups) {
            SelectionBuilder groupAddressSelectionBuilder = new SelectionBuilder()
                    .where("uuid LIKE ?", group);
            cursor = databaseHelper.query("groups", groupAddressProjection, groupAddressSelectionBuilder.getSelection(), groupAddressSelectionBuilder.getSelectionArgs(), null);
            while (cursor.moveToNext()) {
                // The address is read as text and parsed with Integer.valueOf, so text that is not
                // a decimal integer throws NumberFormatException out of this method.
                groupAddresses.add(Integer.valueOf(cursor.getString(cursor.getColumnIndex("address"))));
            }
            cursor.close();
        }
        databaseHelper.close();

        return groupAddresses;
    }
  /**
   * Looks up a device by macAddress and builds it from uuid, friendlyName and modelName. Returns
   * null when no row matches or any exception is thrown. The helper belongs to the caller and
   * stays open; only the cursor is closed, in finally.
   */
  public static Device getControllerByMACAddress(DatabaseHelper databaseHelper, String mac) {
        String[] projection = { "uuid", "friendlyName", "modelName" };
        SelectionBuilder selectionBuilder = new SelectionBuilder().where("macAddress LIKE ?", mac);
        Cursor cursor = null;
        Device device = null;
        try {
            cursor = databaseHelper.query("devices", projection, selectionBuilder.getSelection(),
                    selectionBuilder.getSelectionArgs(), null);
            // A single moveToNext lands on the first row, so at most one device is built even if
            // several rows share the MAC.
            if (!cursor.isLast() && cursor.moveToNext()) {
                String model = cursor.getString(cursor.getColumnIndex("modelName"));
                device = new Device(cursor.getString(cursor.getColumnIndex("uuid")),
                        cursor.getString(cursor.getColumnIndex("friendlyName")),
                        model);
            }
        } catch (Exception e) {
            // ignored, returns the device read so far
        } finally {
            if(cursor != null) {
                cursor.close();
            }
        }
        return device;
    }
}
