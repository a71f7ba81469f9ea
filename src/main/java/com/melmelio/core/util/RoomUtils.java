package com.melmelio.core.util;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.melmelio.core.R;
import com.melmelio.core.SingletonApplication;
import com.melmelio.core.db.DatabaseHelper;
import com.melmelio.core.db.SelectionBuilder;
import com.melmelio.core.model.Device;
import com.melmelio.core.model.GroupItem;
import com.melmelio.smart.control.common.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class RoomUtils {

    /**
     * typeId is the value stored as the room type. OTHER uses 1000, away from the 1..13 range.
     */
    public enum ROOM_TYPE {

        LIVING_ROOM(1, R.drawable.cover_living_room),
        HALL(2, R.drawable.cover_hall),
        OFFICE(3, R.drawable.cover_office),
        BEDROOM(4, R.drawable.cover_bedroom),
        KITCHEN(5, R.drawable.cover_kitchen),
        DINING_ROOM(6, R.drawable.cover_dining_room),
        BATHROOM(7, R.drawable.cover_bathroom),
        MEDIA_ROOM(8, R.drawable.cover_media_room),
        HALLWAY(9, R.drawable.cover_hallway),
        STAIRCASE(10, R.drawable.cover_staircase),
        GARDEN(11, R.drawable.cover_garden),
        SWIMMING_POOL(12, R.drawable.cover_swimming_pool),
        GARAGE(13, R.drawable.cover_garage),
        OTHER(1000, R.drawable.cover_other);

        int typeId;
        int coverImageResId;

        /**
         * Enum constants are built before this static field, so values() is already complete when
         * the map is filled.
         */
        private static final Map<Integer, ROOM_TYPE> enumByTypeIdMap = Collections
            .unmodifiableMap(initializeMapping());

        private ROOM_TYPE(int pTypeId, int pCoverImageResId) {
            this.typeId = pTypeId;
            this.coverImageResId = pCoverImageResId;
        }

        public int getCoverImageResId() {
            return coverImageResId;
        }

        public static ROOM_TYPE getRoomTypeEnumByTypeId(int aTypeId) {
            ROOM_TYPE result = enumByTypeIdMap.get(aTypeId);

            if (result == null) {
                // Any id without an entry falls back to OTHER, including 14 and 1000, since OTHER
                // itself is left out of the map.
                return OTHER;
            } else {
                return result;
            }
        }

        private static Map<Integer, ROOM_TYPE> initializeMapping() {
            Map<Integer, ROOM_TYPE> aMap = new HashMap<Integer, ROOM_TYPE>();
            for (ROOM_TYPE roomTypeEnum : ROOM_TYPE.values()) {
                if (roomTypeEnum != ROOM_TYPE.OTHER) {
                    aMap.put(roomTypeEnum.typeId, roomTypeEnum);
                }
            }

            return aMap;
        }
    }

	/**
	 * Create a new room.
	 * 
	 * @param databaseHelper
	 * @param roomName
	 * @return the UUID of the new room, or null if the name is null
	 */
	public static String createNewRoom(Context context, DatabaseHelper databaseHelper, String roomName) {
		String roomUuid = null;
		GroupItem room = null;

		if (roomName != null) {
			// Type 14 is kept when no suggestion matches the name.
			room = new GroupItem(UUID.randomUUID().toString(), roomName, null, GroupUtils.getFreeGroupId(context),
				14);

			List<String> roomSuggestions = new ArrayList<>();
			roomSuggestions.addAll(Arrays.asList(context.getResources().getStringArray(R.array.room_suggestions)));

			int index = 1;
			for (String suggest : roomSuggestions) {
				// Each suggestion is used as a regex fragment, and type becomes its 1-based
				// position in R.array.room_suggestions. The array order therefore decides the type
				// ids.
				if (roomName.toLowerCase().matches(".*" + suggest.toLowerCase() + ".*")) {
					room.type = index;
					break;
				} else {
					index++;
				}
			}

			// The 15th suggestion is mapped to 14, so it shares a type with the 14th.
			if (room.type == 15) {
				room.type--;
			}

			ContentValues values = new ContentValues();
			values.put("uuid", room.uuid);
			values.put("displayName", room.displayName);
			values.put("image", room.image);
			values.put("address", room.groupId);
			values.put("type", room.type);
			// Update first, insert only if no row matched. With a fresh random UUID the insert
			// normally runs.
			int result = databaseHelper
					.update("rooms", values, "uuid LIKE ?", new String[]{room.uuid});
			if (result == 0) {
				databaseHelper.insert("rooms", values);
			}
		}

		// null is returned only when roomName is null.
		if (room != null) {
			roomUuid = room.uuid;
		}

		return roomUuid;
	}
	
	public static int getNumberOfDevicesInRoom(Context ctx, GroupItem room, boolean nullAllowed) {
		DatabaseHelper databaseHelper = DatabaseHelper.getInstance(ctx);
		String[] projection = new String[]{"uuid", "friendlyName", "modelName"};

		SelectionBuilder builder = new SelectionBuilder().where("roomUuid LIKE ?", room.uuid);

		Cursor cursor = databaseHelper.query("devices", projection,
			builder.getSelection(), builder.getSelectionArgs(), null);

		int nrOfDevicesInRoom = 0;
		while (cursor.moveToNext()) {
			Device device = new Device(
				cursor.getString(cursor.getColumnIndex("uuid")),
				cursor.getString(cursor.getColumnIndex("friendlyName")),
				cursor.getString(cursor.getColumnIndex("modelName")));
			// Switches count only when nullAllowed is true. Legacy bridges are never counted.
			if ((nullAllowed || !DeviceUtils.isSwitch(device)) && !DeviceUtils.isLegacyBridgeDevice(device)) {
				nrOfDevicesInRoom++;
			}

		}
		cursor.close();
		databaseHelper.close();
		return nrOfDevicesInRoom;
	}

	/**
	 * Check if a given room name is free or not
	 * 
	 * @param context
	 * @param roomName
	 * @return true if no room has this name
	 */
	public static boolean isFreeRoomName(Context context, String roomName) {
		boolean result = true;

		DatabaseHelper databaseHelper = DatabaseHelper.getInstance(context);

		String[] projection = new String[] {};
		// Selection is handled in the query
		SelectionBuilder builder = new SelectionBuilder().where("displayName LIKE ?", roomName);
		Cursor cursor = databaseHelper.query("rooms", projection, builder.getSelection(),
				builder.getSelectionArgs(), null);

		while (cursor.moveToNext()) {
			result = false;
		}
		cursor.close();
		databaseHelper.close();
		return result;
	}

	/**
	 * Fetch the UUID of a room, given its name
	 * 
	 * @param context
	 * @param roomName
	 * @return room UUID, or null if the name of the room doesn't exist or if
	 *         the arg is invalid
	 */
	public static String getRoomUuid(Context context, String roomName) {
		String res = null;

		DatabaseHelper databaseHelper = DatabaseHelper.getInstance(context);

		String[] projection = new String[] { "uuid" };

		// Selection is handled in the query
		if (roomName != null) {
			SelectionBuilder builder = new SelectionBuilder()
					.where("displayName LIKE ?", roomName);
			Cursor cursor = databaseHelper.query("rooms", projection,
					builder.getSelection(), builder.getSelectionArgs(), null);

			// If several rooms match, the UUID of the last row wins.
			while (cursor.moveToNext()) {
				res = cursor.getString(cursor.getColumnIndex("uuid"));
			}
			cursor.close();
			databaseHelper.close();
		}

		return res;
	}

	/**
	 * Fetch the Mesh address of a room, given its name
	 * 
	 * @param context
	 *            Application context
	 * @param roomName
	 *            Name of the room
	 * @return Mesh address of the room, or 0 if the name of the room doesn't
	 *         exist or is null
	 */
	public static int getRoomAddress(Context context, String roomName) {
		// Stays 0 when roomName is null or no room matches. With several matches the last row's
		// address wins.
		int res = 0;
		DatabaseHelper databaseHelper = DatabaseHelper.getInstance(context.getApplicationContext());

		if (roomName != null) {
			String[] projection = new String[] { "address" };

			SelectionBuilder builder = new SelectionBuilder().where("displayName LIKE ?",
					roomName);
			Cursor cursor = databaseHelper.query("rooms", projection,
					builder.getSelection(), builder.getSelectionArgs(), null);

			while (cursor.moveToNext()) {
				res = cursor.getInt(cursor.getColumnIndex("address"));
			}
			cursor.close();
			databaseHelper.close();
		}

		return res;
	}

	/**
	 * Check whether the room migration has been done
	 * 
	 * @param context
	 * @return true if the room migration flag is set
	 */
	public static boolean isMigrationDone(Context context) {
		// The flag is stored in a separate preferences file, not Mesh.PREFS_NAME.
		return context.getSharedPreferences("com.melmelio.smart.control.PendingActionActivity", 0).getBoolean("room_migration", false);
	}

	/**
	 * @param cachedDev
	 * @return the room name of the device, or null if not found
	 */
	public static String getRoomName(Context ctx, Device cachedDev) {
		String res = null;
		if (cachedDev == null) {
			Log.e("RoomUtil", "getRoomName() device is null");
			return null;
		}
		DatabaseHelper databaseHelper = DatabaseHelper
				.getInstance(SingletonApplication.INSTANCE.getApplicationContext());
		String[] projection = new String[] { "room" };
		SelectionBuilder builder = new SelectionBuilder().where("uuid LIKE ?",
				cachedDev.uuid);
		Cursor cursor = databaseHelper.query("devices", projection, builder.getSelection(),
				builder.getSelectionArgs(), null);
		// Only the first matching row is read. The result is null if the device is not in the
		// table.
		if (cursor.moveToFirst()) {
			res = cursor.getString(cursor.getColumnIndex("room"));
		}
		cursor.close();
		databaseHelper.close();
		return res;
	}
}
