/*
 * Copies the device and group tables, the mesh credentials and two mesh preferences into one
 * urgent Wearable data item at path /home, run as JobIntentService work. enqueueWork schedules the
 * work under JOB_ID. onHandleWork connects a GoogleApiClient for the Wearable API with a blocking
 * call, runs onPerformSync only when the connection succeeds, and then disconnects. onPerformSync
 * reads the database first, then the preferences, and blocks until the put completes.
 */
package com.melmelio.smart.control.cloud;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.preference.PreferenceManager;

import androidx.core.app.JobIntentService;

import com.melmelio.core.SingletonApplication;
import com.melmelio.core.db.DatabaseHelper;
import com.melmelio.core.db.SelectionBuilder;
import com.melmelio.core.model.Mesh;
import com.melmelio.core.util.RoomUtils;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.wearable.DataMap;
import com.google.android.gms.wearable.PutDataMapRequest;
import com.google.android.gms.wearable.PutDataRequest;
import com.google.android.gms.wearable.Wearable;

import java.util.ArrayList;

public class WearableJobIntentService extends JobIntentService {
    /**
     * JobIntentService expects the same job id for every enqueue of this service class.
     */
    static final int JOB_ID = 1001;

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    protected void onHandleWork(Intent intent) {
        // A new client is built per work item. The blocking connect is acceptable because
        // onHandleWork runs on a background thread.
        GoogleApiClient mGoogleApiClient = new GoogleApiClient.Builder(this).addApi(Wearable.API).build();

        if (mGoogleApiClient.blockingConnect().isSuccess()) {
            onPerformSync(mGoogleApiClient);
        }
        mGoogleApiClient.disconnect();
    }

    public static void enqueueWork(Context context) {
        enqueueWork(context, WearableJobIntentService.class, JOB_ID, new Intent(context, WearableJobIntentService.class));
    }

    protected void onPerformSync(GoogleApiClient googleApiClient) {

        // Every sync writes the same path, so each put replaces the previous snapshot rather than
        // adding one.
        PutDataMapRequest putDataMapReq = PutDataMapRequest.create("/home");

        /*
         * Fill DataMap with Devices
         */
        ArrayList<DataMap> devicesMap = new ArrayList<>();
        final DatabaseHelper databaseHelper = DatabaseHelper.getInstance(SingletonApplication.INSTANCE.getApplicationContext());

        Cursor deviceList = databaseHelper.query("devices", new String[]{"uuid",
                "friendlyName", "modelName",
                "displayName", "room"}, null, null, null);
        while (deviceList.moveToNext()) {
            DataMap deviceMap = new DataMap();

            deviceMap.putString("uuid", deviceList.getString(deviceList.getColumnIndex("uuid")));
            deviceMap.putString("friendlyName", deviceList.getString(deviceList.getColumnIndex("friendlyName")));
            deviceMap.putString("modelName", deviceList.getString(deviceList.getColumnIndex("modelName")));
            deviceMap.putString("displayName", deviceList.getString(deviceList.getColumnIndex("displayName")));
            deviceMap.putString("room", deviceList.getString(deviceList.getColumnIndex("room")));
            // The room string is stored as-is and also converted through RoomUtils into an integer
            // address, so each device entry carries both forms.
            deviceMap.putInt("roomAddress", RoomUtils.getRoomAddress(this, deviceList.getString(deviceList.getColumnIndex("room"))));

            devicesMap.add(deviceMap);
        }
        deviceList.close();
        putDataMapReq.getDataMap().putDataMapArrayList("devices", devicesMap);

        /*
         * Fill DataMap with Groups
         */

        ArrayList<DataMap> groupsMap = new ArrayList<>();

        Cursor groupList = databaseHelper.query("groups", new String[]{"uuid",
                "displayName", "address"}, null, null, null);
        while (groupList.moveToNext()) {
            DataMap groupMap = new DataMap();

            groupMap.putString("uuid", groupList.getString(groupList.getColumnIndex("uuid")));
            groupMap.putString("displayName", groupList.getString(groupList.getColumnIndex("displayName")));
            groupMap.putInt("groupAddress", groupList.getInt(groupList.getColumnIndex("address")));

            ArrayList<String> groupedDevices = new ArrayList<>();
            final String[] devicesColumns = new String[]{"device_uuid"};
            // Runs one devices_groups query per group row and collects the device uuids whose
            // group_uuid matches this group's uuid through LIKE. A group with no members gets an
            // empty list.
            SelectionBuilder gDL = new SelectionBuilder().where("group_uuid LIKE ?", groupList.getString(groupList.getColumnIndex("uuid")));
            Cursor deviceGroupList = databaseHelper.query("devices_groups", devicesColumns, gDL.getSelection(),
                    gDL.getSelectionArgs(), null);

            while (deviceGroupList.moveToNext()) {
                groupedDevices.add(deviceGroupList.getString(deviceGroupList.getColumnIndex("device_uuid")));
            }
            deviceGroupList.close();

            groupMap.putStringArrayList("deviceUuids", groupedDevices);

            groupsMap.add(groupMap);
        }
        groupList.close();
        // Closed only after both tables and the nested group queries are done. The preference
        // reads below do not need the database.
        databaseHelper.close();
        putDataMapReq.getDataMap().putDataMapArrayList("groups", groupsMap);

        /*
         * Mesh Credentials
         */
        SharedPreferences meshCfg = getSharedPreferences(Mesh.PREFS_NAME, 0);
        // Each credential is null when its key was never stored. It is still put into the map
        // under its own key.
        putDataMapReq.getDataMap().putString("meshName", meshCfg.getString("mesh_name", null));
        putDataMapReq.getDataMap().putString("meshPassword", meshCfg.getString("mesh_password", null));
        putDataMapReq.getDataMap().putString("longTermKey", meshCfg.getString("long_term_key", null));

        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        // When never set, auto mesh defaults to true and enabled mesh defaults to false.
        putDataMapReq.getDataMap().putBoolean("pref_auto_mesh", sharedPref.getBoolean("pref_auto_mesh", true));
        putDataMapReq.getDataMap().putBoolean("pref_enable_mesh", sharedPref.getBoolean("pref_enable_mesh", false));

        PutDataRequest putDataReq = putDataMapReq.asPutDataRequest();
        // Marked urgent so the item is sent without the usual batching delay.
        putDataReq.setUrgent();
        // await blocks this worker thread until the put finishes. Its result is not examined.
        Wearable.DataApi.putDataItem(googleApiClient, putDataReq).await();
    }
}
