/*
 * Keeps one shared registry of the devices found by scans and the controller used to talk to each
 * one, plus a map from hardware address and uuid to the same Device objects. Scan callbacks feed
 * devices in through addToControllerMap, updateTheDevice, update and
 * updateMeshDeviceWithNewController. Callers then fetch a controller through getController or
 * getMeshController, which send mesh traffic through the single connected mesh entry-point
 * controller, either that controller itself or a clone of it aimed at the target device. Gateware
 * device reports go through addGatewareDevice, updateGatewareDevice and removeGatewareDevice,
 * which refresh reachability and firmware version, store the version in the local devices table
 * and post a local broadcast. Every broadcast uses the application context class name as its
 * action and carries the Device under "DEVICE" plus optional KEY_ extras; mesh routing only runs
 * after setMeshEnabled succeeded while Bluetooth was on.
 */
package com.melmelio.core;

import android.bluetooth.BluetoothDevice;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.melmelio.core.db.HomeDbHelper;
import com.melmelio.core.db.SelectionBuilder;
import com.melmelio.core.impl.BluefiController;
import com.melmelio.core.impl.GatewareControllable;
import com.melmelio.core.impl.GatewareController;
import com.melmelio.core.impl.GatewareControllerInterface;
import com.melmelio.core.impl.MeshController;
import com.melmelio.core.impl.TelinkBluefiController;
import com.melmelio.core.impl.TelinkMeshController;
import com.melmelio.core.model.Device;
import com.melmelio.core.util.ByteUtils;
import com.melmelio.core.util.DeviceUtils;
import com.melmelio.core.util.EConnectionType;
import com.melmelio.core.util.MathUtils;
import com.melmelio.core.util.MeshCredentialsUtils;
import com.melmelio.core.util.MeshUtils;
import com.melmelio.core.util.StringUtils;
import com.melmelio.gateware.resource.device.IActuatorDevice;
import com.melmelio.gateware.resource.device.IBridgeDevice;
import com.melmelio.gateware.resource.device.IGWDevice;
import com.melmelio.gateware.resource.device.ILightDevice;
import com.melmelio.gateware.resource.device.ISensorDevice;
import com.melmelio.gateware.resource.rswitch.SwitchBinaryState;
import com.melmelio.smart.control.common.Log;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;

public class DeviceManager {

    /**
     * Extra keys added to device broadcasts next to the "DEVICE" extra. KEY_POWER_STATE and
     * KEY_LIGHT_MODE carry 1 or 0, KEY_SENSOR_STATE a boolean, and the rest carry values decoded
     * from mesh bytes or gateware objects.
     */
    public static final String KEY_POWER_STATE = "POWER_STATE";
    public static final String KEY_WHITE_BRIGHTNESS = "WHITE_BRIGHTNESS";
    public static final String KEY_WHITE_TEMPERATURE = "WHITE_TEMPERATURE";
    public static final String KEY_COLOR_BRIGHTNESS = "COLOR_BRIGHTNESS";
    public static final String KEY_COLOR = "COLOR";
    public static final String KEY_LIGHT_MODE = "LIGHT_MODE";
    public static final String KEY_SENSOR_STATE = "SENSOR_STATE";
    public static final String KEY_SHUTTER_STATE = "SHUTTER_STATE";
    public static final String KEY_CALIBRATION_STATE = "CALIBRATION_STATE";
    public static final String KEY_ENERGY_OVERLOAD = "ENERGY_OVERLOAD";

    private static final String TAG = DeviceManager.class.getSimpleName();

    /**
     * Created lazily by getInstance; other methods here also reach the manager through getInstance
     * rather than this field.
     */
    private static DeviceManager sInstance;
    /**
     * Maps each scanned Device to its controller. Lookups rely on Device equality, so a fresh
     * Device object equal to a stored key finds that entry, and put on it keeps the old key object
     * and replaces only the value. Check-then-act sequences lock this map even though it is
     * concurrent.
     */
    private final ConcurrentHashMap<Device, DeviceController> scannedDeviceToControllerMap = new ConcurrentHashMap<>();
    /**
     * The same Device is usually stored twice, under its hardwareAddress and under its uuid, so
     * values() can return a device more than once.
     */
    private final Map<String, Device> mDevices = new HashMap<>();
    /**
     * The mesh entry point, the one mesh controller that holds the real connection; other mesh
     * devices are reached through getClonedController on it. Null means no entry point is chosen,
     * and update() picks the next one.
     */
    private TelinkMeshController mConnectedController;
    /**
     * While false, update() will not promote a new entry point and addToControllerMap will not
     * push mesh groups.
     */
    private boolean mAutoConnect = true;
    /**
     * Set only through setMeshEnabled, which forces false while Bluetooth is off; almost every
     * mesh branch below checks it first.
     */
    private boolean mMeshEnabled;
    boolean ignoreFirmwareVersionFromBLE = false;

    /**
     * One pending scan timer per uuid; putTimer cancels any timer it replaces, so at most one
     * stays live per uuid.
     */
    private final ConcurrentHashMap<String, Timer> mDeviceScanTimersMap = new ConcurrentHashMap<>();

    boolean isBridgeWifiBLEOwned = false;
    Set<Device> bridgeWifiDIO1Set = new HashSet<>();
    boolean isWifiDeviceSetupRunning = false;
    boolean isDiscoModeRunning = false;

    public static DeviceManager getInstance() {
        if (sInstance == null) {
            sInstance = new DeviceManager();
        }
        return sInstance;
    }

    /**
     * Ignores an empty uuid or a null timer. Map.put returns the previous timer, which is
     * cancelled: two calls for "abc" leave only the second timer scheduled.
     */
    public void putTimer(String uuid, Timer timer) {
        if (!TextUtils.isEmpty(uuid) && null != timer) {
            Timer mScanDeviceTimer = mDeviceScanTimersMap.put(uuid, timer);
            if (null != mScanDeviceTimer) {
                mScanDeviceTimer.cancel();
            }
        }
    }

    public Timer getScanDeviceTimer(String uuid) {
        return mDeviceScanTimersMap.get(uuid);
    }

    /**
     * Drops the mapping without cancelling; a timer still scheduled keeps running unless the
     * caller cancels it.
     */
    public void removeScanDeviceTimer(String uuid) {
        mDeviceScanTimersMap.remove(uuid);
    }

    /**
     * Forgets all devices and controllers without calling onScanTimeout or disconnecting anything,
     * unlike reset.
     */
    public void init() {
        scannedDeviceToControllerMap.clear();
        mDevices.clear();
    }

    /**
     * Auto-connect goes off first so the entry point is disconnected and cleared and nothing
     * reconnects while the maps empty. Each stored device gets onScanTimeout before being
     * forgotten, and auto-connect is turned back on at the end.
     */
    public void reset() {
        disableAutoConnect();
        scannedDeviceToControllerMap.clear();
        for (Device device : mDevices.values()) {
            device.onScanTimeout();
        }
        mDevices.clear();
        enableAutoConnect();
    }

    /**
     * For a device already in the map, swaps the stored key for this new object while keeping its
     * controller; for an unknown device, registers it through addToControllerMap.
     */
    public void updateTheDevice(Device device) {
        synchronized (scannedDeviceToControllerMap) {
            if (scannedDeviceToControllerMap.containsKey(device)) {
                DeviceController deviceController = scannedDeviceToControllerMap.get(device);
                // Must run before the putDevice calls below, because they overwrite the stored
                // device that supplies the copied fields.
                device.copySensibleFields(getDeviceByUUID(device.uuid));
                // Removing first matters: putting on an equal key would keep the old key object
                // and only replace the controller.
                scannedDeviceToControllerMap.remove(device);
                DeviceManager.getInstance().putControllerToDeviceMap(device, deviceController);

                if (!TextUtils.isEmpty(device.hardwareAddress))
                    putDevice(device.hardwareAddress, device);
                if (!TextUtils.isEmpty(device.uuid))
                    putDevice(device.uuid, device);
            } else {
                addToControllerMap(device, "");
            }
        }
    }

    /**
     * Acts only for a device not yet in the map, returning null when it is already there or when
     * openController gives null. A new device is registered under both keys, may get its mesh
     * groups pushed, has its MAC stored in the database if missing, and is broadcast.
     */
    public DeviceController addToControllerMap(final Device device, final String friendlyName) {
        synchronized (scannedDeviceToControllerMap) {
            DeviceController deviceController = null;
            if (!scannedDeviceToControllerMap.containsKey(device)) {
                deviceController = device.openController();
                if (deviceController == null) {
                    return null;
                }
                putControllerToDeviceMap(device, deviceController);
                if (!TextUtils.isEmpty(device.hardwareAddress))
                    putDevice(device.hardwareAddress, device);
                if (!TextUtils.isEmpty(device.uuid))
                    putDevice(device.uuid, device);

                // A null friendlyName accepts any mesh device; otherwise the group push only
                // happens for a device with that exact name. It also needs a connected entry
                // point, auto-connect and a yes from DelayedMeshOperationManager.
                if (DeviceUtils.isMeshDevice(device) && mMeshEnabled)
                    if ((friendlyName == null || friendlyName.equals(device.friendlyName)) && mConnectedController != null && mConnectedController.isConnected() && mAutoConnect && DelayedMeshOperationManager.checkOperation(device.uuid)) {
                        Context context = SingletonApplication.INSTANCE.getApplicationContext();
                        TelinkMeshController telinkMeshController;

                        // getController routes through the connected entry point, so the group
                        // write goes over the existing connection; a Bluefi controller wraps an
                        // inner mesh controller that receives it instead.
                        DeviceController controller = getController(device, false);
                        if (controller instanceof BluefiController)
                            telinkMeshController = ((BluefiController) controller).getMeshDeviceController();
                        else
                            telinkMeshController = (TelinkMeshController) controller;

                        if (telinkMeshController != null)
                            telinkMeshController.writeInternal(telinkMeshController.getDevice().meshId, "mesh_groups", new Object[]{MeshUtils.getMeshGroups(context, device)});
                        else
                            Log.e(TAG, "addToControllerMap() telinkMeshController is null for device " + device);
                    }

                uploadMacAddressIfNeeded(device);
                broadcastDevice(device);
            }
            return deviceController;
        }
    }

    /**
     * The action is the class name of the application context, so receivers register for that same
     * action; every broadcast in this class follows this pattern.
     */
    public void broadcastDevice(Device device) {
        Context context = SingletonApplication.INSTANCE.getApplicationContext();

        final Intent intent = new Intent(context.getClass().getName());
        intent.putExtra("DEVICE", device);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /**
     * Handles a mesh device seen again, given the name of the first mesh found;
     * firstFoundFriendlyName must not be null since equals is called on it. With no entry point, a
     * non-switch device with that name becomes the entry point and connects on a new thread; with
     * a connected entry point, an invalid device with that name gets its groups and the current
     * time written.
     */
    public void update(final Device device, String firstFoundFriendlyName) {
        synchronized (scannedDeviceToControllerMap) {
            if (DeviceUtils.isMeshDevice(device) && mMeshEnabled) {
                if (firstFoundFriendlyName.equals(device.friendlyName) && mConnectedController == null && !DeviceUtils.isSwitch(device) && mAutoConnect) {
                    DeviceController deviceController = scannedDeviceToControllerMap.get(device);
                    // A Bluefi device offers its inner mesh controller as entry point; otherwise
                    // the registered controller is cast, and one is created through
                    // addToControllerMap when none exists yet.
                    if (deviceController instanceof BluefiController)
                        mConnectedController = ((BluefiController) deviceController).getMeshDeviceController();
                    else {
                        if (deviceController == null) {
                            deviceController = addToControllerMap(device, firstFoundFriendlyName);
                            if (deviceController == null) {
                                Log.e(getClass().getName(), "update() controller not found for device " + device);
                                return;
                            }
                        }
                        mConnectedController = (TelinkMeshController) deviceController;
                    }
                    // connect runs off the caller's thread. The field is copied to a local so that
                    // a disconnect clearing it before run() is logged instead of dereferenced.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            TelinkMeshController connectedController = mConnectedController;
                            if (connectedController != null)
                                connectedController.connect();
                            else
                                Log.e(TAG, "update() mConnectedController is null : " + device);
                        }
                    }).start();
                } else if (firstFoundFriendlyName.equals(device.friendlyName) && mConnectedController != null && mConnectedController.isConnected() && !device.isValid()) {
                    if (DelayedMeshOperationManager.checkOperation(device.uuid)) {
                        Context context = SingletonApplication.INSTANCE.getApplicationContext();
                        DeviceController controller = getController(device, false);
                        TelinkMeshController telinkMeshController = controller instanceof BluefiController
                                ? ((BluefiController) controller).getMeshDeviceController() : (TelinkMeshController) controller;
                        if (telinkMeshController != null)
                            telinkMeshController.writeInternal(controller.getDevice().meshId, "mesh_groups", new Object[]{MeshUtils.getMeshGroups(context, device)});
                    }
                    // The time write goes out even when checkOperation refused the group write
                    // above.
                    getController(device, false).write("time", System.currentTimeMillis());
                }
            }
        }
    }

    /**
     * Marks the device as timed out. If its controller shares the BluetoothDevice of the entry
     * point, every mesh or Bluefi device loses its mesh link flag and the entry point is
     * disconnected and cleared, so the next update() picks a new one. Only with isForceRemove is
     * the entry dropped from both maps. Nothing happens while the controller map is empty.
     */
    public void remove(final Device device, boolean isForceRemove) {
        if (device == null) return;
        if (!scannedDeviceToControllerMap.isEmpty()) {
            DeviceController controller = scannedDeviceToControllerMap.get(device);
            if (controller != null) {
                controller.getDevice().onScanTimeout();
                if (mMeshEnabled) {
                    if (controller instanceof TelinkMeshController) {
                        TelinkMeshController telinkMeshController = (TelinkMeshController) controller;
                        if (telinkMeshController != null) {
                            BluetoothDevice bluetoothDevice = telinkMeshController.getBluetoothDevice();
                            if (mConnectedController != null && bluetoothDevice != null && bluetoothDevice.equals(mConnectedController.getBluetoothDevice())) {
                                for (Map.Entry<Device, DeviceController> entry : scannedDeviceToControllerMap.entrySet()) {
                                    if (entry.getValue() instanceof TelinkMeshController
                                            || entry.getValue() instanceof BluefiController)
                                        entry.getKey().setLinkedByMesh(false);
                                }
                                if (mConnectedController != null && mConnectedController.isConnected())
                                    mConnectedController.disconnect();
                                mConnectedController = null;
                            }
                        }
                    }
                }
            }

            if (isForceRemove) {
                DeviceController removedDeviceController = scannedDeviceToControllerMap.remove(device);
                if(removedDeviceController != null) {
                    removedDeviceController.cleanDeviceReferences();
                }
                // A device without a hardware address was keyed by hostAddress, so that key is
                // removed instead.
                if (device.hardwareAddress != null) {
                    mDevices.remove(device.hardwareAddress);
                } else {
                    mDevices.remove(device.hostAddress);
                }
                mDevices.remove(device.uuid);
            }
        }
    }

    /**
     * Clears the mesh link flag on the first device whose meshId matches and stops; its controller
     * stays registered. Does nothing while mesh is disabled.
     */
    public void disconnect(short meshId) {
        if (mMeshEnabled)
            for (Device d : scannedDeviceToControllerMap.keySet()) {
                if (d.meshId == meshId) {
                    d.setLinkedByMesh(false);
                    return;
                }
            }
    }

    /**
     * Returns the live map, so changes made by the caller change the manager's state.
     */
    public Map<Device, DeviceController> getScannedDeviceToControllerMap() {
        return scannedDeviceToControllerMap;
    }

    /**
     * Live map keyed by both hardware address and uuid.
     */
    public Map<String, Device> getDevices() {
        return mDevices;
    }

    /**
     * Same map as the address lookups, so an address string also finds a device here.
     */
    public Device getDeviceByUUID(String uuid) {

        return mDevices.get(uuid);
    }

    public Device getDeviceByAddress(String hardWareAddress) {
        synchronized (mDevices) {
            return mDevices.get(hardWareAddress);
        }
    }

    /**
     * Tries the address first and falls back to the uuid, e.g. an unknown address with a known
     * uuid still finds the device.
     */
    public Device getDeviceByAddressOrUUID(String address, String uuid) {
        synchronized (mDevices) {
            Device device = mDevices.get(address);
            if (device == null) {
                device = mDevices.get(uuid);
            }
            return device;
        }
    }

    /**
     * Called with the controller that now holds the mesh connection. Its device becomes the entry
     * point unless it is named "unpaired" or starts with P-, R-, S- or I-; a different previous
     * entry point is disconnected, and mesh devices sharing the name get their groups pushed.
     * Promoted or not, the controller's device is then marked linked by scan and mesh and as entry
     * point, and notified.
     */
    public void setEntryMesh(TelinkMeshController telinkMeshController) {
        if (scannedDeviceToControllerMap.size() != 0 && mMeshEnabled) {
            Device lostEntryPointDevice = telinkMeshController.getDevice();
            if (telinkMeshController.getDevice() != null
                    && !telinkMeshController.getDevice().friendlyName.equals("unpaired")
                    && !telinkMeshController.getDevice().friendlyName.startsWith("P-")
                    && !telinkMeshController.getDevice().friendlyName.startsWith("R-")
                    && !telinkMeshController.getDevice().friendlyName.startsWith("S-")
                    && !telinkMeshController.getDevice().friendlyName.startsWith("I-")) {
                if (mConnectedController != null && !mConnectedController.getDevice().equals(telinkMeshController.getDevice()))
                    mConnectedController.disconnect();
                mConnectedController = telinkMeshController;

                for (Device device : scannedDeviceToControllerMap.keySet()) {
                    // checkOperation is asked about the entry-point device's uuid, not about each
                    // looped device.
                    if (device.friendlyName != null && device.friendlyName.equals(mConnectedController.getDevice().friendlyName) && DeviceUtils.isMeshDevice(device) && DelayedMeshOperationManager.checkOperation(lostEntryPointDevice.getUUID())) {
                        Context context = SingletonApplication.INSTANCE.getApplicationContext();
                        DeviceController deviceController = scannedDeviceToControllerMap.get(device);
                        if (deviceController == null) {
                            Log.e(TAG, "setEntryMesh() deviceController is null for device " + device);
                            continue;
                        }
                        mConnectedController.writeInternal(deviceController.getDevice().meshId, "mesh_groups", new Object[]{MeshUtils.getMeshGroups(context, device)});
                    }
                }
            }
            lostEntryPointDevice.setLinkedByScan(true);
            lostEntryPointDevice.setLinkedByMesh(true);
            lostEntryPointDevice.setMeshEntryPoint(true);
            lostEntryPointDevice.notifyChange(lostEntryPointDevice);
        }
    }

    /**
     * For a known device not yet linked by mesh, writes the time, pushes groups if allowed, then
     * reinserts the stored key with the new meshId and link flag and its existing or newly opened
     * controller. An unknown device is marked linked and registered with a null name so the group
     * push is not filtered by name.
     */
    public void updateMeshDeviceWithNewController(Device device) {
        if (mMeshEnabled)
            synchronized (scannedDeviceToControllerMap) {
                if (scannedDeviceToControllerMap.containsKey(device)) {
                    for (Device meshDevice : scannedDeviceToControllerMap.keySet()) {
                        // The loop finds the stored key object equal to device, which can be
                        // another instance holding older fields.
                        if (meshDevice.equals(device) && !meshDevice.getLinkedByMesh()) {
                            DeviceController deviceController = scannedDeviceToControllerMap.get(device);
                            if (deviceController == null)
                                deviceController = device.openController();

                            getController(device, false).write("time", System.currentTimeMillis());
                            if (DelayedMeshOperationManager.checkOperation(device.uuid)) {
                                Context context = SingletonApplication.INSTANCE.getApplicationContext();
                                DeviceController controller = getController(device, false);
                                if (controller instanceof BluefiController) {
                                    TelinkMeshController telinkMeshController = ((BluefiController) controller).getMeshDeviceController();
                                    if (telinkMeshController != null)
                                        telinkMeshController.writeInternal(controller.getDevice().meshId, "mesh_groups", new Object[]{MeshUtils.getMeshGroups(context, device)});
                                    else
                                        Log.e(TAG, "updateMeshDeviceWithNewController() Bluefi device's telinkBluefiController is null");
                                } else
                                    ((TelinkMeshController) controller).writeInternal(controller.getDevice().meshId, "mesh_groups", new Object[]{MeshUtils.getMeshGroups(context, device)});
                            }
                            // The stored key is taken out, updated from the incoming device and
                            // put back with the controller found above.
                            scannedDeviceToControllerMap.remove(meshDevice);
                            meshDevice.meshId = device.meshId;
                            meshDevice.setLinkedByMesh(true);
                            putControllerToDeviceMap(meshDevice, deviceController);
                            return;
                        }
                    }
                } else {
                    device.setLinkedByMesh(true);
                    addToControllerMap(device, null);
                }
            }
    }

    /**
     * A Bluefi device gets, while mesh is activated, the entry point itself if it is that device,
     * else a clone aimed at its inner mesh device and given the Bluefi gateware controller;
     * without activation it gets the inner controller directly. Other mesh devices get their own
     * controller when mesh is off or not connected, else a clone. Non-mesh devices get null.
     */
    public TelinkMeshController getMeshController(Device device) {
        TelinkMeshController telinkMeshController = null;
        if (device.isMesh()) {
            if (device.isBluefiDevice()) {
                BluefiController telinkBluefiController = (BluefiController) getController(device, true);
                TelinkMeshController internalMeshController = telinkBluefiController.getMeshDeviceController();
                if (isMeshActivated()) {
                    if (internalMeshController != null) {
                        if (mConnectedController.getDevice().equals(device)) {
                            telinkMeshController = mConnectedController;
                        } else {
                            Device meshDevice = telinkBluefiController.getMeshDeviceController().getDevice();
                            telinkMeshController = mConnectedController.getClonedController(meshDevice);
                            if (telinkMeshController instanceof MeshController)
                                ((MeshController) telinkMeshController).setGatewareController(telinkBluefiController.getGatewareController());
                        }
                    } else {
                        Log.e(getClass().getName(), "ERROR: Telink controller of bluefi device not found : " + device);
                    }
                } else
                    telinkMeshController = internalMeshController;
            } else if (!mMeshEnabled || mConnectedController == null || !mConnectedController.isConnected())
                telinkMeshController = (TelinkMeshController) getController(device, false);
            else {
                telinkMeshController = mConnectedController.getClonedController(device);
            }
        } else {
            Log.e(getClass().getName(), "ERROR: Requested a mesh controller for non mesh device : " + device);
        }
        return telinkMeshController;
    }

    /**
     * With mesh disabled, a registered controller is returned as is. A registered mesh controller
     * is replaced by a fresh one on forceOpen, kept for switches, and otherwise swapped for the
     * connected entry point or a clone of it. With nothing registered, one is opened and stored;
     * the result can still be null.
     */
    public DeviceController getController(Device device, boolean forceOpen) {
        synchronized (scannedDeviceToControllerMap) {
            DeviceController controller = scannedDeviceToControllerMap.get(device);
            if (!mMeshEnabled && controller != null)
                return controller;

            if (controller instanceof TelinkMeshController && forceOpen) {
                // This freshly opened controller is returned but not stored in the map.
                controller = device.openController();
            } else if (controller instanceof TelinkMeshController) {
                if (DeviceUtils.isSwitch(device))
                    return controller;

                if (mConnectedController != null && mConnectedController.isConnected()) {
                    if (mConnectedController.getDevice().equals(device))
                        controller = mConnectedController;
                    else {
                        TelinkMeshController telinkController = mConnectedController.getClonedController(device);
                        // The clone carries over the registered controller's gateware controller
                        // so gateware operations stay reachable through it.
                        if (controller instanceof MeshController) {
                            GatewareController gatewareController = ((MeshController) controller).getGatewareController();
                            if (gatewareController != null) {
                                if(telinkController instanceof MeshController) {
                                    ((MeshController) telinkController).setGatewareController(gatewareController);
                                }
                            }
                        }
                        controller = telinkController;
                    }
                }
            }
            // Only this path registers a new controller in the map.
            if (controller == null) {
                controller = device.openController();
                if (controller != null) {
                    putControllerToDeviceMap(device, controller);
                } else {
                    Log.e(getClass().getName(), "Device controller is null for device " + device);
                }
            }
            return controller;
        }
    }

    /**
     * For a key already present, the controller is replaced while the stored key object stays.
     */
    public void putControllerToDeviceMap(Device device, DeviceController deviceController) {
        scannedDeviceToControllerMap.put(device, deviceController);
    }

    /**
     * Checks only the device's own registered controller, not the entry point; a mesh device with
     * nothing registered gives false.
     */
    public boolean isMeshConnectedOrConnecting(Device device) {
        if (DeviceUtils.isMeshDevice(device)) {
            synchronized (scannedDeviceToControllerMap) {
                DeviceController deviceController = scannedDeviceToControllerMap.get(device);
                if (deviceController != null)
                    return (deviceController.isConnected() || deviceController.isConnecting());
            }
        }
        return false;
    }

    /**
     * Reads the registered controller only and never opens one, so an unregistered device gives
     * false.
     */
    public boolean isProvisioningRunning(Device device) {
        DeviceController deviceController = scannedDeviceToControllerMap.get(device);
        return deviceController != null && deviceController.isProvisioningRunning();
    }

    /**
     * Makes sure a controller exists, then attaches the gateware device to it and refreshes the
     * device's state from it. A MeshController gets a GatewareController, created when missing;
     * other controllers are cast to GatewareControllerInterface; a TelinkBluefiController gets
     * nothing attached.
     */
    public void addGatewareDevice(Device device, IGWDevice gatewareDevice) {
        DeviceController controller = scannedDeviceToControllerMap.get(device);
        if (controller == null) {
            controller = device.openController();
            if (device.isMesh()) {
                // A newly opened mesh controller, or the inner one of a Bluefi controller, takes
                // the preferred mesh name before being stored.
                String preferedMeshName = MeshCredentialsUtils.getPreferedMeshName();
                if (controller instanceof BluefiController) {
                    TelinkMeshController telinkMeshController = ((BluefiController) controller).getMeshDeviceController();
                    if (telinkMeshController != null) {
                        telinkMeshController.setMeshName(preferedMeshName);
                    }
                } else if (controller instanceof TelinkMeshController) {
                    TelinkMeshController internalMeshController = (TelinkMeshController) controller;
                    internalMeshController.setMeshName(preferedMeshName);
                }
            }
            if (controller != null)
                putControllerToDeviceMap(device, controller);
            else
                Log.e(getClass().getName(), "Device controller is null for " + device);
        }
        if (!(controller instanceof TelinkBluefiController)) {
            if (controller instanceof MeshController) {
                MeshController meshController = (MeshController) controller;
                if (meshController.getGatewareController() == null) {
                    // The gateware device belongs to another hardware: nothing to attach
                    if (device.hardwareAddress != null && !device.hardwareAddress.equals(meshController.getDevice().hardwareAddress)) {
                        return;
                    }
                    GatewareController gatewareController = new GatewareController(device);
                    gatewareController.setGatewareDevice(gatewareDevice);
                    meshController.setGatewareController(gatewareController);
                } else {
                    meshController.getGatewareController().setGatewareDevice(gatewareDevice);
                }
            } else {
                GatewareControllerInterface gatewareController = (GatewareControllerInterface) controller;
                if (gatewareController == null) {
                    Log.e(getClass().getName(), "Controller null for device " + device);
                    return;
                }
                gatewareController.setGatewareDevice(gatewareDevice);
                putControllerToDeviceMap(device, (DeviceController) gatewareController);
            }
        }
        // Reached unless one of the early returns above fired; the device is stored under its uuid
        // only.
        putDevice(device.uuid, device);
        // Types are tested in order and only the first match is handled; updateGatewareDevice
        // tests bridges and actuators before sensors, so an object implementing several interfaces
        // can be handled differently there.
        if (gatewareDevice instanceof ILightDevice) {
            updateReachableOnGatewareLight((ILightDevice) gatewareDevice, false);
        } else if (gatewareDevice instanceof ISensorDevice) {
            updateGatewareSensor((ISensorDevice) gatewareDevice, false);
        } else if (gatewareDevice instanceof IActuatorDevice) {
            updateGatewareActuator((IActuatorDevice) gatewareDevice, false);
        } else if (gatewareDevice instanceof IBridgeDevice) {
            for (IGWDevice d : ((IBridgeDevice) gatewareDevice).getDevices()) {
            }
        }
    }

    /**
     * Refreshes state for a gateware device already known, without attaching anything; types not
     * listed are logged with their name and provider.
     */
    void updateGatewareDevice(IGWDevice gatewareDevice) {
        if (gatewareDevice instanceof ILightDevice) {
            updateReachableOnGatewareLight((ILightDevice) gatewareDevice, false);
        } else if (gatewareDevice instanceof IBridgeDevice) {
            for (IGWDevice d : ((IBridgeDevice) gatewareDevice).getDevices()) {
            }
        } else if (gatewareDevice instanceof IActuatorDevice) {
            updateGatewareActuator((IActuatorDevice) gatewareDevice, false);
        } else if (gatewareDevice instanceof ISensorDevice) {
            updateGatewareSensor((ISensorDevice) gatewareDevice, false);
        } else {
            Log.e(this, "updateGatewareDevice() This type of IGWDevice is not handled name : " + gatewareDevice.getName() + " provider : " + gatewareDevice.getProvider());
        }
    }

    /**
     * Forces lights and actuators to unreachable; sensors are not handled here, so a removed
     * sensor keeps its last reachability.
     */
    void removeGatewareDevice(IGWDevice gatewareDevice) {
        if (gatewareDevice instanceof ILightDevice) {
            updateReachableOnGatewareLight((ILightDevice) gatewareDevice, true);
        } else if (gatewareDevice instanceof IBridgeDevice) {
            for (IGWDevice d : ((IBridgeDevice) gatewareDevice).getDevices()) {
            }
        } else if (gatewareDevice instanceof IActuatorDevice) {
            updateGatewareActuator((IActuatorDevice) gatewareDevice, true);
        }
    }

    /**
     * Finds the Device through the uuid built by DeviceScanner and does nothing if it is not
     * stored. A changed, non-empty firmware version is saved to the database. Reachability comes
     * from isReachable unless isForceRemove forces false. Power state is added only when the
     * device is linked by gateware scan.
     */
    private void updateReachableOnGatewareLight(ILightDevice lightDevice, boolean isForceRemove) {
        String uuid = DeviceScanner.getRefactorUuid(lightDevice);

        final Device device = mDevices.get(uuid);
        if (device != null) {
            if (!StringUtils.isEmptyOrNull(lightDevice.getFirmwareVersion()) && !lightDevice.getFirmwareVersion().equals(device.firmwareVersion)) {
                device.firmwareVersion = lightDevice.getFirmwareVersion();
                updateFirmwareVersion(device);
            }
            if (isForceRemove)
                device.setGatewareDeviceScanned(false);
            else
                device.setGatewareDeviceScanned(lightDevice.isReachable());
            putDevice(device.uuid, device);
            Context context = SingletonApplication.INSTANCE.getApplicationContext();
            final Intent intent = new Intent(context.getClass().getName());
            intent.putExtra("DEVICE", device);
            if (device.getIsLinkedByGatewareScan())
                intent.putExtra(KEY_POWER_STATE, (lightDevice.getPowerState() == SwitchBinaryState.On) ? 1 : 0);
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
        }
    }

    /**
     * Same lookup and firmware handling as for lights, and it also makes sure a controller is
     * registered. Devices with movement_linear send shutter and calibration state, each when
     * present, in place of power state.
     */
    private void updateGatewareActuator(final IActuatorDevice actuatorDevice, boolean isForceRemove) {
        String uuid = DeviceScanner.getRefactorUuid(actuatorDevice);
        final Device device = mDevices.get(uuid);
        if (device != null) {
            if (!StringUtils.isEmptyOrNull(actuatorDevice.getFirmwareVersion()) && !actuatorDevice.getFirmwareVersion().equals(device.firmwareVersion)) {
                device.firmwareVersion = actuatorDevice.getFirmwareVersion();
                updateFirmwareVersion(device);
            }
            if (isForceRemove)
                device.setGatewareDeviceScanned(false);
            else
                device.setGatewareDeviceScanned(actuatorDevice.isReachable());
            DeviceController controller = scannedDeviceToControllerMap.get(device);
            if (controller == null)
                controller = getController(device, false);
            if (controller != null)
                putControllerToDeviceMap(device, controller);
            putDevice(device.uuid, device);
            Context context = SingletonApplication.INSTANCE.getApplicationContext();
            final Intent intent = new Intent(context.getClass().getName());
            intent.putExtra("DEVICE", device);
            if (device.getProperties().contains("movement_linear")) {
                if(actuatorDevice.getShutterState() != null) {
                    intent.putExtra(KEY_SHUTTER_STATE, actuatorDevice.getShutterState().state());
                }
                if(actuatorDevice.getCalibrationState() != null) {
                    intent.putExtra(KEY_CALIBRATION_STATE, actuatorDevice.getCalibrationState().value());
                }
            } else {
                intent.putExtra(KEY_POWER_STATE, (actuatorDevice.getPowerState() == SwitchBinaryState.On) ? 1 : 0);
            }
            // Energy overload is sent only when it differs from the value cached in the gateware
            // controller, which is updated: cached 0 and reported 2 stores 2 and adds 2, and a
            // second report of 2 adds nothing.
            if (device.isBluefiDevice()) {
                BluefiController controller1 = (BluefiController) controller;
                int energyOverload = controller1.getGatewareController().getEnergyOverload();
                if (actuatorDevice.getEnergyOverload() != energyOverload) {
                    controller1.getGatewareController().setEnergyOverload(actuatorDevice.getEnergyOverload());
                    intent.putExtra(KEY_ENERGY_OVERLOAD, actuatorDevice.getEnergyOverload());
                }
            }
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
        }
    }

    /**
     * Battery level is copied only when the device lists battery_level. Sensor state is sent as
     * true only for SwitchBinaryState.On.
     */
    private void updateGatewareSensor(ISensorDevice sensorDevice, boolean isForceRemove) {
        String uuid = DeviceScanner.getRefactorUuid(sensorDevice);
        final Device device = mDevices.get(uuid);
        if (device != null) {
            if (!StringUtils.isEmptyOrNull(sensorDevice.getFirmwareVersion()) && !sensorDevice.getFirmwareVersion().equals(device.firmwareVersion)) {
                device.firmwareVersion = sensorDevice.getFirmwareVersion();
                updateFirmwareVersion(device);
            }
            if (isForceRemove)
                device.setGatewareDeviceScanned(false);
            else
                device.setGatewareDeviceScanned(sensorDevice.isReachable());
            if (device.getProperties().contains("battery_level")) {
                device.setBatteryLevel(sensorDevice.getBatteryLevel());
            }
            DeviceController controller = scannedDeviceToControllerMap.get(device);
            if (controller == null)
                controller = getController(device, false);
            if (controller != null)
                putControllerToDeviceMap(device, controller);
            putDevice(device.uuid, device);
            Context context = SingletonApplication.INSTANCE.getApplicationContext();
            final Intent intent = new Intent(context.getClass().getName());
            intent.putExtra("DEVICE", device);
            intent.putExtra(KEY_SENSOR_STATE, sensorDevice.getState() == SwitchBinaryState.On);
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
        }
    }

    /**
     * For every mapped device using the gateware connection type, clears the gateware scan link
     * and resets a Bluefi controller's gateware controller, then sets the gateware scanner's
     * setCloudNeeded flag to false.
     */
    void resetGatewareDevices() {
        for (Map.Entry<Device, DeviceController> entry : scannedDeviceToControllerMap.entrySet()) {
            Device d = entry.getKey();
            if (EConnectionType.GATEWARE.equals(d.getConnectionType())) {
                d.setIsLinkedByGatewareScan(false);
                DeviceController deviceController = entry.getValue();
                if (deviceController instanceof BluefiController) {
                    ((BluefiController) deviceController).resetGatewareController();
                }
            }
        }
        DeviceScanner.getInstance().getGatewareScanner().setCloudNeeded(false);
    }

    /**
     * Clearing the entry point here lets update() promote a new one once enableAutoConnect runs.
     */
    public void disableAutoConnect() {
        mAutoConnect = false;
        if (mConnectedController != null) {
            mConnectedController.disconnect();
            mConnectedController = null;
        }
    }

    public void enableAutoConnect() {
        mAutoConnect = true;
    }

    public TelinkMeshController getConnectedController() {
        return mConnectedController;
    }

    /**
     * isMeshActivated combines this with the mesh enabled flag.
     */
    public boolean isConnectedToMeshEntryPoint() {
        return mConnectedController != null && mConnectedController.isConnected();
    }

    /**
     * Applies a mesh status packet to the first mapped device with this meshId and broadcasts it;
     * at least nine bytes are read. Byte 2 bit 0 gives power and bit 1 light mode, so 0x03 gives 1
     * and 1 and 0x02 gives 0 and 1. Bytes 3, 4 and 5 are read unsigned, so byte -1 becomes 255,
     * and passed to valueToProgress with bounds 1..127, 0..127 and 10..100; bytes 6 to 8 form the
     * color.
     */
    public void updateMeshState(short meshId, byte[] bytes) {
        if (mMeshEnabled)
            synchronized (scannedDeviceToControllerMap) {
                Context context = SingletonApplication.INSTANCE.getApplicationContext();
                for (Device device : scannedDeviceToControllerMap.keySet())
                    if (device.meshId == meshId) {
                        device.setLinkedByMesh(true);
                        Intent intent = new Intent(context.getClass().getName());
                        intent.putExtra("DEVICE", device);
                        intent.putExtra(KEY_POWER_STATE, (bytes[2] & 0x01) == 1 ? 1 : 0);
                        intent.putExtra(KEY_WHITE_BRIGHTNESS, MathUtils.valueToProgress(bytes[3] & 0xff, 1, 127));
                        // Temperature is sent only for devices that list white_temperature.
                        if (device.getProperties().contains("white_temperature")) {
                            intent.putExtra(KEY_WHITE_TEMPERATURE, MathUtils.valueToProgress(bytes[4] & 0xff, 0, 127));
                        }
                        intent.putExtra(KEY_COLOR_BRIGHTNESS, MathUtils.valueToProgress(bytes[5] & 0xff, 10, 100));
                        intent.putExtra(KEY_COLOR, ByteUtils.bytesToColor(new byte[]{bytes[6], bytes[7], bytes[8]}));
                        intent.putExtra(KEY_LIGHT_MODE, ((bytes[2] >> 1) & 0x01) == 1 ? 1 : 0);
                        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                        return;
                    }
            }
    }

    public boolean isMeshEnabled() {
        return mMeshEnabled;
    }

    /**
     * Bluetooth off forces false whatever the argument, so this must be called again once
     * Bluetooth is on.
     */
    public void setMeshEnabled(boolean meshEnabled) {
        if (DeviceScanner.getInstance().isBluetoothOn()) {
            mMeshEnabled = meshEnabled;
        } else {
            mMeshEnabled = false;
        }
    }

    public boolean isMeshActivated() {
        return isMeshEnabled() && isConnectedToMeshEntryPoint();
    }

    /**
     * Reads macAddress from the devices row matched by uuid. Only when that row exists with an
     * empty MAC and the device has a hardware address is the lowercased address written; no
     * matching row means no write.
     */
    private void uploadMacAddressIfNeeded(Device device) {
        HomeDbHelper dbHelper = new HomeDbHelper(SingletonApplication.INSTANCE.getApplicationContext());
        SelectionBuilder selectionBuilder;
        boolean needUpload = false;
        String[] projection = {"macAddress"};

        selectionBuilder = new SelectionBuilder();
        selectionBuilder.where("uuid LIKE ?", device.uuid);
        Cursor cursor = dbHelper.query("devices", projection, selectionBuilder.getSelection(), selectionBuilder.getSelectionArgs(), null);
        if (cursor.moveToFirst()) {
            String newMacAddress = cursor.getString(cursor.getColumnIndex("macAddress"));
            needUpload = (TextUtils.isEmpty(newMacAddress));
        }
        cursor.close();
        if (needUpload && !TextUtils.isEmpty(device.hardwareAddress)) {
            ContentValues values = new ContentValues();
            // Lowercasing keeps the stored form the same whatever case the scan reported.
            values.put("macAddress", device.hardwareAddress.toLowerCase());
            selectionBuilder = new SelectionBuilder();
            selectionBuilder.where("uuid LIKE ?", device.uuid);
            dbHelper.update("devices", values, selectionBuilder.getSelection(), selectionBuilder.getSelectionArgs());
        }
        dbHelper.close();
    }

    /**
     * Writes the device's current firmwareVersion into the version column of the devices rows
     * matched by uuid.
     */
    private void updateFirmwareVersion(Device device) {
        HomeDbHelper dbHelper = new HomeDbHelper(SingletonApplication.INSTANCE.getApplicationContext());
        ContentValues values = new ContentValues();
        values.put("version", device.firmwareVersion);
        SelectionBuilder selectionBuilder = new SelectionBuilder();
        selectionBuilder.where("uuid LIKE ?", device.uuid);
        dbHelper.update("devices", values, selectionBuilder.getSelection(), selectionBuilder.getSelectionArgs());
        dbHelper.close();
    }

    public void putDevice(String deviceUUID, Device device) {
        mDevices.put(deviceUUID, device);
    }

    /**
     * Resets the BLE link on every stored device, visiting a device stored under two keys twice.
     * Controllers able to hold a gateware controller but holding none are dropped from the map,
     * and any connected controller is disconnected.
     */
    public void resetAllLinkedByBLE() {
        for (Device device : mDevices.values()) {
            device.resetBLELink();
            DeviceController controller = scannedDeviceToControllerMap.get(device);
            if (controller instanceof GatewareControllable) {
                if(((GatewareControllable) controller).getGatewareController() == null) {
                    scannedDeviceToControllerMap.remove(device);
                }
            }
            if (controller != null && controller.isConnected()) {
                controller.disconnect();
            }
        }
    }

    /**
     * Linear search over the mapped devices by getUUID; gives null when none matches.
     */
    public Device getScannedDevicebyUUID(String uuid) {
        Device device = null;
        for (Device d : getInstance().getScannedDeviceToControllerMap().keySet()) {
            if (d.getUUID().equals(uuid))
                return d;
        }
        return device;
    }

    public boolean isBridgeWifiBLEOwned() {
        return isBridgeWifiBLEOwned;
    }

    public void setBridgeWifiBLEOwned(boolean bridgeWifiBLEOwned) {
        isBridgeWifiBLEOwned = bridgeWifiBLEOwned;
    }

    /**
     * Empties the set returned by getBridgeWifiDIO1Set, which callers hold as a live reference.
     */
    public void clearBridgeWifiDIO1Set(){
        bridgeWifiDIO1Set.clear();
    }

    public Set<Device> getBridgeWifiDIO1Set() {
        return bridgeWifiDIO1Set;
    }

    public boolean isWifiDeviceSetupRunning() {
        return isWifiDeviceSetupRunning;
    }

    public void setWifiDeviceSetupRunning(boolean wifiDeviceSetupRunning) {
        isWifiDeviceSetupRunning = wifiDeviceSetupRunning;
    }

    public boolean isIgnoreFirmwareVersionFromBLE() {
        return ignoreFirmwareVersionFromBLE;
    }

    public void setIgnoreFirmwareVersionFromBLE(boolean ignoreFirmwareVersionFromBLE) {
        this.ignoreFirmwareVersionFromBLE = ignoreFirmwareVersionFromBLE;
    }

    /**
     * Clears the ignore flag after 30000 ms on the timer's own thread; the task cancels its timer
     * so the thread ends. Each call makes a separate timer, so two calls leave two pending resets.
     */
    public void scheduleResetIgnoreFlag(){
        final Timer timer = new Timer();
        TimerTask timerTask = new TimerTask() {
            @Override
            public void run() {
                DeviceManager.this.setIgnoreFirmwareVersionFromBLE(false);
                timer.cancel();
            }
        };
        timer.schedule(timerTask, 30000);
    }

    /**
     * Counts failed tries for mesh devices only; nothing in this class resets it.
     */
    int failedMeshConnectionAttemptsCount = 0;
    /**
     * Logs a "ConnectionFailed" analytics event with the status and remaining tries, then counts
     * the failure if the device is a mesh device.
     */
    public void onFailedConnectionTry(final Device device, int status, int remainingConnectionTry) {
        Bundle props = new Bundle();
        props.putInt("status", status);
        props.putInt("remainingConnectionTry", remainingConnectionTry);
        FirebaseAnalytics.getInstance(SingletonApplication.INSTANCE.getApplicationContext()).logEvent("ConnectionFailed", props);
        Log.w(getClass().getName(), "onFailedConnectionTry() device : " + device + " status =  remainingConnectionTry = " + remainingConnectionTry);
        if (device.isMesh()) {
            failedMeshConnectionAttemptsCount++;
        }
    }

    public int getFailedMeshConnectionAttemptsCount() {
        return failedMeshConnectionAttemptsCount;
    }

    public boolean isDiscoModeRunning() {
        return isDiscoModeRunning;
    }

    public void setDiscoModeRunning(boolean discoModeRunning) {
        isDiscoModeRunning = discoModeRunning;
    }
}
