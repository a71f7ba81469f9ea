/*
 * Performs the same /home wearable data item sync as WearableJobIntentService, but as an
 * IntentService started in the foreground. requestSync starts it through
 * ContextCompat.startForegroundService. On Android O and later, onCreate creates a notification
 * channel and calls startForeground, which the platform requires soon after such a start.
 * onHandleIntent handles queued intents one at a time on its worker thread: it connects with a
 * blocking call, syncs on success and disconnects. The IntentService stops itself when the queue
 * is empty.
 */
package com.melmelio.smart.control.cloud;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Build;
import android.preference.PreferenceManager;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.melmelio.core.SingletonApplication;
import com.melmelio.core.db.DatabaseHelper;
import com.melmelio.core.db.SelectionBuilder;
import com.melmelio.core.model.Mesh;
import com.melmelio.core.util.RoomUtils;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.wearable.DataMap;
import com.google.android.gms.wearable.PutDataMapRequest;
import com.google.android.gms.wearable.PutDataRequest;
import com.google.android.gms.wearable.Wearable;

import java.util.ArrayList;

public class WearableService extends IntentService {

    public WearableService() {
        // The class name becomes the worker thread's name.
        super(WearableService.class.getName());
    }

    @Override
    public void onCreate()
    {
        super.onCreate();

        // Below O no foreground notification is posted. startForegroundService there behaves like
        // a plain startService.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String CHANNEL_ID = "com.chacon.mychacon";

            // IMPORTANCE_NONE keeps the channel's notifications from being shown, while still
            // giving startForeground a valid channel.
            NotificationChannel chan = new NotificationChannel(CHANNEL_ID, "SmartCONTROL", NotificationManager.IMPORTANCE_NONE);
            NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            manager.createNotificationChannel(chan);

            NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, CHANNEL_ID);
            Notification notification = notificationBuilder.setOngoing(true)
                    .setContentTitle("App is running in background")
                    .setPriority(NotificationCompat.PRIORITY_MIN)
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .build();
            // Must follow a startForegroundService start on O and later, or the system stops the
            // app. The value 2 is this service's notification id.
            startForeground(2, notification);
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        GoogleApiClient mGoogleApiClient = new GoogleApiClient.Builder(this).addApi(Wearable.API).build();
        // Safe to block because onHandleIntent runs off the main thread. On failure the sync is
        // skipped, but the client is still disconnected.
        ConnectionResult connectionResult = mGoogleApiClient.blockingConnect();

        if (connectionResult.isSuccess()) {
            onPerformSync(mGoogleApiClient);
        }
        mGoogleApiClient.disconnect();
    }

    public static void requestSync(Context context) {
        // Each call queues another intent. Repeated requests therefore run full syncs back to
        // back, each one replacing the /home item.
        ContextCompat.startForegroundService(context, new Intent(context, WearableService.class));
    }

    protected void onPerformSync(GoogleApiClient googleApiClient) {

        PutDataMapRequest putDataMapReq = PutDataMapRequest.create("/home");

        /*
         * Fill DataMap with Devices
         */
        ArrayList<DataMap> deviceDataMap = new ArrayList<>();
        final DatabaseHelper databaseHelper = DatabaseHelper.getInstance(SingletonApplication.INSTANCE.getApplicationContext());
        // Reads every device row with no filter, so the wearable always receives the whole table.
        Cursor deviceList = databaseHelper.query("devices", new String[] { "uuid",
                "friendlyName", "modelName",
                "displayName", "room"}, null, null, null);
        while (deviceList.moveToNext()) {
            DataMap deviceMap = new DataMap();

            deviceMap.putString("uuid", deviceList.getString(deviceList.getColumnIndex("uuid")));
            deviceMap.putString("friendlyName", deviceList.getString(deviceList.getColumnIndex("friendlyName")));
            deviceMap.putString("modelName", deviceList.getString(deviceList.getColumnIndex("modelName")));
            deviceMap.putString("displayName", deviceList.getString(deviceList.getColumnIndex("displayName")));
            deviceMap.putString("room", deviceList.getString(deviceList.getColumnIndex("room")));
            // roomAddress is derived from the same room column through RoomUtils, so both the name
            // and the address are sent.
            deviceMap.putInt("roomAddress", RoomUtils.getRoomAddress(this, deviceList.getString(deviceList.getColumnIndex("room"))));

            deviceDataMap.add(deviceMap);
        }
        deviceList.close();
        putDataMapReq.getDataMap().putDataMapArrayList("devices", deviceDataMap);

        /*
         * Fill DataMap with Groups
         */

        ArrayList<DataMap> groupDataMap = new ArrayList<>();

        Cursor groupList = databaseHelper.query("groups", new String[] { "uuid",
                "displayName", "address"}, null, null, null);
        while (groupList.moveToNext()) {
            DataMap groupMap = new DataMap();

            groupMap.putString("uuid", groupList.getString(groupList.getColumnIndex("uuid")));
            groupMap.putString("displayName", groupList.getString(groupList.getColumnIndex("displayName")));
            // The group address is read as an int and sent as groupAddress.
            groupMap.putInt("groupAddress", groupList.getInt(groupList.getColumnIndex("address")));

            ArrayList<String> groupedDevices = new ArrayList<>();
            final String[] devicesColumns = new String[] { "device_uuid" };
            // One devices_groups query per group, matching group_uuid with LIKE against this
            // group's uuid. Members go into deviceUuids, which is empty when none match.
            SelectionBuilder gDL = new SelectionBuilder().where("group_uuid LIKE ?", groupList.getString(groupList.getColumnIndex("uuid")));
            Cursor deviceGroupList = databaseHelper.query("devices_groups", devicesColumns, gDL.getSelection(), gDL.getSelectionArgs(), null);

            while (deviceGroupList.moveToNext()) {
                groupedDevices.add(deviceGroupList.getString(deviceGroupList.getColumnIndex("device_uuid")));
            }
            deviceGroupList.close();

            groupMap.putStringArrayList("deviceUuids", groupedDevices);

            groupDataMap.add(groupMap);
        }
        groupList.close();
        // Closed after all cursors are done. Only preferences are read afterwards.
        databaseHelper.close();
        putDataMapReq.getDataMap().putDataMapArrayList("groups", groupDataMap);

        /*
         * Mesh Credentials
         */
        SharedPreferences meshCfg = getSharedPreferences(Mesh.PREFS_NAME, 0);
        putDataMapReq.getDataMap().putString("meshName", meshCfg.getString("mesh_name", null));
        putDataMapReq.getDataMap().putString("meshPassword", meshCfg.getString("mesh_password", null));
        // Values missing from the mesh preferences are put as null.
        putDataMapReq.getDataMap().putString("longTermKey", meshCfg.getString("long_term_key", null));

        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        // When never set, auto mesh defaults to true and enabled mesh defaults to false.
        putDataMapReq.getDataMap().putBoolean("pref_auto_mesh", sharedPref.getBoolean("pref_auto_mesh", true));
        putDataMapReq.getDataMap().putBoolean("pref_enable_mesh", sharedPref.getBoolean("pref_enable_mesh", false));

        PutDataRequest putDataReq = putDataMapReq.asPutDataRequest();
        putDataReq.setUrgent();
        // Urgent put. await blocks the worker thread until the put finishes, and the result is not
        // checked.
        Wearable.DataApi.putDataItem(googleApiClient, putDataReq).await();
    }
}
