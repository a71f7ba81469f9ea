/*
 * Buffers BLE scan results in a map that keeps one entry per device address. A runnable flushes
 * that map to onScan every FLUSH_DELAY ms. onScan parses each advertisement, then creates, updates
 * or skips Device objects through DeviceManager, and reports finished devices through the
 * one-argument onScan(Device). When INCLUDE_CAMERA is false, startScan also asks for the A2DP
 * profile proxy, whose connected devices reach onScan with rssi 0 and no scan record. Each cycle
 * stops itself after SCAN_PERIOD - 500 ms and calls startScan again 500 ms later. The cycles
 * continue until startScan fails or stopScan is called while a cycle is pending.
 */
package com.melmelio.core.bluetooth;

import android.Manifest;
import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;

import com.melmelio.bluetooth.BluetoothManagerCompat;
import com.melmelio.bluetooth.le.BluetoothLeScannerCompat;
import com.melmelio.bluetooth.le.ScanCallbackCompat;
import com.melmelio.bluetooth.le.ScanResultCompat;
import com.melmelio.bluetooth.le.ScanSettingsCompat;
import com.melmelio.core.BuildConfig;
import com.melmelio.core.DeviceManager;
import com.melmelio.core.impl.BluefiController;
import com.melmelio.core.impl.TelinkMeshController;
import com.melmelio.core.model.BluefiDevice;
import com.melmelio.core.model.Device;
import com.melmelio.core.model.DeviceConstants;
import com.melmelio.core.model.FenrofenDevice;
import com.melmelio.core.model.Mesh;
import com.melmelio.core.model.devices.DeviceDescriptor;
import com.melmelio.core.util.ByteUtils;
import com.melmelio.core.util.DeviceUtils;
import com.melmelio.core.util.HardwareUtils;
import com.melmelio.smart.control.common.Log;
import com.melmelio.smart.control.common.model.Scanner;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public abstract class BluetoothScanner implements Scanner<Device> {

    private Context mContext;
    private BluetoothAdapter mBluetoothAdapter;
    private Handler mHandler;
    /**
     * Opened in the constructor and read on every startScan to get the stored "mesh_name" value.
     */
    private SharedPreferences mHomeMeshPreferences;
    /**
     * Advertised names are compared with this to accept home-mesh devices; it holds "" when the
     * preference is unset.
     */
    private String mHomeMeshNetworkName;
    /**
     * Holds only the first flush of each scan. stopScan removes mRunnable from it by reference,
     * while mHandler is cleared completely.
     */
    private final Handler mTimerHandler = new Handler();
    /**
     * The restart runnable fires at 7000 - 500 = 6500 ms and startScan follows 500 ms later, so a
     * new cycle begins about every 7000 ms.
     */
    private final static long SCAN_PERIOD = 7000L;
    /**
     * With a 6500 ms cycle, flushes run at roughly 800, 1600 … 6400 ms, which is about eight per
     * cycle.
     */
    private final static long FLUSH_DELAY = 800L;

    /**
     * Stores the newest result per address between flushes. As a ConcurrentHashMap, the flush can
     * iterate values() while onScanResult keeps writing, without a
     * ConcurrentModificationException.
     */
    private final Map<String, ScanResultCompat> hMap = new ConcurrentHashMap<>();
    /**
     * Set by startScan, cleared by stopScan and by failed adapter checks. The flush runnable reads
     * it to decide whether to repost itself.
     */
    private boolean mStarted = false;

    private final ScanCallbackCompat mScanCallback = new ScanCallbackCompat() {
        @Override
        public void onScanResult(ScanResultCompat result) {
            // Removing and then putting replaces any earlier result for this address, so a flush
            // reports each device at most once, with its latest RSSI and record.
            String address = result.getDevice().getAddress();
            if(hMap.containsKey(address)){
                hMap.remove(address);
            }
            hMap.put(address, result);
        }

    };


    /**
     * Handles the A2DP proxy requested in startScan. It passes every connected device to onScan
     * with rssi 0 and a null record, which sends them down the connected-device branch, then
     * closes the proxy at once.
     */
    private final BluetoothProfile.ServiceListener mServiceListener = new BluetoothProfile.ServiceListener() {
        public void onServiceConnected(int profile, BluetoothProfile proxy) {
            List<BluetoothDevice> devices = proxy.getConnectedDevices();
            for (BluetoothDevice device : devices) {
                onScan(device, 0, null);
            }
            mBluetoothAdapter.closeProfileProxy(profile, proxy);
        }

        public void onServiceDisconnected(int profile) {
        }
    };

    /**
     * The constructor and field initializers call new Handler() with no Looper argument, so the
     * object must be built on a thread that has a Looper.
     */
    protected BluetoothScanner(Context context) {
        mContext = context;
        mHandler = new Handler();
        mBluetoothAdapter = BluetoothManagerCompat.getAdapter(mContext);
        mHomeMeshPreferences = context.getSharedPreferences(Mesh.PREFS_NAME, Context.MODE_PRIVATE);
    }


    /**
     * Flushes the buffer and reposts itself on mHandler while scanning. The first run is posted on
     * mTimerHandler, every later run on mHandler; stopScan cancels both. Once mStarted is false,
     * a run clears the buffer and stops reposting.
     */
    private final Runnable mRunnable = new Runnable() {
        public void run() {
            if (!mStarted) {
                hMap.clear();
                return;
            }
            onBatchScanResults(hMap.values());
            hMap.clear();
            mHandler.postDelayed(this, FLUSH_DELAY);
        }
    };

    /**
     * Discards a pending buffered result so the next flush skips that address. It does nothing if
     * the address has no pending entry.
     */
    public void removeScanFromMap(String address) {
        if (hMap.containsKey(address)) {
            hMap.remove(address);
        }
    }

    /**
     * Starts scanning
     *
     * @return <code>true</code> if the scanning was well started
     */
    @SuppressLint("MissingPermission")
    @Override
    public synchronized boolean startScan() {

        // Without fine location permission on API 23 and later, this returns false before touching
        // mStarted or the adapter.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                && mContext.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return false;
        }

        // After this step mHomeMeshNetworkName always equals the stored preference, or "" if none
        // is stored. For example, if the stored name changes from A to B, the next cycle picks up
        // B.
        if (mHomeMeshNetworkName == null
                || mHomeMeshNetworkName.isEmpty()
                || !mHomeMeshNetworkName.equals(mHomeMeshPreferences.getString("mesh_name", ""))) {
            mHomeMeshNetworkName = mHomeMeshPreferences.getString("mesh_name", "");
        }

        // A disabled or missing adapter forces mStarted to false, even in the middle of a scan, so
        // a later call can start over.
        if (mBluetoothAdapter == null || !mBluetoothAdapter.isEnabled()) {
            Log.e("BluetoothScanner", "Cannot start scan because BLE service disabled");
            mStarted = false;
            return false;
        }

        if (mBluetoothAdapter.getState() != BluetoothAdapter.STATE_ON) {
            Log.e("BluetoothScanner", "Cannot start BLE scan because mBluetoothAdapter.getState() = " + mBluetoothAdapter.getState());
            mStarted = false;
            return false;
        }

        // This check comes after the adapter checks. A second call during a running scan returns
        // false and posts nothing.
        if (mStarted) {
            return false;
        }

        // Connected A2DP devices are gathered only when INCLUDE_CAMERA is false. Their results
        // arrive later and asynchronously through mServiceListener.
        if (!BuildConfig.INCLUDE_CAMERA) {
            mBluetoothAdapter.getProfileProxy(mContext, mServiceListener, BluetoothProfile.A2DP);
        }

        ScanSettingsCompat scanSetting = new ScanSettingsCompat.Builder()
                .setScanMode(2)
                .build();
        BluetoothLeScannerCompat.getBluetoothLeScanner(mBluetoothAdapter).startScan(scanSetting, mScanCallback);
        // mStarted must be true before the first flush runs, or that run would clear the buffer
        // and never repost.
        mStarted = true;
        mTimerHandler.postDelayed(mRunnable, FLUSH_DELAY);

        // The stop runs at 6500 ms and calls stopScan, which empties mHandler. The restart is
        // posted after that, inside the same runnable, so it survives. An outside stopScan before
        // 6500 ms cancels both the stop and the restart.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                stopScan();
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // This re-reads mesh_name and repeats the permission and adapter checks.
                        // If it returns false, no further cycle is scheduled.
                        startScan();

                    }
                }, 500);

            }
        }, SCAN_PERIOD - 500);
        return true;
    }

    /**
     * Stops scanning
     *
     * @return <code>true</code> if the scanning was well stopped
     */
    @SuppressLint("MissingPermission")
    @Override
    public synchronized boolean stopScan() {
        // Removes the pending stop/restart posts and any reposted flush from mHandler. It does
        // this before the state check, so the cancellation happens even when stopScan returns
        // false.
        mHandler.removeCallbacksAndMessages(null);
        mTimerHandler.removeCallbacks(mRunnable);
        // Returns false when idle or when the adapter is off, but still leaves mStarted false.
        if (!mStarted || mBluetoothAdapter == null || !mBluetoothAdapter.isEnabled()) {
            mStarted = false;
            return false;
        }
        BluetoothLeScannerCompat.getBluetoothLeScanner(mBluetoothAdapter).stopScan(mScanCallback);
        mStarted = false;
        return true;
    }

    /**
     * Adapts each buffered result to onScan's arguments: device, RSSI and raw record bytes. A
     * missing scan record becomes null bytes.
     */
    private void onBatchScanResults(Collection<ScanResultCompat> results) {

        for (ScanResultCompat result : results) {
            onScan(
                    result.getDevice(),
                    result.getRssi(),
                    result.getScanRecord() != null ? result.getScanRecord().getBytes() : null);
        }
    }

    /**
     * Routes one sighting. A name and an address are required. The record supplies the product id,
     * hardware address and provisioned flag. Bluefi devices recognised only by product id take the
     * mesh-pairing branch. rssi 0 builds a device directly. Everything else must advertise a name
     * equal to the system name before addAndUpdateBLEDevice runs.
     */
    protected void onScan(BluetoothDevice bluetoothDevice, int rssi, byte[] scanRecord) {

        final String name = bluetoothDevice.getName();
        String address = bluetoothDevice.getAddress();
        // Stays {0,0} when there is no manufacturer packet, or when a Bluefi packet has ten bytes
        // or fewer.
        byte[] productId = new byte[2];
        if (name == null || address == null) return;

        DeviceDescriptor deviceDescriptor = DeviceDescriptor.getDeviceDescriptor(name);
        // With INCLUDE_CAMERA set, names that match a non-Bluefi descriptor are dropped here.
        // Unknown names go on so their product id can be checked.
        if (BuildConfig.INCLUDE_CAMERA && deviceDescriptor != null && !deviceDescriptor.isBluefiDevice) {
            return;
        }

        String hardwareAddress = null;
        String uuid = null;
        String passedName = null;
        boolean provisioned = false;
        AdvertisingPacket manufacturerPacket = null;

        if (scanRecord != null) {
            manufacturerPacket = AdvertisingPacket.from(scanRecord, (byte) 0xFF);
            AdvertisingPacket nameSpecificPacket = AdvertisingPacket.from(scanRecord, (byte) 0x9);
            if (nameSpecificPacket != null && nameSpecificPacket.data != null) {
                // passedName is the name carried inside the advertisement, decoded with the
                // platform default charset. It is later compared with the system-reported name.
                passedName = new String(nameSpecificPacket.data);
            }
            if (manufacturerPacket != null) {
                if (manufacturerPacket.data.length >= 2
                        && manufacturerPacket.data[0] == AdvertisingPacket.APPLE_VENDOR_BLE_ID[0]
                        && manufacturerPacket.data[1] == AdvertisingPacket.APPLE_VENDOR_BLE_ID[1]) {
                    // Ignoring Apple packets
                    return;
                }
                // A packet shorter than 14 bytes always counts as unprovisioned. Otherwise the
                // flag comes from ByteUtils.getBitInByte on data byte 13.
                provisioned = (manufacturerPacket.data.length >= 14) && ByteUtils.getBitInByte(manufacturerPacket.data[13], 0);
                if (deviceDescriptor != null && deviceDescriptor.isBluefiDevice) {

                    // In the Bluefi layout, bytes 2–3 are the product id and bytes 4–9 the
                    // hardware address. Bytes 0A 1B 2C 3D 4E 5F print as "0A:1B:2C:3D:4E:5F", and
                    // negative bytes print unsigned. The UUID is derived from that address.
                    if (manufacturerPacket.data.length > 9) {
                        productId = new byte[]{manufacturerPacket.data[2], manufacturerPacket.data[3]};
                        hardwareAddress = String.format(Locale.getDefault(), "%02X:%02X:%02X:%02X:%02X:%02X",
                                manufacturerPacket.data[4], manufacturerPacket.data[5],
                                manufacturerPacket.data[6], manufacturerPacket.data[7],
                                manufacturerPacket.data[8], manufacturerPacket.data[9]);
                        uuid = HardwareUtils.getUuid(hardwareAddress);
                    }

                } else {
                    // ManufacturerSpecificData is tried first. If it returns null and at least 8
                    // bytes exist, bytes 2–7 are used as the address, two bytes earlier than in
                    // the Bluefi layout.
                    hardwareAddress = ManufacturerSpecificData.getHardwareAddress(manufacturerPacket.data, null);
                    if (manufacturerPacket.data.length > 7 && hardwareAddress == null) {
                        hardwareAddress = String.format(Locale.getDefault(), "%02X:%02X:%02X:%02X:%02X:%02X",
                                manufacturerPacket.data[2], manufacturerPacket.data[3],
                                manufacturerPacket.data[4], manufacturerPacket.data[5],
                                manufacturerPacket.data[6], manufacturerPacket.data[7]);
                    }
                    productId = ManufacturerSpecificData.getProductId(manufacturerPacket.data, new byte[]{0, 0});
                }
            }
        }

        // If the name matched no descriptor, this retries with the model name that Device derives
        // from the product id.
        if (deviceDescriptor == null) {

            deviceDescriptor = DeviceDescriptor.getDeviceDescriptor(Device.getModelNameFromProductId(productId));

            if (BuildConfig.INCLUDE_CAMERA && (deviceDescriptor == null || !deviceDescriptor.isBluefiDevice)) return;

            if (deviceDescriptor != null && deviceDescriptor.isBluefiDevice) {

                // A Bluefi device found by product id is kept only if it advertises the home mesh
                // name or an unpaired mesh name.
                if (!name.equals(mHomeMeshNetworkName) && !Device.isMeshDeviceUnpaired(name)) {
                    return;
                }
                String uuidBluefi = HardwareUtils.getUuid(hardwareAddress);


                // A known BluefiDevice gets a controller if it lacks one. Then its mesh companion
                // is created, relinked or left out.
                Device device = DeviceManager.getInstance().getDeviceByUUID(uuidBluefi);
                if (device instanceof BluefiDevice) {

                    // BluefiDevice
                    BluefiDevice bluefiDevice = (BluefiDevice) device;
                    if (bluefiDevice.getController() == null) {
                        // The controller from DeviceManager is bound in both directions, to the
                        // device and from the device, before later calls read getController().
                        BluefiController controller = (BluefiController) DeviceManager.getInstance().getController(bluefiDevice, false);

                        if (controller.isIgnoreMeshPacket()) return;

                        controller.setDevice(bluefiDevice);
                        bluefiDevice.setmController(controller);


                    }
                    if (((BluefiController) bluefiDevice.getController()).isIgnoreMeshPacket()) {
                        return;
                    }

                    bluefiDevice.firmwareVersion = ManufacturerSpecificData.getFirmwareVersionBluefiDevice(manufacturerPacket.data);
                    BluefiController bluefiController = (BluefiController) bluefiDevice.getController();

                    // Create/Update the Mesh Device

                    if (bluefiController != null && !bluefiController.isIgnoreMeshPacket()) {

                        // Paired name with no mesh controller: the mesh device is built from the
                        // advertised mesh id. Unpaired name with no mesh controller: the Bluefi
                        // device is reported alone and processing stops. Mesh controller present:
                        // its device is pointed back to it and relinked to this BLE address.
                        if (bluefiController != null && bluefiController.getMeshDeviceController() == null && !Device.isMeshDeviceUnpaired(name)) {
                            short meshId = AdvertisingPacket.getMeshId(scanRecord);
                            BluefiDevice finalBluefiDevice = bluefiDevice;
                            createMeshDeviceForBluefiDevice(finalBluefiDevice, bluefiController, scanRecord, name, address, rssi, productId, meshId, mHomeMeshNetworkName);
                        } else if (bluefiController.getMeshDeviceController() == null) {
                            bluefiDevice.scanned();
                            onScan(bluefiDevice);
                            return;
                        } else {
                            if (bluefiController.getMeshDeviceController().getDevice().getController() == null) {
                                bluefiController.getMeshDeviceController().getDevice().setmController(bluefiController.getMeshDeviceController());
                            }
                            updateMeshDeviceForBluefiDevice(bluefiController.getMeshDeviceController().getDevice(), address);
                        }
                        // Copies the mesh id so the Bluefi device and its mesh companion agree.
                        // The companion is then registered under its uuid and refreshed with the
                        // home network name.
                        bluefiDevice.meshId = bluefiController.getMeshDeviceController().getDevice().meshId;

                        bluefiDevice.scanRecord = scanRecord;
                        bluefiDevice.scanned();
                        DeviceManager.getInstance().putDevice(bluefiController.getMeshDeviceController().getDevice().uuid, bluefiController.getMeshDeviceController().getDevice());
                        DeviceManager.getInstance().update(bluefiController.getMeshDeviceController().getDevice(), mHomeMeshNetworkName);
                        onScan(bluefiDevice);
                    } else {
                        Log.e(getClass().getName(), "onScan()  bluefiController is null or Wifi Set Pending => Do not set device as ready for connection yet : " + bluefiController);
                        return;
                    }
                } else {
                    // We don't have created the BluefiDevice yet.
                    addAndUpdateBLEDevice(name, null, rssi, productId, scanRecord, uuidBluefi, deviceDescriptor, hardwareAddress, provisioned);

                }
                // Every Bluefi path found by product id ends here, so none of them reaches the
                // rssi-0 or advertised-name checks.
                return;
            }
        }

        // rssi 0 is what mServiceListener passes for connected A2DP devices. These are built from
        // the system name alone, with a UUID from the BLE address, and skip the advertised-name
        // check.
        if (rssi == 0) {
            uuid = HardwareUtils.getUuid(address);
            // A2DP devices bring no scan record, so their productId is still {0,0} when the device
            // object is created.
            if (!Device.isSupported(name, false)) return;

            Device device;
            if (deviceDescriptor != null && deviceDescriptor.isBluefiDevice) {
                device = new BluefiDevice(uuid, name, name, address,
                        null, rssi, null, productId, (short) 0, address);
            } else if (deviceDescriptor != null && deviceDescriptor.isFenrofenDevice) {
                device = new FenrofenDevice(uuid, name, name);
            } else {

                device = new Device(uuid, name, name, address,
                        null, rssi, null, productId, (short) 0);

            }
            device.scanned();
            onScan(device);

            DeviceManager.getInstance().addToControllerMap(device, mHomeMeshNetworkName);
            return;
        }

        // Only handle devices whose advertised name matches
        if (passedName == null || !passedName.equals(name)) return;

        // Select the address to use
        if (deviceDescriptor == null || !deviceDescriptor.isBluefiDevice) {
            // For non-Bluefi devices, the address from the packet replaces the BLE address when
            // one was parsed.
            address = hardwareAddress != null ? hardwareAddress : address;
        }

        // Ignoring PLIDGE_MESH_SHIP devices
        if (Arrays.equals(DeviceConstants.PRODUCT_ID_PLIDGE_MESH_SHIP, productId)) {
            return;
        }

        // uuid is still null unless the Bluefi layout set it. In the non-Bluefi branch,
        // addAndUpdateBLEDevice derives the uuid from the address when none is given.
        addAndUpdateBLEDevice(name, address, rssi, productId, scanRecord, uuid, deviceDescriptor, hardwareAddress, provisioned);


    }

    /**
     * Builds the mesh companion of a Bluefi device. Its uuid is the Bluefi uuid plus "_telink",
     * its name is the home network name, and its descriptor is a clone with isBluefiDevice
     * cleared. The order matters: getMeshDeviceController() returns the new controller only after
     * updateMeshDeviceController, and both the map registration and setmController read it.
     */
    public static void createMeshDeviceForBluefiDevice(BluefiDevice bluefiDevice, BluefiController bluefiController, byte[] scanRecord, String name, String address, int rssi, byte[] productId, short meshId, String homeNetworkName) {


        Device meshDevice = new Device(bluefiDevice.uuid + "_telink", homeNetworkName, bluefiDevice.modelName, address, null, rssi, scanRecord, productId, meshId);
        meshDevice.setMasterDevice(bluefiDevice);

        DeviceManager.getInstance().putDevice(meshDevice.uuid, meshDevice);
        meshDevice.setAlternativeConnectionType(bluefiDevice.getAlternativeConnectionType());
        DeviceDescriptor deviceDescriptor = bluefiDevice.getDeviceDescriptor().clone();
        deviceDescriptor.isBluefiDevice = false;
        meshDevice.setDeviceDescriptor(deviceDescriptor);
        bluefiDevice.meshId = meshDevice.meshId;
        bluefiController.updateMeshDeviceController(meshDevice);

        DeviceManager.getInstance().putControllerToDeviceMap(meshDevice, bluefiController.getMeshDeviceController());
        meshDevice.setmController(bluefiController.getMeshDeviceController());
        bluefiController.getMeshDeviceController().updateBluetoothDevice();

    }


    /**
     * Links the mesh device to the given address
     *
     * @param meshDevice          Mesh Device
     * @param bluefiAddressSuffix Bluetooth address to set as the mesh device hardware address
     */
    private void updateMeshDeviceForBluefiDevice(Device meshDevice, String bluefiAddressSuffix) {


        // Only the hardware address and the linked-by-scan flag change. The mesh id and name stay
        // as created.
        meshDevice.setHardwareAddress(bluefiAddressSuffix);
        meshDevice.setLinkedByScan(true);

    }


    /**
     * Merges one advertisement into DeviceManager. Bluefi devices are looked up by uuid, then by
     * hardware address, created if absent, and then get a refreshed name, record, provisioned flag
     * and mesh id. Other devices update an existing entry found by address or uuid. They are
     * created only when the name is the home mesh name or supported.
     */
    private void addAndUpdateBLEDevice(String name, String address, int rssi, byte[] productId, byte[] scanRecord, String uuid, DeviceDescriptor deviceDescriptor, String hardwareAddress, boolean provisioned) {
        Device device = null;
        if (deviceDescriptor != null && deviceDescriptor.isBluefiDevice) {


            // Get device by UUID (instead of HW address)
            device = DeviceManager.getInstance().getDeviceByAddress(uuid);
            // A match that is not a BluefiDevice is treated as not found.
            device = device instanceof BluefiDevice ? device : null;
            if (device != null) {
                // If hardware or BLE addresses are different update them
                if (!hardwareAddress.equals(device.hardwareAddress) || !address.equals(((BluefiDevice) device).getBleAddress())) {
                    ((BluefiDevice) device).setBleAddress(address);

                    ((BluefiController) DeviceManager.getInstance().getController(device, false)).setDevice(device);
                    device.setHardwareAddress(hardwareAddress);

                    // After a change, the device is re-registered under its new hardware address
                    // and broadcast.
                    DeviceManager.getInstance().putDevice(device.hardwareAddress, device);
                    DeviceManager.getInstance().broadcastDevice(device);

                }
            } else {
                // This is the fallback lookup by hardware address. A new BluefiDevice is
                // registered under both its uuid and its hardware address, so later scans find it
                // by either key.
                device = DeviceManager.getInstance().getDeviceByAddress(hardwareAddress);
                if (device == null) {
                    device = new BluefiDevice(uuid, deviceDescriptor.getFriendlyName(mContext), deviceDescriptor.getModelName(),
                            hardwareAddress, null, rssi, scanRecord,
                            productId, (short) 0, address);
                    device.hardwareAddress = hardwareAddress;
                    DeviceManager.getInstance().putDevice(uuid, device);
                    DeviceManager.getInstance().putDevice(device.hardwareAddress, device);
                    DeviceManager.getInstance().addToControllerMap(device, null);
                }

            }

            if (device != null) {
                device.friendlyName = name;
                device.scanRecord = scanRecord;
                BluefiController controller = (BluefiController) device.getController();
                // A device without a controller gets one through addToControllerMap, with no
                // network name.
                if (controller == null) {
                    DeviceManager.getInstance().addToControllerMap(device, null);
                    controller = (BluefiController) DeviceManager.getInstance().getController(device, false);
                }
                // When the controller ignores mesh packets, the device is neither marked scanned
                // nor reported.
                if (controller.isIgnoreMeshPacket()) return;

                controller.setIsProvisioned(provisioned);

                if (DeviceUtils.isMeshDevice(device)) {
                    short meshId = AdvertisingPacket.getMeshId(scanRecord);
                    if (device.meshId != meshId) {
                        device.meshId = meshId;
                    }
                }

            } else {
                Log.e(getClass().getName(), "addAndUpdateBLEDevice() Device not found " +
                        "address = " + address + " uuid = " + uuid);
            }


            if (device != null) {
                device.scanned();
                onScan(device);
                DeviceManager.getInstance().update(device, mHomeMeshNetworkName);
            }
        } else {
            // If device already exists, update it
            if (DeviceManager.getInstance().getDevices().containsKey(address) || DeviceManager.getInstance().getDevices().containsKey(uuid)) {
                // Looks up by hardware address when one was parsed, then falls back to the uuid.
                address = hardwareAddress == null ? address : hardwareAddress;
                device = DeviceManager.getInstance().getDeviceByAddress(address);
                if (device == null) device = DeviceManager.getInstance().getDeviceByAddress(uuid);
                if (device != null) {
                    if (!device.isMesh()) {
                        device.friendlyName = name;
                        device.scanRecord = scanRecord;
                    } else {
                        // When the advertised mesh id differs, the new id is stored and the device
                        // is removed from DeviceManager. Processing still continues, so it is
                        // reported and passed to update below.
                        short meshId = AdvertisingPacket.getMeshId(scanRecord);
                        if (device.meshId != meshId) {
                            device.meshId = meshId;

                            DeviceManager.getInstance().remove(device, true);
                        }

                        // A new advertised name is forwarded to the device's TelinkMeshController,
                        // if any, before friendlyName is overwritten.
                        if (!name.equals(device.friendlyName)) {
                            TelinkMeshController telinkMeshController = DeviceManager.getInstance().getMeshController(device);
                            if (telinkMeshController != null) {
                                telinkMeshController.setMeshName(name);
                            }
                        }

                        device.friendlyName = name;
                        device.scanRecord = scanRecord;
                    }

                    device.scanned();
                    onScan(device);

                    DeviceManager.getInstance().update(device, mHomeMeshNetworkName);
                }
                // Create a new one or update
            } else if (name.equals(mHomeMeshNetworkName) || Device.isSupported(name, true)) {
                // Ignoring PLIDGE_MESH_SHIP devices
                if (Arrays.equals(DeviceConstants.PRODUCT_ID_PLIDGE_MESH_SHIP, productId)) {
                    return;
                }

                // The uuid is derived and looked up only when none was supplied. With a supplied
                // uuid, device stays null and a new one is created.
                if (uuid == null) {
                    uuid = HardwareUtils.getUuid(address);
                    device = DeviceManager.getInstance().getDeviceByUUID(uuid);
                }
                if (device == null) {
                    device = createDevice(productId, scanRecord, name, address, uuid, rssi, deviceDescriptor);
                } else {
                    // A device found by derived uuid is refreshed in place, and its hardware
                    // address is replaced with the current address.
                    device.productId = productId;
                    device.scanRecord = scanRecord;
                    device.uuid = uuid;
                    device.setDeviceDescriptor(deviceDescriptor);
                    device.setRssi(rssi);
                    device.setHardwareAddress(address);
                    if (device.getController() == null) {
                        DeviceManager.getInstance().addToControllerMap(device, mHomeMeshNetworkName);
                    }
                }

                // A device without a friendly name is neither reported nor registered.
                if (device.friendlyName == null) {
                    return;

                }
                // Home-mesh advertisements with product id {0,0} are dropped when the friendly
                // name still equals the model name.
                if (mHomeMeshNetworkName.equals(name)) {
                    if (device.friendlyName.equals(device.modelName)
                            && Arrays.equals(productId, new byte[]{0x00, 0x00}))

                        return;
                }

                device.scanned();
                onScan(device);

                DeviceManager.getInstance().addToControllerMap(device, mHomeMeshNetworkName);

                // On the first sighting the device is stored under both uuid and hardware address.
                // Later sightings refresh only the hardware-address entry.
                if (DeviceManager.getInstance().getDevices().get(uuid) == null) {
                    DeviceManager.getInstance().putDevice(uuid, device);
                    DeviceManager.getInstance().putDevice(device.hardwareAddress, device);
                } else {
                    DeviceManager.getInstance().putDevice(device.hardwareAddress, device);
                }

            }
        }
    }


    /**
     * Picks the device type: Bluefi, Fenrofen, mesh or RCU (by product id or by name), or plain BLE.
     * Only Bluefi and mesh devices get a mesh id from the scan record.
     */
    private Device createDevice(byte[] productId, byte[] scanRecord, String name, String address, String uuid, int rssi, DeviceDescriptor deviceDescriptor) {

        if (deviceDescriptor != null && deviceDescriptor.isBluefiDevice) {
            short meshId = AdvertisingPacket.getMeshId(scanRecord);
            return new BluefiDevice(uuid, name, name, address,
                    null, rssi, scanRecord, productId, meshId, address);
        }
        if (deviceDescriptor != null && deviceDescriptor.isFenrofenDevice) {
            return new FenrofenDevice(uuid, name, name);
        }

        if (DeviceDescriptor.isMeshDevice(productId)
                || DeviceDescriptor.isRCUDevice(productId)
                || name.equals(mHomeMeshNetworkName)
                || name.equals("unpaired")
                || name.startsWith("R-")
                || name.startsWith("S-")
                || name.startsWith("I-")
        ) {// Mesh or RCU product, home mesh name, unpaired, or name starting with R-, S- or I-
            short meshId = AdvertisingPacket.getMeshId(scanRecord);
            return new Device(uuid, name, Device.getModelNameFromProductId(productId),
                    address, null, rssi, scanRecord, productId, meshId);
        } else { // Basic BLE device type
            return new Device(uuid, name, name, address, null, rssi, scanRecord, productId);
        }
    }


    public String getHomeMeshNetworkName() {
        return mHomeMeshNetworkName;
    }

    /**
     * Checks only that the adapter exists and is enabled. startScan also needs STATE_ON and
     * location permission.
     */
    public boolean isBluetoothOn() {
        return mBluetoothAdapter != null && mBluetoothAdapter.isEnabled();
    }

}
