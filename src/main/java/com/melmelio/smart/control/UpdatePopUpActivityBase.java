/*
 * Shows a popup listing devices that have firmware updates, grouped under room headings, and
 * starts the update for one device or for all of them. The device map arrives in the launching
 * intent. The Adapter flattens it into room strings and Device rows under a fixed header. Scanner
 * broadcasts and the DeviceManager's scanned devices swap in fresher Device copies and toggle the
 * update-all button. Tapping a row takes one of three paths: a mesh update screen, a plug update,
 * or for switches a controller connection whose onConnected and onWrite callbacks end in
 * startUpdate. Each update screen is started for result, and onActivityResult writes the new
 * version to the devices table, drops finished devices from the map and closes the popup once none
 * are left.
 */
package com.melmelio.smart.control;

import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.melmelio.core.DeviceController;
import com.melmelio.core.DeviceManager;
import com.melmelio.core.SingletonApplication;
import com.melmelio.core.bluetooth.AdvertisingPacket;
import com.melmelio.core.bluetooth.ManufacturerSpecificData;
import com.melmelio.core.db.DatabaseHelper;
import com.melmelio.core.db.SelectionBuilder;
import com.melmelio.core.impl.AwoxSmartSwitchController;
import com.melmelio.core.model.Device;
import com.melmelio.core.model.DeviceItem;
import com.melmelio.core.model.FenrofenDevice;
import com.melmelio.core.util.HardwareUtils;
import com.melmelio.core.util.RoomUtils;
import com.melmelio.smart.control.common.Log;
import com.melmelio.smart.control.ota.FirmwareInfo;
import com.melmelio.smart.control.ota.GenericOTAFragmentBase;
import com.melmelio.smart.control.util.DeviceUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;

/**
 * Serves as click listener for the header button, the ask-me-later button, device rows and help
 * icons, and as DeviceListener of the controller connected for a switch or legacy plug update.
 */
public class UpdatePopUpActivityBase extends NotifierActivity implements
        View.OnClickListener, DeviceController.DeviceListener {

    private static final int LAYOUT_ID = R.layout.update_pop_up;
    /**
     * Intent extra holding the HashMap from Device to the text shown as each row's first line;
     * onCreate reads it.
     */
    public static final String EXTRA_DEVICES = "DEVICES";
    /**
     * Boolean extra; when true the ask-me-later button reads quit, back can close the popup, and
     * leaving never records a postpone time.
     */
    public static final String EXTRA_FORCE_UPDATE_VERIFICATION = "FORCE_UPDATE_VERIFICATION";

    /**
     * Wraps the single header view inflated in onCreate, which holds the update-all button and the
     * list and empty-message containers.
     */
    private class HeaderViewHolder extends RecyclerView.ViewHolder {

        HeaderViewHolder(View header) {
            super(header);
        }
    }

    private class RoomViewHolder extends RecyclerView.ViewHolder {

        private TextView displayName;

        RoomViewHolder(View room) {
            super(room);
            // Room rows reuse a layout whose text view has id password and which carries a check
            // box; the box is hidden so a heading shows only its name.
            displayName = (TextView) room.findViewById(R.id.password);
            room.findViewById(R.id.check_box).setVisibility(View.GONE);
        }

    }

    private class DeviceViewHolder extends RecyclerView.ViewHolder {

        /**
         * Set on each bind so the click handlers can map a tapped row or help icon back to its
         * Device.
         */
        private Device device;
        private ImageView icon;
        private TextView text1;
        private TextView text2;
        private ImageView helper;

        DeviceViewHolder(View view) {
            super(view);
            icon = (ImageView) view.findViewById(R.id.icon);
            text1 = (TextView) view.findViewById(R.id.friendly_name);
            text2 = (TextView) view.findViewById(R.id.password);
            helper = (ImageView) view.findViewById(R.id.help_pairing);
        }

    }

    /**
     * Position 0 is always the header; each later position maps to mItems shifted by one, a mix of
     * room name Strings and Device objects, and the item's class picks the view type.
     */
    private class Adapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        /**
         * Room headings as String and devices as Device, in display order; addAll builds it and
         * update replaces entries in place.
         */
        private ArrayList<Object> mItems = new ArrayList<>();

        private View mHeaderView;
        private LayoutInflater mInflater;

        public Adapter(Context context) {
            mInflater = LayoutInflater.from(context);
        }

        /**
         * Called in onCreate after setAdapter; the holder for position 0 wraps exactly this view.
         */
        void setHeaderView(View headerView) {
            mHeaderView = headerView;
            notifyDataSetChanged();
        }

        public void remove(Device device) {
            this.mItems.remove(device);
        }

         public boolean contains(Object room) {
             return this.mItems.contains(room);

        }

        /**
         * Position 0 yields null for the header; any other position p reads mItems entry p - 1, so
         * position 3 reads index 2.
         */
        public Object getItem(int position) {
            if (position == 0)
                return null; // header view

            return mItems.get(position - 1);
        }

        /**
         * Returns a new list without the room headings, so callers can iterate it while update
         * changes mItems.
         */
        ArrayList<Device> getDeviceItems() {
            ArrayList<Device> devices = new ArrayList();
            for (Object item : mItems) {
                if (item instanceof Device) {
                    devices.add((Device) item);
                }
            }
            return devices;
        }

        /**
         * Rebuilds mItems from scratch: each Device is wrapped with its stored display name and
         * room name, sorted, then flattened so a room heading comes before the first device of
         * that room. It does not call notifyDataSetChanged itself.
         */
        void addAll(List<Device> items) {
            mItems.clear();

            ArrayList<DeviceItem> devices = new ArrayList();

            for (Device item : items) {
                DeviceItem deviceItem = new DeviceItem(item);
                deviceItem.displayName = getDisplayName(UpdatePopUpActivityBase.this, item);
                deviceItem.room = RoomUtils.getRoomName(UpdatePopUpActivityBase.this, item);

                devices.add(deviceItem);
            }

            // Orders by room ignoring case, then by display name ignoring case; when either room
            // is null the rooms count as equal and names decide. Example: Kitchen/Plug,
            // bedroom/Lamp, Kitchen/Bulb sorts to bedroom/Lamp, Kitchen/Bulb, Kitchen/Plug.
            Collections.sort(devices, new Comparator<DeviceItem>() {
                @Override
                public int compare(DeviceItem lhs, DeviceItem rhs) {
                    int result = 0;

                    if (lhs.room != null && rhs.room != null)
                        result = lhs.room.compareToIgnoreCase(rhs.room);

                    if (result == 0) {
                        // A missing display name makes the pair a tie, so Collections.sort, being
                        // stable, keeps their incoming order; the case is logged.
                        if (lhs.displayName == null || rhs.displayName == null) {
                            Log.e(getClass().getName(), "addAll() compare() lhs.displayName or rhs.displayName is null");
                            return 0;
                        }

                        result = lhs.displayName.compareToIgnoreCase(rhs.displayName);
                    }

                    return result;
                }
            });

            // contains checks the room string against mItems, so each heading is added once; the
            // sorted example yields bedroom, Lamp, Kitchen, Bulb, Plug at adapter positions 1 to
            // 5. Devices without a room get no heading.
            for (DeviceItem item : devices) {
                if (item.room != null && !UpdatePopUpActivityBase.Adapter.this.contains(item.room))
                    mItems.add(item.room);

                mItems.add(item.device);
            }
        }

        /**
         * Puts item in place of the listed Device equal to it, at the same index, so the row shows
         * the new copy's scan and validity state. Callers pass only devices already matched with
         * equals against the list.
         */
        void update(Device item) {
            int index = mItems.indexOf(item);

            mItems.remove(item);
            mItems.add(index, item);

            notifyDataSetChanged();
        }

        /**
         * View types are resource ids so onCreateViewHolder branches on the same values; the
         * header is tested by position because getItem returns null there.
         */
        @Override
        public int getItemViewType(int position) {
            int viewType = 0;

            Object item = getItem(position);

            if (position < 1) {
                viewType = R.id.view_type_header;
            } else if (item instanceof String) {
                viewType = R.id.view_type_room_header;
            } else if (item instanceof Device) {
                viewType = R.id.view_type_device;
            }

            return viewType;
        }

        /**
         * The header holder reuses mHeaderView instead of inflating, so there is exactly one
         * header position to bind it to.
         */
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            RecyclerView.ViewHolder result = null;

            if (viewType == R.id.view_type_header) {
                result = new UpdatePopUpActivityBase.HeaderViewHolder(mHeaderView);

            } else if (viewType == R.id.view_type_room_header) {
                View view = mInflater.inflate(R.layout.list_item_room_header, parent, false);
                result = new RoomViewHolder(view);

            } else if (viewType == R.id.view_type_device) {
                View view = mInflater.inflate(R.layout.list_item_device_update, parent, false);
                result = new DeviceViewHolder(view);
            }

            return result;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            if (position == 0) {
                // header view
                return;
            }

            Object item = getItem(position);
            if (item instanceof String) {
                RoomViewHolder viewHolder = (RoomViewHolder) holder;
                viewHolder.displayName.setText((String)item);
            } else if (item instanceof Device) {
                Device device = (Device) item;
                DeviceViewHolder viewHolder = (DeviceViewHolder) holder;
                viewHolder.device = device;
                viewHolder.icon.setImageResource(DeviceUtils.getIcon(device));
                // The first line shows the value mapped to this Device in mDevices; the second
                // shows DeviceUtils.getCommercialName.
                viewHolder.text1.setText(mDevices.get(device));
                viewHolder.text2.setText(DeviceUtils.getCommercialName(device));

                holder.itemView.setOnClickListener(UpdatePopUpActivityBase.this);

                // A row is dimmed when a mesh device has not been scanned or a device is not
                // valid; these are the devices onClick rejects with the out-of-range toast.
                if ((DeviceUtils.isMeshDevice(device) && !device.isScanned()) || !device.isValid()) {
                    //device out of range
                    viewHolder.icon.setAlpha(0.3f);
                    viewHolder.text1.setAlpha(0.3f);
                    viewHolder.text2.setAlpha(0.3f);

                    // Only switches get the pairing help icon, whose click opens the help dialog
                    // in onClick.
                    if(DeviceUtils.isSwitch(device)) {
                        viewHolder.helper.setVisibility(View.VISIBLE);
                        viewHolder.helper.setOnClickListener(UpdatePopUpActivityBase.this);
                    } else
                        viewHolder.helper.setVisibility(View.GONE);
                } else {
                    // Recycled holders may still carry the dimmed alpha and visible help icon of
                    // an earlier row, so both are reset here.
                    viewHolder.icon.setAlpha(1f);
                    viewHolder.text1.setAlpha(1f);
                    viewHolder.text2.setAlpha(1f);
                    viewHolder.helper.setVisibility(View.GONE);
                }

            }
        }

        @Override
        public int getItemCount() {
            // The extra slot for the header means an empty mItems still renders the header with
            // its empty message.
            return mItems.size() + 1; // additional header view
        }

    }

    /**
     * Registered in onResume and removed in onPause for the local broadcast action named after
     * SmartControlApplication; each broadcast carries one scanned Device under DEVICE, matched
     * against the listed devices with equals.
     */
    private final BroadcastReceiver mReceiverScanner = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Device device = intent.getParcelableExtra("DEVICE");
            if (mAdapter != null) {
                for (Device current : mAdapter.getDeviceItems()) {
                    if (current.equals(device)) {
                        // A Fenrofen device is replaced only when the listed copy has no upgrade URL
                        // and the new scan has one. It returns before checkDeviceAvailable.
                        if(DeviceUtils.isFenrofenDevice(device) && TextUtils.isEmpty(((FenrofenDevice) current).getUrlUpgrade())
                                && !TextUtils.isEmpty(((FenrofenDevice) device).getUrlUpgrade())) {
                            Device deviceUpdate = device.clone();
                            mAdapter.update(deviceUpdate);
                            return;

                        } else if((DeviceUtils.isMeshDevice(device) && current.isScanned() != device.isScanned() && !device.friendlyName.equals("unpaired")) || current.isValid() != device.isValid()) {
                            Device deviceUpdate = device.clone();
                            mAdapter.update(deviceUpdate);
                            // If the pairing help dialog opened in onClick is showing for this
                            // same switch uuid, it is dismissed once that switch's state changes.
                            if(DeviceUtils.isSwitch(device) && mAlertDialog != null && mAlertDialog.isShowing() && device.uuid.equals(mUuidHelpPairing))
                                mAlertDialog.dismiss();
                        } else
                            return;

                        // Recomputes the update-all button state after the swap.
                        checkDeviceAvailable();
                        return;
                    }
                }
            }
        }
    };

	private Button mUpdateAll;
	private RecyclerView mRecyclerView;
	/**
	 * Devices still waiting for an update, mapped to their first-line text; onActivityResult
	 * removes entries as updates succeed, and an empty map closes the popup.
	 */
	private HashMap<Device, String> mDevices;
    private Adapter mAdapter;
    /**
     * Controller of the switch or plug being connected; replaced on each row tap and unregistered
     * in onDestroy.
     */
    private DeviceController mController;
    /**
     * uuid of the switch whose pairing help dialog was last opened; the scanner receiver compares
     * scanned devices with it.
     */
    private String mUuidHelpPairing;
    private AlertDialog mAlertDialog;
    /**
     * Device last tapped; onConnected, startUpdateMesh, startPlugUpdate and onActivityResult all
     * act on it.
     */
    private Device mDevice;
    /**
     * The derived codes are NORDIC 1, MESH 2, PLUG 3, ALL_UPDATES 4 and FENROFEN 5. All of them stay
     * under MAX_UPDATE_REQUEST_CODE, so the single-device branch of onActivityResult matches any
     * of them.
     */
    private static final int MAX_UPDATE_REQUEST_CODE = 10;
    private static final int REQUEST_CODE_NORDIC_UPDATE = MAX_UPDATE_REQUEST_CODE - 9;
    private static final int REQUEST_CODE_MESH_UPDATE = MAX_UPDATE_REQUEST_CODE - 8;
    private static final int REQUEST_CODE_PLUG_UPDATE = MAX_UPDATE_REQUEST_CODE - 7;
    private static final int REQUEST_CODE_ALL_UPDATES = MAX_UPDATE_REQUEST_CODE - 6;
    private static final int REQUEST_CODE_FENROFEN_UPDATE = MAX_UPDATE_REQUEST_CODE - 5;
    /**
     * Firmware version of the tapped switch or plug, parsed from advertising data or taken from
     * FirmwareInfo; onActivityResult tests it against 1.4 for SMS-M.
     */
    private String mFirmwareVersion;
    /**
     * Built once in onCreate, shown by ask-me-later while a major update is pending, and dismissed
     * in onDestroy.
     */
    private AlertDialog ignoreUpdateDialog;

    /**
     * Reads margins_landscape as pixels, truncated to int, and sets it as left and right margin of
     * root_layout with zero top and bottom, in either orientation; params of another class keep
     * their margins, and a missing root_layout does nothing.
     */
    private void setMargins(Configuration configuration) {
        int margins = (int) getResources().getDimension(R.dimen.margins_landscape);

        View rootLayout = findViewById(R.id.root_layout);
        if (rootLayout != null) {
            final ViewGroup.LayoutParams layoutParams = rootLayout.getLayoutParams();

            if (layoutParams instanceof RelativeLayout.LayoutParams) {
                if (configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    ((RelativeLayout.LayoutParams) layoutParams).setMargins(margins, 0, margins, 0);
                } else {
                    ((RelativeLayout.LayoutParams) layoutParams).setMargins(margins, 0, margins, 0);
                }
            } else if (layoutParams instanceof FrameLayout.LayoutParams) {
                if (configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    ((FrameLayout.LayoutParams) layoutParams).setMargins(margins, 0, margins, 0);
                } else {
                    ((FrameLayout.LayoutParams) layoutParams).setMargins(margins, 0, margins, 0);
                }

            } else if (layoutParams instanceof LinearLayout.LayoutParams) {
                if (configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    ((LinearLayout.LayoutParams) layoutParams).setMargins(margins, 0, margins, 0);
                } else {
                    ((LinearLayout.LayoutParams) layoutParams).setMargins(margins, 0, margins, 0);
                }
            }
        }
    }

    /**
     * Reapplies the margins when the activity receives a configuration change instead of being
     * recreated.
     */
    @Override
    public void onConfigurationChanged(Configuration configuration) {
        super.onConfigurationChanged(configuration);

        setMargins(configuration);
    }

    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		this.entryPointNeeded = true;

        setContentView(LAYOUT_ID);

        setMargins(getResources().getConfiguration());

        // mDevices must be set before the header's empty-state check below and before onResume,
        // which lists its keys.
        mDevices = (HashMap) getIntent().getExtras().get(EXTRA_DEVICES);
        mForceUpdateVerif = getIntent().getBooleanExtra(EXTRA_FORCE_UPDATE_VERIFICATION, false);

        ImageView coverImageView = (ImageView) findViewById(R.id.cover);
        coverImageView.setImageResource(R.drawable.cover_fw_update);

        mRecyclerView = (RecyclerView) findViewById(android.R.id.list);

        View headerView = LayoutInflater.from(this).inflate(R.layout.update_pop_up_header, mRecyclerView, false);
        mAdapter = new Adapter(this);

        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(this);
        mRecyclerView.setLayoutManager(layoutManager);
        mRecyclerView.setHasFixedSize(true);
        mRecyclerView.setAdapter(mAdapter);
        mAdapter.setHeaderView(headerView);


        Button askMeLater = (Button) findViewById(R.id.ask_me_later);
        askMeLater.setOnClickListener(this);

        mUpdateAll = (Button) headerView.findViewById(R.id.update_all);
        mUpdateAll.setOnClickListener(this);
        // Stays disabled until checkDeviceAvailable sees a reachable device, from onResume or a
        // scanner broadcast.
        mUpdateAll.setEnabled(false); // no device available yet

        mSnackbarManager.setParent((CoordinatorLayout)findViewById(R.id.parent_layout));

        LinearLayout mRecycler = (LinearLayout) headerView.findViewById(R.id.recycler);
        LinearLayout mEmptyRecycler = (LinearLayout) headerView.findViewById(R.id.empty_message);

        // The header shows either the device list or the empty message; with an empty map onResume
        // also skips building the list.
        if(mDevices.isEmpty()) {
            mEmptyRecycler.setVisibility(View.VISIBLE);
            mRecycler.setVisibility(View.GONE);
        } else {
            mEmptyRecycler.setVisibility(View.GONE);
            mRecycler.setVisibility(View.VISIBLE);
        }

        if(mForceUpdateVerif)
            askMeLater.setText(R.string.quit);
        else
            askMeLater.setText(R.string.ask_me_later);

        // Reused for each ask-me-later tap while a major update is pending. OK on a forced check
        // just closes; otherwise it first stores the current time in milliseconds under
        // UPDATE_POP_UP_DATE in the UPDATE_POP_UP preferences. Cancel keeps the popup open.
        ignoreUpdateDialog = new AlertDialog.Builder(UpdatePopUpActivityBase.this)
                .setMessage(getString(R.string.ignore_major_update))
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (mForceUpdateVerif) {
                            finish();
                        } else {
                            getSharedPreferences("UPDATE_POP_UP", MODE_PRIVATE).edit().putLong("UPDATE_POP_UP_DATE",
                                    GregorianCalendar.getInstance().getTimeInMillis()).apply();
                            finish();
                        }
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .setCancelable(false)
                .create();
	}

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        notify(this, "SUCCEED_MESSAGE");

        // After an update-all run, the result's UPDATES list carries the uuids of updated devices,
        // and each map entry with a listed uuid is removed. Removal takes a second loop because
        // removing from mDevices while iterating its keySet would throw
        // ConcurrentModificationException.
        if(requestCode == REQUEST_CODE_ALL_UPDATES && resultCode == RESULT_OK) {
            ArrayList<String> devicesUuid = data.getStringArrayListExtra("UPDATES");

            ArrayList<Device> devicesUpdated = new ArrayList();

            for (Device device : mDevices.keySet()) {
                if (devicesUuid.contains(device.uuid))
                    devicesUpdated.add(device);
            }

            for(Device device : devicesUpdated) {
                mDevices.remove(device);
            }

            if (!devicesUpdated.isEmpty())
                mAdapter.notifyDataSetChanged();

            // Closes once every device is updated; otherwise onResume, which runs after this
            // callback, rebuilds the list from the smaller map.
            if (mDevices.isEmpty())
                finish();

        } else if(requestCode < MAX_UPDATE_REQUEST_CODE && resultCode == RESULT_OK && mDevice != null) {

            // Single-device results: codes 1 to 5 are all below 10, and REQUEST_CODE_ALL_UPDATES
            // gets here only with a non-OK result, which this test also rejects. mDevice is the
            // device tapped in onClick.
            DatabaseHelper dbHelper = DatabaseHelper.getInstance(SingletonApplication.INSTANCE.getApplicationContext());

            FirmwareInfo fwInfo = FirmwareInfo.get(this, mDevice);

            // The row is matched with uuid LIKE ?, so mDevice.uuid serves as the pattern.
            final SelectionBuilder builder = new SelectionBuilder().where("uuid LIKE ?", mDevice.uuid);
            final ContentValues values = new ContentValues();

            // Mesh devices take their version from smartLedRxVersion, which returns an empty
            // string in this class; others use the FirmwareInfo version. An empty version leaves
            // the version column untouched and does not set the DeviceManager flag.
            String fwVersion = "";
            if(DeviceUtils.isMeshDevice(mDevice)) {
                fwVersion = smartLedRxVersion();
            } else if (fwInfo != null) {
                fwVersion = fwInfo.version;
            }

            if(!fwVersion.isEmpty()) {
                values.put("version", fwVersion);

                DeviceManager.getInstance().setIgnoreFirmwareVersionFromBLE(true);
            }

            String hardwareVersion = DeviceUtils.getHardwareVersion(mDevice);
            if(!TextUtils.isEmpty(hardwareVersion))
                values.put("hardwareVersion", hardwareVersion);

            // Writes whatever was collected to the devices row for this uuid, then closes the
            // helper obtained above.
            dbHelper.update("devices", values, builder.getSelection(), builder.getSelectionArgs());
            dbHelper.close();

            // Removing the updated device before the checks below lets each branch close the popup
            // once the map is empty.
            if(!mDevices.isEmpty()) {
                mDevices.remove(mDevice);
                mAdapter.notifyDataSetChanged();
            }

            if (requestCode == REQUEST_CODE_MESH_UPDATE || requestCode == REQUEST_CODE_PLUG_UPDATE || requestCode == REQUEST_CODE_FENROFEN_UPDATE) {
                if(mDevices.isEmpty()) {
                    finish();
                }
            } else if (requestCode == REQUEST_CODE_NORDIC_UPDATE) {
                // For SMS-M the parsed version decides whether a follow-up dialog is needed.
                // Examples: 1.4, 2.0 and 0.4 all pass, so the popup only closes if empty; 1.3
                // fails both parts and goes on to the dialog; an unknown version returns like a
                // passing one.
                if (mDevice.modelName.equals("SMS-M")) {
                    if(mFirmwareVersion != null) {
                        String currentFW[] = mFirmwareVersion.split("\\.");

                        if(Integer.parseInt(currentFW[0]) > 1 || Integer.parseInt(currentFW[1]) >= 4){
                            if(mDevices.isEmpty()) {
                                finish();
                            }
                            return;
                        }
                    } else {
                        if(mDevices.isEmpty()) {
                            finish();
                        }
                        return;
                    }

                    // Stores the device's hardware address under its uuid in OTA_PREF before
                    // opening the follow-up dialog for that uuid; its dismissal closes the popup
                    // only if no devices remain.
                    SharedPreferences preferences = getSharedPreferences("OTA_PREF", MODE_PRIVATE);
                    preferences.edit().putString(mDevice.uuid, mDevice.hardwareAddress).apply();
                    PebbleOTADialog pebbleDialog = new PebbleOTADialog(this, mDevice.uuid);

                    pebbleDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            if(mDevices.isEmpty()) {
                                finish();
                            }
                        }
                    });
                    pebbleDialog.init();
                }
                else if(mDevices.isEmpty()) {
                    finish();
                }
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    /**
     * Names the single scanner, BLE_SCANNER, this screen asks its base activity for.
     */
    @Override
    public String[] onRegisterScanner() {
        return new String[] {"BLE_SCANNER"};
    }

    @Override
	protected void onResume() {
		super.onResume();

		// Registering here and unregistering in onPause delivers scanner broadcasts only while the
		// popup is in the foreground.
		LocalBroadcastManager.getInstance(this).registerReceiver(mReceiverScanner, new IntentFilter(SmartControlApplication.class.getName()));
		notify(this, "SUCCEED_MESSAGE");

        // Rebuilds the list from the current map on every resume, so removals made in
        // onActivityResult show; refreshWithDeviceManager then overlays devices the DeviceManager
        // has already scanned.
        if (!mDevices.isEmpty()) {
            List<Device> devices = new ArrayList<>(mDevices.keySet());
            mAdapter.addAll(devices);
            refreshWithDeviceManager();
        }

        mSnackbarManager.show();
	}

    @Override
    public void onPause() {
        super.onPause();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mReceiverScanner);
    }

    @Override
    protected void	onDestroy() {
        super.onDestroy();

        // Stops callbacks from a controller that may still be connected.
        if(mController != null)
            mController.unregisterDeviceListener(this);

        // Dismissing here keeps the dialog's window from outliving the activity.
        if (ignoreUpdateDialog != null) {
            ignoreUpdateDialog.dismiss();
            ignoreUpdateDialog = null;
        }
    }

    /**
     * Back closes the popup only on a forced check; when not forced, the press is consumed and the
     * popup stays. With a pending major update a confirmation comes first, and its OK performs the
     * normal back.
     */
    @Override
    public void onBackPressed() {
        if(mForceUpdateVerif) {
            if(isMajorUpdateAvailable()) {
                new AlertDialog.Builder(UpdatePopUpActivityBase.this)
                        .setMessage(getString(R.string.ignore_major_update))
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                UpdatePopUpActivityBase.super.onBackPressed();
                            }
                        })
                        .setNegativeButton(android.R.string.cancel, null)
                        .setCancelable(false)
                        .show();
            } else {
                super.onBackPressed();
            }
        }
    }

    /**
     * Set from EXTRA_FORCE_UPDATE_VERIFICATION in onCreate.
     */
    private boolean mForceUpdateVerif;

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        mSnackbarManager.onRequestPermissionsResult(grantResults);
    }

    @Override
    public void onClick(View view) {
        int viewId = view.getId();
        // With a pending major update the prepared dialog asks first, unless the activity is
        // already finishing; otherwise this acts as that dialog's OK button would.
        if (viewId == R.id.ask_me_later) {

            if(isMajorUpdateAvailable()) {
                if(!isFinishing())
                    ignoreUpdateDialog.show();
            } else {
                if(mForceUpdateVerif) {
                    finish();
                } else {
                    getSharedPreferences("UPDATE_POP_UP", MODE_PRIVATE).edit().putLong("UPDATE_POP_UP_DATE",
                            GregorianCalendar.getInstance().getTimeInMillis()).apply();
                    finish();
                }
            }

        } else if (viewId == R.id.update_all) {
            // Switches never count as available here and are left out of the update-all run; the
            // loop stops early once both an available device and a switch are seen. Example: a
            // switch then a valid plug sets containSwitch, then isDeviceAvailable, and breaks.
            boolean isDeviceAvailable = false;
            boolean containSwitch = false;
            for (Device device : mAdapter.getDeviceItems()) {
                if(!DeviceUtils.isSwitch(device)) {
                    if ((DeviceUtils.isMeshDevice(device) && device.isScanned()) || device.isValid()) {
                        isDeviceAvailable = true;

                        if(containSwitch)
                            break;
                    }
                } else
                    containSwitch = true;
            }

            // When a switch is listed, a notice comes first and its OK starts the run only if some
            // non-switch device is available; with no switch the run starts directly.
            if(containSwitch) {
                boolean finalIsDeviceAvailable = isDeviceAvailable;
                new AlertDialog.Builder(this)
                        .setMessage(getString(R.string.pop_up_update_all))
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (finalIsDeviceAvailable) {
                                    startUpdateAllActivity();
                                }
                            }
                        })
                        .setCancelable(false)
                        .show();
            } else {
                startUpdateAllActivity();
            }

        } else if(viewId == R.id.help_pairing){
            // The help icon sits three levels below the row's item view, so the third parent is
            // the view the RecyclerView knows; changing the row layout's nesting means changing
            // this chain.
            DeviceViewHolder viewHolder = (DeviceViewHolder) mRecyclerView.getChildViewHolder((View) view.getParent().getParent().getParent());
            Device device = viewHolder.device;

            // Maps the model name to an index and the index to a help layout; an unknown model
            // falls to the default layout. Example: ERCUm gives 2, which shares dialog_rcu_helper
            // with 1 and 3.
            int resIdInstruc = -1;
            switch (device.modelName){
                case "SMS-M":
                    resIdInstruc = 0;
                    break;
                case "RCUm":
                    resIdInstruc = 1;
                    break;
                case "ERCUm":
                    resIdInstruc = 2;
                    break;
                case "ERCU-Wm":
                    resIdInstruc = 3;
                    break;
                case "EPIRm":
                    resIdInstruc = 4;
                    break;
            }
            int resIdView;
            switch (resIdInstruc){
                case 0:
                    resIdView = R.layout.dialog_smart_pebble_helper;
                    break;
                case 1:
                case 2:
                case 3:
                    resIdView = R.layout.dialog_rcu_helper;
                    break;
                case 4:
                    resIdView = R.layout.dialog_eglo_sensor_helper;
                    break;
                default:
                    resIdView = R.layout.dialog_schneider_dimmer_helper;
                    break;
            }

            mAlertDialog = new AlertDialog.Builder(this)
            .setTitle(R.string.help)
            .setView(View.inflate(this, resIdView, null))
            .create();

            // Recorded so the scanner receiver can dismiss this dialog when the same switch's
            // state changes.
            mUuidHelpPairing = device.uuid;
            mAlertDialog.show();

        } else {
            // Any other click is a device row; its Device goes into mDevice for the callbacks and
            // onActivityResult that follow.
            DeviceViewHolder viewHolder = (DeviceViewHolder) mRecyclerView.getChildViewHolder(view);
			Device device = mDevice = viewHolder.device;

			// Reachable means valid and, for mesh devices, also scanned, matching the rows left
			// undimmed in onBindViewHolder.
			if ((!DeviceUtils.isMeshDevice(device) || device.isScanned()) && device.isValid()) {

                if (DeviceUtils.isSwitch(device) || DeviceUtils.isPlugLegacy(device.modelName)) {
                    // mFirmwareVersion is cleared first so a version from a previously tapped
                    // device cannot carry over; it is also passed as the last argument of
                    // getFirmwareVersion.
                    byte specificManufactureId = -1;
                    mFirmwareVersion = null;

                    AdvertisingPacket paquet = AdvertisingPacket.from(mDevice.scanRecord, specificManufactureId);

                    if (paquet != null && paquet.data != null) {
                        mFirmwareVersion = ManufacturerSpecificData.getFirmwareVersion(paquet.data, DeviceUtils.isPlugLegacy(mDevice.modelName), mFirmwareVersion);
                    }

                    // Without a version in the advertising data, the FirmwareInfo version is used.
                    if (mFirmwareVersion == null) {
                        FirmwareInfo fwInfo = FirmwareInfo.get(this, mDevice);
                        if (fwInfo != null)
                            mFirmwareVersion = fwInfo.version;
                    }
                    // A switch already in DFU, other than a legacy plug, is updated at once
                    // without connecting, at its own address with the last byte raised by one.
                    // Example: a last byte 0x4F becomes 0x50, while 0xFF wraps to 0x00 through
                    // byte arithmetic.
                    if (DeviceUtils.isSwitchInDfu(mDevice) && !DeviceUtils.isPlugLegacy(mDevice.modelName)) {
                        FirmwareInfo fwInfo = FirmwareInfo.get(this, mDevice);

                        if (fwInfo != null) {
                            byte[] address = HardwareUtils.getAddress(mDevice.hardwareAddress);
                            address[address.length - 1] += 1;
                            String modifiedHardwareAddress = HardwareUtils.getAddress(address);

                            Device deviceUpdate = mDevice.clone();
                            deviceUpdate.hardwareAddress = modifiedHardwareAddress;

                            startUpdate(deviceUpdate, fwInfo.resId);
                        }
                    } else {
                        // Otherwise the device is connected through its controller; an earlier
                        // controller stops reporting here first, and onConnected carries the flow
                        // on.
                        notify(this, "PROGRESS_MESSAGE");

                        DeviceController controller = DeviceManager.getInstance().getController(mDevice, false);
                        if (mController != null)
                            mController.unregisterDeviceListener(this);
                        mController = controller;
                        controller.registerDeviceListener(this);
                        controller.connect();
                    }

                } else {
                    // Devices that are neither switch nor legacy plug go straight to the mesh
                    // update.
                    startUpdateMesh();
                }
            } else {
                Toast.makeText(this, R.string.popup_out_of_range, Toast.LENGTH_SHORT).show();
            }
			mRecyclerView.setClickable(false);
		}
	}

    /**
     * Copies every non-switch entry with its text into a new map, so switches are updated one by
     * one from their rows; the result returns with REQUEST_CODE_ALL_UPDATES.
     */
    private void startUpdateAllActivity() {
	    HashMap<Device, String> devices = new HashMap<>();

	    for (Device device : mDevices.keySet()) {
	        if(!DeviceUtils.isSwitch(device))
	            devices.put(device, mDevices.get(device));
        }
        Intent intent = new Intent(this, UpdateAllActivity.class);
        intent.putExtra("DEVICES", devices);
        startActivityForResult(intent, REQUEST_CODE_ALL_UPDATES);
    }

    /**
     * Compares each listed device with every device in the DeviceManager's scanned map and
     * replaces it with a clone of the first equal one not named unpaired. Iteration uses the copy
     * from getDeviceItems, so update can change mItems meanwhile.
     */
    private void refreshWithDeviceManager() {
	    for (Device current : mAdapter.getDeviceItems()) {
            for (Device currentScanned : DeviceManager.getInstance().getScannedDeviceToControllerMap().keySet()) {
                // For these models, rebuild the uuid from the hardware address found in the advertising data
                if(currentScanned.modelName.equals("SMS-M")
                        || currentScanned.modelName.equals("SCH-D")) {
                    // The uuid is rewritten before the equals test below, and only when the
                    // address parsed from the advertising data differs from the scanned one.
                    AdvertisingPacket paquet = AdvertisingPacket.from(currentScanned.scanRecord, (byte) -1);

                    if(paquet != null) {
                        byte[] bytes = paquet.data;
                        String hardwareAddress = ManufacturerSpecificData.getHardwareAddress(bytes, null);

                        if(!hardwareAddress.equals(currentScanned.hardwareAddress)) {
                            currentScanned.uuid = HardwareUtils.getUuid(hardwareAddress);
                        }
                    }
                }

                if (current.equals(currentScanned) && !"unpaired".equals(currentScanned.friendlyName)) {
                    Device deviceUpdate = currentScanned.clone();
                    mAdapter.update(deviceUpdate);
                    break;
                }
            }
        }
        // Runs once after all replacements to set the update-all button.
        checkDeviceAvailable();
    }

    /**
     * Check to see if any device is available and update the updateAll button state accordingly
     */
    private void checkDeviceAvailable() {
        boolean isDeviceAvailable = false;
	    for (Device device : mAdapter.getDeviceItems()) {
            // Unlike the update-all click loop, switches count as available here.
            if((DeviceUtils.isMeshDevice(device) && device.isScanned()) || device.isValid()) {
                isDeviceAvailable = true;
                break;
            }
        }
        mUpdateAll.setEnabled(isDeviceAvailable);
    }

    /**
     * Reached after controller.connect from a row tap. RCU and PIR switches continue with the mesh
     * update; other switches read the firmware version again and write switch_command 3, whose
     * echo arrives in onWrite; a legacy plug starts the plug update.
     */
    @Override
	public void onConnected(DeviceController controller) {
		mController = controller;

		if(DeviceUtils.isSwitch(mDevice)) {
			if(DeviceUtils.isRCUDevice(mDevice) || DeviceUtils.isEGLOPIR(mDevice)) {
                startUpdateMesh();
			} else {
                byte specificManufactureId = -1;

                AdvertisingPacket paquet = AdvertisingPacket.from(mDevice.scanRecord,
                        specificManufactureId);

                if (paquet != null && paquet.data != null)
                    mFirmwareVersion = ManufacturerSpecificData.getFirmwareVersion(paquet.data, DeviceUtils.isPlugLegacy(this.mController.getDevice().modelName), mFirmwareVersion);

                if(mFirmwareVersion == null){
                    FirmwareInfo fwInfo = FirmwareInfo.get(this, mDevice);
                    if (fwInfo != null)
                        mFirmwareVersion = fwInfo.version;
                }
                mController.write("switch_command", 3);
            }
		} else if(DeviceUtils.isPlugLegacy(mDevice.modelName)){
            startPlugUpdate();
        }
	}

    /**
     * Sends SUCCEED_MESSAGE on any disconnection, the same notice sent after each update result.
     */
    @Override
	public void onDisconnected(DeviceController controller, int... reasons) {
        notify(this, "SUCCEED_MESSAGE");
	}

	/**
	 * Acts only on an AwoxSmartSwitchController echo of switch_command whose first byte is 3, the
	 * value onConnected wrote. The listener is removed first so later writes are ignored; the
	 * target address is the switch's Bluetooth address with its last byte raised by one, and the
	 * controller is disconnected before startUpdate opens the update screen.
	 */
	@Override
	public void onWrite(DeviceController controller, String action, Object... extra) {
		if (controller instanceof AwoxSmartSwitchController) {
			if (action.equals("switch_command") && extra != null && extra[0] != null) {
				byte[] value = (byte[]) extra[0];
				if (value.length > 0 && value[0] == 3) {
					controller.unregisterDeviceListener(this);

					Device device = controller.getDevice();

					FirmwareInfo fwInfo = FirmwareInfo.get(this, device);
					if (fwInfo != null) {
						byte[] address = HardwareUtils.getAddress(((AwoxSmartSwitchController) controller).getBluetoothDevice().getAddress());
						address[address.length-1] += 1;
						String modifiedHardwareAddress = HardwareUtils.getAddress(address);
						Device deviceUpdate = device.clone();
						deviceUpdate.hardwareAddress = modifiedHardwareAddress;

						controller.disconnect();
                        notify(this, "SUCCEED_MESSAGE");

						startUpdate(deviceUpdate, fwInfo.resId);
					}
				}
			}
		}
	}

    /**
     * Looks up FirmwareInfo for the passed copy, which carries the raised address, and starts with
     * REQUEST_CODE_NORDIC_UPDATE so onActivityResult runs the SMS-M follow-up.
     */
    private void startUpdate(Device device, int resId) {
		FirmwareInfo fwInfo = FirmwareInfo.get(this, device);
		Intent intent = GenericOTAFragmentBase.getNordicUpdate(this, device, fwInfo, resId);
		startActivityForResult(intent, REQUEST_CODE_NORDIC_UPDATE);
	}

	/**
	 * Fenrofen devices get their own request code so onActivityResult can tell them apart. RCU and
	 * EGLO PIR devices send firmware info along with the request.
	 */
	private void startUpdateMesh() {
	    Intent intent;
	    if(DeviceUtils.isRCUDevice(mDevice) || DeviceUtils.isEGLOPIR(mDevice)) {
            FirmwareInfo fwInfo = FirmwareInfo.get(this, mDevice);
            intent = GenericOTAFragmentBase.getMeshUpdate(this, mDevice, fwInfo);
        } else if(DeviceUtils.isFenrofenDevice(mDevice)) {
	        intent = GenericOTAFragmentBase.getFenrofenUpdate(this, mDevice);
        } else {
            intent = GenericOTAFragmentBase.getMeshUpdate(this, mDevice);
        }

        startActivityForResult(intent, DeviceUtils.isFenrofenDevice(mDevice) ? REQUEST_CODE_FENROFEN_UPDATE : REQUEST_CODE_MESH_UPDATE);
    }

	/**
	 * Starts the legacy plug update for mDevice; its result uses REQUEST_CODE_PLUG_UPDATE and
	 * closes the popup only when no devices remain.
	 */
	private void startPlugUpdate() {
        FirmwareInfo fwInfo = FirmwareInfo.get(this, mDevice);
		Intent intent = GenericOTAFragmentBase.getPlugUpdate(this, mDevice, fwInfo);
		startActivityForResult(intent, REQUEST_CODE_PLUG_UPDATE);
	}

	/**
	 * Reads displayName from the first devices row whose uuid matches device.uuid with LIKE,
	 * returning null when none does. Static so the Adapter can call it per device in addAll;
	 * cursor and helper are closed before returning.
	 */
	public static String getDisplayName(Context context, Device device) {
		String result = null;
		DatabaseHelper dbHelper = DatabaseHelper.getInstance(SingletonApplication.INSTANCE.getApplicationContext());
		final String[] projection = new String[] { "displayName" };
        final SelectionBuilder builder = new SelectionBuilder().where("uuid LIKE ?", device.uuid);

		Cursor cursor = dbHelper.query("devices", projection, builder.getSelection(), builder.getSelectionArgs(), null);
		if (cursor.moveToFirst()) {
			result = cursor.getString(cursor.getColumnIndex("displayName"));
		}
		cursor.close();
        dbHelper.close();
		return result;
	}

    /**
     * Returns true when a listed mesh device has no known version or a version below 1.3, and
     * false otherwise.
     */
    public boolean isMajorUpdateAvailable() {
        // Only mesh devices are checked, one database query each, and the first one needing an
        // update returns true at once.
        for (Device device : mDevices.keySet()) {
            if (DeviceUtils.isMeshDevice(device)) {
                String fwVersion = null;

                final SelectionBuilder builder = new SelectionBuilder().where("uuid LIKE ?", device.uuid);

                DatabaseHelper dbHelper = DatabaseHelper.getInstance(SingletonApplication.INSTANCE.getApplicationContext());
                Cursor cursor = dbHelper.query("devices",
                        new String[] { "version" }, builder.getSelection(), builder.getSelectionArgs(), null);

                if (cursor.moveToFirst()) {
                    fwVersion = cursor.getString(cursor.getColumnIndex("version"));
                }

                cursor.close();
                dbHelper.close();

                // Examples: 1.2.7 gives major 1 and minor 2, below 3, so true; 1.3 and 2.0 give
                // false; 0.9 also gives false because the major must be 1; a version starting with
                // a dot has an empty first part and gives true.
                if (fwVersion != null) {
                    String currentFW[] = fwVersion.split("\\.");
                    if(currentFW[0].equals(""))
                        return true;

                    int versionMajor = Integer.parseInt(currentFW[0]);

                    if (versionMajor >= 1 && versionMajor == 1 && Integer.parseInt(currentFW[1]) < 3) {
                        return true;
                    }
                } else {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Returns an empty string here, so onActivityResult writes no version for mesh devices; being
     * public, a subclass can override it to supply one.
     */
    public String smartLedRxVersion() {
        return "";
    }

    /**
     * The remaining DeviceListener callbacks are not used by this popup.
     */
    @Override
    public void onChange(DeviceController controller, String action, Object... extra) {
    }

    @Override
    public void onRead(DeviceController controller, String action, Object... extra) {
    }

    @Override
    public void onMtuChanged(int mtu, int status) {
    }
}
