package com.melmelio.core.util;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.melmelio.core.DeviceManager;
import com.melmelio.core.db.DatabaseHelper;
import com.melmelio.core.db.SelectionBuilder;
import com.melmelio.core.model.Device;

import java.util.ArrayList;
import java.util.List;

public class MeshUtils {

	/**
	 * Check if a hex string is a known Mesh network.
	 *
	 * @param deviceId A string of 8 hex chars whose last 6 chars are the end
	 *                 of a controller MAC address
	 * @return true if it is a known Mesh network
	 */
	public static boolean isKnownMeshNetwork(Context context, String deviceId) {
		// deviceId must be exactly 8 chars. The first two are ignored and the last six become the
		// final three MAC octets, e.g. "0A1B2C3D" -> "1b:2c:3d".
		if (deviceId == null || deviceId.length() != 8) {
			return false;
		}
		// Lowercased because endsWith below is case-sensitive, so stored addresses only match when
		// they are lowercase too.
		String mac = (deviceId.substring(2, 4).toLowerCase() + ":" + deviceId.substring(4, 6).toLowerCase() + ":" +
				deviceId.substring(6, 8).toLowerCase());
		boolean isKnownMesh = false;

		DatabaseHelper databaseHelper = DatabaseHelper.getInstance(context);
		String[] projection = new String[] { "macAddress" };

		// LIKE without wildcards is a whole-value match that ignores ASCII case. The five
		// arguments line up with the five placeholders.
		SelectionBuilder builder = new SelectionBuilder().where(
				"modelName LIKE ? OR modelName LIKE ? OR modelName LIKE ? OR modelName LIKE ?OR modelName LIKE ?",
				"RCUm", "ERCUm", "ERCU-Wm", "SCH-D", "SMS-M");

		// Looking for all the mesh controllers
		Cursor deviceCursor = databaseHelper
				.query("devices", projection, builder.getSelection(),
						builder.getSelectionArgs(), null);
		while (deviceCursor.moveToNext()) {

			String tmpMac = deviceCursor.getString(deviceCursor.getColumnIndex("macAddress"));
			// Only the last three octets are compared, so any controller sharing them counts as a
			// match.
			if (tmpMac != null && tmpMac.endsWith(mac)) {
				isKnownMesh = true;
				break;
			}
		}
		deviceCursor.close();
		databaseHelper.close();
		return isKnownMesh;
	}

	public static Device getPairedRCU(DatabaseHelper databaseHelper, Device device) {
		// Drops the first two chars of friendlyName and appends the rest to a fixed prefix.
		// friendlyName needs at least 2 chars.
		String rcuMacAddress = "A4C138" + device.friendlyName.substring(2);
		rcuMacAddress = HardwareUtils.getMACAddressInStandardFormat(rcuMacAddress);
		return GroupUtils.getControllerByMACAddress(databaseHelper, rcuMacAddress);
	}

	/**
	 * Get the Mesh ID of a given Mesh device.
	 *
	 * @param context        Application context
	 * @param deviceUuid     Device UUID
	 * @param macAddress     The device BLE mac address
	 * @param existingMeshId The Mesh ID of the device if it already has been fetched to
	 *                       the database
	 * @return The Mesh ID of the device
	 */
	public static short getMeshId(Context context, String deviceUuid, String macAddress, String existingMeshId) {
		int meshId;
		if (TextUtils.isEmpty(existingMeshId)) {
			// Starts from the address derived from the MAC and probes upward until it finds an
			// address no row uses. The probe terminates only while at least one address in
			// 1..32766 is free.
			meshId = HardwareUtils.getMeshId(macAddress);
			boolean meshIdExists = true;
			while (meshIdExists) {
				meshIdExists = isMeshIdExist(context, (short) meshId);
				if (meshIdExists) {
					// After a collision, 32767 wraps to 1, so 32767 and 0 are used only as the
					// starting value.
					if (meshId == 32767) {
						meshId = 1;
					} else {
						// Create next mesh id
						++meshId;
						if (meshId == 32767) {
							meshId = 1;
						} else {
							meshId = (short) meshId;
						}
					}
				}
			}

			// Update database
			DatabaseHelper databaseHelper = DatabaseHelper.getInstance(context);
			ContentValues values = new ContentValues();
			// The chosen address is saved on the device row, so later probes treat it as taken.
			values.put("address", (short) meshId);
			SelectionBuilder builder = new SelectionBuilder().where("uuid = ?", deviceUuid);
			databaseHelper.update("devices", values, builder.getSelection(),
					builder.getSelectionArgs());
			databaseHelper.close();

		} else {
			// existingMeshId must parse as a short, otherwise NumberFormatException is thrown.
			meshId = Short.parseShort(existingMeshId);
		}
		return (short) meshId;
	}

	/**
	 * Same probing as getMeshId, but nothing is saved. Two calls before any row is written return
	 * the same address.
	 */
	public static short createMeshId(Context context, String macAddress) {
		int meshId = HardwareUtils.getMeshId(macAddress);
		boolean meshIdExists = true;
		while (meshIdExists) {
			meshIdExists = isMeshIdExist(context, (short) meshId);
			if (meshIdExists) {
				if (meshId == 32767) {
					meshId = 1;
				} else {
					// Create next mesh id
					++meshId;
					if (meshId == 32767) {
						meshId = 1;
					} else {
						meshId = (short) meshId;
					}
				}
			}
		}
		return (short) meshId;
	}

	/**
	 * Check if a Mesh ID address already exists or not
	 *
	 * @param context Application context
	 * @param meshId  Mesh ID
	 * @return true if the Mesh ID exists, false if not
	 */
	private static boolean isMeshIdExist(Context context, short meshId) {
		boolean result = false;
		DatabaseHelper databaseHelper = DatabaseHelper.getInstance(context);
		String[] projection = new String[] { "uuid" };
		SelectionBuilder builder = new SelectionBuilder().where("address = ?", String.valueOf(meshId));
		Cursor cursor = databaseHelper
				.query("devices", projection, builder.getSelection(),
						builder.getSelectionArgs(), null);
		// Any row with this address counts, whatever the device type.
		if (cursor.getCount() != 0) {
			result = true;
		}
		cursor.close();
		databaseHelper.close();
		return result;
	}

	/**
	 * Get the number of Mesh device in the local DB
	 *
	 * @param context       Application context
	 * @param withControler weither or not count the BLE controller (RCUm) for a mesh
	 *                      device
	 * @return number of Mesh device in the local DB
	 */
	public static int getMeshDevicesCount(Context context, boolean withControler) {
		DatabaseHelper databaseHelper = DatabaseHelper.getInstance(context.getApplicationContext());
		int nbDevices = 0;

		String[] projection = new String[] { "uuid",
				"friendlyName",
				"modelName" };

		Cursor cursor = databaseHelper
				.query("devices", projection, null, null, null);
		while (cursor.moveToNext()) {
			Device d = new Device(
					cursor.getString(cursor.getColumnIndex("uuid")),
					cursor.getString(cursor.getColumnIndex("friendlyName")),
					cursor.getString(cursor.getColumnIndex("modelName")));
			// Mesh controllers are counted only when withControler is true.
			if (DeviceUtils.isMeshDevice(d) || (withControler && DeviceUtils.isRCUDevice(d))) {
				nbDevices++;
			}
		}
		cursor.close();
		databaseHelper.close();
		return nbDevices;
	}

	/**
	 * Activate the mesh depending on the shared preference and the number of
	 * mesh devices
	 *
	 * @param context Application context
	 * @return true if mesh activated
	 */
	public static boolean activateMesh(Context context) {
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
		boolean enableMesh = false;
		// Auto mode is on by default. It enables the mesh only from 4 mesh devices, not counting
		// controllers. In manual mode the stored choice applies, defaulting to off.
		if (sharedPref.getBoolean("pref_auto_mesh", true)) {
			int nbDevices = MeshUtils.getMeshDevicesCount(context, false);
			if (nbDevices >= 4) {
				enableMesh = true;
			}
		} else {
			enableMesh = sharedPref.getBoolean("pref_enable_mesh", false);
		}
		DeviceManager.getInstance().setMeshEnabled(enableMesh);
		// Returns what DeviceManager reports, not the requested value.
		return DeviceManager.getInstance().isMeshEnabled();
	}

	public static boolean forceActivateMesh(Context context) {
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
		// Turning auto mode off keeps later activateMesh calls from disabling the mesh again when
		// there are fewer than 4 devices.
		sharedPref.edit().putBoolean("pref_auto_mesh", false).apply();
		sharedPref.edit().putBoolean("pref_enable_mesh", true).apply();
		DeviceManager.getInstance().setMeshEnabled(true);
		return DeviceManager.getInstance().isMeshEnabled();
	}

	public static boolean mayProposeMeshAssistance(Context context) {
		// Assistance is offered when the mesh is off, the assistant preference is on (default
		// true) and there are at least 2 mesh devices, below the auto threshold of 4.
		if (!DeviceManager.getInstance().isMeshEnabled() && PreferenceManager.getDefaultSharedPreferences(context).getBoolean("pref_mesh_assistant_enabled", true)) {
			int nbDevices = MeshUtils.getMeshDevicesCount(context, false);
			if (nbDevices >= 2)
				return true;
		}
		return false;
	}
	
	public static List<Integer> getMeshGroups(Context ctx, Device deviceToSearchGroupsFor) {
		// The first element is always the room address (0 when the room is unknown), followed by
		// the group IDs. Both come from the master device.
		List<Integer> meshGroups = new ArrayList<>();
		
		// Get the room ID according to device room name.
		meshGroups.add(RoomUtils.getRoomAddress(ctx, RoomUtils.getRoomName(ctx, deviceToSearchGroupsFor.getMasterDevice())));
		
		// Add all groups ID the device is part of
		meshGroups.addAll(GroupUtils.getGroupsByDevice(ctx, deviceToSearchGroupsFor.getMasterDevice()));
		
		return meshGroups;
	}

	/**
	 * Given a Mesh ID, get the corresponding device.
	 *
	 * @param context
	 *            Application context
	 * @param meshId
	 *            A Mesh ID
	 * @return The corresponding device
	 */
	public static Device getDeviceFromMeshId(Context context, Short meshId) {
		DatabaseHelper databaseHelper = DatabaseHelper.getInstance(context.getApplicationContext());
		String[] projection = new String[] { "uuid",
			"friendlyName",
			"modelName", "macAddress", "version", "hardwareVersion" };

		SelectionBuilder builder = new SelectionBuilder().where("address LIKE ?", Short.toString(meshId));
		Cursor cursor = databaseHelper.query("devices", projection, builder.getSelection(), builder.getSelectionArgs(), null);

		Device res = null;

		// Only the first matching row is used. The result is null when no device has this address.
		if (cursor.moveToFirst()) {
			res = new Device(
				cursor.getString(cursor.getColumnIndex("uuid")),
				cursor.getString(cursor.getColumnIndex("friendlyName")),
				cursor.getString(cursor.getColumnIndex("modelName")));
			String macAddress = cursor.getString(cursor.getColumnIndex("macAddress"));
			res.hardwareAddress = macAddress != null ? macAddress.toUpperCase() : null;
			res.meshId = meshId;
			res.firmwareVersion = cursor.getString(cursor.getColumnIndex("version"));
			res.hardwareVersion = cursor.getString(cursor.getColumnIndex("hardwareVersion"));
		}

		cursor.close();
		databaseHelper.close();
		return res;
	}

	/**
	 * Get if a device is considered as a Mesh one
	 *
	 * @param context
	 * @param deviceUuid
	 * @return true if the device with this UUID is a Mesh device
	 */
	public static boolean isMeshDeviceFromUuid(Context context, String deviceUuid) {

		final DatabaseHelper databaseHelper = DatabaseHelper.getInstance(context);
		final String[] projection = new String[] { "uuid", "friendlyName", "modelName" };
		SelectionBuilder builder = new SelectionBuilder().where("uuid LIKE ?", deviceUuid);
		Cursor cursor = databaseHelper.query("devices", projection, builder
			.getSelection(), builder.getSelectionArgs(), null);
		boolean retVal = false;
		// Returns false when no device has this UUID.
		if (cursor.moveToFirst()) {
			Device device = new Device(
				cursor.getString(cursor.getColumnIndex("uuid")),
				cursor.getString(cursor.getColumnIndex("friendlyName")),
				cursor.getString(cursor.getColumnIndex("modelName")));
			retVal = DeviceUtils.isMeshDevice(device);
		}

		cursor.close();
		databaseHelper.close();

		return retVal;
	}

}
