package com.melmelio.smart.control.appwidget;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;

import androidx.core.app.JobIntentService;

import com.melmelio.core.DeviceController;
import com.melmelio.core.DeviceManager;
import com.melmelio.core.DeviceScanner;
import com.melmelio.core.impl.BluefiController;
import com.melmelio.core.impl.GatewareController;
import com.melmelio.core.impl.GatewareControllerInterface;
import com.melmelio.core.impl.MeshController;
import com.melmelio.core.impl.TelinkMeshController;
import com.melmelio.core.model.BluefiDevice;
import com.melmelio.core.model.Device;
import com.melmelio.smart.control.PowerStatePreferences;
import com.melmelio.smart.control.common.Log;
import com.melmelio.smart.control.util.DeviceUtils;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Handles widget power on/off requests in the background. It writes the power state to every
 * device stored for the widget, either through controllers that are already reachable or through
 * devices found during a timed BLE and Wi-Fi scan.
 */
public class AppWidgetJobService extends JobIntentService implements DeviceScanner.OnScanListener, DeviceController.DeviceListener {
    /**
     * JobIntentService needs the same job ID for every enqueueWork call on this class.
     */
    static final int JOB_ID = 1002;

    public static final String EXTRA_POWER_STATE = "power_state";

    private static final String PROPERTY_POWER_STATE = "power_state";

    boolean runBLEScan;
    boolean runGatewareScan;

    private int mPowerState;

    private DeviceScanner mScanner;

    private HashMap<Device, DeviceController> deviceToControllerMap = new HashMap<>();
    private int mAppWidgetId;
    Set<String> deviceUUIDsInWidget;
    SharedPreferences preferences;
    private final Handler mHandler = new Handler();

    /**
     * This is 10 s. The worker thread sleeps for the same length of time, so scan and connect
     * callbacks can arrive while the job is still running.
     */
    private static final long SCAN_DURATION = 10000;

    public static void enqueueWork(Context context, Intent work) {
        enqueueWork(context, AppWidgetJobService.class, JOB_ID, work);
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    /**
     * This function schedules a BLE scan and a Gateware scan in order to try to find devices that
     * are in the widget and take the action of power on/off regardless of the connection state.
     * The scan can be deactivated in the widget configuration.
     * If the device is not connected but it's found during the scan, it will trigger the connect method
     * @param intent The intent contains the widget information as power on/off and app widget id
     */
    @Override
    protected void onHandleWork(Intent intent) {

        // Drops any stop-scan runnable still pending from an earlier work item handled by this
        // service instance.
        mHandler.removeCallbacksAndMessages(null);
        if (intent != null) {
            mAppWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,
                    AppWidgetManager.INVALID_APPWIDGET_ID);
            // The default is 1 when the extra is missing. With a null intent, the widget id and
            // power state from the previous work item are kept.
            mPowerState = intent.getIntExtra(EXTRA_POWER_STATE, 1);
        }

        preferences = getSharedPreferences(AppWidgetActivity.PREFS_NAME, 0);
        // Preference keys are prefixed with the widget id, for example widget 7 reads "7_devices".
        // A missing entry gives an empty set, and then no device is controllable.
        deviceUUIDsInWidget = preferences.getStringSet(String.format(Locale.getDefault(), "%d_devices", mAppWidgetId), new HashSet<String>());

        runBLEScan = preferences.getBoolean(String.format(Locale.getDefault(), "%d_run_ble_scan", mAppWidgetId), true);
        runGatewareScan = preferences.getBoolean(String.format(Locale.getDefault(), "%d_run_gateware_scan", mAppWidgetId), true);

        // Do not auto-connect to previous device in DeviceManager - do the scan in AppWidgetJobService
        if (mScanner == null) {
            // mScanner is null only on the first work item of this instance. Auto-connect stays
            // off until onDestroy turns it back on, so only this service connects during the scan.
            DeviceManager.getInstance().disableAutoConnect();
        }


        // The device search is only for gateware devices
        List<Device> widgetDevices = DeviceScanner.getInstance().getGatewareDevicesConverted();
        // Only Wi-Fi devices whose controller already reports a Wi-Fi connection are pre-mapped.
        // The cast assumes such a controller implements GatewareControllerInterface.
        for (Device device : widgetDevices) {
            if (isControllableFromWidget(device)) {
                DeviceController deviceController = DeviceManager.getInstance().getController(device, false);
                if (device.isWifiDevice() && ((GatewareControllerInterface) deviceController).isWifiConnected()) {
                    deviceToControllerMap.put(device, deviceController);
                }
            }
        }

        /**
         * We check if the device is connected and its controller/connected controller instance
         */
        for (DeviceController deviceController : deviceToControllerMap.values()) {
            if (isControllableFromWidget(deviceController.getDevice())) {
                boolean telinkMeshController = deviceController instanceof TelinkMeshController;

                // A Telink controller with mesh enabled is written through the controller that
                // DeviceManager returns, not directly.
                boolean isNotControllingMesh = !(telinkMeshController && DeviceManager.getInstance().isMeshEnabled());
                boolean isControllingMesh = telinkMeshController && DeviceManager.getInstance().isMeshEnabled();

                if (deviceController.getDevice().isBluefiDevice()) {
                    /**
                     * If it's a bluefi device, we trigger the device set property either via WiFi
                     * or via mesh
                     */

                    TelinkMeshController meshController = DeviceManager.getInstance().getMeshController(deviceController.getDevice());
                    // Bluefi routing works like this. A mesh-linked device is written over the
                    // mesh. A device linked only by scan connects first and is written in
                    // onConnected. Anything else uses Wi-Fi.
                    if (meshController != null && DeviceUtils.isMeshDevice(deviceController.getDevice())) {
                        if (meshController.getDevice().getLinkedByMesh()) {
                            meshController.write(PROPERTY_POWER_STATE, mPowerState);
                        } else if (meshController.getDevice().getLinkedByScan()) {
                            meshController.registerDeviceListener(this);
                            meshController.connect();
                        } else {
                            ((BluefiController) deviceController).handlePropertyUpdateViaWifi(PROPERTY_POWER_STATE, mPowerState);
                        }
                    } else {
                        ((BluefiController) deviceController).handlePropertyUpdateViaWifi(PROPERTY_POWER_STATE, mPowerState);
                    }

                } else if (deviceController.isConnected() && isNotControllingMesh) {
                    deviceController.write(PROPERTY_POWER_STATE, mPowerState);
                } else if (isControllingMesh) {
                    DeviceManager.getInstance().getController(deviceController.getDevice(), false).write(PROPERTY_POWER_STATE, mPowerState);
                } else if (deviceController.getDevice().getLinkedByScan()) {
                    // The power state is written later, in onConnected, once the connection is up.
                    deviceController.registerDeviceListener(this);
                    deviceController.connect();
                } else {
                    // Controller exist but not connected ?
                    Log.e(getClass().getName(), "Controller found but not used " + deviceController.getDevice());
                }
            } else {
                Log.e(getClass().getName(), "Device is not controllable from widget " + deviceController.getDevice());
            }
        }


        /**
         We schedule scans for both Gateware (WIFI) and BLE devices

         If a Device is found, the onScan callback will be called

         */
        mScanner = DeviceScanner.getInstance();
        // The listener is registered before the scans start, so early results are not missed.
        mScanner.registerOnScanListener(this);
        if (runGatewareScan) {
            mScanner.startGatewareScan();
        }
        if (runBLEScan) {
            mScanner.startBLEScan();
        }

        // Stop scans after a specified period of time
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                mScanner.stopScanAll();
            }
        }, SCAN_DURATION);
        try {
            // Returning from onHandleWork finishes the work, and the service may then be
            // destroyed, which disconnects controllers in onDestroy. Sleeping keeps the job alive
            // for the whole scan window. If interrupted, the job returns early.
            Thread.sleep(SCAN_DURATION);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Callback when a device is found during a scan
     */
    @Override
    public void onScan(DeviceScanner scanner, Device device) {

        if (isControllableFromWidget(device)) {

            // The map is never cleared, so each device is handled at most once per service
            // instance, including devices already mapped before the scan.
            if (!deviceToControllerMap.containsKey(device)) {
                DeviceController deviceController = DeviceManager.getInstance().getController(device, false);

                deviceToControllerMap.put(device, deviceController);

                if (deviceController instanceof MeshController) {
                    MeshController meshController = (MeshController) deviceController;

                    // If Bluetooth is off and the device was found by the gateware scan, use its gateware controller
                    if (!DeviceScanner.getInstance().isBluetoothOn() && deviceController.getDevice().getIsLinkedByGatewareScan()) {

                        if (meshController.getGatewareController() != null) {
                            deviceController = meshController.getGatewareController();
                            deviceToControllerMap.put(device, deviceController);
                        } else {
                            Log.e(getClass().getName(), "Device linked by gateware but GATEWARECONTROLLER NOT FOUND  device = " + deviceController.getDevice());
                        }
                    }
                }


                // Devices that are neither mesh nor Bluefi are written directly or connected to.
                // Mesh and Bluefi devices go through the routing below.
                if (!DeviceUtils.isMeshDevice(device) && !(device instanceof BluefiDevice)) {
                    // We can power on/off gateway devices using only the power_state
                    if (device.isGatewareControllable()) {
                        deviceController.write(PROPERTY_POWER_STATE, mPowerState);
                    } else { // If it's not currently connected it needs to connect first.
                        deviceController.registerDeviceListener(this);
                        deviceController.connect();
                    }
                } else {

                    if (device instanceof BluefiDevice) {
                        /** If the bluefi device is linked by scan or by mesh, the mesh is enabled and a
                         * mesh controller is connected, we send the write through a copy of that controller.
                         * Otherwise a mesh device linked by scan is connected to, and anything else
                         * uses the WiFi to communicate
                         */
                        if ((device.getLinkedByScan() || device.getLinkedByMesh()) && DeviceManager.getInstance().isMeshEnabled() && DeviceManager.getInstance().getConnectedController() != null) {

                            // A clone is retargeted at this device, so the shared connected
                            // controller keeps its own device.
                            TelinkMeshController meshController = DeviceManager.getInstance().getConnectedController().clone();
                            meshController.setDevice(device);
                            meshController.write(PROPERTY_POWER_STATE, mPowerState);
                        } else if (DeviceUtils.isMeshDevice(device) && device.getLinkedByScan()) {
                            DeviceController meshController = DeviceManager.getInstance().getMeshController(device);
                                if (meshController != null) {
                                meshController.registerDeviceListener(this);
                                meshController.connect();
                                } else {
                                    Log.e(getClass().getName(),"onScan() mesh controller not found yet");
                                }
                        } else {
                            ((BluefiController) deviceController).handlePropertyUpdateViaWifi(PROPERTY_POWER_STATE, mPowerState);
                        }

                        // If it's another device that's currently controlling the mesh we send the write to that one
                    } else {

                        // A mesh controller that is already connected can relay the write, so this
                        // device needs no connection of its own.
                        TelinkMeshController controller = DeviceManager.getInstance().getConnectedController();
                        if (controller != null && controller.isConnected()) {
                            DeviceManager.getInstance().getController(device, false).write(PROPERTY_POWER_STATE, mPowerState);
                        } else {
                            // If in some conditions there's no mesh controller connected
                            if (deviceController.isConnected()) {
                                deviceController.write(PROPERTY_POWER_STATE, mPowerState);
                            } else if (deviceController instanceof GatewareController) {
                                // We connect with one of the gateware controllers to trigger a mesh connect
                                if (deviceController.isConnected()) {
                                    deviceController.write(PROPERTY_POWER_STATE, mPowerState);
                                } else {
                                    deviceController.registerDeviceListener(this);
                                    deviceController.connect();
                                }
                            } else {
                                deviceController.registerDeviceListener(this);
                                deviceController.connect();
                            }
                        }
                    }
                }
            }
        }
    }


    @Override
    public void onScanStarted(final DeviceScanner scanner) {
    }


    @Override
    public void onScanFinished(final DeviceScanner scanner) {
    }

    @Override
    public void onConnected(final DeviceController deviceController) {
        if (isControllableFromWidget(deviceController.getDevice())) {

            // The saved power state is keyed by device uuid. It is only updated on the
            // direct-write branch, not on the mesh branch.
            SharedPreferences preferences = getSharedPreferences(PowerStatePreferences.PREFS_NAME, 0);
            // When connected with a bluetooth connection we set the property or send it via mesh
            if (DeviceManager.getInstance().isMeshEnabled() && DeviceUtils.isMeshDevice(deviceController.getDevice())) {
                DeviceController meshController = DeviceManager.getInstance().getMeshController(deviceController.getDevice());
                // Without a mesh controller the write goes through the controller that connected.
                (meshController != null ? meshController : deviceController).write(PROPERTY_POWER_STATE, mPowerState);
            } else {
                deviceController.write(PROPERTY_POWER_STATE, mPowerState);
                // We update the device's power state
                preferences.edit().putInt(deviceController.getDevice().uuid, mPowerState).apply();
            }
        } else {
            Log.e(getClass().getName(),"onConnected() Connected to device but not controllable from widget : " + deviceController.getDevice());
        }
    }

    @Override
    public void onDisconnected(DeviceController deviceController, int... reasonCodes) {

    }

    @Override
    public void onRead(DeviceController deviceController, String property, Object... values) {

    }

    @Override
    public void onWrite(DeviceController deviceController, String property, Object... values) {

    }

    @Override
    public void onChange(DeviceController deviceController, String property, Object... values) {

    }


    @Override
    public void onMtuChanged(int mtu, int status) {

    }

    /**
     * Returns false for an invalid widget id. The "_telink" part is removed from the UUID before
     * lookup, so "ABC_telink" matches a stored "ABC".
     */
    private boolean isControllableFromWidget(Device device) {

        boolean res = false;
        // Do not alert a service that is not related to a widget
        if (mAppWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {
            // We get the devices stored for this widget and see if it contains this device
            String realDeviceUUID = device.getUUID().replace("_telink", "");
            res = deviceUUIDsInWidget.contains(realDeviceUUID);
        }

        return res;
    }


    @Override
    public void onDestroy() {
        super.onDestroy();

        // For Bluefi mesh devices, the mesh controller is the one that was connected, so that
        // controller is disconnected. Other controllers are only disconnected when a connection is
        // in progress or open.
        for (DeviceController c : deviceToControllerMap.values()) {

            if (c.getDevice().isBluefiDevice() && DeviceUtils.isMeshDevice(c.getDevice())) {
                TelinkMeshController meshController = DeviceManager.getInstance().getMeshController(c.getDevice());
                if (meshController != null) {
                    meshController.unregisterDeviceListener(this);
                    meshController.disconnect();
                }
            } else if (c.isConnecting() || c.isConnected()) {
                c.unregisterDeviceListener(this);
                c.disconnect();
            }
        }

        // This undoes the disableAutoConnect call from onHandleWork.
        DeviceManager.getInstance().enableAutoConnect();

        mHandler.removeCallbacksAndMessages(null);
        if (mScanner != null) {
            mScanner.unregisterOnScanListener(this);
        }
    }
}
