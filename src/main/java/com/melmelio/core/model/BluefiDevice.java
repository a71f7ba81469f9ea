/*
 * Represents a BLE device whose state rests on a stored BLE address and several link flags: scan,
 * mesh, linkedByGatewareScan and a transient flag. isValid, isControllable and isCloudVisible each
 * combine these flags in a different way. Mesh linkage is read from a companion scanned device,
 * which DeviceManager returns for this uuid plus "_telink".
 */
package com.melmelio.core.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.melmelio.core.DeviceManager;
import com.melmelio.core.impl.BluefiController;
import com.melmelio.core.model.devices.DeviceDescriptor;
import com.melmelio.core.util.DeviceUtils;

public class BluefiDevice extends Device {

    private String bleAddress;
    private boolean isTransient = false;

    public BluefiDevice() {}

    public BluefiDevice(String uuid) {
        super(uuid);
    }

    public BluefiDevice(String uuid, String friendlyName) {
        super(uuid, friendlyName);
    }

    public BluefiDevice(String uuid, String friendlyName, String modelName) {
        super(uuid, friendlyName, modelName);
    }

    public BluefiDevice(String uuid, String friendlyName, String modelName, String hardwareVersion, String firmwareVersion, int configVersion,
                        byte[] manufacturerAddress, byte[] id, short productId, String bleAddress) {
        super(uuid, friendlyName, modelName, hardwareVersion, firmwareVersion, configVersion, manufacturerAddress, id, productId);
        this.bleAddress = bleAddress;
    }

    /**
     * Reads the transient byte after the base fields, in the order writeToParcel writes it; any
     * nonzero byte counts as true.
     */
    public BluefiDevice(Parcel in) {
        super(in);
        isTransient = in.readByte() != 0;
    }

    @Override
    public String getHardwareAddress()  {

        return bleAddress;
    }

    @Override
    public String getBleAddress() {

        return bleAddress;
    }

    public void setBleAddress(String bleAddress) {

        this.bleAddress = bleAddress;
    }

    @Override
    public void setModelName(String modelName) {

        this.modelName = modelName;
        // Looks up the descriptor again whenever the model name changes, so the descriptor always
        // matches the current model name.
        deviceDescriptor = DeviceDescriptor.getDeviceDescriptor(this.modelName);
    }

    public static final Parcelable.Creator<Device> CREATOR = new Parcelable.Creator<Device>() {
        public Device createFromParcel(Parcel in) {
            return new BluefiDevice(in);
        }

        public BluefiDevice[] newArray(int size) {
            return new BluefiDevice[size];
        }
    };

    @Override
    public void writeToParcel(Parcel out, int flags) {

        super.writeToParcel(out, flags);
        out.writeByte((byte) (isTransient ? 1 : 0));
    }

    @Override
    public boolean isValid() {

        // A non-null BLE address alone makes the device valid. Without one, any link flag is
        // enough, but the mesh link counts only for mesh devices.
        String macAddress = getBleAddress();
        if (macAddress != null) {
            return true;
        }
        if (getLinkedByScan() || (DeviceUtils.isMeshDevice(this) && getLinkedByMesh()) || linkedByGatewareScan || isTransient) {
            return true;
        }
        return false;
    }

    @Override
    public boolean isControllable() {

        // Unlike isValid, a BLE address is not enough here. Scan and mesh links count only for
        // bridge devices, while the gateware scan link or the transient flag count for any device.
        if (isBluefiBridgeDevice()) {
            if (getLinkedByScan()) {
                return true;
            }
            if (DeviceUtils.isMeshDevice(this) && getLinkedByMesh()) {
                return true;
            }
        }
        if (linkedByGatewareScan || isTransient) {
            return true;
        }
        return false;
    }

    @Override
    public boolean isCloudVisible() {

        if (isBluefiBridgeDevice()) {
            // A bridge device is cloud-visible only when it is linked by gateware scan and by
            // neither scan nor mesh; a local scan link alone makes the result false.
            return (!getLinkedByScan() && !getLinkedByMesh() && getIsLinkedByGatewareScan());

        } else {
            return (getIsLinkedByGatewareScan());
        }
    }

    public boolean isProvisioned() {

        if (mController != null) {
            // The controller is cast to BluefiController, so any controller set on this device
            // must be of that type.
            return ((BluefiController) mController).isProvisioned();
        }
        return false;
    }

    public boolean isTransient() { return isTransient; }
    public void setIsTransient(boolean isTransient) { this.isTransient = isTransient;}

    @Override
    public void setLinkedByScan(boolean linked)
    {
        this.linkedByScan = linked;
        if (linked)
        {
            // The scan link expires 15 seconds after it is set, at the current time plus 15000 ms.
            expirationTime = System.currentTimeMillis() + 15000L;
        }
        else
        {
            // Losing the scan link clears the BLE address, which also removes the address path in
            // isValid. The connection type is then recomputed.
            setBleAddress(null);
            updateConnectionType();
        }

        // Listeners are notified on both link and unlink.
        notifyChange(this);
    }

    @Override
    public boolean isScanned() {

        return this.linkedByScan;
    }

    @Override
    public void resetBLELink() {

        super.resetBLELink();
        // Also resets the "_telink" companion's link, if that companion has been scanned.
        Device companion = DeviceManager.getInstance().getScannedDevicebyUUID(uuid + "_telink");
        if (companion != null) {
            companion.resetBLELink();
        }
    }

    @Override
    public boolean getLinkedByMesh() {

        // With no companion, the device always reports that it is not mesh-linked.
        Device companion = DeviceManager.getInstance().getScannedDevicebyUUID(uuid + "_telink");
        if (companion != null) {
            return companion.getLinkedByMesh();
        }
        return false;
    }

    @Override
    public boolean getLinkedByScan() {

        return linkedByScan;
    }
}
