/*
 * Represents a camera device from the Fenrofen SDK. Its camera info supplies the serial number,
 * which serves as uuid and host address, and its type code picks the name and model through
 * FenrofenDescriptor. IoT property info, once set, supplies firmware, power, battery and MAC data,
 * and each getter falls back to a default when it is absent. Upgrade details and the online and
 * license states are plain fields; they are carried through parcels and copied between instances
 * by copySensibleFields.
 */
package com.melmelio.core.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.melmelio.core.model.devices.FenrofenDescriptor;
import com.melmelio.smart.control.common.Log;
import com.fenrofen.sdk.bean.CameraInfo;
import com.fenrofen.sdk.bean.IotPropertyInfo;

public class FenrofenDevice extends Device {

    private static final String TAG = FenrofenDevice.class.getSimpleName();
    private CameraInfo mCameraInfo;
    private IotPropertyInfo mIotPropertyInfo;
    private String mUrlUpgrade;
    private String mNewVersion;
    private String mVersionDesc;
    /**
     * License and online states are ints, not booleans; a new device starts with license 1 and
     * online 0.
     */
    private int mHasValidLicense = 1;
    private int mIsOnline = 0;

    public FenrofenDevice(CameraInfo cameraInfo) {
        // The type code is resolved through FenrofenDescriptor twice: once for the friendly name
        // and once for the model name.
        super(cameraInfo.getSnNum(),
                FenrofenDescriptor.getDeviceDescriptorByTP(cameraInfo.getTp()).getFriendlyName(),
                FenrofenDescriptor.getDeviceDescriptorByTP(cameraInfo.getTp()).getModelName()
        );

        mCameraInfo = cameraInfo;
        this.hostAddress =  cameraInfo.getSnNum();
        // A missing version falls back to a fixed default string, and the hardware version is
        // always "1.0".
        this.firmwareVersion = cameraInfo.getVersion() != null ? cameraInfo.getVersion() : "1.0.0.20210101";
        this.hardwareVersion = "1.0";
        // Building from camera info marks the device as found by the Fenrofen scan, which isValid
        // requires.
        this.linkedByFenrofenScan = true;


        // A missing descriptor is only logged, and construction still completes.
        if (deviceDescriptor == null) {
            Log.e(TAG, "No descriptor for this device, tp value:" + cameraInfo.getTp());
        }
    }

    public FenrofenDevice(String uuid, String friendlyName, String modelName) {
        super(uuid, friendlyName, modelName);

        // A device built from names alone has no camera info, so isValid is false until
        // setCameraInfo is called.
        mCameraInfo = null;

        if (deviceDescriptor == null) {
            Log.e(TAG, "No descriptor for this device, model name:" + modelName);
        }
    }

    public FenrofenDevice(Parcel in) {
        super(in);

        // Fields after the base ones are read in exactly the order writeToParcel writes them; the
        // camera and IoT objects travel as Serializable.
        mCameraInfo = (CameraInfo)in.readSerializable();
        mUrlUpgrade = in.readString();
        mNewVersion = in.readString();
        mVersionDesc = in.readString();
        mHasValidLicense = in.readInt();
        mIsOnline = in.readInt();
        mIotPropertyInfo = (IotPropertyInfo)in.readSerializable();
    }

    public static final Parcelable.Creator<Device> CREATOR = new Parcelable.Creator<Device>() {
        public Device createFromParcel(Parcel in) {
            return new FenrofenDevice(in);
        }

        public FenrofenDevice[] newArray(int size) {
            return new FenrofenDevice[size];
        }
    };

    @Override
    public void writeToParcel(Parcel out, int flags) {

        super.writeToParcel(out, flags);

        out.writeSerializable(mCameraInfo);
        out.writeString(mUrlUpgrade);
        out.writeString(mNewVersion);
        out.writeString(mVersionDesc);
        out.writeInt(mHasValidLicense);
        out.writeInt(mIsOnline);
        out.writeSerializable(mIotPropertyInfo);
    }

    @Override
    public boolean isValid() {
        return mCameraInfo != null && linkedByFenrofenScan;
    }

    public void setIot(IotPropertyInfo iotPropertyInfo) {
        mIotPropertyInfo = iotPropertyInfo;

        // Also pushes the battery percent into the base battery level, so the argument must be
        // non-null.
        setBatteryLevel(mIotPropertyInfo.getBatteryPercent());
    }

    public IotPropertyInfo getIot() {
        return mIotPropertyInfo;
    }

    public boolean hasIot() {
        return mIotPropertyInfo != null;
    }

    public String getFwVersion() {
        // Without IoT info, the string getters return "" and the int getters return -1, except
        // getUpgradeStatus, which returns 0.
        return mIotPropertyInfo != null ? mIotPropertyInfo.getFirmwareVersion() : "";
    }

    public String getFwCode() {
        return mIotPropertyInfo != null ? mIotPropertyInfo.getFirmwareCode() : "";
    }

    public int getUpgradeStatus() {
        return mIotPropertyInfo != null ? mIotPropertyInfo.getOTAUpgradeTotal() : 0;
    }

    public int getPowerType() {
        return mIotPropertyInfo != null ? mIotPropertyInfo.getPowerType() : -1;
    }

    public int getBatteryPercent() {
        return mIotPropertyInfo != null ? mIotPropertyInfo.getBatteryPercent() : -1;
    }

    public int getChargeStatus() {
        return mIotPropertyInfo != null ? mIotPropertyInfo.getChargeStatus() : -1;
    }

    public String getMacAddress() {
        return mIotPropertyInfo != null ? mIotPropertyInfo.getMacAddress() : "";
    }

    public CameraInfo getCameraInfo() {
        return mCameraInfo;
    }

    public void setCameraInfo(CameraInfo cameraInfo) {
        mCameraInfo = cameraInfo;
    }

    public String getSnNum() {
        // Requires camera info to be set; unlike the IoT getters, this has no fallback when it is
        // absent.
        return mCameraInfo.getSnNum();
    }

    public String getUserAccount() {
        // A user ID of 0 is taken as no account and gives null.
        return mCameraInfo.getUserID() == 0 ? null : mCameraInfo.getUserAccount();
    }

    public void setUpgradeInfo(String url, String ver, String desc) {
        mUrlUpgrade = url;
        mNewVersion = ver;
        mVersionDesc = desc;
    }

    public String getUrlUpgrade() {
        return mUrlUpgrade;
    }

    public String getNewVersion() {
        return mNewVersion;
    }

    public String getVersionDesc() {
        return mVersionDesc;
    }

    public int isOnline() {
        return mIsOnline;
    }

    // True if status has changed
    public boolean setOnline(int online) {
        // Tests for a change before storing the new value. For example, after 0, setOnline(1)
        // returns true and a second setOnline(1) returns false.
        boolean statusChanged = mIsOnline != online;
        mIsOnline = online;
        return statusChanged;
    }

    public int isValidLicense() {
        return mHasValidLicense;
    }

    // True if status has changed
    public boolean setValidLicense(int validLicense) {
        // Applies the same change test as setOnline to the license value.
        boolean statusChanged = mHasValidLicense != validLicense;
        mHasValidLicense = validLicense;
        return statusChanged;
    }

    @Override
    public void copySensibleFields(Device device) {

        // Acts only on another FenrofenDevice. The IoT and camera info objects are shared with it,
        // not copied.
        if (device instanceof FenrofenDevice) {
            FenrofenDevice fenrofenDevice = (FenrofenDevice)device;
            mHasValidLicense = fenrofenDevice.mHasValidLicense;
            mIsOnline = fenrofenDevice.mIsOnline;
            mUrlUpgrade = fenrofenDevice.mUrlUpgrade;
            mNewVersion = fenrofenDevice.mNewVersion;
            mVersionDesc = fenrofenDevice.mVersionDesc;
            linkedByFenrofenScan = fenrofenDevice.linkedByFenrofenScan;
            mIotPropertyInfo = fenrofenDevice.mIotPropertyInfo;
            mCameraInfo = fenrofenDevice.mCameraInfo;
        }
    }
}
