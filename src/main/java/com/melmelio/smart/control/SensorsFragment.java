/*
 * Shows installed sensors from the local devices table, grouped under room headers, and updates
 * them from live scan results. requery rebuilds the list from the database. It reuses each device
 * known to DeviceManager or creates one from its model descriptor, and inserts a room name before
 * the first sensor of that room. While the fragment is resumed, onScan updates the matching item,
 * writes changed firmware versions to the database and stores battery levels. Broadcasts either
 * trigger a requery or a redraw. When a listed sensor is a Wi-Fi device, cloud access is switched
 * on and a connection checker is scheduled on a Timer that onPause cancels.
 */
package com.melmelio.smart.control;

import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.melmelio.core.DeviceManager;
import com.melmelio.core.DeviceScanner;
import com.melmelio.core.SingletonApplication;
import com.melmelio.core.application.AwoxActivity;
import com.melmelio.core.bluetooth.AdvertisingPacket;
import com.melmelio.core.bluetooth.ManufacturerSpecificData;
import com.melmelio.core.db.DatabaseHelper;
import com.melmelio.core.db.SelectionBuilder;
import com.melmelio.core.model.Device;
import com.melmelio.core.model.DeviceItem;
import com.melmelio.core.model.devices.DeviceDescriptor;
import com.melmelio.core.snackbar.SnackbarCallbackManager;
import com.melmelio.core.util.OnSingleClickListener;
import com.melmelio.smart.control.common.Log;
import com.melmelio.smart.control.util.DeviceUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;

public class SensorsFragment extends Fragment implements DeviceScanner.OnScanListener,
        AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {
    private static int LAYOUT_ID = R.layout.fragment_sensors;

    private DeviceScanner mScanner;
    private ListView mListView;
    private SensorsFragmentAdapter mAdapter;
    /**
     * Shared database helper, fetched with the application context and closed in onDestroy.
     */
    private DatabaseHelper mHelper;
    private SnackbarCallbackManager mSnackbarManager;

    /**
     * Created lazily in requery and reused across requeries until onPause cancels it and drops it.
     */
    Timer l4hConnexionCheckTaskTimer;
    L4HConnectionChecker l4hConnexionChecktask;
    /**
     * Set by requery once a Wi-Fi sensor is listed and never cleared in this class. While true,
     * onResume shows the snackbar and checks internet access.
     */
    boolean checkL4HProvision = false;

    /**
     * Used only through singleClickAllowed(), to decide whether the add menu action may run.
     */
    private OnSingleClickListener mSingleClick = new OnSingleClickListener() {
        @Override
        public void onSingleClick(View v) {

        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        getActivity();
        mHelper = DatabaseHelper.getInstance(SingletonApplication.INSTANCE.getApplicationContext());
        mScanner = DeviceScanner.getInstance();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(LAYOUT_ID, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mListView = (ListView) view.findViewById(android.R.id.list);
        mListView.setEmptyView(view.findViewById(android.R.id.empty));
        // The snackbar manager is borrowed from the host, so the host must be an AwoxActivity.
        mSnackbarManager = ((AwoxActivity)getActivity()).mSnackbarManager;
        CoordinatorLayout coordinatorLayout = (CoordinatorLayout) view.findViewById(R.id.coordinatorLayout);
        mSnackbarManager.setParent(coordinatorLayout);
        mSnackbarManager.reset();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The adapter is built here, but it is only filled in onResume through requery, which runs
        // after this method.
        mAdapter = new SensorsFragmentAdapter(getActivity());

        mListView.setOnItemClickListener(this);
        mListView.setOnItemLongClickListener(this);
        mListView.setAdapter(mAdapter);

        IntentFilter filter = new IntentFilter("com.melmelio.smart.control.action.DATA_CHANGED");
        // Registered on the activity and unregistered in onDestroyView, so it lasts as long as the
        // fragment's view.
        getActivity().registerReceiver(mReceiver, filter);
    }

    @Override
    public void onResume() {
        super.onResume();

        // The local receiver listens for the application class name used as the action. It is
        // unregistered in onPause.
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(mReceiverLocal, new IntentFilter(SmartControlApplication.class.getName()));
        mScanner.registerOnScanListener(this);
        requery();

        if(mAdapter!=null && mListView!=null ) {
            // Disables each visible child at index i whose adapter item at i is a DeviceItem; room
            // header rows stay enabled.
            for (int i = 0; i < mAdapter.getCount(); i++) {
                if (mListView.getChildAt(i) != null &&
                        mListView.getItemAtPosition(i) != null &&
                        mListView.getItemAtPosition(i) instanceof DeviceItem) {
                    mListView.getChildAt(i).setEnabled(false);
                }
            }
        }

        // Reads the flag that requery, including the call just above, may have set.
        if(checkL4HProvision){
            mSnackbarManager.show();
            mSnackbarManager.checkInternetAccess(checkL4HProvision);
        }
    }

    @Override
    public void onPause() {
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(mReceiverLocal);
        super.onPause();
        mScanner.unregisterOnScanListener(this);
        mSnackbarManager.reset();

        // The timer and the task are both cancelled and nulled, so the next requery schedules a
        // fresh checker.
        if (l4hConnexionCheckTaskTimer != null) {
            l4hConnexionCheckTaskTimer.cancel();
            l4hConnexionCheckTaskTimer = null;
        }
        if (l4hConnexionChecktask != null) {
            l4hConnexionChecktask.cancel();
            l4hConnexionChecktask = null;
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        getActivity().unregisterReceiver(mReceiver);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mHelper.close();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.menu_help_add, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.help:
                showHelp();
                return true;
            case R.id.add:
                // If a click is not allowed, the break falls through to the superclass handler.
                if (!mSingleClick.singleClickAllowed()) break;

                Intent intent = new Intent(getActivity(), SensorScannerActivity.class);
                // The scanner is started from the activity with request code 2, so its result goes
                // to the activity's onActivityResult.
                getActivity().startActivityForResult(intent, 2);

                return true;
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onScanStarted(DeviceScanner scanner) {
    }

    @Override
    public void onScan(DeviceScanner scanner, Device device) {
        // Only sensors already in the list are updated; scan results for any other device are
        // ignored.
        DeviceItem deviceItem = getDeviceItem(device);
        if (deviceItem == null) return;

        AdvertisingPacket advertisingPacket = null;

        if (device.scanRecord == null) {
            Log.e(getClass().getName(), "onScan() scanRecord is null for device = " + device.toString());
        }else {
            // 0xFF is the Bluetooth advertising data type for manufacturer-specific data, which
            // ManufacturerSpecificData then reads.
            advertisingPacket = AdvertisingPacket.from(device.scanRecord, (byte) 0xFF);
        }

        if (advertisingPacket != null) {

            // The stored firmware version is read and passed to the decoder along with the
            // advertisement. A database write happens only when the two differ: for example,
            // stored "1.2" and decoded "1.3" gives an update, while equal values give none.
            // TextUtils.equals also handles nulls.
            String[] projection = new String[]{"version"};

            SelectionBuilder builderFrm = new SelectionBuilder().where("uuid"
                    + " LIKE ?", device.uuid);
            Cursor cursorFrm = mHelper.query("devices", projection,
                    builderFrm.getSelection(),
                    builderFrm.getSelectionArgs(), null);

            // If no row matches the uuid, nothing is written.
            if (cursorFrm.moveToFirst()) {
                String previousFirmwareVersion = cursorFrm.getString(cursorFrm.getColumnIndex("version"));
                boolean isPlugLegacy = DeviceUtils.isPlugLegacy(device.modelName);
                String firmwareVersion = ManufacturerSpecificData.getFirmwareVersion(advertisingPacket.data, isPlugLegacy, previousFirmwareVersion);

                if (!TextUtils.equals(previousFirmwareVersion, firmwareVersion)) {
                    ContentValues values = new ContentValues();
                    values.put("version", firmwareVersion);
                    mHelper.update("devices", values, builderFrm.getSelection(), builderFrm.getSelectionArgs());
                }
            }
            cursorFrm.close();
        }

        // The scanned device replaces the item's device and is marked as linked by scan.
        deviceItem.device = device;
        deviceItem.device.setLinkedByScan(true);
        if (advertisingPacket != null) {
            // The decoder returns -1 when it has no value. That value and any level above 100 are
            // ignored, so 87 is stored but 150 is not.
            int batteryLevel = ManufacturerSpecificData.getBatteryLevel(advertisingPacket.data, -1);
            if (batteryLevel != -1 && batteryLevel <= 100) {
                deviceItem.device.setBatteryLevel(batteryLevel);
            }
        }
        // A full redraw shows the new device state and battery level.
        mAdapter.notifyDataSetChanged();
    }


    @Override
    public void onScanFinished(DeviceScanner scanner) {
    }

    /**
     * Linear search by uuid that skips room header entries and returns the first match, or null
     * when there is none.
     */
    private DeviceItem getDeviceItem(Device device) {
        for (int i = 0; i < mAdapter.getCount(); i++) {
            Object object = mAdapter.getItem(i);
            if (object instanceof DeviceItem) {
                DeviceItem deviceItem = (DeviceItem) object;
                if (deviceItem.device.uuid.equals(device.uuid)) {
                    return deviceItem;
                }
            }
        }
        return null;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The history screen receives the device, its display name, its uuid and the state text
        // the row is showing right now.
        DeviceItem deviceItem = (DeviceItem) mAdapter.getItem(position);
        if (deviceItem != null) {
            Intent intent = new Intent(getActivity(), HistoryActivity.class);
            intent.putExtra("device", deviceItem.device);
            // The view holder is read from the row's tag.
            SensorsFragmentAdapter.SensorViewHolder holder = (SensorsFragmentAdapter.SensorViewHolder) view.getTag();
            intent.putExtra("device_name", deviceItem.displayName);
            intent.putExtra("current_state", holder.stateLabel.getText());
            intent.putExtra("device_uuid", deviceItem.device.uuid);

            startActivity(intent);
        }
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        // A null item still opens the settings screen, only without the item extra.
        DeviceItem item = (DeviceItem) mAdapter.getItem(position);
        Intent intent = new Intent(getActivity(), DeviceSettingsActivity.class);

        if (item != null) {
            intent.putExtra("item", item);
        }

        startActivity(intent);

        return true;
    }

    private void showHelp() {
        View messageView = View.inflate(getActivity(), R.layout.dialog_sensor_help, null);
        new AlertDialog
                .Builder(getActivity())
                .setTitle(R.string.help)
                .setView(messageView)
                .show();
    }

    /**
     * Rebuilds the list from the database. A firmware version that changed in memory is queued and
     * written only after the cursor is closed.
     */
    private void requery() {
        mAdapter.clear();

        String[] projection = new String[]{"uuid", "friendlyName",
                "modelName", "displayName", "macAddress",
                "room", "image", "hardwareVersion",
                "version"};

        List<Device> toUpdate = new ArrayList<>();

        // Keeps rows whose modelName contains "Sns". Sorting by room then display name, both
        // case-insensitive, groups the rows so each room header comes before all of that room's
        // sensors.
        String[] selectionArgs = new String[]{"%Sns%"};
        Cursor cursor = mHelper.query("devices", projection,
                "modelName LIKE ?",
                selectionArgs,
                "room COLLATE NOCASE ASC, displayName COLLATE NOCASE ASC");

        while (cursor.moveToNext()) {
            String uuid = cursor.getString(cursor.getColumnIndex("uuid"));
            Device device = DeviceManager.getInstance().getDeviceByUUID(uuid);
            // A device missing from DeviceManager is built from its model's descriptor and
            // registered, so later lookups by uuid return this object.
            if (device == null) {
                String modelName = cursor.getString(cursor.getColumnIndex("modelName"));
                String friendlyName = cursor.getString(cursor.getColumnIndex("friendlyName"));
                device = DeviceDescriptor.getDeviceDescriptor(modelName).getNewDevice();
                device.setUuid(uuid);
                device.setFriendlyName(friendlyName);

                DeviceManager.getInstance().putDevice(device.uuid, device);
            } else {
                String previousVersion = cursor.getString(cursor.getColumnIndex("version"));
                String data = device.firmwareVersion;
                // Only a non-null in-memory version that differs from the stored one is queued for
                // writing.
                if (data != null && !data.equals(previousVersion)) {
                    device.firmwareVersion = data;
                    toUpdate.add(device);
                }
            }

            String hardwareVersion = cursor.getString(cursor.getColumnIndex("hardwareVersion"));
            // A non-empty hardware version from the database overrides the device's value.
            if (!TextUtils.isEmpty(hardwareVersion)) {
                device.hardwareVersion = hardwareVersion;
            }

            DeviceItem item = new DeviceItem(device);
            item.displayName = cursor.getString(cursor.getColumnIndex("displayName"));
            item.room = cursor.getString(cursor.getColumnIndex("room"));
            item.image = cursor.getString(cursor.getColumnIndex("image"));

            // The room name is added once as a header entry. For example, rooms Hall, Hall,
            // Kitchen give Hall, sensor, sensor, Kitchen, sensor.
            if (mAdapter.getPosition(item.room) == -1) {
                mAdapter.add(item.room);
            }
            mAdapter.add(item);

            // Each Wi-Fi device sets the flag and triggers an internet access check.
            if(device.isWifiDevice()){
                checkL4HProvision = true;
                mSnackbarManager.checkInternetAccess(true);
            }
        }
        cursor.close();

        if (checkL4HProvision) {
            // The checker is scheduled only if the gateware scanner has not already checked L4H
            // provisioning. The timer is reused, a new task is created each time, and the gateware
            // scan is started before scheduling.
            DeviceScanner.getInstance().getGatewareScanner().setCloudNeeded(true);
            if (!DeviceScanner.getInstance().getGatewareScanner().hasCheckedL4HProvision()) {
                // schedule L4H connexion checker
                if (l4hConnexionCheckTaskTimer == null) {
                    l4hConnexionCheckTaskTimer = new Timer();
                }
                l4hConnexionChecktask = new L4HConnectionChecker(SmartControlApplication.getCloudType(), l4hConnexionCheckTaskTimer);
                DeviceScanner.getInstance().startGatewareScan();

                l4hConnexionChecktask.schedule(l4hConnexionCheckTaskTimer, L4HConnectionChecker.DELAY_BETWEEN_CHECK);
            }
        }

        // update version in DB once the cursor is closed
        for (Device device : toUpdate) {
            // One update per queued device, matched by uuid under LIKE.
            ContentValues values = new ContentValues();
            values.put("version", device.firmwareVersion);
            SelectionBuilder builderFrm = new SelectionBuilder().where("uuid"
                    + " LIKE ?", device.uuid);
            mHelper.update("devices", values, builderFrm.getSelection(), builderFrm.getSelectionArgs());
        }
    }

    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only changes to the devices table trigger a rebuild.
            if ("devices".equals(intent.getStringExtra("TABLE_NAME"))) {
                requery();
            }
        }
    };

    private final BroadcastReceiver mReceiverLocal = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (mAdapter != null) {
                // A SENSOR_STATE extra always redraws, while a DEVICE extra redraws only when that
                // device is a sensor.
                if (intent.hasExtra("SENSOR_STATE")) {
                    mAdapter.notifyDataSetChanged();
                } else if (intent.hasExtra("DEVICE")) {
                    Device devConnected = intent.getParcelableExtra("DEVICE");
                    if (devConnected.isSensor())
                        mAdapter.notifyDataSetChanged();
                }
            }
        }
    };
}
