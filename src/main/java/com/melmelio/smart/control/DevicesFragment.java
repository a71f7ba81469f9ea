/*
 * Shows the user's registered devices as a grid grouped by room and drives a global on/off button
 * from per-UUID power states kept in preferences. onCreate builds the control helper and adapter,
 * onViewCreated and onActivityCreated wire the views, onResume registers receivers and the adapter
 * observer, rebuilds the list from the "devices" table (requery) and schedules a broken-device
 * check, and onPause undoes those registrations and timers. Scan results reach onScan, which
 * decides whether an unregistered device opens the setup wizard; a lock flag and a per-UUID
 * preference flag limit that to one wizard at a time and one automatic prompt per UUID. Item
 * clicks open the control or settings screens, and broadcasts from those screens write changed
 * device state back into the list.
 */
package com.melmelio.smart.control;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Rect;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import com.melmelio.bluetooth.BluetoothManagerCompat;
import com.melmelio.core.DeviceController;
import com.melmelio.core.DeviceManager;
import com.melmelio.core.DeviceScanner;
import com.melmelio.core.SingletonApplication;
import com.melmelio.core.application.AwoxActivity;
import com.melmelio.core.db.DevicesDbHelper;
import com.melmelio.core.impl.BluefiController;
import com.melmelio.core.impl.ESPTouchController;
import com.melmelio.core.impl.GatewareController;
import com.melmelio.core.model.BluefiDevice;
import com.melmelio.core.model.Device;
import com.melmelio.core.model.DeviceItem;
import com.melmelio.core.model.DeviceMulti;
import com.melmelio.core.model.GroupItem;
import com.melmelio.core.model.FenrofenDevice;
import com.melmelio.core.model.Mesh;
import com.melmelio.core.model.devices.DeviceDescriptor;
import com.melmelio.core.model.devices.Sensor;
import com.melmelio.core.snackbar.SnackbarCallbackManager;
import com.melmelio.core.snackbar.WifiBroadcastReceiver;
import com.melmelio.core.util.EConnectionType;
import com.melmelio.core.util.InternetUtils;
import com.melmelio.core.util.MeshUtils;
import com.melmelio.core.util.OnSingleClickListener;
import com.melmelio.core.util.RoomUtils;
import com.melmelio.smart.control.common.Log;
import com.melmelio.smart.control.util.DeviceUtils;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import dynamicDependencies.DependencyCache;
import dynamicDependencies.DependencyKey;
import dynamicDependencies.interfaces.IFlutterModuleInterface;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Implements View.OnClickListener only for the global on/off button; it is the sole view
 * registered with this listener in onActivityCreated.
 */
public class DevicesFragment extends HomeFragment implements View.OnClickListener {

    public static final String TAG = DevicesFragment.class.getSimpleName();

    public static final int LAYOUT_ID = R.layout.fragment_devices;

    private DevicesFragmentAdapter mAdapter;

    private RecyclerView mRecyclerView;
    private View mEmptyView;

    /**
     * Registered devices loaded from the database in onStart; onScan uses contains (Device.equals)
     * on this list to tell new devices from registered ones, and onAttach looks through it for
     * pending OTA entries.
     */
    private List<Device> mDevices = new ArrayList<Device>();
    /**
     * Registered mesh devices that look unpaired, collected by onScan without duplicates and
     * examined by checkBrokenDevice ten seconds after onResume.
     */
    private List<Device> mBrokenDevices = new ArrayList<Device>();
    private DeviceControlHelper mControlHelper;

    private FloatingActionButton globalOnOffButton;
    private ProgressBar mProgressBar;

    /**
     * Background tints applied by updateGlobalPowerButton: onColor for power state 1, offColor
     * (white) for anything else.
     */
    ColorStateList onColor;
    ColorStateList offColor;

    /**
     * True from the moment a wizard is launched until onActivityResult receives
     * REQUEST_CODE_WIZARD; while true, startWizard launches nothing, so scans cannot stack several
     * wizards.
     */
    private boolean mLockWizard;

    /**
     * Only carries the delayed broken-device check; onPause removes all its callbacks so the check
     * never runs after the fragment is paused.
     */
    private Handler mHandler = new Handler();

    private SnackbarCallbackManager mSnackbarManager;

    /**
     * Created lazily and reused by getMeshActivationDialog; onDestroy dismisses it if it is still
     * showing so it does not outlive the fragment.
     */
    AlertDialog meshActivationDialog;

    /**
     * Refreshes one row, then walks upward to the nearest non-DeviceItem row, which is its room
     * header, and refreshes that too plus the global button. Example: item at 5 with the header at
     * 2 checks 4 and 3 (device items), notifies 2 and calls refresh. For position 0 the loop does
     * not run, so refresh is not called. The explicit refresh is needed because mObserver only
     * reacts to full data-set changes, not to notifyItemChanged.
     */
    public void updateOnlyTheItemGiven(int position) {
        // refresh the given item view
        mAdapter.notifyItemChanged(position);
        // refresh the nearest group view above the item
        for (int i = position-1; i >= 0; i--) {
            if (!(mAdapter.getItem(i) instanceof DeviceItem)) {
                mAdapter.notifyItemChanged(i);
                refresh();
                break;
            }
        }
    }

    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);
        setHasOptionsMenu(true);

        // Any controller connect or disconnect redraws the whole list; while mObserver is
        // registered this also reaches refresh and recomputes the global button.
        mControlHelper = new DeviceControlHelper(new SimpleDeviceListener() {
            @Override
            public void onConnected(DeviceController controller) {
                mAdapter.notifyDataSetChanged();
            }

            @Override
            public void onDisconnected(DeviceController controller, int... states) {
                mAdapter.notifyDataSetChanged();
            }
        });

        // The adapter is created in onCreate, not with the view, so it and its items survive a
        // view being destroyed and recreated; the fragment itself is passed in.
        mAdapter = new DevicesFragmentAdapter(getActivity(), this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle state) {
        return inflater.inflate(LAYOUT_ID, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        globalOnOffButton = view.findViewById(R.id.global_on_off_button);
        // Color read once per view creation from the flavor theme; used as the "on" tint of the
        // global button.
        onColor = ColorStateList.valueOf(getResources().getColor(R.color.flavor_main_color));
        offColor = ColorStateList.valueOf(Color.WHITE);
        mProgressBar = view.findViewById(R.id.global_on_off_progress_bar);
        mRecyclerView = view.findViewById(R.id.list_devices);
        ((SimpleItemAnimator) mRecyclerView.getItemAnimator()).setSupportsChangeAnimations(false);
        mEmptyView = view.findViewById(android.R.id.empty);

        // The snackbar manager belongs to the host activity, which must be an AwoxActivity or this
        // cast throws; it is reparented to this fragment's coordinator layout so snackbars show
        // inside this view.
        mSnackbarManager = ((AwoxActivity) getActivity()).mSnackbarManager;
        CoordinatorLayout parent = (CoordinatorLayout) view.findViewById(R.id.coordinatorLayout);
        mSnackbarManager.setParent(parent);
    }

    @Override
    public void onActivityCreated(Bundle state) {
        super.onActivityCreated(state);

        globalOnOffButton.setOnClickListener(this);

        // Every card gets card_margin_half on all four sides, so two neighbouring cards end up one
        // full card_margin apart.
        mRecyclerView.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent,
                    RecyclerView.State state) {
                int margin = getResources().getDimensionPixelSize(R.dimen.card_margin_half);
                outRect.set(margin, margin, margin, margin);
            }
        });
        mRecyclerView.setHasFixedSize(true);

        // Column count comes from resources, so layouts can change it per screen configuration.
        final GridLayoutManager layoutManager = new GridLayoutManager(getActivity(),
                getResources().getInteger(R.integer.columns_count));
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // Room headers are stored in the adapter as plain String room names (added by
                // requery), so a String row spans the whole row; with a span count of 2, a header
                // takes 2 spans and each device card takes 1.
                boolean isGroupItem = mAdapter.getItem(position) instanceof String;
                return isGroupItem ? layoutManager.getSpanCount() : 1;
            }
        });

        mRecyclerView.setLayoutManager(layoutManager);
        mRecyclerView.setAdapter(mAdapter);
    }

    @Override
    public void onResume() {
        super.onResume();

        // onItemClick(DeviceItem) sets this lock when it starts a control screen; clearing it here
        // on return re-enables taps, so a fast double tap cannot open two screens.
        itemClickLocked = false;  // Reset to un-lock.

        // receive back from eventual device update in device controller activity
        // to notify this list to refresh changes
        LocalBroadcastManager.getInstance(SingletonApplication.INSTANCE.getApplicationContext()).registerReceiver(mReceiverLocal,
                new IntentFilter(SmartControlApplication.class.getName()));

        // Registered before requery so the full data-set notifications produced while the list is
        // rebuilt recompute the global button through refresh.
        mAdapter.registerAdapterDataObserver(mObserver);
        // requery posts its work to the main looper, so the list is rebuilt after onResume has
        // returned.
        requery();

        if (((SmartControlApplication) getActivity().getApplicationContext()).hasFenrofenDevice())
            mScanner.startFenrofenScan();

        // Global DATA_CHANGED broadcasts go to mReceiver, which only reacts to changes in the
        // "devices" table.
        final IntentFilter intentFilter = new IntentFilter("com.melmelio.smart.control.action.DATA_CHANGED");
        getActivity().registerReceiver(mReceiver, intentFilter);

        mSnackbarManager.show();

        // Manage check gateware Device
        checkOnGatewareLightAdded();

        // Reset on every resume.
        DeviceManager.getInstance().setWifiDeviceSetupRunning(false);

        // The ten-second delay gives scans time to fill mBrokenDevices before checkBrokenDevice
        // inspects it; onPause cancels it if the fragment leaves first.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                checkBrokenDevice();
            }
        }, 10000);

        // The mesh activation dialog is offered only when MeshUtils allows assistance and at least
        // two mesh connection attempts have failed; the same dialog instance is reused across
        // resumes.
        if (MeshUtils.mayProposeMeshAssistance(SingletonApplication.INSTANCE.getApplicationContext()) && DeviceManager.getInstance().getFailedMeshConnectionAttemptsCount() >= 2) {
            getMeshActivationDialog().show();
        }
    }
    @Override
    public void onStart() {
        super.onStart();
        mDevices.clear();
        // Replaces the list with a fresh database read, so onScan compares against the current set
        // of registered devices.
        mDevices = DevicesDbHelper.getDevices(mHelper, true);
        // Bridge ownership and the DIO1 bridge set are cleared here and rebuilt by the loop below,
        // but only when mStarted is true; otherwise they stay cleared.
        DeviceManager.getInstance().setBridgeWifiBLEOwned(false);
        DeviceManager.getInstance().clearBridgeWifiDIO1Set();

        if (mStarted) {
            boolean shouldCheckInternet = false;

            // Decides whether internet access must be checked. A Bluefi sensor never counts;
            // another Bluefi device sets the flag to its descriptor's doNeedInternetAccess, but
            // only while the flag is still false, so once true it stays true. A non-Bluefi,
            // non-switch Wi-Fi device always sets it. Example: a Bluefi light needing no internet
            // followed by a Wi-Fi plug gives true.
            for (Device device : mDevices) {
                // Each Fenrofen device registers its UUID as a camera id on the application and
                // marks that a Fenrofen device exists; the null checks skip this while the
                // fragment is detached.
                if (device instanceof FenrofenDevice) {
                    if (getActivity() != null && getActivity().getApplicationContext() != null) {
                        ((SmartControlApplication) getActivity().getApplicationContext()).addCameraId(device.getUUID());
                        ((SmartControlApplication) getActivity().getApplicationContext()).setHasFenrofenDevice(true);
                    }
                }
                if (device.isBluefiDevice()) {
                    if (!shouldCheckInternet && !(device.getDeviceDescriptor() instanceof Sensor)) {
                        shouldCheckInternet = device.getDeviceDescriptor().doNeedInternetAccess;
                    }
                    if (device.getDeviceDescriptor().isBluefiBridge()) {
                        // we found a Wi-Fi/BLE bridge device
                        DeviceManager.getInstance().setBridgeWifiBLEOwned(true);
                    }
                } else if (!DeviceUtils.isSwitch(device)
                        && device.getConnectionType().equals(EConnectionType.WIFI))
                    shouldCheckInternet = true;
            }
            // When Wi-Fi returns, the Fenrofen scan is restarted; when it drops, every known
            // camera is pushed offline.
            mSnackbarManager.checkInternetAccess(shouldCheckInternet, new WifiBroadcastReceiver.onWifiListener() {
                @Override
                public void onWifiAvailable() {
                    if (getActivity() != null && getActivity().getApplicationContext() != null && ((SmartControlApplication)getActivity().getApplicationContext()).hasFenrofenDevice())
                        mScanner.startFenrofenScan();
                }

                @Override
                public void onWifiUnAvailable() {
                    if (getActivity() != null && getActivity().getApplicationContext() != null) {
                        // Iterates the application's camera ids; empty ids and UUIDs the device
                        // manager no longer knows, or that are not Fenrofen devices, are skipped.
                        for (int i = 0; i < ((SmartControlApplication) getActivity().getApplicationContext()).getCameraIds().size(); i++) {
                            String uuid = ((SmartControlApplication) getActivity().getApplicationContext()).getCameraIds().get(i);
                            if (!TextUtils.isEmpty(uuid)) {
                                Device camera = DeviceManager.getInstance().getDeviceByUUID(uuid);
                                if (camera != null && camera instanceof FenrofenDevice) {
                                    // The manager copy is updated and listeners are notified only
                                    // when setOnline(0) returns true.
                                    if (((FenrofenDevice) camera).setOnline(0)) {
                                        DeviceManager.getInstance().updateTheDevice(camera);
                                        camera.notifyChange(camera);
                                    }
                                }
                            }
                        }
                    }
                }
            });
        }
    }

    @Override
    public void onAttach(final Context context) {
        super.onAttach(context);
        // Posted so the check runs on a later main-loop pass rather than inside onAttach; it reads
        // the fragment's activity at that time.
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                final BluetoothAdapter mBluetoothAdapter = BluetoothManagerCompat.getAdapter(getActivity());
                LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
                // Below API 23 location permission is granted at install time, so it is treated as
                // granted.
                int locationPermission = Build.VERSION.SDK_INT >= 23 ? context.checkSelfPermission(android.Manifest.permission.ACCESS_FINE_LOCATION) : PackageManager.PERMISSION_GRANTED;
                boolean locationNetwork = InternetUtils.isLocationEnabled(context);
                // OTA dialogs are offered only when fine location is granted, location is enabled
                // and a Bluetooth adapter exists and is on.
                if (locationPermission == PackageManager.PERMISSION_GRANTED && locationNetwork && mBluetoothAdapter != null && mBluetoothAdapter.isEnabled()) {
                    final SharedPreferences prefs = context.getSharedPreferences("OTA_PREF", Context.MODE_PRIVATE);
                    for (Device device : mDevices) {
                        // "OTA_PREF" keys are device UUIDs; the first registered device found
                        // there opens the dialog and the return stops the loop, so at most one
                        // dialog opens per attach.
                        if (prefs.contains(device.uuid)) {
                            new PebbleOTADialog(getActivity(), device.uuid).init();
                            return;
                        }
                    }
                }
            }
        });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public void onPause() {
        // Unregisters the local receiver registered in onResume so device-update broadcasts stop
        // reaching a paused fragment.
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(mReceiverLocal);
        super.onPause();
        // Drops the pending broken-device check posted in onResume.
        mHandler.removeCallbacksAndMessages(null);
        mAdapter.unregisterAdapterDataObserver(mObserver);
        // Balances the registerReceiver in onResume; each onResume/onPause pair registers and
        // unregisters exactly once.
        getActivity().unregisterReceiver(mReceiver);
        // A cancelled java.util.Timer cannot schedule new tasks, so both are nulled here; requery
        // then creates a fresh Timer the next time it needs the L4H check.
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
    public void onDestroy() {
        super.onDestroy();
        if(meshActivationDialog != null && meshActivationDialog.isShowing())
            meshActivationDialog.dismiss();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        inflater.inflate(R.menu.fragment_devices, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.add:
                // mSingleClick throttles repeated taps; when a tap is refused the case falls
                // through to the super implementation. The screen is started for
                // REQUEST_CODE_SETUP_WIFI_DEVICE.
                if (mSingleClick.singleClickAllowed()) {
                    Intent intent = new Intent(getActivity(), DeviceScannerActivity.class);
                    intent = new Intent(getActivity(), WifiDiscoveryActivity.class);
                    startActivityForResult(intent, Constants.REQUEST_CODE_SETUP_WIFI_DEVICE);
                    return true;
                }
        }
        return super.onOptionsItemSelected(item);
    }


    @Override
    public void onScanStarted(DeviceScanner scanner) {
        super.onScanStarted(scanner);
    }

    @Override
    public void onScan(DeviceScanner scanner, Device device) {
        super.onScan(scanner, device);

        // Registration is decided by Device.equals against the list loaded in onStart.
        boolean registered = mDevices.contains(device);
        // New devices are only acted on while the fragment is resumed, so no wizard opens over
        // another screen.
        if (!registered && isResumed()) {
            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getActivity());
            getActivity().getSharedPreferences(Mesh.PREFS_NAME, 0).getString("mesh_name", "");
            // Cameras and these device types that are known remotely but absent from the local
            // database are ignored here (logged only in debug builds); they have to be reset by
            // hand.
            if (device.isCamera()) {
                if (BuildConfig.DEBUG_MODE)  Log.v(this.getClass().getName(), "camera found in fenrofen user account but not in local database : " + device + " uuid:" + device.uuid + " => reset it manually");
                return;
            }
            if (device.isTuyaDevice()) {
                if (BuildConfig.DEBUG_MODE)  Log.v(this.getClass().getName(), "tuya device reported by gateware but not in local database : " + device + " uuid:" + device.uuid + " => reset it manually");
                return;
            }
            // Gateware devices only go through the wizard when they are QVDP devices
            if (pref.getBoolean("pref_setup_wizard", true)
                    && (!DeviceUtils.isGatewareDevice(device) || device.isQVDP())) {
                Intent intent = new Intent(getActivity(), DeviceWizardActivity.class);
                intent.putExtra("device", device);
                intent.putExtra("display_device_intro_screen", true);
                intent.putExtra("is_auto_discovery_assistant", true);
                // Each wizard intent carries the device plus flags for the intro screen and the
                // auto-discovery assistant.
                if (DeviceUtils.isMeshDevice(device)) {
                    String beaconDeviceName = DeviceUtils.getLegacyRemoteControllerModelName(device);
                    // If the sniffed mesh network is unknown and a legacy remote controller model matches, we consider that it's a device from a bridge mode
                    if (!MeshUtils.isKnownMeshNetwork(getContext(), device.friendlyName) && beaconDeviceName != null) {
                        intent.putExtra(DeviceWizardActivity.EXTRA_PAIRED_RCU_MODEL_NAME, beaconDeviceName);
                        startWizard(intent, pref, device.uuid);
                        return;
                    }
                    // A friendly name starting with "R-" ties the device to a paired remote; with
                    // no such remote in the database the controller scanner opens instead of the
                    // wizard.
                    if (device.friendlyName.startsWith("R-")) {
                        Device rcuDevice = MeshUtils.getPairedRCU(mHelper, device);
                        if (rcuDevice == null) {
                            startActivity(new Intent(getActivity(), ControllerScannerActivity.class));
                            return;
                        }
                        intent.putExtra(DeviceWizardActivity.EXTRA_REMOTE_DEVICE, rcuDevice);
                        intent.putExtra(DeviceWizardActivity.EXTRA_ADD_DEVICE_BACK_TO_RCU_GROUP, true);
                    }
                    // Mesh devices with a known network, or with no legacy remote model match,
                    // reach the wizard here, with remote extras added only in the "R-" case.
                    startWizard(intent, pref, device.uuid);
                } else if (!DeviceUtils.isMeshDevice(device)) {
                    startWizard(intent, pref, device.uuid);
                }
            } else if (device.isBluefiDevice()) {
                if(TextUtils.isEmpty(device.getBleAddress())) {
                    return;
                }
                Intent intent = new Intent(getActivity(), DeviceWizardActivity.class);
                intent.putExtra("device", device);
                intent.putExtra("display_device_intro_screen", true);
                intent.putExtra("is_auto_discovery_assistant", true);
                startWizard(intent, pref, device.uuid);
            }
        } else if (registered && DeviceUtils.isMeshDevice(device) && Device.isMeshDeviceUnpaired(device.friendlyName)) {
            // we found a registered mesh device that looks unpaired
            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getActivity());
            boolean doWeDisplayTheWizard = pref.getBoolean(device.uuid, true);
            if (doWeDisplayTheWizard) {
                pref.edit().putBoolean(device.uuid, false).apply();
                if (!mBrokenDevices.contains(device)) {
                    mBrokenDevices.add(device);
                }
            }
        }
    }

    /**
     * Synchronized so the lock check, the preference check and the launch run as one step. The
     * per-UUID flag (default true) is set false before launching, so repeated scan results for the
     * same device do not reopen the wizard even after the lock is released.
     */
    private synchronized void startWizard(Intent intent, SharedPreferences pref, String deviceUUID) {
        if(!isWizardLocked()) {
            boolean doWeDisplayTheWizard = pref.getBoolean(deviceUUID, true);
            if (doWeDisplayTheWizard) {
                lockWizard();
                pref.edit().putBoolean(deviceUUID, false).apply();
                startActivityForResult(intent, Constants.REQUEST_CODE_WIZARD);
            }
        }
    }

    /**
     * Examines the recorded devices in order and opens at most one UnpairedMeshDialog, returning
     * after the first match. Devices not present in the manager's map, keyed by hardware address,
     * are logged and skipped.
     */
    private void checkBrokenDevice() {
        // The current mesh network name; "" when no mesh name has been stored.
        SharedPreferences prefs = getActivity().getSharedPreferences(Mesh.PREFS_NAME, 0);
        String meshName = prefs.getString("mesh_name", "");
        for (Device device : mBrokenDevices) {
            // we check if it's still missing once the wizard has done his job
            boolean deviceFound = DevicesDbHelper.isDeviceExist(mHelper, device);
            Device d = DeviceManager.getInstance().getDevices().get(device.hardwareAddress);
            if (d == null) {
                Log.e(getClass().getSimpleName(), "device not found for hardware address " + device.hardwareAddress);
                continue;
            }
            // the device is already known but it looks unpaired
            if (Device.isMeshDeviceUnpaired(device.friendlyName) && deviceFound && device.friendlyName.equals(d.friendlyName)) {
                DeviceItem deviceItem = mAdapter.getDeviceItemOfDevice(device);
                new UnpairedMeshDialog(getActivity(), device, deviceItem.displayName).init();
                return;
            }
            // the device is not registered but it appears in the current mesh network
            if (device.friendlyName.equals(meshName) && !deviceFound) {
                new UnpairedMeshDialog(getActivity(), device, DeviceUtils.getFriendlyName(device)).init();
                return;
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Any result for the wizard request, including a cancel, releases the lock so the next
        // scanned device can open the wizard.
        if (requestCode == Constants.REQUEST_CODE_WIZARD) {
            releaseLockedWizard();
        }
    }

    @Override
    public void onClick(View view) {
        // Drawable level 1 means the button currently shows "on", so a tap sends 0; any other
        // level sends 1.
        int powerState = globalOnOffButton.getDrawable().getLevel() == 1 ? 0 : 1;

        List<Device> meshDeviceList = new ArrayList<>();
        boolean haveMeshDevice = false;

        BluefiDevice meshDevice = null;
        // Only valid device items are handled; each one's new state is stored under its UUID
        // first, so refresh shows the new button state straight away.
        for (Object object : mAdapter.getItems()) {
            if (object instanceof DeviceItem) {
                DeviceItem deviceItem = (DeviceItem) object;
                if(deviceItem.device.isValid()) {
                    mPreferences.edit().putInt(deviceItem.device.uuid, powerState).apply();
                    // With mesh enabled, a Bluefi mesh device becomes the mesh entry point; if
                    // several exist, the last one seen is used.
                    if (deviceItem.device.isBluefiDevice() && DeviceManager.getInstance().isMeshEnabled() && DeviceUtils.isMeshDevice(deviceItem.device)) {
                        meshDevice = (BluefiDevice) deviceItem.device;
                        meshDeviceList.add(deviceItem.device);
                        haveMeshDevice = true;
                    } else if (!DeviceUtils.isMeshDevice(deviceItem.device) || (haveMeshDevice && DeviceManager.getInstance().isMeshEnabled())) {
                        if (!DeviceUtils.isMeshDevice(deviceItem.device)) {
                            meshDeviceList.add(deviceItem.device);
                        }
                    } else {
                        meshDeviceList.add(deviceItem.device);
                        haveMeshDevice = true;
                    }
                }
            }
        }

        // With a Bluefi mesh entry point, one power_state write with mesh id -1 goes through it,
        // and only the non-mesh devices in the list are written individually.
        if (meshDevice != null) {
            mControlHelper.writeWithMeshId(meshDevice, (short) -1, "power_state", powerState);
            for (Device device : meshDeviceList) {
                if (!DeviceUtils.isMeshDevice(device))
                    mControlHelper.write(device, "power_state", powerState);
            }
        }
        else {
            // Without such an entry point, every collected device is written on its own, using the
            // mesh-id form when mesh is enabled.
            for (Device device : meshDeviceList) {
                if (DeviceManager.getInstance().isMeshEnabled())
                    mControlHelper.writeWithMeshId(device, (short) -1, "power_state", powerState);
                else
                    mControlHelper.write(device, "power_state", powerState);
            }
        }

        // Triggers mObserver, so refresh re-reads the stored states and updates the button.
        mAdapter.notifyDataSetChanged();
    }

    /**
     * Collects facts about the device items of one group, one checkProperties call per item, so
     * onItemClick(GroupItem) can decide whether the group may be opened.
     */
    static class GroupProperties {
        int nrOfDeviceItems = 0;
        /**
         * Counts the valid devices in the group, not a boolean.
         */
        int isValid = 0;
        DeviceItem lastItem = null;
        boolean hasPowerOff = false;
        boolean hasDeviceWithNoPowerOff = false;
        boolean cameraFlag = false;
        boolean mixedGroup = false;
        String modelName = "";

        /**
         * Counts an item when withRoom is false or its room equals the given room, and returns
         * whether it was counted. The first counted item sets modelName and cameraFlag; later
         * items mark the group mixed when their camera status differs from the previous item
         * (camera groups) or their model name differs ignoring case ("A" then "a" is fine, "A"
         * then "B" is mixed). An empty model name leaves modelName empty, so the next item starts
         * the group again. Once mixed, it never reverts.
         */
        boolean checkProperties(DeviceItem object, String room, boolean withRoom) {

            if (!withRoom || room.equals(object.room)) {

                ++nrOfDeviceItems;

                // hasPowerOff and hasDeviceWithNoPowerOff can both be true in one group.
                if (!hasPowerOff && object.device.getProperties().contains("power_state")) {
                    //Do not reset it if already set.
                    hasPowerOff = true;
                }
                if (!hasDeviceWithNoPowerOff && !object.device.getProperties().contains("power_state"))
                {
                    hasDeviceWithNoPowerOff = true;
                }

                if (!mixedGroup) {
                    if (TextUtils.isEmpty(modelName)) {
                        // This is a new group, initialize
                        modelName = object.device.modelName;
                        cameraFlag = object.device.isCamera();
                    } else {
                        //This is a group with several devices or several cameras
                        if (cameraFlag) {
                            //This is group of camera candidate,
                            if (object.device.isCamera() != lastItem.device.isCamera()) {
                                //Mark this group as mixed and reject compound to group:
                                mixedGroup = true;
                            }
                        } else {
                            //This is group of devices candidate
                            if (modelName.compareToIgnoreCase(object.device.modelName) != 0) {
                                //Mark this group as mixed and reject compound to group:
                                mixedGroup = true;
                            }
                        }
                    }
                }

                if (object.device.isValid()) {
                    ++isValid;
                }
                lastItem = object;
                return true;
            }
            return false;
        }
    }

    private boolean itemClickLocked = false;

    /**
     * Groups of more than one item are rejected when mixed with no power_state device, or when not
     * mixed and made of cameras. The group opens only when at least one device is valid; otherwise
     * an out-of-range toast shows.
     */
    public void onItemClick(GroupItem groupItem) {

        GroupProperties properties = new GroupProperties();

        for (DeviceItem object : groupItem.deviceItems) {

            // withRoom is false, so every item is counted and nrOfDeviceItems equals the group's
            // item count.
            properties.checkProperties(object, groupItem.displayName, false);
        }

        //Check group:

        if (properties.nrOfDeviceItems > 1) {
            if (properties.mixedGroup) {
                //This group is mixed group, reject:
                if (!properties.hasPowerOff) {
                    return;
                }
            } else {
                if (properties.lastItem.device.isCamera()) {
                    //this is a camera group, we reject it:
                    return;
                }
            }
        }

        // The intent flag hides disco mode, so it is the negation of compatibility.
        boolean isDiscoModeEnabled = !groupItem.isDiscoModeCompatible;

        if (properties.isValid> 0) {
            // Pending disconnects are cleared so the controllers stay connected while the control
            // screen is used.
            getControlHelper().clearAllPendingDisconnect();
            Intent intent = new Intent(getActivity(), DeviceControlActivity.class);
            if (groupItem.deviceItems.size() > 1) {
                if (properties.mixedGroup) {
                    // A mixed group of several items is rebuilt with only its power_state devices.
                    // Such a group always passed the hasPowerOff check above, so the rebuilt group
                    // holds at least one device.
                    GroupItem mixedGroupItem = new GroupItem(null, groupItem.displayName, null, RoomUtils.getRoomAddress(getActivity(), groupItem.displayName), 0);
                    //Mixed group just take the devices that have 'power state'
                    for (DeviceItem object : groupItem.deviceItems) {
                        if(object.device.getProperties().contains("power_state")) {
                            mixedGroupItem.deviceItems.add(object);
                        }
                    }
                    if (mixedGroupItem.deviceItems.size() > 0) {
                        intent.putExtra("item", mixedGroupItem);
                        intent.putExtra("mesh_address", mixedGroupItem.groupId);
                        intent.putExtra("hide_disco_mode", isDiscoModeEnabled);
                    }
                } else {
                    intent.putExtra("item", groupItem);
                    intent.putExtra("mesh_address", groupItem.groupId);
                    intent.putExtra("hide_disco_mode", isDiscoModeEnabled);
                }
            } else {
                // A one-item group opens as that single device.
                intent.putExtra("item", groupItem.deviceItems.get(0));
            }

            startActivity(intent);
        } else {
            Toast.makeText(getActivity(), R.string.popup_out_of_range, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Opens the control screen for one device, or shows an out-of-range toast when the device is
     * neither controllable nor visible through the cloud.
     */
    public void onItemClick(DeviceItem deviceItem) {
        boolean isControllable = deviceItem.device.isControllable();

        // For Bluefi mesh devices, check the underlying mesh device controller
        if (deviceItem.device.isBluefiDevice()) {
            // A Bluefi mesh device whose controller has no mesh device controller yet counts as
            // not controllable.
            BluefiController controller = (BluefiController) deviceItem.device.getController();
            if(controller != null && deviceItem.device.getDeviceDescriptor().isMeshDevice && controller.getMeshDeviceController() == null) {
                isControllable = false;
            }
        }

        // flutter app2app implementation
        if(BuildConfig.IS_FLUTTER_APP2APP_ENABLE && ((IFlutterModuleInterface) DependencyCache.get(DependencyKey.FLUTTER_MODULE)).onDeviceListItemClick(getActivity(), deviceItem.device.modelName, deviceItem.device.uuid)) {
            return;
        }

        if (!isControllable && !deviceItem.device.isCloudVisible()) {
            Toast.makeText(getActivity(), R.string.popup_out_of_range, Toast.LENGTH_SHORT).show();
        } else if (!itemClickLocked) {
            // Locks further item clicks until onResume clears the lock.
            itemClickLocked = true;
            if(DeviceUtils.isFenrofenDevice(deviceItem.device) && deviceItem.device.isValid()){
                if(deviceItem.device.modelName.equals("IPCAM-BE02")){
                }
            }
            Intent intent = new Intent(getActivity(), DeviceControlActivity.class);
            intent.putExtra("item", deviceItem);

            boolean isDiscoModeEnabled = !deviceItem.isDiscoModeCompatible;
            // Unlock / disable 'pending disconnect' for the DeviceControlActivity
            DeviceControllerWrapper wrapper = getControlHelper().getWrapper(deviceItem.device);
            if (wrapper != null)
                wrapper.clearPendingDisconnect();
            intent.putExtra("hide_disco_mode", isDiscoModeEnabled);
            startActivity(intent);
        }
    }

    /**
     * Opens the settings screen; pending disconnect is cleared as for the control screen. Always
     * returns true, consuming the long press.
     */
    public boolean onItemLongClick(DeviceItem deviceItem) {
        // Unlock / disable 'pending disconnect' for the DeviceControlActivity
        DeviceControllerWrapper wrapper = getControlHelper().getWrapper(deviceItem.device);
        if (wrapper != null)
            wrapper.clearPendingDisconnect();

        Intent intent = new Intent(getActivity(), DeviceSettingsActivity.class);
        intent.putExtra("item", deviceItem);
        startActivity(intent);
        return true;
    }

    /**
     * Rebuilds the adapter from the "devices" table on the main looper. Rows are sorted by room
     * and then display name, ignoring case, so one header per room comes before that room's
     * devices. Example: (Kitchen,A), (Kitchen,B), (Living,C) gives Kitchen, A, B, Living, C.
     * Switches, legacy bridges and sensors are left out of the list.
     */
    private void requery() {
        new Handler().post(new Runnable() {
            @Override
            public void run() {

                mAdapter.clear();

                final String[] projection = {
                        "uuid",
                        "friendlyName",
                        "modelName",
                        "displayName",
                        "room",
                        "image",
                        "macAddress",
                        "address",
                        "hardwareVersion",
                        "version"
                };

                final String orderBy = "room"
                        + " COLLATE NOCASE ASC, "
                        + "displayName"
                        + " COLLATE NOCASE ASC";

                final Cursor cursor = mHelper.query("devices",
                        projection, null, null, orderBy);
                while (cursor.moveToNext()) {

                    final String modelName = cursor.getString(cursor
                            .getColumnIndex("modelName"));

                    Device device;
                    final DeviceDescriptor deviceDescriptor = DeviceDescriptor
                            .getDeviceDescriptor(modelName);

                    // The Device subclass is chosen from the model's descriptor: Fenrofen, Bluefi,
                    // the Wifi-Multi-Plug-4 model, or a plain Device, which is also used when no
                    // descriptor exists.
                    if (deviceDescriptor != null && deviceDescriptor.isFenrofenDevice) {
                        device = new FenrofenDevice(
                                cursor.getString(cursor
                                        .getColumnIndex("uuid")),
                                cursor.getString(cursor
                                        .getColumnIndex("friendlyName")),
                                modelName);
                        // Any Fenrofen or gateware-controllable device turns on the L4H
                        // provisioning check run after the loop.
                        checkL4HProvision = true;

                        if (getActivity() != null) {
                            ((SmartControlApplication) getActivity().getApplicationContext()).setHasFenrofenDevice(true);
                        } else {
                            Log.e(DevicesFragment.class.getSimpleName(), "requery No activity");
                        }
                    } else if (deviceDescriptor != null && deviceDescriptor.isBluefiDevice) {
                        device = new BluefiDevice(
                                cursor.getString(cursor
                                        .getColumnIndex("uuid")),
                                cursor.getString(cursor
                                        .getColumnIndex("friendlyName")),
                                modelName);

                    } else if ("Wifi-Multi-Plug-4".equals(modelName)) {
                        device = new DeviceMulti(
                                cursor.getString(cursor
                                        .getColumnIndex("uuid")),
                                cursor.getString(cursor
                                        .getColumnIndex("friendlyName")),
                                modelName);
                    } else {
                        device = new Device(
                                cursor.getString(cursor
                                        .getColumnIndex("uuid")),
                                cursor.getString(cursor
                                        .getColumnIndex("friendlyName")),
                                modelName);
                    }

                    if (device.isGatewareControllable()) {
                        checkL4HProvision = true;
                    }

                    final String hardwareVersion = cursor.getString(cursor
                            .getColumnIndex("hardwareVersion"));
                    // An empty hardware version column leaves the device's own value untouched.
                    if (!TextUtils.isEmpty(hardwareVersion)) {
                        device.hardwareVersion = hardwareVersion;
                    }

                    if (!DeviceUtils.isSwitch(device) && !DeviceUtils.isLegacyBridgeDevice(device) && !device.isSensor()) {
                        final DeviceItem deviceItem = new DeviceItem(device);
                        deviceItem.displayName = cursor.getString(cursor
                                .getColumnIndex("displayName"));
                        deviceItem.room = cursor.getString(cursor
                                .getColumnIndex("room"));
                        deviceItem.image = cursor.getString(cursor
                                .getColumnIndex("image"));

                        final String version = cursor.getString(cursor
                                .getColumnIndex("version"));

                        // TODO It would be much better to have this info from Device/DeviceDescriptor object itself
                        if (DeviceManager.getInstance().isBridgeWifiBLEOwned() && DeviceUtils.isMeshDevice(device) && device.isLight()) { // Mesh is enabled by a Wi-Fi/BLE bridge
                            // lights that are part of the mesh get the disco mode only with a compatible version
                            deviceItem.isDiscoModeCompatible = DeviceUtils.isDiscoModeCompatible(version);
                        } else {
                            // Devices outside the bridge-owned mesh light case are always treated
                            // as disco-mode compatible.
                            deviceItem.isDiscoModeCompatible = true;
                        }

                        device.firmwareVersion = version;
                        // The manager's live copy gets the same firmware version. For Fenrofen
                        // devices it comes from the live firmware code, cut after its last '-':
                        // "abc-1.2" becomes "1.2", and a code without '-' is kept whole.
                        Device d =  DeviceManager.getInstance().getDeviceByUUID(device.getUUID());
                        if (d != null) {
                            if (deviceDescriptor != null && deviceDescriptor.isFenrofenDevice) {
                                String fwCode = ((FenrofenDevice) d).getFwCode();
                                if (fwCode.lastIndexOf("-") != -1)
                                    fwCode = fwCode.substring(fwCode.lastIndexOf("-") + 1);
                                device.firmwareVersion = fwCode;
                            }
                            d.firmwareVersion = device.firmwareVersion;
                        }
                        final String macAddress = cursor.getString(cursor
                                .getColumnIndex("macAddress"));
                        if (macAddress != null) {
                            // Stored MAC addresses are upper-cased before being set as the
                            // hardware address.
                            deviceItem.device.hardwareAddress = macAddress.toUpperCase();
                        }

                        // The adapter's contains check adds the room header only before the first
                        // device of that room.
                        if (!mAdapter.contains(deviceItem.room))
                            mAdapter.add(deviceItem.room);
                        mAdapter.add(deviceItem);

                        // Set mesh id of mesh devices
                        if (DeviceUtils.isMeshDevice(device)) {
                            // The mesh id is derived from the row's uuid, raw macAddress and
                            // address columns.
                            device.meshId = MeshUtils.getMeshId(getContext(), cursor.getString(cursor
                                    .getColumnIndex("uuid")), cursor.getString(cursor
                                    .getColumnIndex("macAddress")), cursor.getString(cursor
                                    .getColumnIndex("address")));
                        }
                    }
                }
                // The cursor is closed after the last row has been read.
                cursor.close();

                // Shows the empty view when no rows survived the filters, the grid otherwise.
                if (mAdapter.getItemCount() == 0) {
                    mRecyclerView.setVisibility(View.GONE);
                    mEmptyView.setVisibility(View.VISIBLE);
                } else {
                    mEmptyView.setVisibility(View.GONE);
                    mRecyclerView.setVisibility(View.VISIBLE);
                }
                // Replaces the database-built devices with live copies known to the device
                // manager.
                refreshWithDeviceManager();

                // Add here the l4h connection tester if there are l4h devices
                if (checkL4HProvision) {
                    DeviceScanner.getInstance().getGatewareScanner().setCloudNeeded(true);

                    if (!DeviceScanner.getInstance().getGatewareScanner().hasCheckedL4HProvision()) {
                        if (l4hConnexionCheckTaskTimer == null) {
                            l4hConnexionCheckTaskTimer = new Timer();
                        }
                        l4hConnexionChecktask =  new L4HConnectionChecker(SmartControlApplication.getCloudType(), l4hConnexionCheckTaskTimer);
                        DeviceScanner.getInstance().startGatewareScan();
                        l4hConnexionCheckTaskTimer.schedule(l4hConnexionChecktask, 0);
                    }
                }
            }
        });
    }

    /**
     * Timer and task for the L4H connection check, created in requery and cancelled and nulled in
     * onPause.
     */
    Timer l4hConnexionCheckTaskTimer;
    TimerTask l4hConnexionChecktask;
    boolean checkL4HProvision = false;

    /**
     * Derives the global button state from the adapter. The power_state counter acts as a flag (it
     * stops at 1) and looks at every device item; the "on" check looks only at valid items, whose
     * stored state defaults to 1 when never saved. With one valid device and no stored state, the
     * button is visible and shown as on; with no valid device, button and progress bar are hidden.
     */
    @SuppressLint("RestrictedApi")
    private void refresh() {
        int countValid = 0;
        int countHasPowerState = 0;

        boolean hasItemOn = false;
        for (int index = 0; index < mAdapter.getItemCount(); ++index) {
            final Object object = mAdapter.getItem(index);
            if (object instanceof DeviceItem) {
                DeviceItem deviceItem = ((DeviceItem)object);

                if (countHasPowerState == 0 && deviceItem.device.getProperties().contains("power_state")) {
                    countHasPowerState++;
                }

                if (deviceItem.device.isValid()) {
                    ++countValid;
                    if (mPreferences.getInt(deviceItem.device.uuid, 1) == 1) {
                        hasItemOn = true;
                    }
                }
            }
        }

        if (countValid > 0) {
            if (countHasPowerState >0) {
                globalOnOffButton.setVisibility(View.VISIBLE);
            } else {
                globalOnOffButton.setVisibility(View.GONE);
            }
            mProgressBar.setVisibility(View.INVISIBLE);
            updateGlobalPowerButton(hasItemOn ? 1 : 0);
        } else {
            globalOnOffButton.setVisibility(View.GONE);
            mProgressBar.setVisibility(View.GONE);
        }
    }

    /**
     * The drawable level holds the displayed state, and onClick reads it back to pick the opposite
     * state.
     */
    @SuppressLint("RestrictedApi")
    private void updateGlobalPowerButton(int powerState) {
        globalOnOffButton.getDrawable().setLevel(powerState);
        if (powerState == 1) {
            globalOnOffButton.setBackgroundTintList(onColor);
        } else {
            globalOnOffButton.setBackgroundTintList(offColor);
        }
    }

    /**
     * Each device item whose device equals a key in the manager's scanned-device-to-controller map
     * gets a clone of that live device. The "SimpleBLEPeripheral" case first copies the list's
     * model name onto the live device. The modified list is set back on the adapter.
     */
    private void refreshWithDeviceManager() {
        ArrayList<Object> items = mAdapter.getItems();
        for (Object object : items) {
            if (object instanceof DeviceItem) {
                DeviceItem deviceItem = ((DeviceItem)object);
                for (Device device : DeviceManager.getInstance().getScannedDeviceToControllerMap().keySet()) {
                    if (deviceItem.device.equals(device)) {
                        if ("SimpleBLEPeripheral".equals(device.friendlyName)) {
                            device.modelName = deviceItem.device.modelName;
                        }
                        deviceItem.device = device.clone();
                        break;
                    }
                }
            }
        }
        mAdapter.setItems(items);
    }

    /**
     * Only changes to the "devices" table rebuild the list; other tables are ignored.
     */
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String table = intent.getStringExtra("TABLE_NAME");
            if ("devices".equals(table))
                requery();
        }
    };

    /**
     * Used only for its singleClickAllowed throttle in onOptionsItemSelected.
     */
    private OnSingleClickListener mSingleClick = new OnSingleClickListener() {
        @Override
        public void onSingleClick(View v) {
        }
    };

    /**
     * Only full data-set changes reach refresh; item-range notifications do not, which is why
     * updateOnlyTheItemGiven calls refresh itself.
     */
    private final RecyclerView.AdapterDataObserver mObserver = new RecyclerView.AdapterDataObserver() {
        @Override
        public void onChanged() {
            super.onChanged();
            refresh();
        }
    };

    /**
     * Merges a device update broadcast by other screens into the list. The row is found by
     * DeviceItem equality on a wrapper of the received device.
     */
    private final BroadcastReceiver mReceiverLocal = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, Intent intent) {
            Device device = intent.getParcelableExtra("DEVICE");
            if (mAdapter != null) {
                DeviceItem itemToFind = new DeviceItem(device);
                int deviceItemIndex = mAdapter.getItems().indexOf(itemToFind);

                // the update info was the power_state, save it for the refresh
                if (intent.hasExtra("POWER_STATE")) {
                    // The stored state is written only when it differs; the -1 default makes the
                    // first update for a UUID always write.
                    int powerState = intent.getIntExtra("POWER_STATE", 1);
                    if (powerState != mPreferences.getInt(device.uuid, -1)) {
                        mPreferences.edit().putInt(device.uuid, powerState).apply();
                    }
                }

                // the update info was the shutter state, save it for the refresh
                else if (intent.hasExtra("SHUTTER_STATE")) {
                    // Shutter updates are read from the gateware controller behind an ESPTouch
                    // controller and stored per UUID in the shutter preferences before redrawing.
                    final DeviceController controller = DeviceManager.getInstance().getController(device, false);
                    if (controller != null && controller instanceof ESPTouchController) {
                        GatewareController gatewareController = ((ESPTouchController) controller).getGatewareController();
                        if (gatewareController != null) {
                            int level = gatewareController.getShutterOpenLevel();
                            String shutterState = gatewareController.getShutterState();
                            boolean resetState = gatewareController.getShutterResetState();
                            Log.e("DevicesFragment", "Receiver local shutterOpenLevel:" + level + "; shutterState:" + shutterState + "; resetState:" + resetState);
                            mShutterPreferences.edit().putString(device.uuid, shutterState).apply();
                            mAdapter.notifyDataSetChanged();
                        }
                    }
                }

                // the update info coming from a device that is in the devices list
                if (deviceItemIndex > -1 && deviceItemIndex < mAdapter.getItemCount()) {
                    DeviceItem debugItem = ((DeviceItem) mAdapter.getItem(deviceItemIndex));
                    // Fields the broadcast device may lack (scan record, mesh id) are taken from
                    // the list's copy before the list's device is replaced by a clone of the
                    // update.
                    if (device.scanRecord==null) {
                        device.scanRecord = debugItem.device.scanRecord;
                    }
                    // a Bluefi device may keep reporting the "SimpleBLEPeripheral" friendly name,
                    // so keep the model name known by the list
                    if ("SimpleBLEPeripheral".equals(device.friendlyName)) {
                        device.modelName = debugItem.device.modelName;
                    }

                    // check and populate mesh id
                    if (device.meshId == 0 && debugItem.device.meshId != 0) {
                        device.meshId = debugItem.device.meshId;
                    }

                    debugItem.device = device.clone();
                    mAdapter.notifyDataSetChanged();
                }
            }
        }
    };

    /**
     * Passes the converted gateware devices of the scanner to {@link #onScan(DeviceScanner, Device)}.
     */
    private void checkOnGatewareLightAdded() {
        // A null or empty list means there is nothing to replay.
        List<Device> gatewareDeviceList = mScanner.getGatewareDevicesConverted();
        if (gatewareDeviceList != null && ! gatewareDeviceList.isEmpty()) {
            for (Device gatewareDevice : gatewareDeviceList) {
                onScan(mScanner, gatewareDevice);
            }
        }
    }

    /**
     * Set by startWizard just before launching; cleared only by releaseLockedWizard.
     */
    public void lockWizard() {
        mLockWizard = true;
    }

    public boolean isWizardLocked() {
        return mLockWizard;
    }

    private void releaseLockedWizard() {
        mLockWizard = false;
    }

    public DeviceControlHelper getControlHelper() {
        return mControlHelper;
    }

    public RecyclerView getRecyclerView() {
        return mRecyclerView;
    }

    /**
     * Built once and then reused. The positive button forces mesh activation; the negative button
     * dismisses the dialog and sets pref_mesh_assistant_enabled to false.
     */
    private AlertDialog getMeshActivationDialog() {
        if (meshActivationDialog == null)
            meshActivationDialog = new AlertDialog.Builder(getContext())
            .setTitle(R.string.mesh_activation_dialog_title)
            .setMessage(R.string.mesh_activation_dialog)
            .setPositiveButton(R.string.activation, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    final Context applicationContext = SingletonApplication.INSTANCE.getApplicationContext();
                    MeshUtils.forceActivateMesh(applicationContext);
                }
            })
            .setNegativeButton(R.string.close, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    meshActivationDialog.dismiss();
                    final Context applicationContext = SingletonApplication.INSTANCE.getApplicationContext();
                    PreferenceManager.getDefaultSharedPreferences(applicationContext).edit().putBoolean("pref_mesh_assistant_enabled", false).apply();
                }
            })
            .create();

        return meshActivationDialog;
    }
}
