/*
 * Abstract scanner that asks the SDK for the logged-in account's device list and turns each
 * supported camera into a FenrofenDevice. Each such device is registered with DeviceManager and
 * handed to onScan. A separate call, getOnlineStatus, asks the SDK for the online status of given
 * camera IDs and passes each result to both the listener and the matching known device.
 * mScanStarted stops overlapping scans and is cleared by either SDK callback or by stopScan.
 * mCameraInfoList keeps the cameras from the latest list so that removeDevice can map a serial
 * number back to the SDK device ID, which means removeDevice finds nothing until a scan has
 * succeeded.
 */
package com.melmelio.core.fenrofen.scanner;

import android.content.Context;
import android.text.TextUtils;
import android.widget.Toast;

import com.melmelio.core.BuildConfig;
import com.melmelio.core.DeviceManager;
import com.melmelio.core.R;
import com.melmelio.core.SingletonApplication;
import com.melmelio.core.impl.FenrofenController;
import com.melmelio.core.fenrofen.common.RequestListener;
import com.melmelio.core.fenrofen.utils.FenrofenUtils;
import com.melmelio.core.model.Device;
import com.melmelio.core.model.FenrofenDevice;
import com.melmelio.core.model.devices.FenrofenDescriptor;
import com.melmelio.core.util.NetUtil;
import com.melmelio.smart.control.common.Log;
import com.melmelio.smart.control.common.model.Scanner;
import com.fenrofen.sdk.FenrofenUser;
import com.fenrofen.sdk.bean.CameraInfo;
import com.fenrofen.sdk.callback.IDevListCallback;
import com.fenrofen.sdk.callback.IResultCallback;
import com.fenrofen.sdk.callback.IStringResultCallback;
import com.fenrofen.sdk.json.BaseJSONArray;
import com.fenrofen.sdk.json.BaseJSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Lists the account's cameras through the Fenrofen SDK and reports supported ones as Device objects.
 * Every entry point does nothing unless BuildConfig.INCLUDE_CAMERA is set.
 */
public abstract class FenrofenScanner implements Scanner<Device> {

    private static final String TAG = FenrofenScanner.class.getSimpleName();

    private Context mContext;
    /**
     * Set only after the network check passes and the list request is sent, and cleared in both
     * getDevList callbacks, so a failed request does not block later scans.
     */
    private boolean mScanStarted = false;
    /**
     * Cleared at the start of each startScan and filled in the success callback, including
     * unsupported cameras; only removeDevice reads it.
     */
    private List<CameraInfo> mCameraInfoList;

    protected FenrofenScanner(Context context) {
        this.mContext = context;
        mCameraInfoList = new ArrayList<CameraInfo>();
    }

    /**
     * When camera support is off or the network check fails, nothing is sent and the listener
     * receives no callback at all.
     */
    public void getOnlineStatus(JSONArray idArry, final RequestListener requestListener) {
        if (BuildConfig.INCLUDE_CAMERA) {
            FenrofenUtils.initFenrofenSdk();
            if (NetUtil.checkNet(SingletonApplication.INSTANCE.getApplicationContext())) {
                BaseJSONObject baseJSONObject = new BaseJSONObject();
                // The given ID array is sent to the SDK under the key "camerasId".
                baseJSONObject.put("camerasId", idArry);
                FenrofenUser.getInstance().getCameraWifiOnlineStatus(baseJSONObject, this, new IStringResultCallback() {

                    @Override
                    public void onError(int code, String arg1) {
                        Log.e(TAG, "getOnlineStatus onError code:" + code + "; error:" + arg1);
                        if (requestListener != null) {
                            requestListener.onError(code, arg1);
                        }
                    }

                    @Override
                    public void onSuccess(String info) {
                        try {
                            BaseJSONObject baseJSONObject = new BaseJSONObject(info);
                            BaseJSONArray baseJSONArray = baseJSONObject.optBaseJSONArray("camerasStatus");
                            for (int i = 0; i < baseJSONArray.length(); i++) {
                                BaseJSONObject camerasStatus = baseJSONArray.getJSONObject(i);
                                String id = camerasStatus.optString("id");
                                String status = camerasStatus.optString("status");

                                // Entries with no id, or whose id is not a known FenrofenDevice, are
                                // skipped and never reach onItem.
                                if (TextUtils.isEmpty(id)) {
                                    continue;
                                }

                                Device device = DeviceManager.getInstance().getDeviceByUUID(id);
                                if (device == null || !(device instanceof FenrofenDevice)) {
                                    continue;
                                }
                                if (requestListener != null) {
                                    // The match is case-insensitive and only "online" maps to 1;
                                    // for example "Online" gives 1, while "offline" or an empty
                                    // status gives 0.
                                    requestListener.onItem(id, status.equalsIgnoreCase("online") ? 1 : 0);
                                }
                                // The device is saved and observers are notified only when
                                // setOnline returns true.
                                if (((FenrofenDevice) device).setOnline(status.equalsIgnoreCase("online") ? 1 : 0)) {
                                    DeviceManager.getInstance().updateTheDevice(device);
                                    device.notifyChange(device);
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        // onSuccess receives the raw response after any onItem calls, and it is
                        // still called when parsing threw partway through.
                        if (requestListener != null) {
                            requestListener.onSuccess(info);
                        }
                    }
                });
            }
        }
    }

    @Override
    public synchronized boolean startScan() {
        if (!BuildConfig.INCLUDE_CAMERA) {
            return false;
        }

        if (mScanStarted)
            return false;

        if (!FenrofenUtils.isLogin()) {
            Log.e(TAG, "startScan ignored because NOT login");
            return false;
        }
        // The list is cleared before the network check, so a scan that fails that check still
        // leaves removeDevice with nothing to match.
        mCameraInfoList.clear();

        FenrofenUtils.initFenrofenSdk();
        if (NetUtil.checkNet(SingletonApplication.INSTANCE.getApplicationContext())) {
            mScanStarted = true;
            FenrofenUser.getInstance().getDevList(this, new IDevListCallback() {
                @Override
                public void onError(int code, String msg) {
                    mScanStarted = false;
                    Log.e(TAG, mContext.getString(R.string.fenrofen_scan_failed));

                }

                @Override
                public void onSuccess(com.fenrofen.sdk.bean.FenrofenDevice device) {
                    mScanStarted = false;

                    // The three camera groups are merged by appending bells and voice bells to the
                    // list returned by getIpcs.
                    List<CameraInfo> cameraList = device.getIpcs();
                    cameraList.addAll(device.getBells());
                    cameraList.addAll(device.getVoiceBells());

                    for (CameraInfo cameraInfo : cameraList) {
                        // Every listed camera is recorded here before the support check, so
                        // removeDevice can find unsupported ones too.
                        mCameraInfoList.add(cameraInfo);
                        Device dioDevice = createDioDevice(cameraInfo);
                        if (dioDevice != null) {
                            // A supported type whose device has no model name is reported and
                            // skipped: it is not refreshed, registered or passed to onScan.
                            if (dioDevice.modelName == null) {
                                Toast.makeText(mContext,
                                        mContext.getString(R.string.fenrofen_dev_unknown,
                                                cameraInfo.getTp()), Toast.LENGTH_LONG).show();
                                Log.e(TAG, mContext.getString(R.string.fenrofen_dev_unknown,
                                        cameraInfo.getTp()));

                                continue;
                            }
                            List<String> listStr = Arrays.asList("114", "115", "116");
                            // The refresh result is ignored on success; only errors are logged.
                            FenrofenUser.getInstance().refreshProperty(cameraInfo.getSnNum(), listStr, this, new IStringResultCallback() {
                                @Override
                                public void onError(int code, String arg1) {
                                    Log.e(TAG, "refreshProperty onError code:" + code + "; error:" + arg1);
                                }

                                @Override
                                public void onSuccess(String info) {

                                }
                            });
                            if (dioDevice instanceof FenrofenDevice) {
                                // If the controller for this camera holds a different device
                                // instance, that instance is marked online, given the new
                                // CameraInfo and rechecked with checkIotHub, so the controller's
                                // own instance stays current.
                                FenrofenController controller = (FenrofenController) DeviceManager.getInstance().getController(dioDevice, false);
                                if (controller != null && controller.getDevice() != dioDevice) {
                                    FenrofenDevice device1 = (FenrofenDevice) controller.getDevice();
                                    device1.setOnline(1);// 0 off 1 on
                                    device1.setCameraInfo(cameraInfo);
                                    controller.checkIotHub();
                                }
                            }
                            // Every supported camera with a model name is saved and its observers
                            // notified before it is passed to onScan.
                            DeviceManager.getInstance().updateTheDevice(dioDevice);
                            dioDevice.notifyChange(dioDevice);
                            dioDevice.isCamera();
                            onScan(dioDevice);
                        } else {
                            Toast.makeText(mContext,
                                    mContext.getString(R.string.fenrofen_dev_unknown,
                                            cameraInfo.getTp()), Toast.LENGTH_LONG).show();

                            Log.e(TAG, mContext.getString(R.string.fenrofen_dev_unknown,
                                    cameraInfo.getTp()));
                        }
                    }
                }

            });
        } else {
            Log.e(TAG, "no internet available");
        }
        return false;
    }

    @Override
    public synchronized boolean stopScan() {
        // Only the flag is cleared; a getDevList request already sent still delivers its devices
        // through onScan. The method always returns false.
        mScanStarted = false;

        return false;
    }

    /**
     * Returns null for a null camera or a type that FenrofenDescriptor does not know.
     */
    private Device createDioDevice(CameraInfo cameraInfo) {
        // Also returns null when camera support is off, and the type from getTp must have a
        // descriptor.
        if (BuildConfig.INCLUDE_CAMERA) {
            if (cameraInfo != null && FenrofenDescriptor.getDeviceDescriptorByTP(cameraInfo.getTp()) != null) {
                return new FenrofenDevice(cameraInfo);
            }
        }
        return null;
    }

    /**
     * The uuid is compared case-insensitively with each recorded serial number, but removal uses
     * the SDK device ID; every matching entry sends its own request, and success is silent.
     */
    public void removeDevice(String uuid) {
        if (BuildConfig.INCLUDE_CAMERA) {
            for (CameraInfo cameraInfo : mCameraInfoList) {
                if (cameraInfo.getSnNum().equalsIgnoreCase(uuid)) {
                    FenrofenUser.getInstance().removeDevice(cameraInfo.getDeviceID(), 2, this, new IResultCallback() {
                        @Override
                        public void onError(int code, String arg1) {
                            Log.e(TAG, "removeDevice error code:" + code + "; msg:" + arg1);
                        }

                        @Override
                        public void onSuccess() {

                        }
                    });
                }
            }
        }
    }
}
