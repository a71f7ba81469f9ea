/*
 * Shows the devices to update as a list grouped under room headers, lets the user start one bulk
 * firmware update, and mirrors its progress row by row. onCreate fills the adapter from the
 * device-to-name map in the launching intent, then merges scan state from DeviceManager. While in
 * the foreground, a local scanner receiver keeps rows and the start button current until updates
 * begin. Starting may first warn about alarms, then stops scanning, detaches that receiver and
 * hands every listed device to UpdateAllService. Progress broadcasts from the update services
 * drive updateProgressBar, and each finished device is written to the database and its uuid added
 * to the activity result.
 */
package com.melmelio.smart.control;

import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.melmelio.core.DeviceManager;
import com.melmelio.core.DeviceScanner;
import com.melmelio.core.SingletonApplication;
import com.melmelio.core.db.DatabaseHelper;
import com.melmelio.core.db.SelectionBuilder;
import com.melmelio.core.model.Device;
import com.melmelio.core.model.DeviceItem;
import com.melmelio.core.util.HardwareUtils;
import com.melmelio.core.util.RoomUtils;
import com.melmelio.smart.control.ota.FirmwareInfo;
import com.melmelio.smart.control.ota.MeshOTAService;
import com.melmelio.smart.control.ota.RevogiService;
import com.melmelio.smart.control.ota.UpdateAllService;
import com.melmelio.smart.control.util.DeviceUtils;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

public class UpdateAllActivityBase extends ToolbarActivity implements View.OnClickListener {


    /**
     * Scanner names returned by onRegisterScanner.
     */
    private static final String[] SCANNERS = { "BLE_SCANNER"};


    /**
     * Key of the HashMap<Device, String> read in onCreate; the same key carries the device list to
     * UpdateAllService in startUpdateAll.
     */
    public static final String EXTRA_DEVICES = "DEVICES";
    /**
     * Key of the result extra holding the uuids of devices whose update finished.
     */
    public static final String EXTRA_UPDATES = "UPDATES";
    /**
     * Inflated by setContentView; it is not final, so assigning it before the activity is created
     * changes the layout used.
     */
    public static int LAYOUT_ID = R.layout.activity_update_all;


    /**
     * Maps each device to the label shown in its row; its key set seeds the adapter.
     */
    private HashMap<Device, String> mDevices;
    private Button mStartButton;
    private RecyclerView mRecyclerView;
    private UpdateAllListAdapter mUpdateAllListAdapter;
    private Intent mService;
    /**
     * True between the PROGRESS_STARTED and PROGRESS_FINISHED broadcasts; while set, hardware back
     * is ignored and the toolbar back button asks for confirmation.
     */
    private boolean mStarted = false;
    /**
     * Uuids of devices that reached state -5, in completion order; returned as EXTRA_UPDATES and
     * counted in the final dialog.
     */
    private ArrayList<String> mUuids = new ArrayList<>();
    /**
     * The pairing help dialog and the uuid it was opened for, so the scanner receiver can close it
     * once that switch becomes reachable.
     */
    private AlertDialog mAlertDialog;
    private String mUuidHelpPairing;

    /**
     * Registered in onCreate for the three update service filters. UpdateAllService.FILTER
     * broadcasts carry overall start or finish as a PROGRESS string; any other action is read as
     * per-device progress with address, state and an int PROGRESS.
     */
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, final Intent intent) {

            if (intent.getAction().equals(UpdateAllService.FILTER)) {

                // Here PROGRESS is a string, while per-device broadcasts below carry it as an int
                // under the same key.
                String action = intent.getStringExtra("PROGRESS");

                if (action.equals("PROGRESS_STARTED")) {
                    mStarted = true;
                } else if (action.equals("PROGRESS_FINISHED")) {
                    mStarted = false;
                    // Skips the dialog when the activity is already closing; otherwise confirming
                    // the dialog closes the screen, with the result already set by earlier
                    // completions.
                    if (!isFinishing())
                        new AlertDialog.Builder(UpdateAllActivityBase.this)
                                .setMessage(mUuids.isEmpty() ? getString(R.string.pop_up_update_all_finished_zero) : getResources().getQuantityString(R.plurals.pop_up_update_all_finished, mUuids.size(), mUuids.size()))
                                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        finish();
                                    }
                                })
                                .setCancelable(false)
                                .show();
                }

            } else {

                String address = intent.getStringExtra("DEVICE_ADDRESS");
                int state = intent.getIntExtra("STATE", 0);

                int progress = intent.getIntExtra("PROGRESS", 0);
                // The row is updated first; for state -5 this also writes the database.
                mUpdateAllListAdapter.updateProgressBar(address, state, progress);

                // -5: update finished
                if (state == -5) {
                    // The result is set again on every completion, so the caller receives all
                    // uuids finished so far even if the screen closes mid-run.
                    mUuids.add(HardwareUtils.getUuid(address));
                    Intent data = new Intent();
                    data.putStringArrayListExtra(EXTRA_UPDATES, mUuids);
                    UpdateAllActivityBase.super.setResult(RESULT_OK, data);
                }

            }

        }
    };

    /**
     * Scan results arrive through LocalBroadcastManager while the activity is resumed. Only
     * devices already listed are considered, and a row is replaced only when reachability changes:
     * scanned state for mesh devices, or validity for any device.
     */
    private final BroadcastReceiver mReceiverScanner = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            Device device = intent.getParcelableExtra("DEVICE");

            // The adapter is created in onCreate; broadcasts before that are ignored.
            if (mUpdateAllListAdapter == null)
                return;

            for (Device d : mUpdateAllListAdapter.getDeviceItems()) {

                if (!d.equals(device))
                    continue;

                // Example: a listed mesh device reported with the same validity but now scanned is
                // replaced; one with unchanged flags is left as is.
                if ((DeviceUtils.isMeshDevice(device) && d.isScanned() != device.isScanned()) || d.isValid() != device.isValid()) {

                    device = device.clone();
                    mUpdateAllListAdapter.update(device);

                    // Closes the pairing help only when it was opened for this same switch.
                    if(DeviceUtils.isSwitch(device) && mAlertDialog!=null && mAlertDialog.isShowing() && device.uuid.equals(mUuidHelpPairing)) {
                        mAlertDialog.dismiss();
                    }

                    // A reachability change can enable or disable the start button.
                    checkDeviceAvailable();

                }

                // Devices are matched by equals, so only the first matching row is handled.
                break;
            }

        }
    };

    /**
     * Target firmware version for mesh devices, used as the release note title, as the target in
     * checkAlarmRemoved and as the version stored by updateDatabase; here it returns an empty
     * string, so updateDatabase stores no version for mesh devices.
     */
    public String smartLedRxVersion(){

        return "";
    }

    @Override
    protected void setContentView() {
        setContentView(LAYOUT_ID);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        entryPointNeeded = true;

        isOTA = true;

        // The launching intent must carry EXTRA_DEVICES as a HashMap<Device, String>; the cast is
        // unchecked.
        mDevices = (HashMap<Device, String>) getIntent().getExtras().get(EXTRA_DEVICES);

        mUpdateAllListAdapter = new UpdateAllListAdapter(this);

        mStartButton = (Button) findViewById(R.id.start_all_updates);
        mStartButton.setOnClickListener(this);

        mRecyclerView = (RecyclerView) findViewById(R.id.list_updatable_devices);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        mRecyclerView.setLayoutManager(layoutManager);
        mRecyclerView.setHasFixedSize(true);
        mRecyclerView.setAdapter(mUpdateAllListAdapter);

        mToolbar.setNavigationIcon(R.drawable.ic_arrow_back);

        // Finishing leads to onDestroy, which stops the update service, so while updates run the
        // user confirms before leaving.
        mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if (mStarted) {
                    new AlertDialog.Builder(UpdateAllActivityBase.this)
                            .setMessage(getString(R.string.pop_up_update_all_in_progress))
                            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    finish();
                                }
                            })
                            .setNegativeButton(android.R.string.cancel, null)
                            .setCancelable(false)
                            .show();
                } else {
                    finish();
                }

            }
        });

        // With an empty map the list stays empty and checkDeviceAvailable is not called, so the
        // start button keeps its layout state.
        if (!mDevices.isEmpty()) {
            mUpdateAllListAdapter.addAll(new ArrayList<>(mDevices.keySet()));

            refreshWithDeviceManager();
        }

        // One receiver is registered for three filters; the single unregisterReceiver in onDestroy
        // removes all of them.
        registerReceiver(mReceiver, new IntentFilter(MeshOTAService.FILTER));
        registerReceiver(mReceiver, new IntentFilter(RevogiService.FILTER));
        registerReceiver(mReceiver, new IntentFilter(UpdateAllService.FILTER));

    }

    @Override
    public void onResume() {
        super.onResume();

        // Scan results are only followed while in the foreground; startUpdateAll also detaches
        // this receiver.
        LocalBroadcastManager.getInstance(this).registerReceiver(mReceiverScanner, new IntentFilter(SmartControlApplication.class.getName()));
    }

    @Override
    public void onPause() {
        super.onPause();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mReceiverScanner);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        unregisterReceiver(mReceiver);

        // mService is set only by startUpdateAll, so closing the screen stops a bulk update it
        // started.
        if (mService != null) {
            stopService(mService);
        }
    }

    @Override
    public void onBackPressed() {
        // Hardware back is ignored during updates; only the toolbar button offers a confirmed
        // exit.
        if (mStarted) return;
        super.onBackPressed();
    }

    @Override
    public String[] onRegisterScanner(){
        return SCANNERS;
    }

    /*
        Adapters & Views Holders
     */

    private class RoomViewHolder extends RecyclerView.ViewHolder {

        private TextView displayName;

        RoomViewHolder(View itemView) {
            super(itemView);
            displayName = (TextView) itemView.findViewById(R.id.password);
            // Room headers reuse a layout with a check box that is not used here.
            itemView.findViewById(R.id.check_box).setVisibility(View.GONE);
        }
    }

    private class DeviceViewHolder extends RecyclerView.ViewHolder {

        private ImageView icon;
        private TextView text1;
        private TextView text2;
        /**
         * Device bound to this row, read by onClick to learn which device was tapped.
         */
        private Device device;
        /**
         * Pairing help icon, shown only on unreachable switch rows.
         */
        private ImageView helper;

        DeviceViewHolder(View itemView) {
            super(itemView);
            icon = (ImageView) itemView.findViewById(R.id.icon);
            text1 = (TextView) itemView.findViewById(R.id.name);
            text2 = (TextView) itemView.findViewById(R.id.detail);

            helper = (ImageView) itemView.findViewById(R.id.help_pairing);

        }
    }

    /**
     * Flat list mixing String room headers and Device rows, so an index in mItems is the adapter
     * position; the item's class decides the view type.
     */
    private class UpdateAllListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        /**
         * Returned by getPosition when no listed device has the address.
         */
        public int UNKNOWN_POSITION = -1;

        private ArrayList<Object> mItems = new ArrayList<>();
        private LayoutInflater mInflater;

        public UpdateAllListAdapter(Context context) {
            mInflater = LayoutInflater.from(context);
        }

        public void remove(Device device) {
            mItems.remove(device);
        }

        public boolean contains(Object o) {
            return mItems.contains(o);
        }


        public Object getItem(int position) {
            return mItems.get(position);
        }

        /**
         * Builds a new list of only the devices, in display order, skipping headers.
         */
        ArrayList<Device> getDeviceItems() {
            ArrayList<Device> devices = new ArrayList<>();

            for (Object object : mItems) {
                if (object instanceof Device)
                    devices.add((Device) object);
            }

            return devices;
        }

        /**
         * Entries are sorted by room, then by display name, ignoring case. Display names must be
         * non-null or the comparison throws; a device without a room gets no header. For example,
         * Kitchen/A, Bedroom/C and Bedroom/B give ["Bedroom", B, C, "Kitchen", A]. Sorting keeps each room's devices together, so each
         * header is added once.
         */
        void addAll(List<Device> items) {

            mItems.clear();

            ArrayList<DeviceItem> devices = new ArrayList<>();

            for (Device device : items) {
                DeviceItem item = new DeviceItem(device);
                item.displayName = UpdateAllActivityBase.getDisplayName(UpdateAllActivityBase.this, device);
                item.room = RoomUtils.getRoomName(UpdateAllActivityBase.this, device);
                devices.add(item);
            }

            Collections.sort(devices, new Comparator<DeviceItem>() {
                @Override
                public int compare(DeviceItem o1, DeviceItem o2) {
                    // When either room is null the rooms count as equal and only names decide the
                    // order.
                    int c = o1.room != null && o2.room != null ? o1.room.compareToIgnoreCase(o2.room) : 0;
                    return c == 0 ? o1.displayName.compareToIgnoreCase(o2.displayName) : c;
                }
            });

            for (DeviceItem deviceItem : devices) {

                if (deviceItem.room != null && !contains(deviceItem.room))
                    mItems.add(deviceItem.room);

                mItems.add(deviceItem.device);

            }

        }

        /**
         * Finds the entry by equals and replaces it, so the new object must equal a device already
         * listed.
         */
        void update(Device device) {
            int position = mItems.indexOf(device);
            mItems.set(position, device);
            notifyItemChanged(position);
        }

        /**
         * Reflects one device's update state in its row. When the row has no view holder, such as
         * when scrolled off screen, nothing is drawn, but a -5 state still writes the database;
         * the row is then drawn by onBindViewHolder from the device's reachability.
         */
        void updateProgressBar(String address, int state, int progress) {

            // An address not in the list gives UNKNOWN_POSITION; it is reported to Crashlytics and
            // ignored.
            int position = getPosition(address);

            if(position == UNKNOWN_POSITION){
                FirebaseCrashlytics.getInstance().recordException(new NullPointerException("APP_CAUGHT_EXCEPTION_POSITION_NOT_FOUND"));
                return;
            }

            if(mRecyclerView == null){
                FirebaseCrashlytics.getInstance().recordException(new NullPointerException("APP_CAUGHT_EXCEPTION_NULL_mRecyclerView"));
                return;
            }

            // findViewHolderForAdapterPosition returns null for positions not currently laid out.
            if(((DeviceViewHolder)mRecyclerView.findViewHolderForAdapterPosition(position)) ==null){
                FirebaseCrashlytics.getInstance().recordException(new NullPointerException("APP_CAUGHT_EXCEPTION_NULL_DeviceViewHolder"));
                if (state == -5)
                    UpdateAllActivityBase.this.updateDatabase((Device) getItem(position));
                return;
            }

            View itemView = ((DeviceViewHolder) mRecyclerView.findViewHolderForAdapterPosition(position)).itemView;
            if(itemView==null){
                FirebaseCrashlytics.getInstance().recordException(new NullPointerException("APP_CAUGHT_EXCEPTION_NULL_itemView"));
                return;
            }

            TextView text2 = (TextView) itemView.findViewById(R.id.detail);

            LinearLayout layout_progress = (LinearLayout) ((DeviceViewHolder) mRecyclerView.findViewHolderForAdapterPosition(position)).itemView.findViewById(R.id.layout_progress);
            TextView percentage = (TextView) ((DeviceViewHolder) mRecyclerView.findViewHolderForAdapterPosition(position)).itemView.findViewById(R.id.percentage);
            ProgressBar progressBar = (ProgressBar) ((DeviceViewHolder) mRecyclerView.findViewHolderForAdapterPosition(position)).itemView.findViewById(R.id.progress_bar);

            // -5: finished, -1: connecting, -2: starting, -3: aborted, otherwise in progress
            switch (state) {
                case -5:
                    layout_progress.setVisibility(View.GONE);
                    text2.setVisibility(View.VISIBLE);
                    text2.setText(R.string.firmware_update_completed);
                    Device device = (Device) getItem(position);
                    UpdateAllActivityBase.this.updateDatabase(device);
                    break;
                case -1:
                    layout_progress.setVisibility(View.GONE);
                    text2.setVisibility(View.VISIBLE);
                    text2.setText(R.string.dfu_connecting);
                    break;
                case -2:
                    layout_progress.setVisibility(View.GONE);
                    text2.setVisibility(View.VISIBLE);
                    text2.setText(R.string.dfu_starting);
                    break;
                case -3:
                    layout_progress.setVisibility(View.GONE);
                    text2.setVisibility(View.VISIBLE);
                    text2.setText(R.string.dfu_aborted);
                    break;
                default:
                    text2.setVisibility(View.GONE);
                    layout_progress.setVisibility(View.VISIBLE);
                    // The value is shown unchanged: progress 42 gives "42%" and a bar set to 42.
                    percentage.setText(progress + "%");
                    progressBar.setIndeterminate(false);
                    progressBar.setProgress(progress);
                    break;
            }
        }

        /**
         * Returns the index of the first device whose hardwareAddress equals the given address;
         * the address must be non-null, since equals is called on it.
         */
        int getPosition(String address) {
            int position = UNKNOWN_POSITION;
            for (Object object : mItems) {
                if (object instanceof Device && address.equals(((Device) object).hardwareAddress)) {
                    position = mItems.indexOf(object);
                    break;
                }
            }
            return position;
        }

        /**
         * Marks rows "waiting" using the same reachability test as checkDeviceAvailable; rows not
         * laid out are skipped and reported to Crashlytics.
         */
        void updatesStarted() {
            for (Device item : getDeviceItems()) {

                if ((DeviceUtils.isMeshDevice(item) && item.isScanned())|| item.isValid()) {
                    DeviceViewHolder viewHolder = (DeviceViewHolder) mRecyclerView.findViewHolderForAdapterPosition(mItems.indexOf(item));

                    if(viewHolder==null){
                        FirebaseCrashlytics.getInstance().recordException(new NullPointerException("APP_CAUGHT_EXCEPTION_NULL_DEVICE_HOLDER"));
                        continue;
                    }

                    TextView text2 = (TextView) viewHolder.itemView.findViewById(R.id.detail);
                    text2.setText(R.string.waiting);
                }
            }
        }

        @Override
        public int getItemViewType(int position) {

            Object item = getItem(position);

            if (item instanceof String)
                return R.id.view_type_room_header;

            if (item instanceof Device)
                return R.id.view_type_device;

            return 0;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

            if (viewType == R.id.view_type_room_header) {
                View view = mInflater.inflate(R.layout.list_item_room_header, parent, false);
                return new RoomViewHolder(view);
            }

            if (viewType == R.id.view_type_device) {
                View view = mInflater.inflate(R.layout.list_item_device_update_all, parent, false);
                return new DeviceViewHolder(view);
            }

            return null;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

            Object item = getItem(position);

            if (item instanceof String) {
                ((RoomViewHolder) holder).displayName.setText((CharSequence) item);
                return;
            }

            if (item instanceof Device) {
                Device device = (Device) item;
                DeviceViewHolder dvh = (DeviceViewHolder) holder;
                dvh.device = device;

                dvh.icon.setImageResource(DeviceUtils.getIcon(device));

                // The row title comes from mDevices, while the database name looked up in addAll
                // is used only for sorting.
                dvh.text1.setText(mDevices.get(device));
                dvh.itemView.setOnClickListener(UpdateAllActivityBase.this);

                // A row is dimmed when it is unreachable: a mesh device not yet scanned, or any
                // device that is not valid.
                if ((DeviceUtils.isMeshDevice(device) && !device.isScanned()) || !device.isValid()) {
                    dvh.icon.setAlpha(0.3f);
                    dvh.text1.setAlpha(0.3f);
                    dvh.text2.setAlpha(0.3f);
                    dvh.text2.setText("");
                    if(DeviceUtils.isSwitch(device)){
                        dvh.helper.setVisibility(View.VISIBLE);
                        dvh.helper.setOnClickListener(UpdateAllActivityBase.this);
                    }else{
                        dvh.helper.setVisibility(View.GONE);
                    }
                } else {
                    dvh.icon.setAlpha(1f);
                    dvh.text1.setAlpha(1f);
                    dvh.text2.setAlpha(1f);
                    dvh.text2.setText(R.string.ready);
                    dvh.helper.setVisibility(View.GONE);
                }

            }
        }

        @Override
        public int getItemCount() {
            return mItems.size();
        }
    }

    /**
     * One handler serves the help icon, the start button and device rows, told apart by view id,
     * with rows as the fallback.
     */
    @Override
    public void onClick(View v) {

        if(v.getId() == R.id.help_pairing){

            // Relies on the help icon sitting three levels below the row's root view, since
            // getChildViewHolder needs a direct child of the RecyclerView.
            DeviceViewHolder holder = (DeviceViewHolder) mRecyclerView.getChildViewHolder((View) v.getParent().getParent().getParent());
            Device device = holder.device;

            int id;

            // Model names not listed here fall through to the default helper layout.
            switch (device.modelName) {
                case "SMS-M":
                    id = R.layout.dialog_smart_pebble_helper;
                    break;
                case "RCUm":
                case "ERCUm":
                case "ERCU-Wm":
                    id = R.layout.dialog_rcu_helper;
                    break;
                case "EPIRm":
                    id = R.layout.dialog_eglo_sensor_helper;
                    break;
                default:
                    id = R.layout.dialog_schneider_dimmer_helper;
                    break;
            }

            mAlertDialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.help)
                    .setView(View.inflate(this, id, null))
                    .create();

            mUuidHelpPairing = device.uuid;
            mAlertDialog.show();

            return;
        }

        if(v.getId() == R.id.start_all_updates){

            // The user confirms only when checkAlarmRemoved finds a mesh device crossing version
            // 1.3; cancelling leaves nothing started.
            if(checkAlarmRemoved()) {
                new AlertDialog.Builder(this)
                        .setMessage(getString(R.string.alarms_removed))
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                startUpdateAll();
                            }
                        })
                        .setNegativeButton(android.R.string.cancel, null)
                        .setCancelable(false)
                        .show();
            }
            else{
                startUpdateAll();
            }
            return;
        }

        // Any other click comes from a row root view, bound in onBindViewHolder.
        DeviceViewHolder holder = (DeviceViewHolder) mRecyclerView.getChildViewHolder(v);
        Device device = holder.device;

        FirmwareInfo firmwareInfo = null;
        // Non-mesh devices need FirmwareInfo for a release note; without one no dialog is shown.
        if(!DeviceUtils.isMeshDevice(device)){
            firmwareInfo = FirmwareInfo.get(this, device);
        }

        if(DeviceUtils.isMeshDevice(device) || firmwareInfo != null){

            // A FirmwareInfo without a version is titled with the unknown string.
            String title = DeviceUtils.isMeshDevice(device) ? smartLedRxVersion() : (firmwareInfo.version != null ? firmwareInfo.version : getString(R.string.unknown));

            new AlertDialog.Builder(UpdateAllActivityBase.this)
                    .setTitle(getString(R.string.release_note_news, title))
                    .setMessage(DeviceUtils.isMeshDevice(device) ? getString(R.string.release_note_mesh_light) : firmwareInfo.releaseNote)
                    .setPositiveButton(android.R.string.ok, null)
                    .show();

        }

    }

    // True when a mesh device below 1.3 is going to be updated to 1.3 or later
    private boolean checkAlarmRemoved() {

        for (Device device : mUpdateAllListAdapter.getDeviceItems()) {

            if (device == null) continue;

            String firmwareVersion = null;
            String version = null;

            if(!DeviceUtils.isMeshDevice(device)){
                continue;
            }

            firmwareVersion = DeviceUtils.getFirmwareVersion(device);

            FirmwareInfo firmwareInfo = FirmwareInfo.get(this, device);

            // Only mesh devices reach this line, so the target always comes from
            // smartLedRxVersion.
            version = DeviceUtils.isMeshDevice(device) ? smartLedRxVersion() : (firmwareInfo != null ? firmwareInfo.version : null);

            if(firmwareVersion ==null || version == null) {
                continue;
            }

            String[] deviceFirmwareVersionNumbers = firmwareVersion.split("\\.");
            String[] firmwareInfoVersionNumbers = version.split("\\.");

            // Example: device 1.2 with target 1.4 returns true; device 1.3 or target 1.2 does not.
            // Both strings need at least two dot-separated numeric parts when the major is 1.
            if (!((Integer.parseInt(deviceFirmwareVersionNumbers[0]) >= 1 && (Integer.parseInt(deviceFirmwareVersionNumbers[0]) != 1 || Integer.parseInt(deviceFirmwareVersionNumbers[1]) >= 3)) || (Integer.parseInt(firmwareInfoVersionNumbers[0]) <= 1 && (Integer.parseInt(firmwareInfoVersionNumbers[0]) != 1 || Integer.parseInt(firmwareInfoVersionNumbers[1]) < 3)))) {
                return true;
            }

        }

        return false;
    }

    /**
     * Scanning stops and the scanner receiver is detached first, so scan results no longer change
     * rows or re-enable the button during the update; the button is disabled to block a second
     * start.
     */
    private void startUpdateAll() {

        DeviceScanner.getInstance().stopBLEScan();

        mStartButton.setEnabled(false);

        LocalBroadcastManager.getInstance(this).unregisterReceiver(mReceiverScanner);

        mService = new Intent(this, UpdateAllService.class);
        // Every listed device is sent, reachable or not.
        mService.putExtra(EXTRA_DEVICES, mUpdateAllListAdapter.getDeviceItems());
        startService(mService);

        // Rows are marked after the start request; startService returns without waiting for the
        // service.
        mUpdateAllListAdapter.updatesStarted();
    }

    /**
     * Replaces each listed device with its entry from DeviceManager's scanned devices, matched by
     * equals, then updates the start button.
     */
    private void refreshWithDeviceManager() {

        for (Device item : mUpdateAllListAdapter.getDeviceItems()) {

            for (Device device : DeviceManager.getInstance().getScannedDeviceToControllerMap().keySet()) {

                if (!item.equals(device))
                    continue;

                device = device.clone();
                mUpdateAllListAdapter.update(device);

                break;
            }

        }

        checkDeviceAvailable();
    }

    /**
     * Enables start when at least one listed device is reachable; an empty list disables it.
     */
    private void checkDeviceAvailable() {
        boolean available = false;
        for (Device itemDevice : mUpdateAllListAdapter.getDeviceItems()) {
            if((DeviceUtils.isMeshDevice(itemDevice) && itemDevice.isScanned()) || itemDevice.isValid()){
                available = true;
                break;
            }
        }

        mStartButton.setEnabled(available);
    }

    /**
     * Reads the stored display name of the first devices row whose uuid matches with LIKE; returns
     * null when no row matches.
     */
    private static String getDisplayName(Context context, Device device) {
        DatabaseHelper helper = DatabaseHelper.getInstance(SingletonApplication.INSTANCE.getApplicationContext());

        String[] attributes = {"displayName"};

        SelectionBuilder builder = new SelectionBuilder().where("uuid LIKE ?", device.uuid);

        Cursor cursor = helper.query("devices", attributes, builder.getSelection(), builder.getSelectionArgs(), null);

        String name = null;

        if (cursor.moveToFirst()) {
            name = cursor.getString(cursor.getColumnIndex("displayName"));
        }

        cursor.close();

        helper.close();

        return name;
    }

    /**
     * Stores the finished device's new firmware and hardware versions in its devices rows, matched
     * by uuid with LIKE.
     */
    private void updateDatabase(Device device) {

        DatabaseHelper helper = DatabaseHelper.getInstance(SingletonApplication.INSTANCE.getApplicationContext());

        FirmwareInfo firmwareInfo = FirmwareInfo.get(this, device);

        SelectionBuilder builder = new SelectionBuilder().where("uuid LIKE ?", device.uuid);

        ContentValues values = new ContentValues();

        // A non-mesh device without FirmwareInfo gets an empty string, so no version is stored.
        String firmwareVersion = DeviceUtils.isMeshDevice(device) ? smartLedRxVersion() : (firmwareInfo != null ?  firmwareInfo.version : "");

        // DeviceManager's ignore flag is set only when a version is actually written.
        if (!firmwareVersion.isEmpty()) {
            values.put("version", firmwareVersion);
            DeviceManager.getInstance().setIgnoreFirmwareVersionFromBLE(true);
        }

        String hardwareVersion = DeviceUtils.getHardwareVersion(device);
        // An empty or null hardware version leaves that column unchanged.
        if (!TextUtils.isEmpty(hardwareVersion)) {
            values.put("hardwareVersion", hardwareVersion);
        }

        helper.update("devices", values, builder.getSelection(), builder.getSelectionArgs());
        helper.close();
    }
}
