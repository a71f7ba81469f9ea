/*
 * Shows the control screen for one device or a group of devices, chosen by intent extras that
 * carry either a parcelable item or a device UUID. onCreate picks a DeviceController for each
 * device, gathers the devices' property names into one list, and builds the pager tabs from that
 * list. The overridden controller callbacks pass each event on to every DeviceControlFragment
 * registered through onAttach and onDetach. A doorbell notification whose timestamp is under a
 * minute old shows a CameraCallNotifierDialogFragment in place of the tabs. mControllers,
 * mFragments, properties and mNotifierDialog are shared by the lifecycle methods: onResume
 * registers listeners and the local receiver, onPause and onSaveInstanceState unregister it and
 * disconnect controllers, and onStop detaches this activity from every controller.
 */
package com.melmelio.smart.control;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.viewpager.widget.ViewPager;

import com.melmelio.core.DeviceController;
import com.melmelio.core.DeviceManager;
import com.melmelio.core.DeviceScanner;
import com.melmelio.core.SingletonApplication;
import com.melmelio.core.impl.BluefiController;
import com.melmelio.core.impl.ESPTouchController;
import com.melmelio.core.impl.GatewareController;
import com.melmelio.core.impl.GatewareControllerInterface;
import com.melmelio.core.impl.FenrofenController;
import com.melmelio.core.impl.MeshController;
import com.melmelio.core.impl.TelinkBluefiController;
import com.melmelio.core.impl.TelinkMeshController;
import com.melmelio.core.model.Device;
import com.melmelio.core.model.DeviceItem;
import com.melmelio.core.model.GroupItem;
import com.melmelio.core.model.Item;
import com.melmelio.core.model.FenrofenDevice;
import com.melmelio.core.model.devices.DeviceDescriptor;
import com.melmelio.core.model.devices.FenrofenDescriptor;
import com.melmelio.core.util.EConnectionType;
import com.melmelio.smart.control.camera.ui.CameraCallNotifierDialogFragment;
import com.melmelio.smart.control.camera.ui.CameraPreviewFragment;
import com.melmelio.smart.control.camera.ui.CameraSettingsFragment;
import com.melmelio.smart.control.camera.ui.CameraVideoFragment;
import com.melmelio.smart.control.common.Log;
import com.melmelio.smart.control.lights.AlarmsLegacyFragment;
import com.melmelio.smart.control.lights.AnimationsFragment;
import com.melmelio.smart.control.lights.AtmospheresFragment;
import com.melmelio.smart.control.lights.DiffuserFragment;
import com.melmelio.smart.control.lights.DiscoFragment;
import com.melmelio.smart.control.lights.FavoritesFragment;
import com.melmelio.smart.control.lights.PaletteFragment;
import com.melmelio.smart.control.lights.ScheduleLightFragment;
import com.melmelio.smart.control.lights.SchedulePlugFragment;
import com.melmelio.smart.control.plugs.CalendarLegacyFragment;
import com.melmelio.smart.control.plugs.ConsumptionCurrentFragment;
import com.melmelio.smart.control.plugs.ConsumptionHistoryFragment;
import com.melmelio.smart.control.plugs.DetailsDioDeviceFragment;
import com.melmelio.smart.control.plugs.DeviceSettingsFragment;
import com.melmelio.smart.control.plugs.MultiPlugFragment;
import com.melmelio.smart.control.thermostat.ScheduleThermostatFragment;
import com.melmelio.smart.control.util.DeviceUtils;
import com.melmelio.smart.control.widget.CustomViewPager;
import com.google.android.material.tabs.TabLayout;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.parse.ParseUser;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

/**
 * The overridden listener callbacks (onConnected, onRead, onChange, onWrite, onDisconnected,
 * onScan) are the only path by which controller events reach the tab fragments.
 */
public class DeviceControlActivity extends DeviceListenerActivity implements ViewPager.OnPageChangeListener {

    private static final String TAG = DeviceControlActivity.class.getSimpleName();
    /**
     * Inflated by setContentView(), which the base activity calls through its no-argument
     * override.
     */
    public static final int LAYOUT_ID = R.layout.activity_device_control;

    /**
     * Scanner names returned by onRegisterScanner. Only the Fenrofen scanner is listed, so onScan
     * only hears from it.
     */
    private static final String[] SCANNERS = {
            "FENROFEN_SCANNER",
    };

    /**
     * Local broadcast action registered in onResume; when it concerns the Fenrofen device on
     * screen, every fragment receives NOTIF_TIMESTAMP_FIELD with a null value.
     */
    public static final String RELOAD_ALARMS_AND_VIDEOS = "RELOAD_ALARMS_AND_VIDEOS";
    public static final int ONLINE_DELAY_CHECK = 10000;
    /**
     * Debounce delay in milliseconds used by onAttach before connected controllers are replayed to
     * fragments.
     */
    public static final int SEND_CONNECTED_DELAY = 1000;

    /**
     * A DeviceItem or GroupItem; it stays null when the screen is opened by UUID alone, until the
     * Fenrofen branch of onCreate, initActivity or the local receiver creates a DeviceItem.
     */
    protected Item mItem;
    private String mExtraUUID;
    private String mExtraDeviceName;
    /**
     * Raw "yyyyMMddHHmmss" timestamp from a camera notification; a non-empty value marks the
     * screen as opened from a notification in onResume and onScan.
     */
    private String mNotifTimestamp;
    private String mSnapshotUrl;
    private PageAdapter mPageAdapter;
    private TabLayout mPagerTab;
    private CustomViewPager mViewPager;
    /**
     * Set only in the group branch of onCreate, when mesh is enabled and no mesh entry point is
     * connected; that bridge is kept out of mControllers and used only by
     * handleMeshPropertyUpdateViaBluefiDevice.
     */
    BluefiController bluefiBridgeDeviceController = null;
    /**
     * Only ever set to true, by either checkDoorbell overload; nothing in this class clears it.
     */
    protected boolean mIsDoorbell = false;
    /**
     * Becomes true once any connect() has been issued and is never reset, so each deferred connect
     * path runs at most while it is still false.
     */
    protected boolean mConnectRequested = false;
    /**
     * Freshness window of 60 000 ms for doorbell rings; the timeDiff defaults of 60 001 ms keep a
     * missing or unparseable timestamp out of the call-dialog branch.
     */
    public final static int NOTIFICATION_TIME_OFFSET = 60*1000;
    public boolean isDoorbell() {
        return mIsDoorbell;
    }
    /**
     * Handles a camera notification that reaches an existing instance: a fresh doorbell ring, or a
     * notification for a different device, switches the controllers to the notified device and
     * shows the call dialog. Otherwise a group is disconnected, or the single device's pages get
     * the timestamp.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        // An intent without a non-empty timestamp changes nothing here.
        mNotifTimestamp = intent.getStringExtra("camera_clicked_notif_timestamp");
        if (!TextUtils.isEmpty(mNotifTimestamp)) {
            mExtraDeviceName = intent.getStringExtra("device_name");
            mSnapshotUrl = intent.getStringExtra("snapshot_url");
            mExtraUUID = intent.getStringExtra("device_uuid");
            Log.v(TAG, "onNewIntent deviceUUID:" + mExtraUUID + "; mIsDoorbell:" + mIsDoorbell + "; mItem:" + mItem + "; properties:" + properties.toString());
            // Example: a doorbell timestamp parsed as 30 s ago gives 30 000, which is within 60
            // 000 and opens the dialog; a non-doorbell intent keeps 60 001 and does not.
            long timeDiff = NOTIFICATION_TIME_OFFSET+1L;
            if (intent.hasExtra("is_doorbell_notif") &&
                    intent.getBooleanExtra("is_doorbell_notif", false)) {
                long currentTime = System.currentTimeMillis();
                // SimpleDateFormat(String) parses in the default time zone, so the stamp is read
                // as local time; a ParseException leaves timeDiff at 60 001.
                DateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
                try {
                    Date value = simpleDateFormat.parse(mNotifTimestamp);
                    long dateInMillis = value.getTime();
                    timeDiff = currentTime - dateInMillis;
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            }
            Log.v(TAG,"onNewIntent diff:" + timeDiff);
            // The switch happens only when the current item is a DeviceItem and either the ring is
            // fresh or the notification names another UUID; a GroupItem or null item goes to the
            // else branch.
            if (mItem instanceof DeviceItem && (timeDiff <= NOTIFICATION_TIME_OFFSET || !((DeviceItem) mItem).device.uuid.equals(mExtraUUID))) {
                // The current device is looked up again by UUID; when it has no controller, the
                // whole switch, including the dialog, is skipped.
                Device currentDevice = DeviceManager.getInstance().getDeviceByUUID(((DeviceItem) mItem).device.uuid);
                DeviceController currentController = DeviceManager.getInstance().getController(currentDevice, false);
                if (currentController != null) {
                    if (currentController.isConnected() || currentController.isConnecting()) {
                        currentController.disconnect();
                    }
                    // Cleared so that index 0, which the dialog and later callbacks use, is the
                    // notified device's controller.
                    mControllers.clear();
                    Device deviceToControl = DeviceManager.getInstance().getDeviceByUUID(mExtraUUID);
                    DeviceController deviceController = DeviceManager.getInstance().getController(deviceToControl, false);
                    if (deviceController != null) {
                        mControllers.add(deviceController);
                        deviceController.registerDeviceListener(this);
                        deviceController.connect();
                        mConnectRequested = true;
                    }
                    // Any dialog already showing is dropped first so only one call dialog exists.
                    if (mNotifierDialog != null) {
                        mNotifierDialog.dismissAllowingStateLoss();
                    }
                    // The dismiss callback clears mNotifierDialog before disconnecting and
                    // finishing, because onResume, onPause, onSaveInstanceState, onStop and onRead
                    // all branch on whether that field is null.
                    mNotifierDialog = CameraCallNotifierDialogFragment.instantiate(mControllers.size() > 0 ?
                                    mControllers.get(0) :
                                    null, mExtraDeviceName, mSnapshotUrl,
                            dialog -> {
                                mNotifierDialog = null; //important!
                                if (mControllers.size() > 0) {
                                    mControllers.get(0).disconnect();
                                }
                                finish();
                            });
                    // Locks portrait when the portrait_only resource says so; nothing in this
                    // class restores the orientation.
                    if (getResources().getBoolean(R.bool.portrait_only)) {
                        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                    }
                    mNotifierDialog.show(getSupportFragmentManager(), null);
                    // The device is handed over after show(), and it may be null when the UUID is
                    // unknown to DeviceManager.
                    mNotifierDialog.setDevice(deviceToControl);
                }
            } else {
                // For a group, every valid member's controller is disconnected and the list
                // emptied, so no group controller stays in use.
                if (mItem instanceof GroupItem) {
                    // Disconnect all controllers
                    for (DeviceItem deviceItem : ((GroupItem) mItem).deviceItems) {
                        if (deviceItem.device.isValid()) {
                            DeviceController controller = DeviceManager.getInstance().getController(deviceItem.device, false);
                            if (controller != null) controller.disconnect();
                        }
                    }
                    mControllers.clear();
                } else {
                    // Single-device path: back navigation shown, first tab selected, and each
                    // fragment told the new notification timestamp.
                    getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                    mViewPager.setCurrentItem(0);
                    for (DeviceControlFragment fragment : mFragments) {
                        fragment.onInternalStateChanged(InternalStateChanged.STATE_FIELD.NOTIF_TIMESTAMP_FIELD, mNotifTimestamp);
                    }
                }
            }
        }
    }

    /**
     * Check for doorbell fenrofen device
     * @param item Item to control
     */
    private void checkDoorbell(Item item) {
        // A null item or a GroupItem fails the instanceof test and leaves the flag as it was; a
        // previous true is never cleared here.
        if (item instanceof DeviceItem) {
            DeviceItem deviceItem = (DeviceItem) item;
            if (deviceItem.device instanceof FenrofenDevice
                    && deviceItem.device.getDeviceDescriptor() instanceof FenrofenDescriptor) {
                FenrofenDescriptor descriptor = (FenrofenDescriptor) deviceItem.device.getDeviceDescriptor();
                if (descriptor.isDoorbell()) {
                    mIsDoorbell = true;
                }
            }
        }
    }

    /**
     * Check for doorbell fenrofen device from its descriptor
     * @param descriptor Descriptor of device
     */
    public void checkDoorbell(DeviceDescriptor descriptor) {
        // A null descriptor fails the instanceof test, leaving mIsDoorbell unchanged.
        if (descriptor instanceof FenrofenDescriptor) {
            FenrofenDescriptor deviceDescriptor = (FenrofenDescriptor) descriptor;
            if (deviceDescriptor.isDoorbell()) {
                mIsDoorbell = true;
            }
        }
    }

    /**
     * Plain int flag shared with fragments; onCreate resets it to -1 and this class does not
     * interpret its values.
     */
    public int getFirstStartPreviewFlag() {
        return firstStartPreviewDone;
    }

    public void setFirstStartPreviewFlag(int flag) {
        firstStartPreviewDone = flag;
    }

    /**
     * Controllers for the current item in setup order; index 0 feeds the call dialog, the Fenrofen
     * tab test in setupViewPager, and updateDevice for a single item.
     */
    protected final ArrayList<DeviceController> mControllers = new ArrayList<>();
    /**
     * Fragments currently attached through onAttach; each controller callback is forwarded to
     * every entry.
     */
    protected final ArrayList<DeviceControlFragment> mFragments = new ArrayList<>();
    private int firstStartPreviewDone = -1;

    /**
     * Resolves the item and device, selects controllers and accumulates properties, then either
     * shows the call dialog for a fresh doorbell ring or builds the action bar and tabs.
     */
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Reset on each creation so a new instance does not inherit a stale preview flag.
        firstStartPreviewDone = -1;
        // With no logged-in Parse user, the screen closes and LoginActivity opens, returning
        // before any device or view setup.
        if (ParseUser.getCurrentUser() == null) {
            finish();
            Intent intent = new Intent(this, LoginActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
            return;
        }
        entryPointNeeded = true;

        // May be null when the screen is started with only a device_uuid extra.
        mItem = getIntent().getParcelableExtra("item");
        mNotifTimestamp = getIntent().getStringExtra("camera_clicked_notif_timestamp");
        Log.v(TAG, "onCreate notifTimestamp:" + mNotifTimestamp);
        final Device deviceToControl;
        mExtraDeviceName = getIntent().getStringExtra("device_name");
        mSnapshotUrl = getIntent().getStringExtra("snapshot_url");
        Log.v(TAG, "onCreate EXTRA mItem:" + mItem);
        checkDoorbell(mItem);
        // With an item, a group controls no single device (null) and a DeviceItem controls its own
        // device; without one, the device is looked up by the device_uuid extra.
        if ((mItem != null && mItem.isGroup()) || (mItem != null && mItem.isDevice())) {
            // It is a group or a Device
            deviceToControl = mItem.isGroup() ? null : ((DeviceItem) mItem).device;
        } else {
            mExtraUUID = getIntent().getStringExtra("device_uuid");

            deviceToControl = DeviceManager.getInstance().getDeviceByUUID(mExtraUUID);
            // When opened from a notification, an unknown UUID keeps the screen open: onResume
            // then waits up to 5 s, and onScan can supply the device.
            if (getIntent().hasExtra("camera_clicked_notif_timestamp")) {
                // Activity opened from a notification
                mExtraDeviceName = getIntent().getStringExtra("device_name");
                if (!TextUtils.isEmpty(mExtraDeviceName)) {
                    getSupportActionBar().setTitle(mExtraDeviceName);
                }
            } else {
                // finish() only schedules closing, so the remaining setup still runs with
                // deviceToControl null.
                if (deviceToControl == null) {
                    Log.e(getClass().getName(), "onCreate() device not found by its UUID => Cancel activity");
                    finish();
                }
            }
        }
        // The mesh_address extra is honoured only when mesh is enabled, otherwise 0; the group
        // branch uses it as the cloned controller's mesh id.
        mMeshAddress = DeviceManager.getInstance().isMeshEnabled() ? getIntent().getIntExtra("mesh_address", 0) : 0;
        hideDiscoMode = getIntent().getBooleanExtra("hide_disco_mode", false);
        // Reset before the branches below, which only ever switch these flags on.
        bluefiBridgeDeviceController = null;
        hasWifiControllableDevice = false;
        hasWifiLight = false;
        // Get controller for each devices
        Log.v(TAG, "onCreate deviceToControl:" + deviceToControl);
        // Single-device branch: the controller type decides which controller goes into
        // mControllers and how BLE reachability is set.
        if (deviceToControl != null) {
            updatePropertiesList(deviceToControl);
            checkDoorbell(deviceToControl.getDeviceDescriptor());
            // Bluefi devices count as Wi-Fi controllable; the root controller supplies both BLE
            // reachability and the controller actually used.
            if (deviceToControl.isBluefiDevice()) {
                hasWifiControllableDevice = true;
                hasWifiLight = deviceToControl.isLight();
                BluefiController rootController =
                    (BluefiController) DeviceManager.getInstance().getController(deviceToControl, false);
                isBLEReachable = rootController.isBLEReachable();
                DeviceController deviceController = rootController.getOptimalController();
                mControllers.add(deviceController);
            } else {
                DeviceController deviceController =
                    DeviceManager.getInstance().getController(deviceToControl, false);
                Log.v(TAG, "onCreate deviceController:" + deviceController);
                // Wi-Fi ESP devices are driven through the ESPTouchController's gateway controller
                // and are never BLE reachable.
                if (deviceToControl.isWifiESPDevice()) {
                    deviceController = ((ESPTouchController) deviceController).getGatewareController();
                    isBLEReachable = false;
                    hasWifiControllableDevice = true;
                    hasWifiLight = deviceToControl.isLight();
                } else if (deviceController instanceof MeshController) {
                    // Mesh devices under a gateway are controlled through it
                    if (deviceToControl.getConnectionType() == EConnectionType.GATEWARE) {
                        // The MeshController is replaced by its gateway controller and BLE is
                        // marked unreachable.
                        deviceController = ((MeshController) deviceController).getGatewareController();
                        isBLEReachable = false;
                    } else {
                        // A mesh device not behind a gateway is reached directly over BLE.
                        isBLEReachable = true;
                    }
                } else if (deviceController instanceof FenrofenController) {
                    // When opened by UUID, an item is created here so the title and the camera
                    // tabs have a device name.
                    if (mItem == null) {
                        mItem = new DeviceItem(deviceToControl);
                        ((DeviceItem) mItem).displayName = mExtraDeviceName;
                    }
                    // Pushes the looked-up device into the controller before any tab uses it;
                    // isBLEReachable stays false for this type.
                    deviceController.updateDevice(deviceToControl);
                } else {
                    isBLEReachable = deviceToControl.isBLEValid();
                }

                // A null controller is not added in this branch, so mControllers may stay empty.
                if (deviceController != null) mControllers.add(deviceController);
            }
        } else if (mItem != null && mItem.isGroup()) {
            // Tracks whether one mesh controller has already been chosen for the group.
            boolean meshControllerFound = false;
            // Each valid member that is not an RCU device adds its properties and flags; invalid
            // and RCU members are skipped entirely.
            for (DeviceItem deviceItem : ((GroupItem) mItem).deviceItems) {
                if (deviceItem.device.isValid() && !DeviceUtils.isRCUDevice(deviceItem.device)) {
                    updatePropertiesList(deviceItem.device);
                    // One BLE member is enough to mark the whole group BLE reachable.
                    if (deviceItem.device.getConnectionType() == EConnectionType.BLE) {
                        isBLEReachable = true;
                    }
                    // hasWifiLight only turns true when a Wi-Fi member is also a light.
                    hasWifiControllableDevice = hasWifiControllableDevice || deviceItem.device.isWifiDevice();
                    if (deviceItem.device.isWifiDevice()) {
                        hasWifiLight = hasWifiLight || deviceItem.device.isLight();
                    }
                    DeviceController deviceController = DeviceManager.getInstance().getController(deviceItem.device, false);
                    // Member controller choice: a bridge is either set aside for mesh relay or
                    // replaced by its optimal controller; non-mesh members, or any member when
                    // mesh is off, keep their controller; the first mesh member with mesh on adds
                    // a group controller. Later mesh members, and the first one after a set-aside
                    // bridge, add their own controller.
                    if (deviceItem.device.isBluefiBridgeDevice()) {
                        // Without a connected mesh entry point, the bridge is stored in
                        // bluefiBridgeDeviceController, counts as the mesh controller, and is not
                        // added to mControllers.
                        if (DeviceManager.getInstance().isMeshEnabled() && !DeviceManager.getInstance().isConnectedToMeshEntryPoint()) {
                            bluefiBridgeDeviceController = (BluefiController) deviceController;
                            meshControllerFound = true;
                            continue;
                        }
                        deviceController = ((BluefiController) deviceController).getOptimalController();
                    } else if (!DeviceUtils.isMeshDevice(deviceItem.device) || !DeviceManager.getInstance().isMeshEnabled()) {
                        // Devices linked by scan stay on their mesh controller
                        if (deviceController instanceof MeshController && !deviceItem.device.getLinkedByScan()) {
                            // Mesh controllers are swapped for their gateway controller except for
                            // devices linked by scan.
                            deviceController = ((MeshController) deviceController).getGatewareController();
                        }
                    } else if (!meshControllerFound) {
                        // A Telink controller is cloned and given the group's mesh address so
                        // writes reach the whole group; the (short) cast keeps only the low 16
                        // bits, so 32 769 becomes -32 767.
                        if (deviceController instanceof TelinkMeshController) {
                            // Use a separate mesh controller addressed to the group
                            deviceController = ((TelinkMeshController) deviceController).clone();
                            ((TelinkMeshController) deviceController).setMeshId((short) mMeshAddress);
                        }
                        // The group's mesh controller is added once and the member is skipped by
                        // continue, so it is not added a second time below.
                        mControllers.add(deviceController);
                        meshControllerFound = true;
                        continue;
                    }
                    // A member with no controller is logged and recorded as a non-fatal exception,
                    // and the loop goes on with the next member.
                    if (deviceController != null) {
                        mControllers.add(deviceController);
                    } else {
                        Log.e(getClass().getName(), "GroupItem: controller is null for device " + deviceItem.device);
                        FirebaseCrashlytics.getInstance().recordException(new NullPointerException("AWOX_CAUGHT_EXCEPTION_DEVICE_CONTROLLER_NULL"));
                    }
                }
            }
        }
        // Same freshness test as in onNewIntent, but on the launch intent; an empty timestamp
        // keeps 60 001 and leads to the tab layout.
        long timeDiff = NOTIFICATION_TIME_OFFSET + 1;
        Log.e(TAG, "onCreate mIsDoorbell:" + mIsDoorbell + "; mItem:" + mItem + ": properties:" + properties.toString() +
                "; isDoorBellNotif:" + getIntent().getBooleanExtra("is_doorbell_notif", false));
        if (getIntent().hasExtra("is_doorbell_notif")
                && getIntent().getBooleanExtra("is_doorbell_notif", false)) {
            String notifTimestamp = getIntent().getStringExtra("camera_clicked_notif_timestamp");
            Log.v(TAG,"onCreate is doorbell  notif notifTimestamp:" + notifTimestamp);
            long currentTime = System.currentTimeMillis();
            DateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
            try {
                if (!TextUtils.isEmpty(notifTimestamp)) {
                    Date value = simpleDateFormat.parse(notifTimestamp);
                    long dateInMillis = value.getTime();
                    timeDiff = currentTime - dateInMillis;
                }
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
        // Looked up before the branch because the dialog path hides it and the tab path configures
        // it.
        mPagerTab = findViewById(R.id.pager_tab);
        Log.e(TAG, "onCreate diff:" + timeDiff);
        // In the call-dialog path, mViewPager and mPageAdapter are not created.
        if (timeDiff <= NOTIFICATION_TIME_OFFSET) {
            if (mNotifierDialog != null) {
                mNotifierDialog.dismissAllowingStateLoss();
            }
            mNotifierDialog = CameraCallNotifierDialogFragment.instantiate(mControllers.size() > 0 ?
                            mControllers.get(0) :
                            null, getIntent().getStringExtra("device_name"),
                    getIntent().getStringExtra("snapshot_url"),
                    dialog -> {
                        mNotifierDialog = null; //important!
                        if (mControllers.size() > 0) {
                            mControllers.get(0).disconnect();
                        }
                        finish();
                    });
            if (getResources().getBoolean(R.bool.portrait_only)) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }
            mNotifierDialog.show(getSupportFragmentManager(), null);
            // Toolbar and tabs are made invisible rather than gone, so the layout keeps their
            // space behind the dialog.
            getSupportActionBar().setDisplayHomeAsUpEnabled(false);
            getSupportActionBar().setTitle("");
            mToolbar.setVisibility(View.INVISIBLE);
            mPagerTab.setVisibility(View.INVISIBLE);
        } else {
            // Tab path: the adapter attaches itself to the pager in its constructor, so
            // setupViewPager can add pages right away.
            setupActionBar(getSupportActionBar());
            mViewPager = findViewById(R.id.view_pager);
            mPageAdapter = new PageAdapter(this, mViewPager);
            mViewPager.addOnPageChangeListener(this);
            setupViewPager(getIntent().getStringExtra("camera_clicked_notif_timestamp"));
            // With more than three tabs the TabLayout scrolls instead of squeezing the titles.
            if (mPageAdapter.getCount() > 3) {
                mPagerTab.setTabMode(TabLayout.MODE_SCROLLABLE);
            }
            // setEnabled(false) is applied to the CustomViewPager after the pages are built.
            mViewPager.setEnabled(false);
        }
    }

    /**
     * Only the FENROFEN_SCANNER listed in SCANNERS reports here.
     */
    @Override
    public void onScan(final DeviceScanner scanner, final Device device) {
        // Any scan result cancels the 5 s finish that onResume posts while waiting for a device.
        mHandler.removeCallbacks(mFinishActivityRunnable);
        notify(this, "SUCCEED_MESSAGE");
        // Re-read from the launch intent, so a UUID from onNewIntent is replaced by the original
        // extra.
        mExtraUUID = getIntent().getStringExtra("device_uuid");
        String deviceName = getIntent().getStringExtra("device_name");
        // Acts only when no item exists yet, the scanned UUID matches case-insensitively, and the
        // screen came from a notification; the dialog path just attaches the device and
        // controller, the other path builds the tabs.
        if (mItem == null && device != null && device.uuid.equalsIgnoreCase(mExtraUUID) && !TextUtils.isEmpty(mNotifTimestamp)) {
            if (mNotifierDialog != null) {
                mNotifierDialog.setDevice(device);
                DeviceController deviceController = DeviceManager.getInstance().getController(device, false);
                if (deviceController != null) mControllers.add(deviceController);
            } else
                initActivity(device, deviceName);
        }
    }

    /**
     * Builds the tab screen for a Fenrofen device found by scan after onCreate had no device;
     * other device types are ignored.
     */
    private void initActivity(Device device, String deviceName) {
        // Only Fenrofen devices are handled. Counters, flags and properties are reset first because
        // updatePropertiesList accumulates into them.
        if (device instanceof FenrofenDevice) {
            doExcludeConsumptionScreens = false;
            countDeviceWithConsumption = 0;
            countDeviceWithoutConsumption = 0;
            doesIncludePlugBridge = false;
            properties.clear();
            // A fresh item replaces the null one; the device_name extra, when not empty, overrides
            // its display name.
            mItem = new DeviceItem(device);
            if (!TextUtils.isEmpty(deviceName)) {
                ((DeviceItem) mItem).displayName = deviceName;
            }
            // Runs on the new item so a doorbell descriptor hides the timeline tab logic that
            // depends on it.
            checkDoorbell(mItem); // the device is a doorbell or not
            getSupportActionBar().setTitle(((DeviceItem) mItem).displayName);
            // Without a controller nothing further happens, and no tabs are built.
            final DeviceController deviceController = DeviceManager.getInstance().getController(device, false);
            if (deviceController != null) {
                updatePropertiesList(device);
                isBLEReachable = device.isBLEValid();
                mControllers.add(deviceController);
                // A new adapter is attached to the existing pager before setupViewPager adds pages
                // to it.
                mPageAdapter = new PageAdapter(this, mViewPager);
                mViewPager.addOnPageChangeListener(this);
                deviceController.registerDeviceListener(this);
                setupViewPager(mNotifTimestamp);
                // A disconnected controller gets a connect 2 500 ms later with a please-wait
                // message, unless a connect was already requested; a connected or connecting one
                // just ends the progress state.
                if (!deviceController.isConnected() && !deviceController.isConnecting()
                        && !mConnectRequested ) {
                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (!isFinishing() && getApplicationContext() != null) {
                                deviceController.connect();
                                mConnectRequested = true;
                            }
                        }
                    }, 2500);
                    notify(this, "PROGRESS_MESSAGE", getString(R.string.please_wait));
                } else {
                    notify(this, "SUCCEED_MESSAGE");
                }
                // Requests a connection immediately when none has been requested, and sets the
                // flag so other deferred paths skip their own connect.
                if (!mConnectRequested) {
                    deviceController.connect();
                    mConnectRequested = true;
                }
            }
        }
    }

    /**
     * Set to true only in setupViewPager, from the two counters below; initActivity resets all
     * four before counting again.
     */
    boolean doExcludeConsumptionScreens = false;
    int countDeviceWithConsumption = 0;
    int countDeviceWithoutConsumption = 0;
    boolean doesIncludePlugBridge = false;

    /**
     * Relays a property update through the bridge controller using this screen's mesh address; the
     * field is non-null only after the group setup in onCreate stored a bridge.
     */
    public void handleMeshPropertyUpdateViaBluefiDevice(String property, final Object... values) {
        bluefiBridgeDeviceController.handleMeshPropertyUpdateViaBluefiDevice(getMeshAddress(), property, values);
    }

    @Override
    protected void setContentView() {
        setContentView(LAYOUT_ID);
    }

    /**
     * Each attach cancels and reposts the replay, so fragments attached within 1 s share one run;
     * attaches at 0 ms and 400 ms give one run at 1 400 ms.
     */
    public void onAttach(DeviceControlFragment fragment) {
        mFragments.add(fragment);
        mHandler.removeCallbacks(mSendOnConnectToFragments);
        mHandler.postDelayed(mSendOnConnectToFragments, SEND_CONNECTED_DELAY);
    }

    /**
     * Replays onConnected to all attached fragments for each controller that is connected, or
     * whose gateway reports Wi-Fi connected, so fragments created after the connection still get
     * it.
     */
    private Runnable mSendOnConnectToFragments = new Runnable() {
        @Override
        public void run() {
            if (isFinishing()) return;
            mHandler.removeCallbacks(mSendOnConnectToFragments);

            // Null entries in the controller list are skipped.
            for (DeviceController deviceController : getControllers()) {
                if (deviceController == null) continue;

                if (deviceController.isConnected()
                        ||
                        (deviceController instanceof GatewareControllerInterface && ((GatewareControllerInterface) deviceController).isWifiConnected()) ) {
                    for (DeviceControlFragment fragment : mFragments) {
                        fragment.onConnected(deviceController);
                    }
                }
            }
        }
    };

    /**
     * Removes the fragment so later controller events no longer reach it.
     */
    public void onDetach(DeviceControlFragment fragment) {
        mFragments.remove(fragment);
    }

    /* Internal */

    public Item getItem() {
        return mItem;
    }

    /**
     * An empty display name leaves the action bar's current title.
     */
    private void setupActionBar(ActionBar actionBar) {
        actionBar.setDisplayHomeAsUpEnabled(true);

        final String displayName = getItemDisplayName();
        if (!TextUtils.isEmpty(displayName)) {
            actionBar.setTitle(displayName);
        }
    }

    /**
     * Returns the group's or device's display name, or an empty string when there is no item; any
     * non-group item is cast to DeviceItem.
     */
    public String getItemDisplayName() {
        String displayName;

        if (mItem != null && mItem.isGroup()) {
            displayName = ((GroupItem) mItem).displayName;
        } else {
            displayName = mItem != null ? ((DeviceItem) mItem).displayName : "";
        }
        return displayName;
    }

    /**
     * Leaving landscape re-selects the current page on the pager; in landscape nothing extra
     * happens here.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (newConfig.orientation != Configuration.ORIENTATION_LANDSCAPE) {
            if (mViewPager != null) {
                mViewPager.setCurrentItem(mViewPager.getCurrentItem());
            }

        }
    }

    /**
     * Read by fragments through isFullScreen(); it changes only in fullscreen().
     */
    private boolean mIsFullScreen = false;

    public boolean isFullScreen() {
        return mIsFullScreen;
    }

    /**
     * Enabling hides the toolbar, the tabs and the status bar, and the navigation bar too unless
     * kiosk mode is on; disabling restores the bars and clears the window flags it set.
     */
    public void fullscreen(boolean enabled) {
        mIsFullScreen = enabled;
        if (enabled) {
            mToolbar.setVisibility(View.GONE);
            mPagerTab.setVisibility(View.GONE);

            // Hide status bar
            if (Build.VERSION.SDK_INT < 19) {
                // SYSTEM_UI_FLAG_IMMERSIVE_STICKY only exists from API 19, so older versions take
                // this path.
                View view = getWindow().getDecorView();
                view.setSystemUiVisibility(View.GONE);
            } else {
                if (Build.VERSION.SDK_INT >= 19){
                    View decorView = getWindow().getDecorView();
                    int visibilityMode =
                                    View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY |
                                    View.SYSTEM_UI_FLAG_FULLSCREEN;

                    // Kiosk mode keeps the navigation bar, so only the status bar is hidden there.
                    if(!SingletonApplication.INSTANCE.isKioskMode()) {
                        visibilityMode |=
                                    View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
                                    View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
                    }
                    decorView.setSystemUiVisibility(visibilityMode);
                    getWindow().setFlags(
                            WindowManager.LayoutParams.FLAG_FULLSCREEN,
                            WindowManager.LayoutParams.FLAG_FULLSCREEN);
                }
            }

            // FLAG_FULLSCREEN is also OR-ed into the window attributes, and the disable path
            // clears it the same way.
            WindowManager.LayoutParams attrs = getWindow().getAttributes();
            attrs.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
            getWindow().setAttributes(attrs);

            // FLAG_LAYOUT_NO_LIMITS lets the content draw under the system bars; kiosk mode skips
            // it.
            if(!SingletonApplication.INSTANCE.isKioskMode())
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
        } else {
            // Restores every element that the enable path hid.
            mToolbar.setVisibility(View.VISIBLE);
            mPagerTab.setVisibility(View.VISIBLE);
            WindowManager.LayoutParams attrs = getWindow().getAttributes();
            attrs.flags &= ~WindowManager.LayoutParams.FLAG_FULLSCREEN;
            getWindow().setAttributes(attrs);
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
            View view = getWindow().getDecorView();
            view.setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
        }
    }

    /**
     * Property names merged from every controlled device; duplicates are kept, and only contains()
     * is used on the list, so repeats do no harm.
     */
    ArrayList<String> properties = new ArrayList<String>();
    /**
     * Counts each device as with or without consumption data, then merges its properties; for two
     * plugs with "power_consumption" and one bulb the counters end at 2 and 1.
     */
    private void updatePropertiesList(Device device) {
        ArrayList<String> deviceProperties = device.getProperties();
        // Any one of the three consumption properties counts the device once.
        if (deviceProperties.contains("power_consumption_mesh") ||
                deviceProperties.contains("power_consumption")
                || deviceProperties.contains("power_consumption_history_mesh")) {
            countDeviceWithConsumption++;
        } else {
            countDeviceWithoutConsumption++;
        }
        properties.addAll(deviceProperties);
        // A bridge anywhere in the set makes doesIncludePlugBridge true, which withholds schedule
        // and history tabs unless BLE is reachable.
        if (device.isBluefiBridgeDevice()) {
            doesIncludePlugBridge = true;
        }
    }

    /**
     * Adds or removes tabs from the merged properties and reachability flags, then delivers
     * onConnected for controllers already connected; the timestamp is forwarded to the camera
     * preview tab.
     */
    private void setupViewPager(String timeStamp) {

        boolean isLight;

        Page currentPage;
        int position = 0;
        Integer controlTitle = null;
        ArrayList<DeviceController> deviceControllers = getControllers();
        // Consumption tabs are excluded for sets like (2 with, 0 without) or (1, 1), and kept for
        // (1, 0) or (0, n).
        if (countDeviceWithConsumption > 1) {
            doExcludeConsumptionScreens = true;
        } else if (countDeviceWithConsumption == 1 && countDeviceWithoutConsumption > 0) {
            doExcludeConsumptionScreens = true;
        }
        // A Fenrofen first controller gets camera tabs only: preview, a timeline for non-doorbell
        // cameras, and settings.
        if (deviceControllers.size() > 0 && deviceControllers.get(0) instanceof FenrofenController) {
            currentPage = new Page(CameraPreviewFragment.class.getName(), R.string.cam_playback_title);
            // The launch intent's timestamp extra, when present, takes precedence over the
            // argument; the preview gets it as an argument only when it is non-empty.
            if(!TextUtils.isEmpty(timeStamp) || getIntent().hasExtra("camera_clicked_notif_timestamp")) {
                if (getIntent().hasExtra("camera_clicked_notif_timestamp")) {
                    timeStamp = getIntent().getStringExtra("camera_clicked_notif_timestamp");
                }
                if (!TextUtils.isEmpty(timeStamp)) {
                    Bundle args = new Bundle();
                    args.putString("camera_clicked_notif_timestamp", timeStamp);
                    currentPage.setArgs(args);
                }
            }
            // add() returns false when an equal page already exists, and then the position does
            // not advance.
            if (mPageAdapter.add(currentPage, position)) {
                position ++;
                mViewPager.setCurrentItem(0);
            }
            // A device without a FenrofenDescriptor leaves descriptor null, so no timeline tab is
            // added.
            Device device = deviceControllers.get(0).getDevice();
            FenrofenDescriptor descriptor = null;
            if (device != null && device.getDeviceDescriptor() instanceof FenrofenDescriptor) {
                descriptor = (FenrofenDescriptor)device.getDeviceDescriptor();
            }
            if (descriptor != null && !descriptor.isDoorbell()) {
                currentPage = new Page(CameraVideoFragment.class.getName(), R.string.cam_timeline_title);
                if (mPageAdapter.add(currentPage, position)) {
                    position ++;
                }
            }
            currentPage = new Page(CameraSettingsFragment.class.getName(), R.string.cam_settings_title);
            mPageAdapter.add(currentPage, position);
        } else {
            // Non-camera path: tabs are inserted in order from index 0 and advance position only
            // when added.
            position = 0;
            isLight = false;
            // A device with any white or colour light property counts as a light for the disco and
            // calendar rules below.
            if (properties.contains("white_brightness") ||
                    properties.contains("white_temperature") ||
                    properties.contains("color_brightness") ||
                    properties.contains("color")) {
                isLight = true;
            }
            currentPage = new Page(FavoritesFragment.class.getName(), R.string.favorites);
            if (properties.contains("white_brightness") ||
                    properties.contains("white_temperature") ||
                    properties.contains("color_brightness") ||
                    properties.contains("color")) {
                // Favorites goes first and becomes the selected page when light properties exist.
                if (mPageAdapter.add(currentPage, position)) {
                    position ++;
                    mViewPager.setCurrentItem(0);
                }
            } else {
                mPageAdapter.remove(currentPage);
            }

            // Palette
            currentPage = new Page(PaletteFragment.class.getName(), R.string.palette);
            if (properties.contains("white_brightness") ||
                    properties.contains("white_temperature") ||
                    properties.contains("color_brightness") ||
                    properties.contains("color")) {
                // Palette follows Favorites under the same light test.
                mPageAdapter.add(currentPage, position++);
            } else {
                mPageAdapter.remove(currentPage);
            }
            // Atmospheres mode color
            currentPage = new Page(AtmospheresFragment.class.getName(), R.string.atmospheres);
            // Atmospheres needs full colour, so white-only lights skip it.
            if (properties.contains("color")) {
                mPageAdapter.add(currentPage, position++);
            } else {
                mPageAdapter.remove(currentPage);
            }
            // Animations (color sequence, candle)
            currentPage = new Page(AnimationsFragment.class.getName(), R.string.animation_title);
            // Animations are shown for a Wi-Fi light, or when BLE is reachable, or for a legacy
            // Wi-Fi product; if none holds, the tab is neither added nor removed.
            if (properties.contains("color_sequence_preset") ||
                    properties.contains("color_sequence_colors")
                    || properties.contains("set_candle_mode")) {
                if (hasWifiLight) {
                    mPageAdapter.add(currentPage, position ++);
                } else if (isBLEReachable || properties.contains("legacy_wifi_product")) {
                    mPageAdapter.add(currentPage, position ++);
                }
            } else {
                mPageAdapter.remove(currentPage);
            }
            // Diffuser
            currentPage = new Page(DiffuserFragment.class.getName(), R.string.diffuser);
            // Any one of the three fan properties brings in the diffuser tab.
            if (properties.contains("fan_speed") || properties.contains("fan_timer_on_delay") ||
                    properties.contains("fan_timer_off_delay")) {
                mPageAdapter.add(currentPage, position ++);
            } else {
                mPageAdapter.remove(currentPage);
            }

            // At most one schedule tab is chosen: the light schedule needs all five light
            // scheduling properties, then come the plug schedule, the thermostat schedule, or
            // none.
            if (properties.contains("timer") &&
                    properties.contains("dawn_simulator") &&
                    properties.contains("presence_simulator") &&
                    properties.contains("nightlight") &&
                    properties.contains("program")) {
                currentPage = new Page(ScheduleLightFragment.class.getName(), R.string.schedule);
                if (isBLEReachable)
                    mPageAdapter.add(currentPage, position ++);
                else if (hasWifiLight)
                    mPageAdapter.add(currentPage, position ++);
            } else if (properties.contains("presence_simulator") &&
                    (deviceControllers.size() == 1 || !properties.contains("plug_add_schedule"))) {
                // Plug schedule is shown when BLE is reachable, or for a Wi-Fi controllable set
                // that contains no plug bridge.
                currentPage = new Page(SchedulePlugFragment.class.getName(), R.string.schedule);
                if (isBLEReachable) {
                    mPageAdapter.add(currentPage, position ++);
                } else if (hasWifiControllableDevice) {
                    if (doesIncludePlugBridge) {
                        if (isBLEReachable) {
                            mPageAdapter.add(currentPage, position ++);
                        }
                    } else {
                        mPageAdapter.add(currentPage, position ++);
                    }
                }
            } else if (properties.contains("thermostat_schedule")) {
                // The thermostat schedule has no reachability condition.
                currentPage = new Page(ScheduleThermostatFragment.class.getName(), R.string.schedule);
                mPageAdapter.add(currentPage, position++);
            } else {
                // No schedule applies, so currentPage is null for the legacy-alarms test below.
                currentPage = null;
                mPageAdapter.remove(null);
            }

            // The legacy alarms tab appears when no schedule page was chosen or the chosen one
            // failed its reachability test, and the set has a timer delay property.
            if (!mPageAdapter.contains(currentPage)) {
                currentPage = new Page(AlarmsLegacyFragment.class.getName(), R.string.alarms);
                if (properties.contains("timer_on_delay") ||
                        properties.contains("timer_off_delay")) {
                    mPageAdapter.add(currentPage, position ++);
                } else {
                    mPageAdapter.remove(currentPage);
                }
            }

            // Extra settings tab for product specific settings
            if (properties.contains("extra_settings")) {
                // Product-specific settings are appended after the scheduling tabs.
                currentPage = new Page(DeviceSettingsFragment.class.getName(), R.string.settings);
                mPageAdapter.add(currentPage, position++);
            }

            // Disco needs a light; a set with a Wi-Fi controllable device also needs BLE, while
            // other sets need BLE or a legacy Wi-Fi product.
            currentPage = new Page(DiscoFragment.class.getName(), R.string.disco);
            if (isLight) {
                if (hasWifiControllableDevice) {
                    if (isBLEReachable) {
                        mPageAdapter.add(currentPage, position ++);
                    }
                } else if (isBLEReachable || properties.contains("legacy_wifi_product")) {
                    mPageAdapter.add(currentPage, position ++);
                }
            } else {
                mPageAdapter.remove(currentPage);
            }

            // Consumption pages follow the presets page when it is added
            position = 0;

            // The presets tab goes at index 0 and pushes the consumption tabs to start at 1.
            if (properties.contains("movement_linear")) {
                currentPage = new Page(DetailsDioDeviceFragment.class.getName(), R.string.presets);
                if (mPageAdapter.add(currentPage, 0)) {
                    position = 1;
                    mViewPager.setCurrentItem(0);
                }
            }

            // The current-consumption tab is shown unless consumption is excluded, but a device
            // with power_state still gets it; for example a single plug with
            // power_consumption_mesh gets a Power tab at index 0, selected.
            if (!doExcludeConsumptionScreens || properties.contains("power_state")) {
                if (properties.contains("power_consumption_mesh")) {
                    controlTitle = R.string.power;
                } else if (properties.contains("plug_power_control")) {
                    controlTitle = R.string.control;
                }
                // Without either property no title is set and no tab is added.
                if (controlTitle != null) {
                    currentPage = new Page(ConsumptionCurrentFragment.class.getName(), controlTitle);
                    if (mPageAdapter.add(currentPage, position)) {
                        mViewPager.setCurrentItem(position);
                        position++;
                    }
                }
            }

            // History needs BLE, or a Wi-Fi controllable set without a plug bridge.
            if (!doExcludeConsumptionScreens && properties.contains("power_consumption_history_mesh")) {
                if (isBLEReachable) {
                    currentPage = new Page(ConsumptionHistoryFragment.class.getName(), R.string.history);
                    mPageAdapter.add(currentPage, position++);
                } else if (hasWifiControllableDevice) {
                    currentPage = new Page(ConsumptionHistoryFragment.class.getName(), R.string.history);
                    if (doesIncludePlugBridge) {
                        if (isBLEReachable) {
                            mPageAdapter.add(currentPage, position ++);
                        }
                    } else {
                        mPageAdapter.add(currentPage, position++);
                    }
                }
            }

            // The calendar is inserted at position without advancing it, so a MultiPlug page added
            // next lands before it; with position 1, the calendar ends at index 2.
            currentPage = new Page(CalendarLegacyFragment.class.getName(), R.string.calendar);
            if(!doExcludeConsumptionScreens && !isLight && properties.contains("plug_schedule")) {
                mPageAdapter.add(currentPage, position);
            } else {
                mPageAdapter.remove(currentPage);
            }

            // The multi-device control tab sits at the same index, ahead of the calendar.
            if (properties.contains("multi_device")) {
                currentPage = new Page(MultiPlugFragment.class.getName(), R.string.control);
                mPageAdapter.add(currentPage, position);
            }
        }
        // Final selection for presets devices, after the later insertions at the front.
        if (properties.contains("movement_linear")) {
            mViewPager.setCurrentItem(0);
        }
        // Notify the controllers that are already connected
        ArrayList<DeviceController> controllers = getControllers();
        // Controllers that were already connected when the tabs were built run through onConnected
        // here, so fragments and property subscriptions are set up for them.
        for (DeviceController controller : controllers) {
            if (controller != null) {
                if (controller.isConnected()) {
                    // A connected GatewareController is also made the static current controller
                    // before dispatch.
                    if (controller instanceof GatewareController) DeviceController.setCurrentController(controller);
                    onConnected(controller);
                } else if (controller instanceof GatewareControllerInterface) {
                    // A gateway whose Wi-Fi link is up counts as connected even when isConnected()
                    // is false.
                    GatewareControllerInterface gatewareController = (GatewareControllerInterface) controller;
                    if (gatewareController.isWifiConnected()) {
                        onConnected(controller);
                    }
                }
            }
        }
    }

    /**
     * These four flags are set during onCreate or initActivity and read when the tabs are chosen.
     */
    boolean hasWifiControllableDevice = false;
    boolean hasWifiLight = false;
    boolean isBLEReachable = false;
    boolean hideDiscoMode = false;

    /**
     * Returns the shared array itself, so it must not be changed.
     */
    @Override
    public String[] onRegisterScanner() {
        return SCANNERS;
    }

    /* Listeners */

    @Override
    protected void onResume() {
        // Registers the receiver and listeners for each controller, unless the call dialog is up;
        // when opened from a notification with no controller yet, it schedules a finish in 5 s,
        // which onScan cancels.
        super.onResume();
        // Cleared here and set again in onSaveInstanceState; nothing else in this class reads it.
        mSaveInstanceCalled = false;
        // While the call dialog is showing, the dialog owns the connection and nothing is
        // registered here.
        if(mNotifierDialog == null) {
            IntentFilter intentFiler = new IntentFilter();
            intentFiler.addAction(SmartControlApplication.class.getName());
            intentFiler.addAction(RELOAD_ALARMS_AND_VIDEOS);
            LocalBroadcastManager.getInstance(this).registerReceiver(mReceiverLocal, intentFiler);
            // Waits for the scanner to find the notified device, with a browsing-wait progress
            // message.
            if (mControllers.size() == 0 && !TextUtils.isEmpty(mNotifTimestamp)) {
                Log.e(getClass().getName(), "onResume() device not found, wait for it");
                mHandler.postDelayed(mFinishActivityRunnable, 5000);
                notify(this, "PROGRESS_MESSAGE", getString(R.string.cam_browse_waiting));
            }
            // Connect to each controllers
            for (final DeviceController controller : mControllers) {
                // Null entries are skipped; getDevice() on the others is expected to be non-null.
                if (controller == null) continue;

                // ESP devices are listened to through their gateway controller when wrapped in an
                // ESPTouchController.
                if (controller.getDevice().isWifiESPDevice()) {
                    if (controller instanceof ESPTouchController) {
                        ((ESPTouchController) controller).getGatewareController().registerDeviceListener(this);
                    } else {
                        controller.registerDeviceListener(this);
                    }
                } else if (controller.getDevice().isBluefiDevice() && !(controller instanceof TelinkBluefiController)) {
                    // Non-Telink Bluefi devices are listened to through their gateway, matching
                    // the controller chosen in onCreate.
                    if (controller instanceof BluefiController) {
                        ((BluefiController) controller).getGatewareController().registerDeviceListener(this);
                    } else {
                        controller.registerDeviceListener(this);
                    }
                } else {
                    // Mesh devices under a gateway are controlled through it
                    DeviceController deviceController = controller;
                    // Uses the gateway controller only when one exists, otherwise the mesh
                    // controller itself.
                    if (controller instanceof MeshController && controller.getDevice().getConnectionType() == EConnectionType.GATEWARE) {
                        DeviceController gatewareController = ((MeshController) controller).getGatewareController();
                        if (gatewareController != null) {
                            deviceController = gatewareController;
                        }
                    }
                    deviceController.registerDeviceListener(this);
                    // A Fenrofen reconnect is scheduled 500 ms later only after a preview has run and
                    // no connect has been requested yet.
                    if (!deviceController.isConnected() && !deviceController.isConnecting()
                            && deviceController instanceof FenrofenController
                            && ((FenrofenController) deviceController).isStartPreviewDone()
                            && !mConnectRequested) {
                        // Reconnects a Fenrofen camera 500 ms later only after a preview has run
                        // and no connect was requested yet; the runnable checks isFinishing first.
                        final DeviceController controllerToConnect = deviceController;
                        mHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (!isFinishing() && getApplicationContext() != null) {
                                    controllerToConnect.connect();
                                    mConnectRequested = true;
                                }
                            }
                        }, 500);
                        // A Fenrofen device whose properties include has_door_bell gets no
                        // progress message; other devices get a plain one.
                        if (mItem instanceof DeviceItem && ((DeviceItem) mItem).device instanceof FenrofenDevice) {
                            // Fenrofen devices with a door bell get no progress message.
                            if (!properties.contains("has_door_bell"))
                                notify(this, "PROGRESS_MESSAGE", getString(R.string.please_wait));
                        } else {
                            notify(this, "PROGRESS_MESSAGE");
                        }
                    }
                }
            }
        }
    }

    /**
     * Set in onSaveInstanceState and cleared in onResume.
     */
    private boolean mSaveInstanceCalled = false;
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Without the call dialog, the receiver is unregistered and the progress state ended;
        // unless disco mode is running, Fenrofen cameras are disconnected and the screen finished,
        // mesh devices stay up while mesh is activated, and the rest disconnect.
        mSaveInstanceCalled = true;
        if (mNotifierDialog == null) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(mReceiverLocal);
            notify(this, "SUCCEED_MESSAGE");
            // Disconnect controllers unless disco mode is running
            if (!DeviceManager.getInstance().isDiscoModeRunning()) {
                for (DeviceController controller : mControllers) {
                    if (controller instanceof FenrofenController) {
                        controller.disconnect();
                        finish();
                    } else {
                        if (DeviceUtils.isMeshDevice(controller.getDevice()) && DeviceManager.getInstance().isMeshActivated()) {
                            continue;
                        } else {
                            controller.disconnect();
                        }
                    }
                }
            }
        } else {
            // With the dialog up, state is already saved, so it is dismissed allowing state loss
            // and the screen finishes.
            mNotifierDialog.dismissAllowingStateLoss();
            finish();
        }
    }

    /**
     * Same as onSaveInstanceState without the call dialog, except that Fenrofen controllers stay
     * connected here; onStop disconnects them.
     */
    @Override
    protected void onPause() {
        super.onPause();
        if(mNotifierDialog == null) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(mReceiverLocal);
            notify(this, "SUCCEED_MESSAGE");
            // Disconnect controllers unless disco mode is running, fenrofen devices stay connected
            if (!DeviceManager.getInstance().isDiscoModeRunning()) {
                for (DeviceController controller : mControllers) {
                    if (controller instanceof FenrofenController) {
                        continue;
                    } else {
                        if (DeviceUtils.isMeshDevice(controller.getDevice()) && DeviceManager.getInstance().isMeshActivated()) {
                            continue;
                        } else {
                            controller.disconnect();
                        }
                    }
                }
            }
        }
    }

    /**
     * Inflates the menu; item visibility is decided in onPrepareOptionsMenu.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.activity_devices_control, menu);
        return true;
    }

    /**
     * The save item shows only for a device named "SimpleBLEPeripheral"; the battery item shows
     * when a controller has a battery_level value, and the last such controller sets the icon
     * level.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        menu.findItem(R.id.menu_save).setVisible(false);
        for (DeviceController controller : getControllers()) {
            if ("SimpleBLEPeripheral".equals(controller.getDevice().friendlyName)) {
                menu.findItem(R.id.menu_save).setVisible(true);
                break;
            }
        }
        menu.findItem(R.id.menu_battery_info).setVisible(false);
        for (DeviceController controller : getControllers()) {
            Object[] values = controller.getValues("battery_level");
            if(values != null)  {
                // The first value is cast to int; levels are 0 below 50, 1 up to 79, 2 up to 89
                // and 3 from 90, so 85 gives level 2.
                int percent = (int) values[0];
                if (percent < 50) {
                    menu.findItem(R.id.menu_battery_info).getIcon().setLevel(0);
                } else if (percent < 80) {
                    menu.findItem(R.id.menu_battery_info).getIcon().setLevel(1);
                } else if (percent < 90) {
                    menu.findItem(R.id.menu_battery_info).getIcon().setLevel(2);
                } else {
                    menu.findItem(R.id.menu_battery_info).getIcon().setLevel(3);
                }
                menu.findItem(R.id.menu_battery_info).setVisible(true);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Writes power_state 0 to every controller and 1 after 500 ms.
        if (id == R.id.menu_save) {
            // Switch the power off, then on again
            write("power_state", 0);
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    write("power_state", 1);
                }
            }, 500);
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * No reaction to MTU changes.
     */
    @Override
    public void onMtuChanged(int mtu, int status) {

    }

    /**
     * Ends the loading state, forwards to every fragment, then reads and subscribes to power_state
     * and battery_level when the device declares them.
     */
    @Override
    public void onConnected(DeviceController controller) {

        // Dismiss loading and call onConnected() on each fragment
        notify(this, "SUCCEED_MESSAGE");
        for (DeviceControlFragment fragment : mFragments) fragment.onConnected(controller);

        // Read / subscribe to some properties
        ArrayList<String> properties = controller.getDevice().getProperties();
        // The local list holds only this controller's device properties, not the activity's merged
        // list.
        if (properties.contains("power_state")) {
            controller.read("power_state");
            controller.subscribe("power_state");
        }
        if (properties.contains("battery_level")) {
            controller.read("battery_level");
            controller.subscribe("battery_level");
        }

        // Legacy plug models get an extra revogi_read request.
        if (DeviceUtils.isPlugLegacy(controller.getDevice().modelName)) {
            controller.read("revogi_read");
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {

    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    /**
     * After the fragments are told, the screen finishes once no controller in mControllers is
     * connected or connecting, unless a single device has offline properties.
     */
    @Override
    public void onDisconnected(DeviceController controller, int... errorCodes) {

        // Ask each fragment to change display
        for (DeviceControlFragment fragment : mFragments) fragment.onDisconnected(controller);

        // Are there still connected devices
        boolean connectedFound = false;
        // The controller that just disconnected is in the list too, so it counts only if it
        // already reports connecting again.
        for (DeviceController deviceController : mControllers) {
            if (deviceController.isConnected() || deviceController.isConnecting()) {
                connectedFound = true;
                break;
            }
        }

        if (!connectedFound) {
            // Error code -11 shows a factory-reset toast with the device's mesh name and the home
            // mesh name; the controller is cast to TelinkMeshController for this.
            if (errorCodes != null && errorCodes.length > 0 && errorCodes[0] == -11) {
                String message = getResources().getString(R.string.factory_reset);
                message += " deviceMeshId=" + new String(((TelinkMeshController)controller).getMeshName()) + " userMeshId=" + DeviceScanner.getInstance().getHomeMeshNetworkName();
                Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
            }

            if (mItem instanceof DeviceItem) {
                DeviceDescriptor deviceDescriptor = ((DeviceItem) mItem).device.getDeviceDescriptor();
                // A device whose descriptor has offline properties keeps the screen open with the
                // loading state ended; a null descriptor finishes.
                if (deviceDescriptor == null || !deviceDescriptor.hasPropertiesOffline()) {
                    finish();
                } else {
                    notify(this, "SUCCEED_MESSAGE");
                }
            } else {
                finish();
            }

        }
    }

    /**
     * Dropped while finishing; otherwise passed to every fragment.
     */
    @Override
    public void onWrite(DeviceController controller, String property, Object... values) {
        if (isFinishing()) return;

        for (DeviceControlFragment fragment : mFragments) {
            fragment.onWrite(controller, property, values);
        }
    }

    @Override
    public void onRead(DeviceController controller, String property, Object... values) {
        // Events arriving while finishing are dropped. onChange has no such check. While the call
        // dialog is shown its readings (e.g. its video surface) are its own, not the pages'.
        if (isFinishing()) return;

        if (mNotifierDialog == null) for (DeviceControlFragment fragment : mFragments) fragment.onRead(controller, property, values);

        // A battery reading rebuilds the menu so onPrepareOptionsMenu updates the icon, even while
        // the call dialog is up.
        if ("battery_level".equals(property)) {
            supportInvalidateOptionsMenu();
        }
    }

    /**
     * Forwarded even while finishing, and even while the call dialog is showing.
     */
    @Override
    public void onChange(DeviceController controller, String property, Object... values) {
        for (DeviceControlFragment fragment : mFragments) fragment.onChange(controller, property, values);
        if ("battery_level".equals(property)) {
            supportInvalidateOptionsMenu();
        }
    }

    /**
     * Returns the live list itself, so changes by callers change this screen's controller set.
     */
    public ArrayList<DeviceController> getControllers() {
        return mControllers;
    }

    /**
     * Returns the live merged property list used for tab choice.
     */
    public ArrayList<String> getProperties() {
        return properties;
    }

    /**
     * Counts one more successful use in the default preferences, for example 4 becomes 5 via
     * apply(), then marks each controlled device's connection as closed by the user before
     * leaving.
     */
    @Override
    public void onBackPressed() {
        // Refresh time that app has been used successfully
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        int successfulActionCount = prefs.getInt("successful_action_count_key", 0);
        successfulActionCount += 1;
        prefs.edit().putInt("successful_action_count_key", successfulActionCount).apply();
        // Mark the connections of the controlled devices as closed by the user
        if (mItem != null) {
            // A single device is fetched fresh by UUID and updated through the first controller.
            if (mItem instanceof DeviceItem && ((DeviceItem) mItem).device != null) {
                Device device = DeviceManager.getInstance().getDeviceByUUID(((DeviceItem) mItem).device.uuid);
                updateDevice(device, false);
            } else if (mItem instanceof GroupItem && ((GroupItem) mItem).deviceItems != null) {
                // Group members are matched to controllers by UUID in updateDevice.
                for (DeviceItem deviceItem : ((GroupItem) mItem).deviceItems) {
                    if (deviceItem.device != null) {
                        Device device = DeviceManager.getInstance().getDeviceByUUID(deviceItem.device.uuid);
                        updateDevice(device, true);
                    }
                }
            }
        }
        super.onBackPressed();
    }

    public int getMeshAddress() {
        return mMeshAddress;
    }

    /**
     * Set in onCreate from the mesh_address extra, 0 when mesh is disabled.
     */
    protected int mMeshAddress;

    /**
     * Null unless the group setup stored a bridge.
     */
    public BluefiController getBluefiBridgeDeviceController() {
        return bluefiBridgeDeviceController;
    }
    /**
     * Update device controller
     * @param device Device to update
     * @param isList Is from a list or not (meaning there is several controllers or not)
     */
    private void updateDevice(Device device, boolean isList) {
        // A null device, such as a UUID no longer known to DeviceManager, is ignored.
        if (device != null) {
            device.setConnectionClosedByUser(true); // The connection is closed by the user
            DeviceController controller = null;
            // Bluefi devices always take the DeviceManager controller, whatever isList says.
            if (device.isBluefiDevice()) {
                controller = DeviceManager.getInstance().getController(device, false);
            } else {
                // For a single item the first controller is used; for a list the last controller
                // whose device UUID matches wins.
                if (!isList) {
                    if (getControllers() != null && getControllers().size() > 0) {
                        controller = getControllers().get(0);
                    }
                } else {
                    if (getControllers() != null) {
                        for (DeviceController deviceController : getControllers()) {
                            if (deviceController.getDevice().getUUID().equals(device.getUUID())) {
                                controller = deviceController;
                            }
                        }
                    }
                }
            }
            if (controller != null) {
                controller.updateDevice(device);
            }
        }
    }

    /**
     * Sends the same property write to every controller in mControllers, in list order.
     */
    private void write(String name, Object... values) {
        ArrayList<DeviceController> controllers = getControllers();
        for (DeviceController controller : controllers) {
            controller.write(name, values);
        }
    }

    /**
     * True only for a DeviceItem holding a non-null camera device.
     */
    @Override
    public boolean isCameraDetail() {
        return mItem != null && mItem.isDevice() && ((DeviceItem)mItem).device != null && ((DeviceItem)mItem).device.isCamera();
    }

    /**
     * One tab, identified by fragment class name and title resource; equals lets a freshly built
     * Page match a stored one in contains and remove.
     */
    private class Page {

        final String fname;
        public final int title;
        /**
         * Arguments are not part of equality, so add() will not replace an existing page that has
         * different arguments.
         */
        public Bundle args = null;

        Page(String fname, int title) {
            this.fname = fname;
            this.title = title;
        }

        public void setArgs(Bundle args) {
            this.args = args;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj) return true;
            if (!(obj instanceof Page)) return false;
            Page page = (Page) obj;
            // With a non-null name, both the class name and the title id must match.
            return fname == null ? page.fname == null : fname.equals(page.fname) && title == page.title;
        }

        @Override
        public int hashCode() {
            // Hashes only the class name, so pages that are equal also hash equally.
            int result = 17;
            result = 31 * result + (fname == null ? 0 : fname.hashCode());
            return result;
        }

    }

    /**
     * Keeps mPages in tab order and creates each fragment by class name when the pager asks.
     */
    private class PageAdapter extends FragmentStatePagerAdapter implements ViewPager.OnPageChangeListener {

        private FragmentActivity mActivity;
        private CustomViewPager mViewPager;
        private ArrayList<Page> mPages;

        PageAdapter(DeviceControlActivity activity, CustomViewPager viewPager) {
            super(activity.getSupportFragmentManager());
            mActivity = activity;
            mViewPager = viewPager;
            mPages = new ArrayList<Page>();

            // The constructor attaches the adapter and its page listener to the pager, so creating
            // an adapter is enough to replace the previous one.
            mViewPager.setAdapter(this);
            mViewPager.setOnPageChangeListener(this);
        }

        /**
         * Rejects a page that is already present; otherwise it inserts at the clamped index and
         * refreshes the pager.
         */
        public boolean add(Page page, int index) {
            boolean success = false;
            if (!mPages.contains(page)) {
                // The index is clamped to 0..getCount(), so index 7 with 3 pages appends at 3.
                if (index < 0) index = 0;

                if (index > getCount()) index = getCount();

                mPages.add(index, page);
                notifyDataSetChanged();
                // Keeps two pages on each side of the current one alive.
                mViewPager.setOffscreenPageLimit(2);
                success = true;
            }
            return success;
        }

        /**
         * Refreshes the pager even when nothing was removed; a null page matches nothing because
         * no null is stored.
         */
        public boolean remove(Page page) {
            boolean success = mPages.remove(page);
            notifyDataSetChanged();
            if (success) mViewPager.setOffscreenPageLimit(2);
            return success;
        }

        public boolean contains(Page page) {
            return mPages.contains(page);
        }

        /**
         * Return the fragment to display for a particular page.
         */
        @Override
        public Fragment getItem(int position) {
            Page page = mPages.get(position);
            // Fragment.instantiate builds the fragment by reflection from its class name, so each
            // page class needs a public no-argument constructor.
            Fragment item = Fragment.instantiate(mActivity, page.fname);
            if (page.args != null) {
                item.setArguments(page.args);
            }
            return item;
        }

        @Override
        public int getCount() {
            return mPages.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            Page page = mPages.get(position);
            return mActivity.getText(page.title);
        }

        /**
         * POSITION_NONE makes the pager discard and rebuild every page on each refresh, so
         * insertions and removals show the right fragment at each index.
         */
        @Override
        public int getItemPosition(Object object) {
            return POSITION_NONE;
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

        }

        @Override
        public void onPageSelected(int position) {

        }

        @Override
        public void onPageScrollStateChanged(int state) {

        }
    }

    /**
     * Shows an OK-only dialog naming the overloaded device; pressing OK just closes it.
     */
    public void displayEnergyOverloadWarning(String deviceName) {
        new AlertDialog.Builder(this)
                .setMessage(this.getString(R.string.energy_overload_warning, deviceName))
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int which)
                    {
                        // do nothing
                    }
                })
                .show();
    }

    /**
     * Created with the looper of the thread that builds the activity; every delayed connect, the
     * fragment replay and the finish timeout run on it.
     */
    private final Handler mHandler = new Handler();
    /**
     * Posted by onResume while waiting for a notified device and cancelled by onScan.
     */
    private Runnable mFinishActivityRunnable = new Runnable() {
        @Override
        public void run() {
            Log.e(TAG, "mFinishActivityRunnable device not found => Cancel activity");
            finish();
        }
    };

    /**
     * Handles the application broadcast and RELOAD_ALARMS_AND_VIDEOS: it refreshes the shown
     * Fenrofen device, warns about energy overload, and closes the screen when a mesh device of
     * the item is no longer valid.
     */
    private final BroadcastReceiver mReceiverLocal = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The device comes from the DEVICE extra, or else from a lookup by the device_uuid
            // extra, and may still be null.
            Device deviceToControl = intent.getParcelableExtra("DEVICE");
            if (deviceToControl == null) {
                mExtraUUID = intent.getStringExtra("device_uuid");
                deviceToControl = DeviceManager.getInstance().getDeviceByUUID(mExtraUUID);
            }
            // Item updates apply only when the broadcast is about the Fenrofen device currently
            // shown.
            if (deviceToControl instanceof FenrofenDevice && mItem instanceof DeviceItem
                    && ((DeviceItem)mItem).device.equals(deviceToControl)) {
                // Reload broadcasts only reset the fragments' notification timestamp to null.
                if (RELOAD_ALARMS_AND_VIDEOS.equals(intent.getAction())) {
                    for (DeviceControlFragment fragment : mFragments) {
                        fragment.onInternalStateChanged(InternalStateChanged.STATE_FIELD.NOTIF_TIMESTAMP_FIELD, null);
                    }
                } else {
                    mExtraDeviceName = intent.getStringExtra("device_name");
                    // The item is rebuilt from the new device and the previous item; the
                    // broadcast's device_name, when not empty, sets the displayed name.
                    mItem = new DeviceItem(deviceToControl, (DeviceItem) mItem);
                    if (!TextUtils.isEmpty(mExtraDeviceName)) {
                        ((DeviceItem) mItem).displayName = mExtraDeviceName;
                    }
                    // Doorbell detection runs again for the refreshed device.
                    checkDoorbell(mItem);
                    // The controller gets the new device and this activity as listener before any
                    // connect is scheduled.
                    DeviceController controller = DeviceManager.getInstance().getController(((DeviceItem) mItem).device, false);
                    if (controller != null) {
                        controller.updateDevice(deviceToControl);
                        controller.registerDeviceListener(DeviceControlActivity.this);
                    }
                    // Fenrofen cameras get a connect 500 ms later with a progress message, unless
                    // one was already requested; the title is updated and the progress state ended
                    // at once.
                    if (controller instanceof FenrofenController) {
                        if (!controller.isConnected() && !controller.isConnecting()
                                && !mConnectRequested) {
                            mHandler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    if (!isFinishing() && getApplicationContext() != null) {
                                        controller.connect();
                                        mConnectRequested = true;
                                    }
                                }
                            }, 500);
                            DeviceControlActivity.this.notify(DeviceControlActivity.this, "PROGRESS_MESSAGE", getString(R.string.please_wait));
                        }
                        getSupportActionBar().setTitle(((DeviceItem) mItem).displayName);
                        DeviceControlActivity.this.notify(DeviceControlActivity.this, "SUCCEED_MESSAGE");
                    } else {
                        getSupportActionBar().setTitle(((DeviceItem) mItem).displayName);
                        if (controller != null && !controller.isConnected() && !controller.isConnecting()
                                && !mConnectRequested) {
                            // Other controllers reconnect after 2 500 ms under the same
                            // conditions, without a progress message.
                            mHandler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    if (!isFinishing() && getApplicationContext() != null) {
                                        controller.connect();
                                        mConnectRequested = true;
                                    }
                                }
                            }, 2500);
                        }
                    }
                    if (controller instanceof FenrofenController) {
                        FenrofenController fenrofenController = (FenrofenController) controller;
                        fenrofenController.isStartPreviewDone();
                    }
                    // Every fragment is told online or offline from the controller's current
                    // state, offline when there is no controller.
                    for (DeviceControlFragment fragment : mFragments) {
                        if (controller == null || !controller.isConnected()) {
                            fragment.deviceOffline();
                        } else {
                            fragment.deviceOnline();
                        }
                    }
                }
            }

            // Runs for any broadcast, including ones about devices not on screen.
            boolean isMeshDevice = DeviceUtils.isMeshDevice(deviceToControl);
            // An ENERGY_OVERLOAD value of 1 shows the warning with the current item's name, not
            // the broadcast device's.
            if (intent.hasExtra("ENERGY_OVERLOAD")
                    && intent.getIntExtra("ENERGY_OVERLOAD", 0) == 1) {
                String deviceName = getItemDisplayName();
                displayEnergyOverloadWarning(deviceName);
            }
            // The validity check applies only to mesh devices while mesh is enabled.
            if (mItem != null && isMeshDevice && DeviceManager.getInstance().isMeshEnabled()) {
                // Check if current devices still exist
                boolean isItemNoLongerValid = false;
                // A group becomes invalid only when it contains this device and no member is valid
                // after the matching member's device is replaced by a clone.
                if (mItem.isGroup()) {
                    if (((GroupItem)mItem).deviceItems.contains(new DeviceItem(deviceToControl))) {
                        isItemNoLongerValid = true;
                        for (DeviceItem deviceItem : ((GroupItem)mItem).deviceItems) {
                            if (deviceItem.device.equals(deviceToControl)) {
                                deviceItem.device = deviceToControl.clone();
                            }
                            if (deviceItem.device.isValid()) {
                                isItemNoLongerValid = false;
                            }
                        }
                    }
                } else {
                    // A single device item becomes invalid when the same device is now reported
                    // invalid.
                    if (((DeviceItem)mItem).device.equals(deviceToControl)) {
                        isItemNoLongerValid = !deviceToControl.isValid();
                    }
                }
                // An invalid item shows a connection-interrupted toast and closes the screen.
                if (isItemNoLongerValid) {
                    Toast.makeText(DeviceControlActivity.this, R.string.popup_connection_interrupted, Toast.LENGTH_LONG).show();
                    finish();
                }
            }
        }
    };

    /**
     * Read by fragments; set from the hide_disco_mode extra in onCreate.
     */
    public boolean isHideDiscoMode() {
        return hideDiscoMode;
    }

    /**
     * Non-null while the doorbell call dialog is showing; it is set on creation and cleared by the
     * dialog's dismiss callback.
     */
    CameraCallNotifierDialogFragment mNotifierDialog = null;

    /**
     * Detaches this activity from every controller and disconnects Fenrofen cameras; with the call
     * dialog up, the dialog is dismissed and the screen finished.
     */
    @Override
    public void onStop() {
        super.onStop();
        for (DeviceController deviceController : mControllers) {
            deviceController.unregisterDeviceListener(this);
            if (deviceController instanceof FenrofenController) {
                deviceController.disconnect();
            }
        }
        if(mNotifierDialog != null) {
            mNotifierDialog.dismissAllowingStateLoss();
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
