/*
 * Models one smart-home device as the app sees it: its identity, its addresses, its link flags
 * from BLE scans, mesh and Gateware discovery, and the connection type worked out from those
 * flags. A DeviceDescriptor found by model name answers most capability questions and builds the
 * controller. Hard-coded per-model switch tables take over when no descriptor exists. Discovery
 * code calls scanned() to set a 15-second expiry, and a one-second timer kept in DeviceManager
 * runs checkScanned(); an expired link leads to onScanTimeout(), which falls back to the
 * alternative connection type. Changes are broadcast locally with the device under KEY_DEVICE, and
 * the Parcel constructor must read fields in the order writeToParcel writes them.
 */
package com.melmelio.core.model;

import android.content.Context;
import android.content.Intent;
import android.os.Parcel;
import android.os.Parcelable;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.melmelio.core.DeviceController;
import com.melmelio.core.DeviceManager;
import com.melmelio.core.DeviceScanner;
import com.melmelio.core.SingletonApplication;
import com.melmelio.core.impl.AwoxSmartLightController;
import com.melmelio.core.impl.AwoxSmartSwitchController;
import com.melmelio.core.impl.AwoxStriimLightController;
import com.melmelio.core.impl.BluetoothGattController;
import com.melmelio.core.impl.EccoStripLedController;
import com.melmelio.core.impl.GatewareController;
import com.melmelio.core.impl.LedeSmartLightController;
import com.melmelio.core.impl.MeshController;
import com.melmelio.core.impl.RevogiSmartPlugController;
import com.melmelio.core.model.devices.DeviceDescriptor;
import com.melmelio.core.util.ByteUtils;
import com.melmelio.core.util.DeviceUtils;
import com.melmelio.core.util.EConnectionType;
import com.melmelio.gateware.actuator.ActuatorDevice;
import com.melmelio.gateware.light.LightDevice;
import com.melmelio.gateware.resource.device.IGWDevice;
import com.melmelio.gateware.resource.device.IGWHardwareDevice;
import com.melmelio.gateware.resource.device.ILightDevice;
import com.melmelio.gateware.sensor.SensorDevice;
import com.melmelio.smart.control.common.Log;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

/**
 * equals and hashCode use the uuid alone, so two instances with the same uuid but different link
 * state compare equal. DeviceManager lookups rely on that.
 */
public class Device implements Parcelable, Cloneable {

    public static final int POWER_STATE_OFF = 0;
    public static final int POWER_STATE_ON = 1;

    public static final int LIGHT_MODE_WHITE = 0;
    public static final int LIGHT_MODE_COLOR = 1;

    public static final boolean SENSOR_STATE_OFF = false;
    public static final boolean SENSOR_STATE_ON = true;

    /**
     * Extra key under which notifyChange puts the device in each local broadcast intent.
     */
    public static final String KEY_DEVICE = "DEVICE";

    /**
     * Identity of the device: used by equals and hashCode, by every DeviceManager lookup, and as
     * the key of the scan-expiry timer registry.
     */
    public String uuid;
    public String friendlyName;
    public String modelName;
    public String hardwareAddress;
    public String hostAddress;
    /**
     * Raw advertisement bytes; for mesh devices the constructors derive hardwareVersion from them
     * through DeviceUtils.
     */
    public byte[] scanRecord;
    public String hardwareVersion;
    public String firmwareVersion;
    public short meshId;
    public byte[] productId;
    /**
     * Set in getGatewareDevice to the refactored uuid of the Gateware parent device, when one
     * exists.
     */
    public String ownerUuid;

    /**
     * Cleared by resetBLELink and not carried through a Parcel.
     */
    boolean isMeshEntryPoint = false;

    protected int rssi;
    protected boolean isUpdateAvail;
    protected boolean linkedByScan;
    protected boolean linkedByGatewareScan;
    protected boolean linkedByFenrofenScan;
    protected boolean linkedByMesh;
    protected boolean connectionClosedByUser;
    /**
     * Wall-clock deadline in milliseconds, set 15 s ahead by setLinkedByScan(true); once the
     * current time reaches it, checkScanned treats the scan link as stale.
     */
    protected long expirationTime;
    protected boolean batteryOnDevice;
    protected int batteryLevel;
    /**
     * Cache filled on the first call to getStaticProperties; once set it is never rebuilt, even if
     * modelName changes.
     */
    protected ArrayList<String> mStaticProperties;
    /**
     * Set by openController and setmController, and cleared by onScanTimeout; setHardwareAddress
     * only refreshes it when it is a BluetoothGattController.
     */
    protected DeviceController mController;
    protected EConnectionType connectionType;
    /**
     * Taken as the active type by updateConnectionType and onScanTimeout when neither a scan link
     * nor a mesh link is present.
     */
    protected EConnectionType alternativeConnectionType; // Only use for device connect Gateware and BLE
    /**
     * When null, getMasterDevice returns this device itself.
     */
    protected Device masterDevice;
    /**
     * Looked up from modelName and may be null; in that case the switch tables in
     * getStaticProperties, openController and getFixedWhiteTemperature decide instead.
     */
    DeviceDescriptor deviceDescriptor;

    public Device() {}

    public Device(String uuid) {
        this.uuid = uuid;
    }
    public Device(String uuid, String friendlyName) {
        this(uuid);
        this.friendlyName = friendlyName;
    }

    /**
     * The descriptor is looked up before initConnectionType runs because that method reads it.
     * With a null modelName the connection type stays null, since initConnectionType switches on
     * modelName and a switch on a null String throws.
     */
    public Device(String uuid, String friendlyName, String modelName) {
        this(uuid, friendlyName);
        this.modelName = modelName;
        deviceDescriptor = DeviceDescriptor.getDeviceDescriptor(modelName);
        if (modelName != null) {
            initConnectionType();
        }
    }

    /**
     * Delegating first sets the descriptor and default connection type, so isMesh() is answered
     * correctly below; hardwareVersion is derived only for mesh devices that carry a scan record.
     */
    public Device(String uuid, String friendlyName, String modelName, String hardwareAddress, String hostAddress, int rssi,
                  byte[] scanRecord, byte[] productId) {
        this(uuid, friendlyName, modelName); // NOSONAR
        this.friendlyName = friendlyName;
        this.modelName = modelName;
        this.hardwareAddress = hardwareAddress;
        this.hostAddress = hostAddress;
        this.rssi = rssi;
        this.scanRecord = scanRecord;
        this.productId = productId;
        if ((scanRecord != null) && isMesh()) {
            hardwareVersion = DeviceUtils.getHardwareVersion(this);
        }
    }

    /**
     * meshId is stored before DeviceUtils.getHardwareVersion receives this object, so that call
     * already sees it.
     */
    public Device(String uuid, String friendlyName, String modelName, String hardwareAddress, String hostAddress, int rssi,
                  byte[] scanRecord, byte[] productId, short meshId) {
        this(uuid, friendlyName, modelName); // NOSONAR
        this.friendlyName = friendlyName;
        this.modelName = modelName;
        this.hardwareAddress = hardwareAddress;
        this.hostAddress = hostAddress;
        this.rssi = rssi;
        this.scanRecord = scanRecord;
        this.productId = productId;
        this.meshId = meshId;
        if ((scanRecord != null) && isMesh()) {
            hardwareVersion = DeviceUtils.getHardwareVersion(this);
        }
    }

    /**
     * The three link flags are assigned after delegation, so they play no part in the connection
     * type that initConnectionType chose.
     */
    public Device(String uuid, String friendlyName, String modelName, String hardwareAddress, String hostAddress, int rssi,
                  byte[] scanRecord, byte[] productId, short meshId, boolean linkedByScan, boolean linkedByMesh, boolean linkedByGatewareScan) {
        this(uuid, friendlyName, modelName, hardwareAddress, hostAddress, rssi, scanRecord, productId, meshId); // NOSONAR
        this.linkedByScan = linkedByScan;
        this.linkedByMesh = linkedByMesh;
        this.linkedByGatewareScan = linkedByGatewareScan;
    }

    /**
     * Must read in exactly the order writeToParcel writes, so a new field needs the same position
     * in both. The descriptor is looked up again from modelName. The alternative connection type,
     * owner, master device, controller and mesh entry flag are not in the parcel and come back at
     * their defaults.
     */
    public Device(Parcel in) {
        uuid = in.readString();
        friendlyName = in.readString();
        modelName = in.readString();
        hardwareAddress = in.readString();
        hostAddress = in.readString();
        rssi = in.readInt();
        scanRecord = in.createByteArray();
        productId = in.createByteArray();
        // writeToParcel stores meshId with writeValue as a boxed Short, so readValue returns that
        // box and the cast unboxes it.
        meshId = (short) in.readValue(short.class.getClassLoader());
        batteryOnDevice = in.readByte() != 0;
        batteryLevel = in.readInt();
        linkedByScan = in.readByte() != 0;
        linkedByMesh = in.readByte() != 0;
        expirationTime = in.readLong();
        // The writer never writes null here, because it writes BLE's type when connectionType is
        // unset.
        connectionType = EConnectionType.valueOf(in.readString());
        hardwareVersion = in.readString();
        firmwareVersion = in.readString();
        linkedByGatewareScan = in.readByte() != 0;
        deviceDescriptor = DeviceDescriptor.getDeviceDescriptor(modelName);
        linkedByFenrofenScan = in.readByte() != 0;
        connectionClosedByUser = in.readByte() != 0;
        isUpdateAvail = in.readByte() != 0;
    }

    /**
     * When checkSmartDevice is true, the literal unpaired and any name starting with R-, S-, P- or
     * I- pass without consulting DeviceConstants; otherwise the supported-model list decides
     * alone. Example: "S-12" passes with the flag but fails without it unless listed. With the
     * flag set, a null modelName throws at equals.
     */
    public static boolean isSupported(String modelName, boolean checkSmartDevice) {
        if (checkSmartDevice) {
            if (modelName.equals("unpaired")
                    || modelName.startsWith("R-")
                    || modelName.startsWith("S-")
                    || modelName.startsWith("P-")
                    || modelName.startsWith("I-")) {
                return true;
            }
        }

        return (DeviceConstants.getSupportedModelNames().contains(modelName));
    }

    /**
     * Booleans go out as single bytes, 1 or 0, and the Parcel constructor reads them back with !=
     * 0.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(uuid);
        dest.writeString(friendlyName);
        dest.writeString(modelName);
        dest.writeString(hardwareAddress);
        dest.writeString(hostAddress);
        dest.writeInt(rssi);
        dest.writeByteArray(scanRecord);
        dest.writeByteArray(productId);
        dest.writeValue(meshId);
        dest.writeByte((byte) (batteryOnDevice ? 1 : 0));
        dest.writeInt(batteryLevel);
        dest.writeByte((byte) (linkedByScan ? 1 : 0));
        dest.writeByte((byte) (linkedByMesh ? 1 : 0));
        dest.writeLong(expirationTime);
        if (connectionType != null) {
            dest.writeString(connectionType.getType());
        } else {
            dest.writeString(EConnectionType.BLE.getType());
        }
        dest.writeString(hardwareVersion);
        dest.writeString(firmwareVersion);
        dest.writeByte((byte) (linkedByGatewareScan ? 1 : 0));
        dest.writeByte((byte) (linkedByFenrofenScan ? 1 : 0));
        dest.writeByte((byte) (connectionClosedByUser ? 1 : 0));
        dest.writeByte((byte) (isUpdateAvail ? 1 : 0));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Lets Android rebuild Device objects from a Parcel through the Parcel constructor.
     */
    public static final Creator<Device> CREATOR = new Creator<Device>() {
        @Override
        public Device createFromParcel(Parcel in) {
            return new Device(in);
        }

        @Override
        public Device[] newArray(int size) {
            return new Device[size];
        }
    };

    /**
     * Derives a model name from a Gateware device by its provider, compared case-insensitively.
     * BLELight uses the device name as it is. UPnPLight gives SLCW13 for RGB-capable lights and
     * SLW10 otherwise, and stays empty if the object is not a LightDevice. Any other provider
     * prefers the hardware model name, translated through the legacy product id table, and falls
     * back to the device name.
     */
    private static String getModelNameFromGWDevice(IGWDevice gwDevice) {
        String modelId = "";
        String provider = gwDevice.getProvider();
        if (provider.equalsIgnoreCase("BLELight")) {
            modelId = gwDevice.getName();
        } else if (provider.equalsIgnoreCase("UPnPLight")) {
            if (gwDevice instanceof LightDevice) {
                LightDevice lightDevice = (LightDevice) gwDevice;
                if ( lightDevice.supportColorRGB()) {
                    modelId = "SLCW13";
                }else {
                    modelId = "SLW10";
                }
            }
        } else {
            if (gwDevice instanceof IGWHardwareDevice) {
                modelId = ((IGWHardwareDevice) gwDevice).getModelName();
            }
            // A legacy id with no descriptor keeps the hardware model name unchanged.
            if (modelId.length() > 0) {
                DeviceDescriptor deviceDescriptor = DeviceDescriptor.getDeviceDescriptorByLegacyProductId(modelId);
                if (deviceDescriptor != null) {
                    modelId = deviceDescriptor.getModelName();
                }
            } else {
                modelId = gwDevice.getName();
                if (provider.equalsIgnoreCase("L4HActuator") || provider.equalsIgnoreCase("L4HSensor")) {
                    // For L4HActuator and L4HSensor names, the last underscore and everything
                    // after it are dropped; for example "PIR_03" becomes "PIR", and a name without
                    // an underscore stays whole.
                    int index = modelId.lastIndexOf("_");
                    if (index > -1) {
                        modelId = modelId.substring(0, index);
                    }
                }
            }
        }

        return modelId;
    }

    /**
     * Converts a Gateware device into a Device. When DeviceManager already holds the refactored
     * uuid, that instance is reused, so its BLE link flags and controller survive. Unreachable
     * BLELight devices give null. A new actuator or sensor must map to a known model or null is
     * returned, and anything else becomes a plain Device holding only the derived model name. Both
     * paths register the pair with addGatewareDevice and set GATEWARE as the alternative
     * connection.
     */
    public static Device getGatewareDevice(IGWDevice gwDevice){
        Device newDevice = null;

        if(("BLELight").equals(gwDevice.getProvider())) {
            if(!gwDevice.isReachable()) {
                 return null;
            }
        }

        String uuid = DeviceScanner.getRefactorUuid(gwDevice);
        Device device = DeviceManager.getInstance().getDeviceByUUID(uuid);
        if(device != null) {
            // Mesh devices take the home mesh network name instead of their own Gateware name.
            if(DeviceUtils.isMeshDevice(device)) {
                device.setFriendlyName(DeviceScanner.getInstance().getHomeMeshNetworkName());
            } else {
                device.setFriendlyName(gwDevice.getName());
            }
            device.setIsLinkedByGatewareScan(gwDevice.isReachable());

            device.setAlternativeConnectionType(EConnectionType.GATEWARE);

            DeviceManager.getInstance().addGatewareDevice(device, gwDevice);
            // A BLE link keeps BLE as the active type. If the device has no BLE link and the
            // Gateware entry is unreachable, the existing connection type is left as it was.
            if (device.getLinkedByScan() || device.getLinkedByMesh()) {
                device.setConnectionType(EConnectionType.BLE);
            } else if (gwDevice.isReachable()) {
                device.setConnectionType(EConnectionType.GATEWARE);
            }
            IGWDevice parentDevice = gwDevice.getParentDevice();
            if(parentDevice != null) {
                device.ownerUuid = DeviceScanner.getRefactorUuid(parentDevice);
            }
            return device;
        }

        // The provider string alone is enough to treat a device as an actuator, even when the
        // object is not an ActuatorDevice.
        if (gwDevice instanceof ActuatorDevice || gwDevice.getProvider().equals("L4HActuator")) {
            String modelId = getModelNameFromGWDevice(gwDevice);
            newDevice = DeviceDescriptor.getNewDeviceFromModelName(modelId);
            if (newDevice == null) {
                Log.e("Device", "getGatewareDevice() ERROR unknown Actuator Device");
                return null;
            }
        } else if (gwDevice instanceof SensorDevice) {
            String modelId = getModelNameFromGWDevice(gwDevice);
            newDevice = DeviceDescriptor.getNewDeviceFromModelName(modelId);
            if (newDevice == null) {
                Log.e("Device", "getGatewareDevice() ERROR unknown Sensor Device");
                return null;
            }

            // A Bluefi sensor found through Gateware is flagged transient on the BluefiDevice
            // instance.
            if(newDevice.isBluefiDevice()) {
                ((BluefiDevice)newDevice).setIsTransient(true);
            }

            // The battery level is copied only when the model lists battery_level; setBatteryLevel
            // also marks a battery as present.
            if (newDevice.getProperties().contains("battery_level")) {
                newDevice.setBatteryLevel(((SensorDevice) gwDevice).getBatteryLevel());
            }
        } else {
            // The no-argument constructor leaves the descriptor and connection type unset; both
            // are filled in below.
            newDevice = new Device();
            newDevice.modelName = getModelNameFromGWDevice(gwDevice);
        }

        newDevice.setUuid(DeviceScanner.getRefactorUuid(gwDevice));
        newDevice.setIsLinkedByGatewareScan(gwDevice.isReachable());

        if(DeviceUtils.isMeshDevice(newDevice)) {
            newDevice.setFriendlyName(DeviceScanner.getInstance().getHomeMeshNetworkName());
        } else {
            newDevice.setFriendlyName(gwDevice.getName());
        }

        newDevice.setAlternativeConnectionType(EConnectionType.GATEWARE);
        // modelName may have been assigned directly to the field, which skips the lookup in
        // setModelName, so the descriptor is looked up again here.
        newDevice.setDeviceDescriptor(DeviceDescriptor.getDeviceDescriptor(newDevice.modelName));
        DeviceManager.getInstance().addGatewareDevice(newDevice, gwDevice);
        // Unlike the reuse path above, a new device without a BLE link gets GATEWARE here even
        // when the Gateware entry is unreachable.
        if (newDevice.getLinkedByScan() || newDevice.getLinkedByMesh()) {
            newDevice.setConnectionType(EConnectionType.BLE);
        } else {
            newDevice.setConnectionType(EConnectionType.GATEWARE);
        }
        IGWDevice parentDevice = gwDevice.getParentDevice();
        if(parentDevice != null) {
            newDevice.ownerUuid = DeviceScanner.getRefactorUuid(parentDevice);
        }
        return newDevice;
    }

    /**
     * Over Gateware, any of the three discovery links is enough; the mesh link counts only for
     * mesh devices. Otherwise the device needs an address plus a scan or mesh link, and it falls
     * back to the Gateware scan link when GATEWARE is its alternative. Example: a BLE device with
     * an address, an expired scan link, alternative GATEWARE and linkedByGatewareScan true is
     * valid.
     */
    public boolean isValid() {
        boolean isValid = false;
        if (getConnectionType() == EConnectionType.GATEWARE) {
            isValid = linkedByScan || (isMesh() && linkedByMesh) || linkedByGatewareScan;
        } else {
            isValid = (hardwareAddress != null) || (hostAddress != null);
            isValid &= linkedByScan || (isMesh() && linkedByMesh);
            if (!isValid && getAlternativeConnectionType() == EConnectionType.GATEWARE) {
                isValid = linkedByGatewareScan;
            }
        }
        return isValid;
    }

    public boolean isControllable() {
        return isValid();
    }

    /**
     * checkScanned uses this, so only devices with an address and a live scan link can time out.
     */
    public boolean isScanned() {
        return ((hardwareAddress != null) || (hostAddress != null)) && linkedByScan;
    }

    public boolean getLinkedByScan() {
        return linkedByScan;
    }

    public boolean getLinkedByMesh() {
        return linkedByMesh;
    }

    public boolean isConnectionClosedByUser() { return connectionClosedByUser; }

    public boolean isUpdateAvailable() { return isUpdateAvail; }

    public void setIsUpdateAvailable(boolean pbIsUpdateAvail) { isUpdateAvail = pbIsUpdateAvail; }

    public void setConnectionClosedByUser(boolean closedByUser) {
        connectionClosedByUser = closedByUser;
    }

    /**
     * Setting true moves the deadline to 15 s from now, which is how repeated scan results keep
     * the link alive. Setting false recomputes the connection type, so the alternative can take
     * over. A broadcast goes out on every call, even when the value does not change.
     */
    public void setLinkedByScan(boolean linkedByScan) {
        this.linkedByScan = linkedByScan;
        if (linkedByScan) {
            expirationTime = System.currentTimeMillis() + 15000; // 15s
        } else {
            updateConnectionType();
        }
        notifyChange(this);
    }

    /**
     * Broadcasts only when the flag actually changes, and leaves the connection type alone.
     */
    public void setGatewareDeviceScanned(boolean scanned) {
        boolean notify = linkedByGatewareScan != scanned;
        linkedByGatewareScan = scanned;
        if (notify) {
            notifyChange(this);
        }
    }

    /**
     * Ignored completely for non-mesh devices, so linkedByMesh stays false for them. The
     * connection type is recomputed on every call, but this method broadcasts only when the flag
     * changes; setConnectionType may broadcast on its own.
     */
    public void setLinkedByMesh(boolean linkedByMesh) {
        if (isMesh()) {
            boolean notify = this.linkedByMesh != linkedByMesh;
            this.linkedByMesh = linkedByMesh;
            updateConnectionType();
            if (notify) {
                notifyChange(this);
            }
        }
    }

    /**
     * Either BLE link makes the type BLE. With neither link, the alternative is used if set;
     * otherwise the current type is kept. Example: both links false and alternative GATEWARE gives
     * GATEWARE.
     */
    protected void updateConnectionType() {
        if (linkedByScan || linkedByMesh) {
            setConnectionType(EConnectionType.BLE);
        } else if (alternativeConnectionType != null) {
            setConnectionType(alternativeConnectionType);
        }
    }

    public EConnectionType getConnectionType() {
        return connectionType;
    }

    /**
     * The broadcast goes out before the new value is stored, so the device carried in that intent
     * still shows the previous connection type.
     */
    public void setConnectionType(EConnectionType connectionType) {
        if (this.connectionType != connectionType) {
            notifyChange(this);
        }
        this.connectionType = connectionType;
    }

    /**
     * Called for each scan hit. It refreshes the 15 s deadline and resets a WIFI or GATEWARE type
     * back to the model default through initConnectionType. It then starts the expiry timer unless
     * one is already registered for this uuid. A device whose type is WIFI or B after that gets no
     * timer, so its scan link does not expire through checkScanned.
     */
    public void scanned() {
        setLinkedByScan(true);

        if ((getConnectionType() == EConnectionType.WIFI) || (getConnectionType() == EConnectionType.GATEWARE)){
            initConnectionType();
            notifyChange(this);
        }

        if (DeviceManager.getInstance().getScanDeviceTimer(uuid) == null) {
            if ((getConnectionType() != EConnectionType.WIFI)
                    && (getConnectionType() != EConnectionType.B)) {
                startTimer();
            }
        }
    }

    /**
     * Runs checkScanned once a second, starting after one second, on the new Timer's own thread,
     * and registers the Timer under the uuid so cancelScanCheck can find it.
     */
    public void startTimer() {
        TimerTask task = new TimerTask() {
            @Override
            public void run() {
                // The device is looked up again on each tick, so the timer acts on whichever
                // instance DeviceManager holds at that moment and does nothing once the device has
                // been removed.
                Device device = DeviceManager.getInstance().getDeviceByUUID(uuid);
                if(device != null) {
                    device.checkScanned();
                }
            }
        };

        Timer timer = new Timer();
        timer.schedule(task, 1000, 1000);
        DeviceManager.getInstance().putTimer(uuid, timer);
    }

    /**
     * Runs on the timer thread. After the deadline passes for a scanned device, it times out when
     * the device is a switch or has no mesh connection in progress, and no provisioning is
     * running. Otherwise it renews the link. Example: deadline 10000, now 10500, mesh connected,
     * not a switch: setLinkedByScan(true) moves the deadline to 25500.
     */
    private void checkScanned() {
        if (expirationTime - System.currentTimeMillis() <= 0 && isScanned()) {
            if((DeviceUtils.isSwitch(this) || !DeviceManager.getInstance().isMeshConnectedOrConnecting(this)) && !DeviceManager.getInstance().isProvisioningRunning(this)) {
                onScanTimeout();
            } else {
                setLinkedByScan(true);
            }
        }
    }

    /**
     * Acts on the instance registered in DeviceManager and mirrors the link, connection type and
     * controller changes onto this object, which may be a separate copy. Unless the user closed
     * the connection, the scan link is dropped. The alternative connection type replaces the
     * current one, both controller references are cleared and the timer is cancelled.
     */
    public void onScanTimeout() {
        Device device = DeviceManager.getInstance().getDeviceByUUID(uuid);
        if (device == null) {
            Log.e(getClass().getName(), "onScanTimeout() device not found in DeviceManager : uuid = " + uuid);
            return;
        }
        if (!device.isConnectionClosedByUser()) {
            device.setLinkedByScan(false);
            setLinkedByScan(false);
        }
        // Assigning the field directly skips setConnectionType, so no broadcast is sent for this
        // change; the final notifyChange covers it.
        if(device.alternativeConnectionType != null){
            this.connectionType = alternativeConnectionType;
            device.connectionType = device.alternativeConnectionType;
        }
        device.mController = null;
        this.mController = null;

        // The timer is removed before the possible restart below, so scanned() finds no registered
        // timer and creates a new one.
        device.cancelScanCheck();

        // A connection closed by the user does not end the scan link: scanning restarts with a new
        // deadline and timer, and the flag is then cleared.
        if (device.isConnectionClosedByUser()) {
            device.scanned(); //Restart scanner
            device.setConnectionClosedByUser(false);
        }

        device.notifyChange(device);
    }

    /**
     * Timer.cancel stops further ticks; removing the entry lets the next scanned() call register a
     * new timer.
     */
    public void cancelScanCheck() {
        Timer timer = DeviceManager.getInstance().getScanDeviceTimer(uuid);
        if (timer != null) {
            timer.cancel();
            DeviceManager.getInstance().removeScanDeviceTimer(uuid);
        }
    }

    /**
     * The intent action is the class name of the application context, so receivers must register
     * for that exact action to get updates. It needs SingletonApplication to be initialised. It
     * also runs on the scan timer thread through checkScanned.
     */
    public void notifyChange(Device device) {
        Context context = SingletonApplication.INSTANCE.getApplicationContext();
        Intent intent = new Intent(context.getClass().getName());
        intent.putExtra(KEY_DEVICE, device);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /**
     * True when the property list holds any of the four brightness, temperature or colour
     * properties; for example, the plug property set holds none of them and gives false.
     */
    public boolean isLight() {
        ArrayList<String> properties = getProperties();
        return (properties.contains("white_brightness") || properties.contains("white_temperature") || properties.contains("color_brightness") || properties.contains("color"));
    }

    public boolean isColorLight() {
        ArrayList<String> properties = getProperties();
        return properties.contains("color");
    }

    /**
     * Reports the descriptor's Fenrofen flag, and false when there is no descriptor.
     */
    public boolean isCamera() {
        if (deviceDescriptor != null) {
            return deviceDescriptor.isFenrofenDevice();
        }
        return false;
    }

    public boolean isQVDP() {
        if (deviceDescriptor != null) {
            return deviceDescriptor.getModelName().equals("QVDPGeneric");
        }
        return false;
    }

    /**
     * True when the list holds any of the four plug properties named below.
     */
    public boolean isPlug() {
        ArrayList<String> properties = getProperties();
        return (properties.contains("plug_power_control") || properties.contains("plidge_power_consumption") || properties.contains("plug_mesh_schedule") || properties.contains("plug_schedule"));
    }

    /**
     * The descriptor list takes priority; the static table is used only when there is no
     * descriptor, and it needs a non-null modelName.
     */
    public ArrayList<String> getProperties() {
        if (deviceDescriptor != null) {
            return deviceDescriptor.getProperties();
        }
        return getStaticProperties();
    }

    /**
     * Returns null, not an empty list, when there is no descriptor, so callers must check for it.
     */
    public ArrayList<String> getPropertiesLessConnection() {
        if (deviceDescriptor != null) {
            return deviceDescriptor.getPropertiesLessConnection();
        }
        return null;
    }

    /**
     * Built once and cached. An unknown model caches an empty list. The three case groups that
     * query DeviceScanner depend on the Gateware light known for this uuid at the first call; if
     * none is known yet, the cached list stays empty for this instance. The switch throws on a
     * null modelName.
     */
    private ArrayList<String> getStaticProperties() {
        if (mStaticProperties == null) {
            ArrayList<String> list = new ArrayList<>();
            switch (modelName) {
                case "SML-w7":
                case "SimpleBLEPeripheral":
                    list.add("power_state");
                    list.add("timer_on_delay");
                    list.add("timer_off_delay");
                    list.add("white_brightness");
                    list.add("white_temperature");
                    break;
                case "SML-w6-GU10":
                case "SML-w4-GU10":
                case "SML-w4-GU53":
                case "SML_w7":
                case "SML_w9":
                case "SML_w13":
                    list.add("power_state");
                    list.add("timer_on_delay");
                    list.add("timer_off_delay");
                    list.add("timer_on_fade_duration");
                    list.add("timer_off_fade_duration");
                    list.add("white_brightness");
                    list.add("white_temperature");
                    break;
                case "SML-c4-GU10":
                case "SML-c4-GU53":
                    list.add("power_state");
                    list.add("timer_on_delay");
                    list.add("timer_off_delay");
                    list.add("timer_on_fade_duration");
                    list.add("timer_off_fade_duration");
                    list.add("light_mode");
                    list.add("white_brightness");
                    list.add("color_brightness");
                    list.add("color");
                    list.add("color_sequence_colors");
                    list.add("color_sequence_color_duration");
                    list.add("color_sequence_fade_duration");
                    break;
                case "SML_c13":
                case "SML_c9":
                case "SSL_c362":
                case "KSL_c362":
                    list.add("power_state");
                    list.add("timer_on_delay");
                    list.add("timer_off_delay");
                    list.add("timer_on_fade_duration");
                    list.add("timer_off_fade_duration");
                    list.add("light_mode");
                    list.add("white_brightness");
                    list.add("white_temperature");
                    list.add("color_brightness");
                    list.add("color");
                    list.add("color_sequence_colors");
                    list.add("color_sequence_color_duration");
                    list.add("color_sequence_fade_duration");
                    break;
                case "SML-CU40":
                case "SML-SP40":
                    list.add("power_state");
                    list.add("timer_on_delay");
                    list.add("timer_off_delay");
                    list.add("timer_on_fade_duration");
                    list.add("timer_off_fade_duration");
                    list.add("color_brightness");
                    list.add("color");
                    list.add("color_sequence_colors");
                    list.add("color_sequence_color_duration");
                    list.add("color_sequence_fade_duration");
                    list.add("battery_level");
                    break;
                case "AL-Bc7":
                    list.add("power_state");
                    list.add("timer_on_delay");
                    list.add("timer_off_delay");
                    list.add("timer_on_fade_duration");
                    list.add("timer_off_fade_duration");
                    list.add("light_mode");
                    list.add("white_brightness");
                    list.add("white_temperature");
                    list.add("color_brightness");
                    list.add("color");
                    list.add("color_sequence_colors");
                    list.add("color_sequence_color_duration");
                    list.add("color_sequence_fade_duration");
                    list.add("fan_speed");
                    list.add("fan_timer_on_delay");
                    list.add("fan_timer_off_delay");
                    break;
                case "StriimLIGHT mini Color":
                    list.add("power_state");
                    list.add("timer_on_delay");
                    list.add("timer_off_delay");
                    list.add("light_mode");
                    list.add("white_brightness");
                    list.add("color_brightness");
                    list.add("color");
                    list.add("color_sequence_colors");
                    list.add("color_sequence_fade_duration");
                    break;
                case "StriimLIGHT Color":
                    list.add("power_state");
                    list.add("timer_on_delay");
                    list.add("timer_off_delay");
                    list.add("light_mode");
                    list.add("white_brightness");
                    list.add("white_temperature");
                    list.add("color_brightness");
                    list.add("color");
                    list.add("color_sequence_colors");
                    list.add("color_sequence_fade_duration");
                    break;
                case "HueColor":
                case "LightifyColor":
                case "LightifyWhite":
                case "HueWhite":
                    // RGB bulbs get color and color_brightness, and the others get
                    // white_brightness. Temperature support adds white_temperature and makes sure
                    // white_brightness is present, and having both adds light_mode. Example: RGB
                    // plus temperature gives power_state, color, color_brightness,
                    // white_temperature, white_brightness, light_mode.
                    ILightDevice bulb = (ILightDevice) DeviceScanner.getInstance().getGatewareDevicesByKey(uuid);
                    if (bulb != null) {
                        list.add("power_state");
                        if (bulb.supportColorRGB()) {
                            list.add("color");
                            list.add("color_brightness");
                        } else {
                            list.add("white_brightness");
                        }
                        if (bulb.supportTemperature()) {
                            list.add("white_temperature");
                            if (!list.contains("white_brightness")) {
                                list.add("white_brightness");
                            }
                        }
                        if (bulb.supportColorRGB() && bulb.supportTemperature()) {
                            list.add("light_mode");
                        }
                    }
                    break;
                case "SLW10":
                    // Same rules as the group above, plus the legacy_wifi_product marker.
                    ILightDevice lightDevice = (ILightDevice) DeviceScanner.getInstance().getGatewareDevicesByKey(uuid);
                    if (lightDevice != null) {
                        list.add("power_state");
                        list.add("legacy_wifi_product");
                        if (lightDevice.supportColorRGB()) {
                            list.add("color");
                            list.add("color_brightness");
                        } else {
                            list.add("white_brightness");
                        }
                        if (lightDevice.supportTemperature()) {
                            list.add("white_temperature");
                            if (!list.contains("white_brightness")) {
                                list.add("white_brightness");
                            }
                        }
                        if (lightDevice.supportColorRGB() && lightDevice.supportTemperature()) {
                            list.add("light_mode");
                        }
                    }
                    break;

                case "SLCW13":
                    ILightDevice bulbLight = (ILightDevice) DeviceScanner.getInstance().getGatewareDevicesByKey(uuid);
                    if (bulbLight != null) {
                        list.add("power_state");
                        list.add("legacy_wifi_product");
                        if (bulbLight.supportColorRGB()) {
                            list.add("color");
                            list.add("color_brightness");
                            // Colour sequence properties are added only when the light also
                            // reports colour animation support.
                            if (bulbLight.supportColorAnimation()) {
                                list.add("color_sequence_colors");
                                list.add("color_sequence_color_duration");
                                list.add("color_sequence_fade_duration");
                            }
                        } else {
                            list.add("white_brightness");
                        }
                        if (bulbLight.supportTemperature()) {
                            list.add("white_temperature");
                            if (!list.contains("white_brightness")) {
                                list.add("white_brightness");
                            }
                        }
                        if (bulbLight.supportColorRGB() && bulbLight.supportTemperature()) {
                            list.add("light_mode");
                        }
                    }
                    break;
                case "AWOXPLUG":
                case "VEMITER":
                case "SMP-B16-FR":
                case "SMP-B16-GR":
                case "SMP-B13-UK":
                case "KSMP-B16-FR":
                    list.add("friendly_name");
                    list.add("power_state");
                    list.add("power_consumption");
                    list.add("power_consumption_mesh");
                    list.add("power_consumption_history_mesh");
                    list.add("power_consumption_hourly");
                    list.add("power_consumption_daily");
                    list.add("time");
                    list.add("plug_schedule");
                    list.add("plug_led");
                    list.add("revogi_update");
                    list.add("revogi_read");
                    list.add("revogi_pre_post_update");
                    list.add("revogi_factory_reset");
                    break;
                case "ELK_BLE":
                case "RGB1024":
                    list.add("power_state");
                    list.add("white_brightness");
                    list.add("white_temperature");
                    list.add("color_brightness");
                    list.add("color");
                    break;
                case "SMS-M":
                    list.add("switch_group_1");
                    list.add("switch_group_2");
                    list.add("switch_preset_1");
                    list.add("switch_preset_2");
                    list.add("switch_preset_3");
                    list.add("switch_preset_4");
                    list.add("switch_preset_5");
                    list.add("switch_preset_6");
                    list.add("switch_preset_7");
                    list.add("switch_binding");
                    list.add("switch_command");
                    list.add("mesh_groups");
                    break;
                case "SCH-D":
                    list.add("switch_group_1");
                    list.add("switch_preset_1");
                    list.add("switch_command");
                    list.add("mesh_groups");
                    break;
                case "GENLm":
                    list.add("power_state");
                    list.add("light_mode");
                    list.add("white_brightness");
                    list.add("white_temperature");
                    list.add("color_brightness");
                    list.add("color");
                    list.add("color_sequence_colors");
                    list.add("color_sequence_preset");
                    list.add("color_sequence_color_duration");
                    list.add("color_sequence_fade_duration");
                    list.add("time");
                    list.add("alarms");
                    list.add("timer");
                    list.add("nightlight");
                    list.add("dawn_simulator");
                    list.add("presence_simulator");
                    list.add("program");
                    list.add("scenes");
                    list.add("mesh_network");
                    list.add("mesh_groups");
                    list.add("mesh_address");
                    list.add("rescue_pebble");
                    list.add("mesh_ota");
                    list.add("set_disco_mode");
                    list.add("set_candle_mode");
                    list.add("color_current sequence_sequence_id");
                    list.add("power_loss_recovery");
                    break;
            }
            mStaticProperties = list;
        }
        return mStaticProperties;
    }

    /**
     * With a descriptor, the descriptor builds the controller. Without one, the model name picks a
     * controller class. The result is stored in mController so getController and
     * setHardwareAddress can reach it.
     */
    public DeviceController openController() throws UnsupportedOperationException {
        if (deviceDescriptor != null) {
            this.mController = deviceDescriptor.openController(this);
            return this.mController;
        } else {
            switch (this.modelName) {
                case "SML-w7":
                case "SimpleBLEPeripheral":
                mController = new LedeSmartLightController(this);
                break;
            case "SML_w7":
                case "SML_w9":
                case "SML_w13":
                case "SML_c13":
                case "SML-w6-GU10":
                case "SML_c9":
                case "SSL_c362":
                case "KSL_c362":
                case "SML-w4-GU10":
                case "SML-c4-GU10":
                case "SML-w4-GU53":
                case "SML-c4-GU53":
                case "SML-CU40":
                case "SML-SP40":
                case "AL-Bc7":
                    mController = new AwoxSmartLightController(this);
                    break;
                case "StriimLIGHT mini Color":
                case "StriimLIGHT Color":
                    // AWOX devices
                    mController = new AwoxStriimLightController(this);
                    break;
                case "LightifyWhite":
                case "HueColor":
                case "HueWhite":
                case "LightifyColor":
                case "HueBridge":
                case "LightifyBridge":
                case "SLW10":
                case "SLCW13":
                    mController = new GatewareController(this);
                    break;
                case "AWOXPLUG":
                case "VEMITER":
                case "SMP-B16-FR":
                case "SMP-B16-GR":
                case "SMP-B13-UK":
                case "KSMP-B16-FR":
                    mController = new RevogiSmartPlugController(this);
                    break;
                case "ELK_BLE":
                case "RGB1024":
                    //AWOX devices
                    mController = new EccoStripLedController(this);
                    break;
                case "GENLm":
                    mController = new MeshController(this);
                    break;
                case "SMS-M":
                case "SCH-D":
                    mController = new AwoxSmartSwitchController(this);
                    break;
                // An unknown model logs and returns null without touching mController, so any
                // earlier controller stays in place. A null modelName throws at the switch.
                default:
                    Log.e(this, "openController() ERROR unknown device %s", modelName);
                    return null;
            }
            return mController;
        }
    }

    /**
     * Object.clone copies shallowly, so the byte arrays, controller, descriptor, master device and
     * cached property list are shared with the copy. The fallback rebuilds the device through the
     * full constructor.
     */
    @Override
    public Device clone() {
        try {
            return (Device) super.clone();
        } catch (CloneNotSupportedException e) {
            return new Device(uuid, friendlyName, modelName, hardwareAddress, hostAddress,
                    rssi, scanRecord, productId, meshId, linkedByScan, linkedByMesh, linkedByGatewareScan);
        }
    }

    /**
     * The caller's array is changed in place, so later uses of the same array see the cleared bit;
     * an empty non-null array throws ArrayIndexOutOfBoundsException. Any id without a descriptor
     * gets GENLm.
     */
    public static String getModelNameFromProductId(byte[] productIdBytes) {

        // Clear bit 4 of the first product id byte before the lookup
        if (productIdBytes != null) {
            productIdBytes[0] = ByteUtils.setBitInByte(productIdBytes[0], 4, false);
        }

        DeviceDescriptor deviceDescriptor = DeviceDescriptor.getDeviceDescriptorByProductId(productIdBytes);
        if (deviceDescriptor != null) {
            return deviceDescriptor.getModelName();
        }

        // default value
        return "GENLm";
    }

    /**
     * Sets the default first: GATEWARE for descriptors that need internet access and are not
     * Bluefi, and BLE otherwise or when there is no descriptor. The model switch then overrides
     * it: WIFI for the listed IPCAM, DIOCAM, DIOVDP and DIOBELL models, B for the next two models
     * and GATEWARE for the last group. The switch throws on a null modelName, which is why the
     * constructor checks first.
     */
    protected void initConnectionType() {
        if (deviceDescriptor != null) {
            if (deviceDescriptor.doRequireInternetAccess && !deviceDescriptor.isBluefiDevice) {
                connectionType = EConnectionType.GATEWARE;
            } else {
                connectionType = EConnectionType.BLE;
        }
        } else {
            connectionType = EConnectionType.BLE;
        }

        switch (modelName) {
            case "DIOVDP-B02":
            case "IPCAM-BE02":
            case "IPCAM-FI02":
            case "IPCAM-FI03":
            case "IPCAM-RI03":
            case "IPCAM-RI02":
            case "IPCAM-FE04":
            case "IPCAM-FE05":
            case "IPCAM-FI04":
            case "DIOCAM-FI01":
            case "DIOCAM-FI02":
            case "DIOCAM-RE01":
            case "DIOCAM-RE02":
            case "DIOCAM-RI01":
            case "DIOCAM-RI02":
            case "DIOBELL-B01":
            case "DIOBELL-B02":
                connectionType = EConnectionType.WIFI;
                break;
            case "StriimLIGHT mini Color":
            case "StriimLIGHT Color":
                connectionType = EConnectionType.B;
                break;
            case "HueColor":
            case "LightifyColor":
            case "LightifyWhite":
            case "HueWhite":
            case "HueBridge":
            case "LightifyBridge":
            case "SLW10":
            case "SLCW13":
                connectionType = EConnectionType.GATEWARE;
        }
    }

    /**
     * Two devices with null uuids are equal to each other, matching hashCode, which maps a null
     * uuid to 0.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (!(obj instanceof Device))
            return false;
        Device other = (Device) obj;
        if (uuid == null) {
            return other.uuid == null;
        } else return uuid.equals(other.uuid);
    }

    /**
     * 31 * 17 plus the uuid hash; a null uuid gives 527.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 17;
        result = prime * result + ( uuid == null ? 0 : uuid.hashCode());
        return result;
    }

    public int getBatteryLevel() {
        return batteryLevel;
    }

    /**
     * Any level, including 0, marks the device as having a battery; nothing clears that flag.
     */
    public void setBatteryLevel(int batteryLevel) {
        this.batteryLevel = batteryLevel;
        batteryOnDevice = true;
    }

    public boolean isBatteryOnDevice() {
        return batteryOnDevice;
    }

    /**
     * Only a BluetoothGattController is told to refresh its Bluetooth device. Any other
     * controller, or none at all, just logs an error, and the new address is still stored.
     */
    public void setHardwareAddress(String hardwareAddress) {
        this.hardwareAddress = hardwareAddress;

        if (mController instanceof BluetoothGattController) {
            BluetoothGattController bluetoothGattController = (BluetoothGattController) mController;
            bluetoothGattController.updateBluetoothDevice();
        } else {
            Log.e(getClass().getName(), "setHardwareAddress() controller is not BluetoothGattController : " + mController + " device = " + this.getClass().getSimpleName() + "  : " + this + " hardwareAddress = " + hardwareAddress);
        }
    }

    public String getHardwareAddress() {
        return hardwareAddress;
    }

    public DeviceDescriptor getDeviceDescriptor() {
        return deviceDescriptor;
    }

    /**
     * Refreshes the descriptor only; the connection type and any cached static properties stay as
     * they were.
     */
    public void setModelName(String modelName){
        this.modelName = modelName;
        deviceDescriptor = DeviceDescriptor.getDeviceDescriptor(modelName);
    }

    public boolean isBluefiDevice() {
        return (deviceDescriptor != null) && deviceDescriptor.isBluefiDevice;
    }

    public boolean isWifiESPDevice() {
        return (deviceDescriptor != null) && deviceDescriptor.isWifiESPDevice;
    }

    public boolean isTuyaDevice() {
        return (deviceDescriptor != null) && deviceDescriptor.isTuyaDevice;
    }

    /**
     * True for Bluefi or ESP Wi-Fi descriptors; Tuya alone does not count.
     */
    public boolean isWifiDevice() {
        return (deviceDescriptor != null) && (deviceDescriptor.isBluefiDevice || deviceDescriptor.isWifiESPDevice);
    }
    public boolean isBluefiBridgeDevice() {
        return (deviceDescriptor != null) && deviceDescriptor.isBluefiBridge;
    }

    public boolean isSensor() {
        return (deviceDescriptor != null) && deviceDescriptor.isSensor;
    }

    public boolean isActuator() {
        return (deviceDescriptor != null) && deviceDescriptor.isActuator;
    }

    public boolean isDIO1Device() {
        return (deviceDescriptor != null) && deviceDescriptor.isDIO1Device;
    }

    public boolean isZ3Device() {
        return (deviceDescriptor != null) && deviceDescriptor.isZ3Device;
    }
    /**
     * Mesh devices always count; others depend on the descriptor's Gateware flag.
     */
    public boolean isGatewareControllable() {
        boolean result = false;

        if (DeviceUtils.isMeshDevice(this)) {
            result = true;
        } else {
            result = (deviceDescriptor != null) && deviceDescriptor.isGatewareDevice;
        }

        return result;
    }

    /**
     * The descriptor value wins. Without a descriptor, the five listed models return 100 and the
     * rest return -1, meaning no fixed temperature. A null modelName throws at the switch.
     */
    public int getFixedWhiteTemperature() {
        if (deviceDescriptor != null) {
            return deviceDescriptor.getFixedWhiteTemperature();
        }
        switch (modelName) {
            case "SML-c4-GU10":
            case "SML-c4-GU53":
            case "StriimLIGHT mini Color":
            case "SLW10":
            case "HueWhite":
                return 100;
        }
        return -1;
    }

    @Override
    public String toString() {
        return modelName + " " + (getBleAddress() != null ? getBleAddress() : "");
    }

    /**
     * Same value as hardwareAddress; toString prints an empty suffix when it is null.
     */
    public String getBleAddress() {
        return hardwareAddress;
    }

    public String getUUID() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public DeviceController getController() {
        return mController;
    }

    public void setDeviceDescriptor(DeviceDescriptor deviceDescriptor) {
        this.deviceDescriptor = deviceDescriptor;
    }

    public void setmController(DeviceController controller) {
        this.mController = controller;
    }

    public EConnectionType getAlternativeConnectionType() {
        return alternativeConnectionType;
    }

    public void setAlternativeConnectionType(EConnectionType alternativeConnectionType) {
        this.alternativeConnectionType = alternativeConnectionType;
    }

    public boolean getIsLinkedByGatewareScan() { return linkedByGatewareScan; }

    public void setIsLinkedByGatewareScan(boolean isLinkedByGatewareScan) {
        linkedByGatewareScan = isLinkedByGatewareScan;
    }

    public void setRssi(int pnRssi) {
        rssi = pnRssi;
    }

    /**
     * True only for mesh or Wi-Fi devices seen by a Gateware scan, and only when Bluetooth is off
     * or the device is valid with neither BLE link, so it is reachable through Gateware alone.
     * Example: Bluetooth on and linkedByScan true gives false.
     */
    public boolean isCloudVisible() {
        boolean result = false;

        if ((!DeviceScanner.getInstance().isBluetoothOn() || (isValid() && (!getLinkedByMesh() && !getLinkedByScan())))) {
            if (getIsLinkedByGatewareScan()) {
                if (DeviceUtils.isMeshDevice(this)) {
                    result = true;
                } else if (isWifiDevice()) {
                    result = true;
                }
            }
        }
        return result;
    }

    public boolean isMeshEntryPoint() {
        return isMeshEntryPoint;
    }

    public void setMeshEntryPoint(boolean isMeshEntryPoint) {
        this.isMeshEntryPoint = isMeshEntryPoint;
    }

    /**
     * An address alone is enough here, unlike isValid, which also needs a scan or mesh link.
     */
    public boolean isBLEValid() {
        String bleAddress = getBleAddress();
        boolean isValid = (bleAddress != null) ;
        isValid = isValid || (linkedByScan || ((isMesh() && linkedByMesh)));
        return isValid;
    }

    public static boolean isMeshDeviceUnpaired(String modelName) {
        return ("unpaired".equals(modelName) || "awbridge".equals(modelName));
    }

    /**
     * Defaults to true when there is no descriptor.
     */
    public boolean canBeResetFromApp() {
        boolean result = true;
        if (deviceDescriptor != null) {
            result = deviceDescriptor.canBeResetFromApp();
        }
        return result;
    }

    public String getFirmwareVersion() {
        return firmwareVersion;
    }

    public void setMasterDevice(Device device) {
        this.masterDevice = device;
    }

    /**
     * The scan link is cleared first, then the mesh link; each step can broadcast and recompute
     * the connection type.
     */
    public void resetBLELink() {
        setLinkedByScan(false);
        setLinkedByMesh(false);
        isMeshEntryPoint = false;
    }

    /**
     * Wi-Fi devices ask their descriptor. When mesh is enabled, other devices check the firmware
     * of the device behind the connected controller, and get false when nothing is connected.
     * Without mesh, a device checks its own firmware.
     */
    public boolean isScheduleSupported() {
        boolean result = false;
        if (isWifiDevice()) {
            result = getDeviceDescriptor().isScheduleSupported();
        } else {
            if (DeviceManager.getInstance().isMeshEnabled()) {
                if (DeviceManager.getInstance().getConnectedController() != null) {
                    result = isMeshFirmwareSupportingSchedules(DeviceManager.getInstance().getConnectedController().getDevice());
                }
            } else {
                result = isMeshFirmwareSupportingSchedules(this);
            }
        }
        return result;
    }

    /**
     * Supported from 1.3 upward: major above 1, or major 1 with minor at least 3. Example: "1.2.9"
     * gives false, "1.3" and "2" give true. "1" alone throws ArrayIndexOutOfBoundsException at
     * splits[1], and a non-numeric part throws NumberFormatException.
     */
    public boolean isMeshFirmwareSupportingSchedules(Device device) {
        boolean result = false;
        String fw = DeviceUtils.getFirmwareVersion(device);
        if (fw != null) {
            String[] splits = fw.split("\\.");
            if (Integer.parseInt(splits[0]) > 1 || (Integer.parseInt(splits[0]) == 1 && Integer.parseInt(splits[1]) >= 3)) {
                result = true;
            }
        }
        return result;
    }

    public void setFriendlyName(String friendlyName) {
        this.friendlyName = friendlyName;
    }

    public void copySensibleFields(Device otherdevice) {
    }

    /**
     * The descriptor flag decides; without a descriptor, only GENLm counts as mesh.
     */
    public boolean isMesh() {
        if (deviceDescriptor != null) {
            return deviceDescriptor.isMeshDevice;
        } else if ("GENLm".equals(modelName)) {
            return true;
        }
        return false;
    }

    /**
     * Same as isMesh, but descriptors flagged RCU and the EPIRm model are excluded.
     */
    public boolean isMeshLightOrPlug() {
        if (deviceDescriptor != null) {
            return deviceDescriptor.isMeshDevice && !deviceDescriptor.isRCU && !deviceDescriptor.getModelName().equals("EPIRm");
        } else if ("GENLm".equals(modelName)) {
            return true;
        }
        return false;
    }

    /**
     * True for RCU descriptors or the two switch models SMS-M and SCH-D. Without an RCU
     * descriptor, a null modelName throws.
     */
    public boolean isController() {
        if ((deviceDescriptor != null) && deviceDescriptor.isRCU()) {
            return true;
        } else if (modelName.equals("SMS-M") || modelName.equals("SCH-D")) {
            return true;
        }
        return false;
    }

    /**
     * Returns -1 when there is no descriptor or its resource id is 0.
     */
    public int getIcon() {
        int drawableId = -1;
        if ((deviceDescriptor != null) && (deviceDescriptor.getIconResource() != 0)) {
            drawableId = deviceDescriptor.getIconResource();
        }
        return drawableId;
    }

    public Device getMasterDevice() {
        if (masterDevice != null) {
            return masterDevice;
        } else {
            return this;
        }
    }

    /**
     * Returns an empty string without a descriptor; otherwise the descriptor resolves the name
     * with the application context.
     */
    public String getCommercialName() {
        String name = "";
        if (deviceDescriptor != null) {
            Context context = SingletonApplication.INSTANCE.getApplicationContext();
            name = deviceDescriptor.getCommercialName(context);
        }

        return name;
    }
}
