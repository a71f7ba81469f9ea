/*
 * Wraps a camera SDK for account login and token handling, and for finding and provisioning
 * cameras, through one shared instance. setInfo or setApMode store the Wi-Fi credentials, and
 * startSearchDevice then starts a UtilSearchDevice session with this object as its listener, along
 * with a countdown. Each detected camera is posted to searchHandler and checked with
 * checkDeviceStatus; supported cameras are kept in mCameraInfoList, and the first one starts a
 * provisioning status query. Once that query names a deviceId, checkRightDevice matches it against
 * serial numbers and hands the match to DeviceScanner, and addCameraDevice can then register it.
 * Most methods do nothing unless BuildConfig.INCLUDE_CAMERA is set.
 */
package com.melmelio.core.fenrofen.utils;

import android.graphics.Bitmap;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.melmelio.core.BuildConfig;
import com.melmelio.core.DeviceScanner;
import com.melmelio.core.R;
import com.melmelio.core.SingletonApplication;
import com.melmelio.core.fenrofen.FenrofenMessage;
import com.melmelio.core.fenrofen.common.CameraSearchListener;
import com.melmelio.core.fenrofen.common.Preference;
import com.melmelio.core.fenrofen.common.RequestListener;
import com.melmelio.core.model.Device;
import com.melmelio.core.model.FenrofenDevice;
import com.melmelio.core.model.devices.FenrofenDescriptor;
import com.melmelio.core.util.NetUtil;
import com.melmelio.smart.control.common.Log;
import com.fenrofen.sdk.FenrofenSdk;
import com.fenrofen.sdk.FenrofenSmartSdk;
import com.fenrofen.sdk.FenrofenUser;
import com.fenrofen.sdk.UserRequestManager;
import com.fenrofen.sdk.bean.CameraInfo;
import com.fenrofen.sdk.bean.UserInfo;
import com.fenrofen.sdk.callback.IAddDeviceCallback;
import com.fenrofen.sdk.callback.ICreateQRCallback;
import com.fenrofen.sdk.callback.IDeviceStatusCallback;
import com.fenrofen.sdk.callback.IGetTokenCallback;
import com.fenrofen.sdk.callback.ILoginCallback;
import com.fenrofen.sdk.callback.ILogoutCallback;
import com.fenrofen.sdk.callback.IStringResultCallback;
import com.fenrofen.sdk.json.BaseJSONObject;
import com.ppstrong.ppsplayer.CameraPlayer;
import com.ppstrong.ppsplayer.CameraPlayerListener;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

/**
 * Acts as its own CameraSearchListener, so the search session's callbacks arrive in
 * onCameraSearchDetected and onCameraSearchFinished.
 */
public class FenrofenUtils implements CameraSearchListener {

    public static final int ACTIVITY_ADD_NVR_CAMERA = 26;
    public static final int ACTIVITY_SEARCH_CAMERA_RESULT = 35;
    public static final int ACTIVITY_QR_CODE = 36;
    private static final String TAG = FenrofenUtils.class.getSimpleName();
    /**
     * Message codes for searchHandler: one marks a detected camera, the other marks the end of a
     * search.
     */
    private final int HANDLER_MSG_ADD = 100;
    private final int HANDLER_MSG_FINISH = 101;
    /**
     * Used only to schedule the 3-second provisioning retry, on the looper of the thread that
     * creates this object.
     */
    private Handler mHandler = new Handler();
    private DeviceScanner mScanner;
    /**
     * The SSID and password are shared by setInfo, setApMode, configureApMode and both
     * startSearchDevice overloads.
     */
    private String mSsid;
    private String mPwd;
    /**
     * Countdown for the current search; stopSearch and finish cancel it.
     */
    private TimeCounter mTimeCounter;
    /**
     * Created lazily by setApMode, and configureApMode refuses to run until it exists.
     */
    private CameraPlayer mCameraPlayer;
    private FenrofenSearchTimeoutListener mSearchTimeoutListener;
    /**
     * Supported cameras found so far, de-duplicated by device UUID; stays null when camera support
     * is excluded, and clearInfo empties it.
     */
    private List<CameraInfo> mCameraInfoList;
    /**
     * Set by setInfo, but only the five-argument startSearchDevice passes it on; the other
     * overload passes 0.
     */
    private int mWifiMode;
    private UtilSearchDevice mUtilSearchDevice;
    /**
     * Retry body for the provisioning poll: it re-queries status with the search session's token
     * and no listener.
     */
    private Runnable mGetProvisioningAndLicensesRunnable = new Runnable() {
        @Override
        public void run() {
            getProvisioningAndLicenseStatus(mUtilSearchDevice.getToken(),null);
        }
    };
    /**
     * Result of the latest provisioning query. Every query resets it first, so checkRightDevice
     * can only match after a reply that carries a deviceId.
     */
    ProvisioningTokenInfo mProvisioningTokenInfo = new ProvisioningTokenInfo();
    /**
     * Search callbacks are turned into messages so that status checks and stopping run on this
     * handler's looper thread. The no-argument Handler binds to the looper of the thread that
     * creates FenrofenUtils.
     */
    private Handler searchHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case HANDLER_MSG_ADD:

                    // A missing network is only logged, and the status check below still runs.
                    if (!NetUtil.checkNet(SingletonApplication.INSTANCE.getApplicationContext())) {
                        Log.e(TAG, SingletonApplication.INSTANCE.getApplicationContext().getString(R.string.network_unavailable));
                    }

                    // checkDeviceStatus takes a list, so the single detected camera is wrapped in
                    // a one-element list and sent with request code 0.
                    List<CameraInfo> cameraInfoList = new ArrayList<>();
                    cameraInfoList.add((CameraInfo) msg.obj);
                    checkDeviceStatus(cameraInfoList, 0);
                    break;
                case HANDLER_MSG_FINISH: //cancel search & stop the device wifi
                    stopDeviceSearch();
                    break;
            }
        }
    };

    /**
     * Package-private, so other classes go through getInstance; the scanner and list stay null
     * when camera support is excluded.
     */
    FenrofenUtils() {
        if(BuildConfig.INCLUDE_CAMERA) {
            mScanner = DeviceScanner.getInstance();
            mCameraInfoList = new ArrayList<>();
        }
    }

    /**
     * Returns the session made by the latest startSearchDevice call, or null before any search has
     * started.
     */
    public UtilSearchDevice getUtilSearchDevice() {
        return mUtilSearchDevice;
    }

    private static FenrofenUtils mUniqueInstance;

    /**
     * Creates the shared instance on first use. It returns null when camera support is excluded,
     * so callers must check the result.
     */
    public static FenrofenUtils getInstance() {
        if(BuildConfig.INCLUDE_CAMERA) {
            if (mUniqueInstance == null) {
                mUniqueInstance = new FenrofenUtils();
            }
            return mUniqueInstance;
        } else {
            return null;
        }
    }

    /**
     * Call this before startSearchDevice, because both overloads read the stored SSID and
     * password, and the five-argument one also reads the mode.
     */
    public void setInfo(String ssid, String pwd, int mode, FenrofenSearchTimeoutListener listener) {
        mSsid = ssid;
        mPwd = pwd;
        mWifiMode = mode;
        mSearchTimeoutListener = listener;
    }

    // call this function to make the initial configuration
    public void setApMode(String ssid, String pwd, final RequestListener listener) {

        // if this function is called for the first time
        if (mCameraPlayer == null) {
            mCameraPlayer = new CameraPlayer();
        }

        mSsid = ssid;
        mPwd = pwd;

        // When a stored token exists, it is pushed to the player before the AP request so the
        // request uses the current login.
        if (Preference.getPreference() != null && !TextUtils.isEmpty(Preference.getPreference().getToken())) {
            mCameraPlayer.updatetoken(Preference.getPreference().getToken());
        }

        // Success passes the player's raw response string to the listener; failure reaches it with
        // code -1 and the player's error text.
        mCameraPlayer.setAP(mSsid, mPwd, new CameraPlayerListener() {
            @Override
            public void PPSuccessHandler(String response) {
                if (listener != null) {
                    listener.onSuccess(response);
                }
            }

            @Override
            public void PPFailureError(String error) {
                Log.e(TAG, "Error: setting AP in camera player failed:" + error);
                if (listener != null) {
                    listener.onError(-1, error);
                }
            }
        });
    }

    /**
     * Re-sends the credentials stored by setApMode, refreshing the token first in the same way; it
     * logs and returns if the player does not exist yet.
     */
    public void configureApMode() {
        if (mCameraPlayer == null) {
            Log.e(TAG, "Error: calling setApMode first");
            return;
        }
        if (Preference.getPreference() != null && !TextUtils.isEmpty(Preference.getPreference().getToken())) {
            mCameraPlayer.updatetoken(Preference.getPreference().getToken());
        }
        mCameraPlayer.setApwifi(mSsid, mPwd);
    }


    /**
     * Forgets cameras from earlier searches, so the duplicate check and the first-camera trigger
     * in checkDeviceStatus start fresh.
     */
    public void clearInfo() {
        if(BuildConfig.INCLUDE_CAMERA) {
            mCameraInfoList.clear();
        }
    }



    /**
     * Returns early when the SDK context is already set, so repeated calls initialise the SDK only
     * once.
     */
    public static void initFenrofenSdk() {
        if(BuildConfig.INCLUDE_CAMERA) {
            if (FenrofenSmartSdk.getContext() != null) {
                return;
            }
            FenrofenSdk fenrofenSdk = FenrofenSdk.getInstance();
            fenrofenSdk.setPrivateCloudUrl("https://api.camera-cloud.example");//This instruction is required for private cloud

            //First parameter: context,
            //Second parameter: callback for SDK messages
            FenrofenSdk.init(SingletonApplication.INSTANCE.getApplicationContext(), new FenrofenMessage(SingletonApplication.INSTANCE.getApplicationContext()), false);
        }
    }

    /**
     * Fire-and-forget login: success refreshes the search token through postTokenChange, and
     * errors are only logged.
     */
    public static void login(String countryNo, String userName, String password, String countrycode) {
        if(BuildConfig.INCLUDE_CAMERA) {
            FenrofenUser.getInstance().login(countryNo, userName, password, countrycode, TAG, new ILoginCallback() {
                @Override
                public void onSuccess(UserInfo userInfo) {
                    postTokenChange();
                }

                @Override
                public void onError(int code, String error) {
                    Log.e(this.getClass().getName(), "unable to login as Fenrofen user. error = " + error);
                }
            });
        }
    }

    /**
     * Works like login but takes an account argument and reports the outcome to the optional
     * listener once postTokenChange has been started.
     */
    public static void login2(String countryNo, String userName, String account, String password, final RequestListener listener) {
        if(BuildConfig.INCLUDE_CAMERA) {
            FenrofenUser.getInstance().login2(countryNo, userName, account, password, TAG, new ILoginCallback() {
                @Override
                public void onSuccess(UserInfo userInfo) {
                    postTokenChange();
                    if (listener != null) {
                        // The listener gets the UserInfo's string form, not a token.
                        listener.onSuccess(userInfo.toString());
                    }
                }

                @Override
                public void onError(int code, String error) {
                    Log.e(this.getClass().getName(), "login2 error : unable to login2 as Fenrofen user. error = " + error);
                    SingletonApplication.INSTANCE.getApplicationContext();
                    if (listener != null) {
                        listener.onError(code,error);
                    }
                }
            });
        }
    }

    /**
     * Returns an empty string before the SDK is initialised instead of querying the request
     * manager.
     */
    public static String getUserModelInfo() {
        if (FenrofenSmartSdk.getContext() == null) {
            return "";
        }

        return UserRequestManager.getInstance().getUserModelInfo();
    }

    public static boolean isLogin() {
        if(BuildConfig.INCLUDE_CAMERA) {
            // The SDK is initialised first, so the login check below runs against an initialised
            // SDK.
            initFenrofenSdk();

            return FenrofenUser.getInstance().isLogin();
        } else {
            return false;
        }
    }

    /**
     * The local user record is removed only after the server logout succeeds; on error it is kept
     * and the error is logged.
     */
    public static void logout() {
        if(BuildConfig.INCLUDE_CAMERA) {
            FenrofenUser.getInstance().logout(TAG, new ILogoutCallback() {
                @Override
                public void onSuccess(int requestId) {
                    FenrofenUser.getInstance().removeUser();
                }

                @Override
                public void onError(int code, String error) {
                    Log.e(this.getClass().getName(), "unable to logout as Fenrofen user. error = " + error);
                }
            });
        }
    }


    /**
     * Points the player's search URL at the API server and, when online, fetches a type-2 token.
     * It returns silently before SDK init and logs when no user is logged in.
     */
    public static void postTokenChange() {
        if(BuildConfig.INCLUDE_CAMERA) {
            if (FenrofenSmartSdk.getContext() == null) {
                return;
            }
            if (UserRequestManager.getInstance().getUserInfo() == null) {
                Log.e("FenrofenUtils", "postTokenChange no user info");
                return;
            }
            CameraPlayer.mSearchUrl = FenrofenSmartSdk.apiServer + "/ppstrongs/";
            if (NetUtil.checkNet(SingletonApplication.INSTANCE.getApplicationContext())) {
                FenrofenUser.getInstance().getToken(2, SingletonApplication.INSTANCE.getApplicationContext(), new IGetTokenCallback() {
                    @Override
                    public void onSuccess(String s, int i) {
                        // The token goes into Preference, where setApMode, configureApMode and the
                        // three-argument startSearchDevice read it.
                        Preference.getPreference().setToken(s);
                    }

                    @Override
                    public void onError(int i, String s) {
                        Log.e(this.getClass().getName(), "unable to get token. error = " + s);
                    }
                });
            } else {
                Log.e("FenrofenUtils", "no internet connection");
            }
        }
    }





    /**
     * Starts a search with Wi-Fi mode 0 and the token from Preference. The countdown is fixed at
     * 100 s: 100000 ms, ticking every 1000 ms.
     */
    public void startSearchDevice(boolean isSearchWifi, int productId, int mode) {
        if(BuildConfig.INCLUDE_CAMERA) {
            mUtilSearchDevice = UtilSearchDevice.getInstance(
                    mSsid,
                    mPwd,
                    0,
                    mode,
                    isSearchWifi,
                    this
            );
            mUtilSearchDevice.setToken(Preference.getPreference().getToken());
            mUtilSearchDevice.start(productId);
            mTimeCounter = new TimeCounter(100 * 1000, 1000);
            mTimeCounter.start();
        }
    }


    /**
     * Like the other overload, but it uses the mode from setInfo, a caller-supplied token and a
     * timeout given in seconds.
     */
    public void startSearchDevice(boolean isSearchWifi, int productId, int timeout, int mode, String token) {
        if(BuildConfig.INCLUDE_CAMERA) {
            mUtilSearchDevice = UtilSearchDevice.getInstance(
                    mSsid,
                    mPwd,
                    mWifiMode,
                    mode,
                    isSearchWifi,
                    this
            );
            mUtilSearchDevice.setToken(token);
            mUtilSearchDevice.start(productId);
            // Out-of-range timeouts fall back to the 120 s maximum. For example, 0 or 300 becomes
            // 120, giving a 120000 ms countdown, while 45 stays 45 and gives 45000 ms.
            if (timeout <= 0 || timeout > 120) {
                timeout = 120;
            }
            mTimeCounter = new TimeCounter(timeout * 1000, 1000);
            mTimeCounter.start();
        }
    }


    /**
     * Asks which device the token was provisioned for and whether it holds a license. A reply with
     * an empty deviceId schedules the same query again 3 s later, and this repeats while replies
     * lack one; a non-empty deviceId runs checkRightDevice.
     */
    public void getProvisioningAndLicenseStatus(String token, final RequestListener listener) {
        if(BuildConfig.INCLUDE_CAMERA) {
            initFenrofenSdk();
            // Cleared before the network check, so even an offline call leaves no stale deviceId
            // for checkDeviceStatus to act on.
            mProvisioningTokenInfo.userId = "";
            mProvisioningTokenInfo.deviceId = "";
            mProvisioningTokenInfo.hasValidLicense = false;

            // When offline, the method returns without notifying the listener and without
            // scheduling a retry.
            if (!NetUtil.checkNet(SingletonApplication.INSTANCE.getApplicationContext())) {
                return;
            }

            FenrofenUser.getInstance().getProvisioningAndLicenseStatus(token, this, new IStringResultCallback() {
                @Override
                public void onSuccess(String s) {
                    Log.v(TAG, "getProvisioningAndLicenseStatus onSuccess result:" + s);
                    try {
                        BaseJSONObject jsonObject = new BaseJSONObject(s);
                        BaseJSONObject tokenInfo = jsonObject.optBaseJSONObject("tokenInfo");
                        mProvisioningTokenInfo.token = tokenInfo.optString("token");
                        mProvisioningTokenInfo.userId = tokenInfo.optString("userId");
                        mProvisioningTokenInfo.deviceId = tokenInfo.optString("deviceId");
                        mProvisioningTokenInfo.hasValidLicense = tokenInfo.optBoolean("isLicense");
                        if (TextUtils.isEmpty(mProvisioningTokenInfo.deviceId)) {
                            mHandler.postDelayed(mGetProvisioningAndLicensesRunnable, 3000);
                        } else {
                            checkRightDevice();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // The listener receives the raw reply string even when JSON parsing failed.
                    if (listener != null) {
                        listener.onSuccess(s);
                    }
                }

                @Override
                public void onError(int code, String error) {
                    Log.e(TAG, "getProvisioningAndLicenseStatus onError code:" + code + "; error:" + error);

                    if (listener != null) {
                        listener.onError(code,error);
                    }
                }
            });
        }
    }


    /**
     * Stops discovery and the countdown but, unlike finish, does not call setDeviceWifiStop, and
     * it skips the static stop when no session exists.
     */
    public void stopSearch() {
        if(BuildConfig.INCLUDE_CAMERA) {
            if (mUtilSearchDevice != null) {
                mUtilSearchDevice.stopSearchIPC();
                UtilSearchDevice.stop();
            }
            if (mTimeCounter != null) {
                mTimeCounter.cancel();
            }
        }
    }



    /**
     * Runs on searchHandler when a search finishes. It stops the device Wi-Fi and the IPC search
     * but leaves the countdown and the static stop untouched.
     */
    public void stopDeviceSearch() {
        if(BuildConfig.INCLUDE_CAMERA) {
            if (mUtilSearchDevice != null) {
                mUtilSearchDevice.setDeviceWifiStop();
                mUtilSearchDevice.stopSearchIPC();
            }
        }
    }

    /**
     * Full teardown: it stops the device Wi-Fi and the IPC search, cancels the countdown, and
     * calls the static UtilSearchDevice.stop even when no session exists.
     */
    public void finish() {
        if(BuildConfig.INCLUDE_CAMERA) {
            if (mUtilSearchDevice != null) {
                mUtilSearchDevice.setDeviceWifiStop();
                mUtilSearchDevice.stopSearchIPC();
            }
            if (mTimeCounter != null) {
                mTimeCounter.cancel();
            }
            UtilSearchDevice.stop();
        }
    }

    /**
     * Compares device UUIDs. On a match, the stored entry takes the new add status, so a repeated
     * detection updates the entry instead of adding a second one.
     */
    private boolean IsExists(CameraInfo cameraInfo) {
        if(BuildConfig.INCLUDE_CAMERA) {
            for (int i = 0; i < mCameraInfoList.size(); i++) {
                if (cameraInfo.getDeviceUUID().equals(mCameraInfoList.get(i).getDeviceUUID())) {
                    mCameraInfoList.get(i).setAddStatus(cameraInfo.getAddStatus());
                    return true;
                }
            }
        }
        return false;
    }

    private void checkDeviceStatus(List<CameraInfo> objList, int requestCode) {
        if(BuildConfig.INCLUDE_CAMERA) {
            // Asks the SDK for the add status of the given cameras and merges the results into
            // mCameraInfoList.
            FenrofenUser.getInstance().checkDeviceStatus(objList, requestCode, this, new IDeviceStatusCallback() {
                @Override
                public void onSuccess(ArrayList<CameraInfo> list) {
                    for (int i = 0; i < list.size(); i++) {
                        CameraInfo cameraInfo = list.get(i);
                        if (IsExists(cameraInfo)) {
                            continue;
                        }
                        // Unsupported model types are dropped here and never reach provisioning or
                        // matching.
                        if (FenrofenDescriptor.isSupported(cameraInfo.getTp())) {
                            mCameraInfoList.add(cameraInfo);
                            // Only the first kept camera starts the provisioning query; later
                            // cameras rely on its result or on its retry loop.
                            if (mCameraInfoList.size() == 1) {
                                getProvisioningAndLicenseStatus(mUtilSearchDevice.getToken(), null);
                            }
                            // If provisioning has already named a device, each new camera gets an
                            // immediate match attempt, which covers cameras found after the reply.
                            if (!TextUtils.isEmpty(mProvisioningTokenInfo.deviceId)) {
                                checkRightDevice();
                            }
                        }
                    }
                }

                @Override
                public void onError(int code, String error) {
                    Log.e(TAG, "checkDeviceStatus Error:" + error);
                }
            });
        }
    }

    /**
     * Compares serial numbers, ignoring case, with the provisioned deviceId and skips cameras
     * without one. The first match is wrapped as a device, announced through notifyChange, forced
     * into the scanner, and the loop stops.
     */
    private void checkRightDevice() {
        for (CameraInfo cameraInfo : mCameraInfoList) {
            if (!TextUtils.isEmpty(cameraInfo.getSnNum())) {
                if (cameraInfo.getSnNum().equalsIgnoreCase(mProvisioningTokenInfo.deviceId)) {
                    Device device = new FenrofenDevice(cameraInfo);
                    // Unlicensed devices are still reported, but they are marked with license
                    // value 0.
                    if (!mProvisioningTokenInfo.hasValidLicense) {
                        Log.e(TAG, "Invalid license device:" + device.getUUID());
                        ((FenrofenDevice)device).setValidLicense(0);
                    }
                    device.notifyChange(device);
                    mScanner.onScanForce(device);
                    break;
                }
            }
        }
    }

    /**
     * Finds the camera whose serial number equals the device UUID, ignoring case; if several
     * match, the last one wins. Without a match, only a log line is written and the listener is
     * never called.
     */
    public void addCameraDevice(int requestCode, final Device device, String token, final FenrofenProvisioningListener listener) {
        if(BuildConfig.INCLUDE_CAMERA) {
            int matchingPosition = -1;
            for (int position = 0; position < mCameraInfoList.size(); position++) {
                if (device.getUUID().equalsIgnoreCase(mCameraInfoList.get(position).getSnNum())) {
                    matchingPosition = position;
                }
            }

            final CameraInfo info;
            if (matchingPosition > -1) {
                info = mCameraInfoList.get(matchingPosition);
            } else {
                info = null;
            }

            if (info == null) {
                Log.e(TAG, "addCameraDevice error: no camera info");
            } else {
                FenrofenUser.getInstance().addDevice(info, requestCode, device.modelName, token, this, new IAddDeviceCallback() {
                    @Override
                    public void onSuccess(int code, String message, String deviceId) {
                        // Marks the cached entry as added; the listener then receives the SDK
                        // message string, not the deviceId argument.
                        info.setAddStatus(1);
                        listener.onProvisioningSuccess(message);
                    }

                    @Override
                    public void onError(int code, String error) {
                        Log.e(TAG, "addDevice Error:" + error);
                        listener.onProvisioningError(code, error);
                    }
                });
            }
        }
    }


    /**
     * Returns without calling the listener before SDK init or when no user is logged in. Token
     * type 2 also resets the player's search URL, as postTokenChange does.
     */
    public void getToken(int tokenType, final FenrofenTokenListener listener) {
        if(BuildConfig.INCLUDE_CAMERA) {
            if (FenrofenSmartSdk.getContext() == null) {
                return;
            }
            if (UserRequestManager.getInstance().getUserInfo() == null) {
                Log.e("FenrofenUtils", "getToken no user info");
                return;
            }

            if (tokenType == 2) {
                CameraPlayer.mSearchUrl = FenrofenSmartSdk.apiServer + "/ppstrongs/";
            }

            FenrofenUser.getInstance().getToken(tokenType, this, new IGetTokenCallback() {
                @Override
                public void onError(int code, String error) {
                    listener.onGetTokenError(code, error);
                }

                @Override
                public void onSuccess(String token, int request) {
                    listener.onGetTokenSuccess(token, request);
                }
            });
        }
    }

    /**
     * Only success is forwarded; the callback given to the SDK has no error method.
     */
    public void createQRCode(String ssid, String pwd, String token, final FenrofenCreateQRCodeListener listener) {
        if(BuildConfig.INCLUDE_CAMERA) {
            FenrofenUser.getInstance().createQR(ssid, pwd, token, this, new ICreateQRCallback() {
                @Override
                public void onSuccess(Bitmap bitmap) {
                    listener.onQRCodeCreateSuccess(bitmap);
                }
            });
        }
    }


    /**
     * Called by TimeCounter.onFinish, right after the search-finished message is queued.
     */
    public interface FenrofenSearchTimeoutListener {
        void onSearchTimeout();
    }

    public interface FenrofenCreateQRCodeListener {
        void onQRCodeCreateSuccess(Bitmap qrBitmap);
    }

    public interface FenrofenProvisioningListener {
        void onProvisioningSuccess(String deviceId);

        void onProvisioningError(int code, String error);
    }

    @Override
    public void onCameraSearchDetected(CameraInfo item) {
        if(BuildConfig.INCLUDE_CAMERA) {
            Message message = new Message();
            message.what = HANDLER_MSG_ADD;
            message.obj = item;
            searchHandler.sendMessage(message);
        }
    }

    @Override
    public void onCameraSearchFinished() {
        if(BuildConfig.INCLUDE_CAMERA) {
            Message message = new Message();
            message.what = HANDLER_MSG_FINISH;
            searchHandler.sendMessage(message);
        }
    }

    @Override
    public void onRefreshProgress(int progress) {

    }

    public interface FenrofenTokenListener {
        void onGetTokenSuccess(String token, int requestCode);

        void onGetTokenError(int code, String error);
    }


    /**
     * Countdown for one search: each tick reports the whole seconds left, and the end takes the
     * same path as a search-finished callback.
     */
    private class TimeCounter extends CountDownTimer {
        public TimeCounter(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onTick(long millisUntilFinished) {
            if(BuildConfig.INCLUDE_CAMERA) {
                // Integer division truncates to whole seconds; for example, 45500 ms left gives
                // 45.
                int progress = (int) (millisUntilFinished / 1000);
                onRefreshProgress(progress);
            }
        }

        @Override
        public void onFinish() {
            if(BuildConfig.INCLUDE_CAMERA) {
                onRefreshProgress(0);
                onCameraSearchFinished();
                if (mSearchTimeoutListener != null) {
                    mSearchTimeoutListener.onSearchTimeout();
                }
            }
        }
    }

    /**
     * Written only by getProvisioningAndLicenseStatus; checkRightDevice and checkDeviceStatus read
     * deviceId, and checkRightDevice also reads the license flag.
     */
    private class ProvisioningTokenInfo {
        String token;
        String userId;
        String deviceId;
        boolean hasValidLicense;
    }
}
