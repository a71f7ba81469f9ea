/*
 * Keeps one session account, set by the sign-in methods or by saveUser and cleared by logout or
 * removeUser, and nearly every request first checks it through me(), which fails with the login
 * error while no one is signed in. Requests go through call: the work runs inside the task posted
 * to the main looper and returns a Runnable, so any change to the cloud and the callback's answer
 * both happen in that one task, and a CloudException is turned into onError with its code and
 * message. text passes its value through String.valueOf before onSuccess, and result answers
 * onSuccess with no value. login2 looks up the app user on a new thread and only then posts the
 * sign-in.
 */
package com.fenrofen.sdk;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;

import com.fenrofen.sdk.CameraCloud.Account;
import com.fenrofen.sdk.CameraCloud.Camera;
import com.fenrofen.sdk.CameraCloud.CloudException;
import com.fenrofen.sdk.bean.CameraInfo;
import com.fenrofen.sdk.bean.DeviceAlarmMessage;
import com.fenrofen.sdk.bean.DeviceUpgradeInfo;
import com.fenrofen.sdk.bean.FenrofenDevice;
import com.fenrofen.sdk.bean.IotPropertyInfo;
import com.fenrofen.sdk.bean.MqttInfo;
import com.fenrofen.sdk.bean.MqttIotInfo;
import com.fenrofen.sdk.bean.NVRInfo;
import com.fenrofen.sdk.bean.UserInfo;
import com.fenrofen.sdk.callback.IAddDeviceCallback;
import com.fenrofen.sdk.callback.IAvatarCallback;
import com.fenrofen.sdk.callback.IBindDeviceCallback;
import com.fenrofen.sdk.callback.ICheckDeviceOnlineCallback;
import com.fenrofen.sdk.callback.ICheckNewFirmwareForDevCallback;
import com.fenrofen.sdk.callback.ICloudAlarmMessageTimeCallback;
import com.fenrofen.sdk.callback.ICloudServiceCallback;
import com.fenrofen.sdk.callback.ICreateQRCallback;
import com.fenrofen.sdk.callback.IDealSystemCallback;
import com.fenrofen.sdk.callback.IDevListCallback;
import com.fenrofen.sdk.callback.IDeviceAlarmMessageTimeCallback;
import com.fenrofen.sdk.callback.IDeviceStatusCallback;
import com.fenrofen.sdk.callback.IGetAlarmMessageStatusForDevCallback;
import com.fenrofen.sdk.callback.IGetAlarmMessagesCallback;
import com.fenrofen.sdk.callback.IGetBindDeviceList;
import com.fenrofen.sdk.callback.IGetFriendCallback;
import com.fenrofen.sdk.callback.IGetMusicListCallback;
import com.fenrofen.sdk.callback.IGetSystemMessageCallback;
import com.fenrofen.sdk.callback.IGetTokenCallback;
import com.fenrofen.sdk.callback.IGetTokenCallback2;
import com.fenrofen.sdk.callback.IGetVoiceMailListCallback;
import com.fenrofen.sdk.callback.ILoginCallback;
import com.fenrofen.sdk.callback.ILogoutCallback;
import com.fenrofen.sdk.callback.INVRStatusCallback;
import com.fenrofen.sdk.callback.IOrderInfoCallback;
import com.fenrofen.sdk.callback.IPayCallback;
import com.fenrofen.sdk.callback.IPropertyCallback;
import com.fenrofen.sdk.callback.IPushStatusCallback;
import com.fenrofen.sdk.callback.IQueryDeviceListForFriendCallback;
import com.fenrofen.sdk.callback.IQueryFriendListForDeviceCallback;
import com.fenrofen.sdk.callback.IRegisterCallback;
import com.fenrofen.sdk.callback.IRemoveBindDeviceCallback;
import com.fenrofen.sdk.callback.IRequestDeviceShareCallback;
import com.fenrofen.sdk.callback.IResetPasswordCallback;
import com.fenrofen.sdk.callback.IResultCallback;
import com.fenrofen.sdk.callback.IShareAcceptCallback;
import com.fenrofen.sdk.callback.IShareContactInfoCallback;
import com.fenrofen.sdk.callback.IShareContactListCallback;
import com.fenrofen.sdk.callback.IShareDeviceCallback;
import com.fenrofen.sdk.callback.IShareForDevCallback;
import com.fenrofen.sdk.callback.IStringResultCallback;
import com.fenrofen.sdk.callback.IUploadAudioCallback;
import com.fenrofen.sdk.callback.IUploadVoiceMailCallback;
import com.fenrofen.sdk.callback.IValidateCallback;
import com.fenrofen.sdk.callback.IVisitorMessageCallback;
import com.fenrofen.sdk.common.IotConstants;
import com.fenrofen.sdk.http.callback.FileCallback;
import com.fenrofen.sdk.json.BaseJSONObject;
import com.ppstrong.ppsplayer.BaseDeviceInfo;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Stand-in for the camera SDK's cloud client. Every request is carried out on the in-memory
 * CameraCloud for the logged-in account and answered later on the main thread, as the SDK does
 * through a Handler. Features this cloud does not hold (sign-up and password codes, files and
 * voice mail, music, visitor messages, video recorders, paid cloud storage, binding by another
 * service's user token) are refused with code 1005.
 */
public class UserRequestManager {

    private static UserRequestManager sInstance;

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final CameraCloud mCloud = CameraCloud.get();
    private Account mUser;
    private MqttInfo mMqttInfo = new MqttInfo("");
    private MqttIotInfo mMqttIotInfo = new MqttIotInfo("");

    public static synchronized UserRequestManager getInstance() {
        if (sInstance == null) {
            sInstance = new UserRequestManager();
        }
        return sInstance;
    }

    private interface Work {
        Runnable run() throws CloudException;
    }

    private interface Value {
        Object get() throws CloudException;
    }

    private interface Action {
        void run() throws CloudException;
    }

    private interface ErrorSink {
        void onError(int code, String error);
    }

    /** Runs the request on the cloud later on the main thread, then delivers its answer or error. */
    private void call(ErrorSink error, Work work) {
        mHandler.post(() -> {
            Runnable answer;
            try {
                answer = work.run();
            } catch (CloudException e) {
                error.onError(e.code, e.getMessage());
                return;
            }
            answer.run();
        });
    }

    private void text(IStringResultCallback callback, Value value) {
        call(callback::onError, () -> {
            String result = String.valueOf(value.get());
            return () -> callback.onSuccess(result);
        });
    }

    private void result(IResultCallback callback, Action action) {
        call(callback::onError, () -> {
            action.run();
            return callback::onSuccess;
        });
    }

    private void refuse(ErrorSink error) {
        call(error, () -> {
            throw new CloudException(CameraCloud.ERR_NOT_SERVED, "not served by this camera cloud");
        });
    }

    private Account me() throws CloudException {
        if (mUser == null) {
            throw new CloudException(CameraCloud.ERR_LOGIN, "Please login again");
        }
        return mUser;
    }

    /** Sets IoT properties (key, value pairs) of an owned online camera; answers the changed ones. */
    private void setProps(String deviceId, IStringResultCallback callback, Object... keyValues) {
        text(callback, () -> mCloud.reachable(me(), deviceId).set(keyValues));
    }

    // ---------------------------------------------------------------- session

    public boolean isLogin() {
        return mUser != null;
    }

    public UserInfo getUserInfo() {
        return mUser == null ? null : new UserInfo(mUser.id, mUser.nickName);
    }

    public String getUserModelInfo() {
        return mUser == null ? "" : mCloud.describe(mUser).toString();
    }

    public MqttInfo getMqttInfo() {
        return mMqttInfo;
    }

    public MqttIotInfo getMqttIotInfo() {
        return mMqttIotInfo;
    }

    /** Makes a known account the session user again. */
    public void saveUser(UserInfo user) {
        mUser = user == null ? null : mCloud.account(user.getUserID());
    }

    public void saveMqttIotInfo(MqttIotInfo info) {
        mMqttIotInfo = info == null ? new MqttIotInfo("") : info;
    }

    public void removeUser() {
        mUser = null;
        mMqttInfo = new MqttInfo("");
    }

    private void signIn(String account, String pwd, ILoginCallback callback) {
        call(callback::onError, () -> {
            mUser = mCloud.signIn(account, pwd);
            mMqttInfo = new MqttInfo(CameraCloud.MQTT_BROKER);
            UserInfo user = getUserInfo();
            return () -> callback.onSuccess(user);
        });
    }

    public void login(String account, String pwd, String region, String appVersion, ILoginCallback callback, Object tag) {
        signIn(account, pwd, callback);
    }

    /**
     * Login with the app's account: the third argument is the app's session token, which the cloud
     * checks at the app's cloud; the camera account is that of the user it belongs to.
     */
    public void login2(String countryCode, String phoneCode, String account, String pwd, ILoginCallback callback, Object tag) {
        new Thread(() -> {
            String user = CameraCloud.appUser(account);
            mHandler.post(() -> signIn(user, pwd, callback));
        }).start();
    }

    public void loginOld(String appVersion, String account, String pwd, String pushId, ILoginCallback callback, Object tag) {
        signIn(account, pwd, callback);
    }

    public void loginFromOthers(String account, String pwd, String region, String pushId, String partyType, String thirdPartId,
                                String token, Object tag, ILoginCallback callback) {
        signIn(account, pwd, callback);
    }

    public void loginWithUid(String thirdUid, String code, String appCode, ILoginCallback callback, Object tag) {
        signIn(thirdUid, code, callback);
    }

    public void loginWithUid2(String thirdUid, String code, String appCode, ILoginCallback callback, Object tag) {
        signIn(thirdUid, code, callback);
    }

    public void logout(ILogoutCallback callback, Object tag) {
        call(callback::onError, () -> {
            int userId = me().id;
            mUser = null;
            return () -> callback.onSuccess(userId);
        });
    }

    public void getValidateCode(String account, String region, String type, IValidateCallback callback, Object tag) {
        refuse(callback::onError);
    }

    public void getValidateCode(String account, IValidateCallback callback, Object tag) {
        refuse(callback::onError);
    }

    public void registerAccount(String account, String pwd, String region, String pushId, String appId, String code,
                                IRegisterCallback callback, Object tag) {
        refuse(callback::onError);
    }

    public void registerAccount2(String account, String pwd, String region, String pushId, String appId, String code,
                                 IRegisterCallback callback, Object tag) {
        refuse(callback::onError);
    }

    public void registerAccountOld(String account, String pwd, String region, String pushId, String appId, String type,
                                   IRegisterCallback callback, Object tag) {
        refuse(callback::onError);
    }

    public void resetAccountPassword(String account, String pwd, String region, String code, String appId,
                                     IResetPasswordCallback callback, Object tag) {
        refuse(callback::onError);
    }

    public void resetAccountPassword2(String account, String pwd, String region, String code, String appId,
                                      IResetPasswordCallback callback, Object tag) {
        refuse(callback::onError);
    }

    public void resetAccountPasswordOld(String appId, String account, String pwd, String type, IResetPasswordCallback callback, Object tag) {
        refuse(callback::onError);
    }

    public void renameNickname(String newName, IResultCallback callback, Object tag) {
        result(callback, () -> me().nickName = newName);
    }

    public void uploadUserAvatar(String filePath, IAvatarCallback callback, Object tag) {
        refuse(callback::onError);
    }

    public void postPushToken(int userId, String registerToken, IResultCallback callback, Object tag) {
        result(callback, () -> me().pushToken = registerToken);
    }

    /** A pairing token for the account; the second answer is the seconds it stays valid. */
    public void getToken(int type, IGetTokenCallback callback, Object tag) {
        call(callback::onError, () -> {
            String token = mCloud.issueToken(me());
            int left = mCloud.leftTime(token);
            return () -> callback.onSuccess(token, left);
        });
    }

    public void getToken2(int type, IGetTokenCallback2 callback, Object tag) {
        getToken(type, callback, tag);
    }

    /** Token for the IoT MQTT service, tied to the session. */
    public void getIotToken(Object tag, IStringResultCallback callback) {
        text(callback, () -> me().id + ":" + UUID.randomUUID());
    }

    // ---------------------------------------------------------------- pairing and binding

    /** Pairing code picture: the Wi-Fi name, password and token as JSON, one module per bit. */
    public void createQR(String ssid, String pwd, String token, ICreateQRCallback callback) {
        mHandler.post(() -> {
            byte[] payload = new BaseJSONObject().put("s", ssid).put("p", pwd).put("t", token).toString().getBytes(StandardCharsets.UTF_8);
            int side = (int) Math.ceil(Math.sqrt(payload.length * 8.0)), scale = 4;
            Bitmap bitmap = Bitmap.createBitmap(side * scale, side * scale, Bitmap.Config.ARGB_8888);
            for (int bit = 0; bit < side * side; bit++) {
                boolean set = bit < payload.length * 8 && (payload[bit / 8] & (0x80 >> (bit % 8))) != 0;
                for (int y = 0; y < scale; y++) {
                    for (int x = 0; x < scale; x++) {
                        bitmap.setPixel((bit % side) * scale + x, (bit / side) * scale + y, set ? Color.BLACK : Color.WHITE);
                    }
                }
            }
            callback.onSuccess(bitmap);
        });
    }

    public void checkDeviceStatus(List<CameraInfo> cameras, int userId, IDeviceStatusCallback callback, Object tag) {
        call(callback::onError, () -> {
            ArrayList<CameraInfo> answer = mCloud.checkStatus(me(), cameras);
            return () -> callback.onSuccess(answer);
        });
    }

    /** Answers {"tokenInfo": {token, userId, deviceId, isLicense}}; isLicense is always false here. */
    public void getProvisioningAndLicenseStatus(String token, IStringResultCallback callback, Object tag) {
        text(callback, () -> mCloud.provisioningStatus(token));
    }

    /** Binds the camera to the account under the given name (refused without a licence); answers its serial number and device id. */
    public void addDevice(CameraInfo info, int requestCode, String name, String countryCode, IAddDeviceCallback callback, Object tag) {
        call(callback::onError, () -> {
            Camera camera = mCloud.bind(me(), info, name);
            return () -> callback.onSuccess(CameraCloud.OK, camera.getSnNum(), String.valueOf(camera.deviceId));
        });
    }

    public void addNvrDevice(NVRInfo info, IAddDeviceCallback callback, Object tag) {
        refuse(callback::onError);
    }

    public void checkNvrStatus(List<NVRInfo> list, INVRStatusCallback callback, Object tag) {
        refuse(callback::onError);
    }

    public void getDevList(IDevListCallback callback, Object tag) {
        call(callback::onError, () -> {
            FenrofenDevice devices = new FenrofenDevice();
            for (CameraInfo info : mCloud.cameras(me())) {
                devices.add(info);
            }
            return () -> callback.onSuccess(devices);
        });
    }

    /** Owner: unbinds the camera; account it is shared with: drops the share. */
    public void removeDevice(String deviceId, int userId, IResultCallback callback, Object tag) {
        result(callback, () -> mCloud.unbind(me(), deviceId));
    }

    public void unbindDevice(int userId, List<String> deviceIds, IResultCallback callback, Object tag) {
        result(callback, () -> {
            for (String deviceId : deviceIds) {
                mCloud.unbind(me(), deviceId);
            }
        });
    }

    public void renameDeviceNickname(String deviceId, int userId, String newName, IResultCallback callback, Object tag) {
        result(callback, () -> mCloud.owned(me(), deviceId).name = newName);
    }

    /** {"camerasStatus": [{"id", "status": "online" or "offline"}]} for the ids in "camerasId". */
    public void getCameraWifiOnlineStatus(BaseJSONObject param, IStringResultCallback callback, Object tag) {
        text(callback, () -> {
            JSONArray ids = param.optJSONArray("camerasId");
            JSONArray status = new JSONArray();
            for (int i = 0; ids != null && i < ids.length(); i++) {
                Camera camera = mCloud.visible(me(), ids.optString(i));
                status.put(new BaseJSONObject().put("id", ids.optString(i)).put("status", camera.online ? "online" : "offline"));
            }
            return new BaseJSONObject().put("camerasStatus", status);
        });
    }

    public void getBindDeviceList(String userToken, IGetBindDeviceList callback, Object tag) {
        refuse(callback::onError);
    }

    public void bindDevice(String userToken, String deviceIdCode, IBindDeviceCallback callback, Object tag) {
        refuse(callback::onError);
    }

    public void unBindDevice(String userToken, List<String> deviceIds, IRemoveBindDeviceCallback callback, Object tag) {
        refuse(callback::onError);
    }

    public void checkDeviceOnline(String userToken, ICheckDeviceOnlineCallback callback, Object tag) {
        refuse(callback::onError);
    }

    /** Wakes a sleeping camera: its sleep type goes back to off. */
    public void remoteWakeUp(String deviceId, IResultCallback callback, Object tag) {
        result(callback, () -> mCloud.reachable(me(), deviceId).set(IotConstants.sleepMode, 0));
    }

    // ---------------------------------------------------------------- IoT properties

    public void getIotProperty(String deviceId, Object tag, IPropertyCallback callback) {
        call(callback::onError, () -> {
            JSONObject props = mCloud.visible(me(), deviceId).props();
            IotPropertyInfo info = new IotPropertyInfo(props);
            String text = props.toString();
            return () -> callback.onSuccess(info, text);
        });
    }

    public void getOneIotProperty(String deviceId, String attr, Object tag, IStringResultCallback callback) {
        text(callback, () -> new BaseJSONObject().put(attr, mCloud.visible(me(), deviceId).props().opt(attr)));
    }

    /** Answers the current values of the listed property ids. */
    public void refreshProperty(String deviceId, List<String> properties, Object tag, IStringResultCallback callback) {
        text(callback, () -> {
            Camera camera = mCloud.visible(me(), deviceId);
            if (!camera.isOnline()) {
                throw new CloudException(CameraCloud.ERR_OFFLINE, "The device is offline");
            }
            JSONObject props = camera.props();
            BaseJSONObject answer = new BaseJSONObject();
            for (String key : properties) {
                answer.put(key, props.opt(key));
            }
            return answer;
        });
    }

    public void setCloudUploadEnable(String deviceId, int enable, Object tag, IStringResultCallback callback) {
        setProps(deviceId, callback, IotConstants.cloudUploadEnable, enable);
    }

    public void setLedEnable(String deviceId, int enable, Object tag, IStringResultCallback callback) {
        setProps(deviceId, callback, IotConstants.ledEnable, enable);
    }

    public void setRotateEnable(String deviceId, int enable, Object tag, IStringResultCallback callback) {
        setProps(deviceId, callback, IotConstants.rotateEnable, enable);
    }

    public void setMotionDetEnable(String deviceId, int enable, Object tag, IStringResultCallback callback) {
        setProps(deviceId, callback, IotConstants.motionDetEnable, enable);
    }

    public void setMotionDetSensitivity(String deviceId, int level, Object tag, IStringResultCallback callback) {
        setProps(deviceId, callback, IotConstants.motionDetSensitivity, level);
    }

    public void setMotionDetAndSensitivity(String deviceId, int enable, int level, Object tag, IStringResultCallback callback) {
        setProps(deviceId, callback, IotConstants.motionDetEnable, enable, IotConstants.motionDetSensitivity, level);
    }

    public void setPirDetAndSensitivity(String deviceId, int enable, int level, Object tag, IStringResultCallback callback) {
        setProps(deviceId, callback, IotConstants.pirDetEnable, enable, IotConstants.pirDetSensitivity, level);
    }

    public void setSoundDetEnable(String deviceId, int enable, Object tag, IStringResultCallback callback) {
        setProps(deviceId, callback, IotConstants.soundDetEnable, enable);
    }

    public void setSoundDetSensitivity(String deviceId, int level, Object tag, IStringResultCallback callback) {
        setProps(deviceId, callback, IotConstants.soundDetSensitivity, level);
    }

    public void setSoundDetAndSensitivity(String deviceId, int enable, int level, Object tag, IStringResultCallback callback) {
        setProps(deviceId, callback, IotConstants.soundDetEnable, enable, IotConstants.soundDetSensitivity, level);
    }

    public void setSdRecordType(String deviceId, int type, Object tag, IStringResultCallback callback) {
        setProps(deviceId, callback, IotConstants.sdRecordType, type);
    }

    public void setSdRecordDuration(String deviceId, int duration, Object tag, IStringResultCallback callback) {
        setProps(deviceId, callback, IotConstants.sdRecordDuration, duration);
    }

    public void setSdRecordTypeAndDuration(String deviceId, int type, int duration, Object tag, IStringResultCallback callback) {
        setProps(deviceId, callback, IotConstants.sdRecordType, type, IotConstants.sdRecordDuration, duration);
    }

    public void setDayNightMode(String deviceId, int mode, Object tag, IStringResultCallback callback) {
        setProps(deviceId, callback, IotConstants.dayNightMode, mode);
    }

    public void setH265Enable(String deviceId, int enable, Object tag, IStringResultCallback callback) {
        setProps(deviceId, callback, IotConstants.h265Enable, enable);
    }

    public void setOnvifEnable(String deviceId, int enable, Object tag, IStringResultCallback callback) {
        setProps(deviceId, callback, IotConstants.onvifEnable, enable);
    }

    public void setOnvifPwd(String deviceId, String pwd, Object tag, IStringResultCallback callback) {
        setProps(deviceId, callback, IotConstants.onvifPwd, pwd);
    }

    public void setSpeakVolume(String deviceId, int volume, Object tag, IStringResultCallback callback) {
        setProps(deviceId, callback, IotConstants.speakVolume, volume);
    }

    public void bindWirelessChime(String deviceId, Object tag, IStringResultCallback callback) {
        setProps(deviceId, callback, IotConstants.bindWirelessChime, 1);
    }

    public void unbindWirelessChime(String deviceId, Object tag, IStringResultCallback callback) {
        setProps(deviceId, callback, IotConstants.bindWirelessChime, 0, IotConstants.wirelessChimeEnable, 0);
    }

    public void setWirelessChimeEnable(String deviceId, int enable, Object tag, IStringResultCallback callback) {
        setProps(deviceId, callback, IotConstants.wirelessChimeEnable, enable);
    }

    public void setWirelessChimeVolume(String deviceId, int volume, Object tag, IStringResultCallback callback) {
        setProps(deviceId, callback, IotConstants.wirelessChimeVolume, volume);
    }

    public void setWirelessChimeSelectSong(String deviceId, String song, Object tag, IStringResultCallback callback) {
        setProps(deviceId, callback, IotConstants.wirelessChimeSelectSong, song);
    }

    public void setMechanicalChimeEnable(String deviceId, int enable, Object tag, IStringResultCallback callback) {
        setProps(deviceId, callback, IotConstants.mechanicalChimeEnable, enable);
    }

    public void setHumanTrackEnable(String deviceId, int enable, Object tag, IStringResultCallback callback) {
        setProps(deviceId, callback, IotConstants.humanTrackEnable, enable);
    }

    public void setHumanDetEnable(String deviceId, int enable, Object tag, IStringResultCallback callback) {
        setProps(deviceId, callback, IotConstants.humanDetEnable, enable);
    }

    public void setHumanFrameEnable(String deviceId, int enable, Object tag, IStringResultCallback callback) {
        setProps(deviceId, callback, IotConstants.humanFrameEnable, enable);
    }

    public void setCryDetEnable(String deviceId, int enable, Object tag, IStringResultCallback callback) {
        setProps(deviceId, callback, IotConstants.cryDetEnable, enable);
    }

    /** Sleep type as its index: 0 off, 1 on, 2 time, 3 geographic. */
    public void setSleepMode(String deviceId, int mode, Object tag, IStringResultCallback callback) {
        if (mode < 0 || mode > 3) {
            call(callback::onError, () -> {
                throw new CloudException(CameraCloud.ERR_PARAMETER, "The parameter is null");
            });
            return;
        }
        setProps(deviceId, callback, IotConstants.sleepMode, mode);
    }

    /** Sleep periods as a JSON array, see SleepTimeInfo. */
    public void setSleepTimeList(String deviceId, String list, Object tag, IStringResultCallback callback) {
        text(callback, () -> {
            try {
                new JSONArray(list);
            } catch (JSONException e) {
                throw new CloudException(CameraCloud.ERR_PARAMETER, "The parameter is null");
            }
            return mCloud.reachable(me(), deviceId).set(IotConstants.sleepTimeList, list);
        });
    }

    public void setAlarmPlanList(String deviceId, String list, Object tag, IStringResultCallback callback) {
        setProps(deviceId, callback, IotConstants.alarmPlanList, list);
    }

    public void setVoiceBellCallWaitingTime(String deviceId, int timeout, Object tag, IStringResultCallback callback) {
        setProps(deviceId, callback, IotConstants.voiceBellCallWaitingTime, timeout);
    }

    public void setVoiceBellMaxMessageTime(String deviceId, int maxTime, Object tag, IStringResultCallback callback) {
        setProps(deviceId, callback, IotConstants.voiceBellMaxMessageTime, maxTime);
    }

    /** Starts formatting the camera's card; the progress is read through the player. */
    public void formatSdcard(String deviceId, Object tag, IStringResultCallback callback) {
        text(callback, () -> {
            Camera camera = mCloud.reachable(me(), deviceId);
            camera.format();
            return new BaseJSONObject().put(IotConstants.sdStatus, 3);
        });
    }

    /** url is {"url", "version"}; the camera installs the firmware published at "url", see CameraCloud.upgrade. */
    public void upgradeFirmware(String deviceId, String url, Object tag, IStringResultCallback callback) {
        text(callback, () -> {
            JSONObject order;
            try {
                order = new JSONObject(url);
            } catch (JSONException e) {
                throw new CloudException(CameraCloud.ERR_PARAMETER, "The parameter is null");
            }
            return mCloud.upgrade(me(), deviceId, order.optString("url"));
        });
    }

    /** Pan and tilt speeds; refused for a camera without pan and tilt. */
    public void startPTZ(String deviceId, int x, int y, int z, Object tag, IStringResultCallback callback) {
        text(callback, () -> {
            Camera camera = mCloud.reachable(me(), deviceId);
            if (!camera.hasPtz()) {
                throw new CloudException(CameraCloud.ERR_NO_PERMISSION, "You do not have permission");
            }
            camera.setPtz(x, y);
            return new BaseJSONObject().put(IotConstants.startPTZ, new BaseJSONObject().put("x", x).put("y", y).put("z", z));
        });
    }

    public void stopPTZ(String deviceId, Object tag, IStringResultCallback callback) {
        text(callback, () -> {
            mCloud.reachable(me(), deviceId).setPtz(0, 0);
            return new BaseJSONObject().put(IotConstants.stopPTZ, 1);
        });
    }

    public void getDeviceShadow(String deviceId, String shadowName, IStringResultCallback callback, Object tag) {
        text(callback, () -> {
            JSONObject shadow = mCloud.visible(me(), deviceId).shadows.get(shadowName);
            return shadow == null ? new BaseJSONObject() : shadow;
        });
    }

    /** Keeps the desired state of a named shadow, merged into what was there. */
    public void setDeviceShadowDesired(String deviceId, String shadowName, BaseJSONObject param, IStringResultCallback callback, Object tag) {
        text(callback, () -> {
            Camera camera = mCloud.owned(me(), deviceId);
            BaseJSONObject shadow = new BaseJSONObject();
            JSONObject old = camera.shadows.get(shadowName);
            JSONObject desired = old == null ? new BaseJSONObject() : old.optJSONObject("desired");
            for (java.util.Iterator<String> it = param.keys(); it.hasNext(); ) {
                String key = it.next();
                try {
                    desired.put(key, param.get(key));
                } catch (JSONException e) {
                    throw new CloudException(CameraCloud.ERR_PARAMETER, "The parameter is null");
                }
            }
            shadow.put("desired", desired);
            camera.shadows.put(shadowName, shadow);
            return shadow;
        });
    }

    // ---------------------------------------------------------------- firmware

    /** firmwareCode's part after the last "-" is the installed version; tp names the product. */
    public void checkNewFirmwareForDev(String firmwareCode, String tp, String language, ICheckNewFirmwareForDevCallback callback, Object tag) {
        call(callback::onError, () -> {
            me();
            JSONObject offer = mCloud.checkFirmware(firmwareCode, tp);
            DeviceUpgradeInfo info = new DeviceUpgradeInfo(offer.optString("devUrl"), offer.optString("serVersion"), offer.optString("versionDesc"));
            String text = offer.toString();
            return () -> callback.onSuccess(info, text);
        });
    }

    // ---------------------------------------------------------------- alarms and messages

    public void getAlarmMessagesForDev(long deviceId, IGetAlarmMessagesCallback callback, Object tag) {
        call(callback::onError, () -> {
            String id = String.valueOf(deviceId);
            List<DeviceAlarmMessage> messages = mCloud.alarms(me(), id);
            CameraInfo camera = mCloud.describe(mCloud.visible(me(), id), me());
            boolean unread = false;
            for (DeviceAlarmMessage message : messages) {
                unread |= !message.isRead();
            }
            boolean anyUnread = unread;
            return () -> callback.onSuccess(messages, camera, anyUnread);
        });
    }

    /** [{"deviceID", "unread"}] for every camera of the account. */
    public void getAlarmMessageStatusForDev(IGetAlarmMessageStatusForDevCallback callback, Object tag) {
        text(callback, () -> {
            JSONArray list = new JSONArray();
            for (CameraInfo info : mCloud.cameras(me())) {
                int unread = 0;
                for (DeviceAlarmMessage message : mCloud.alarms(me(), info.getDeviceID())) {
                    unread += message.isRead() ? 0 : 1;
                }
                list.put(new BaseJSONObject().put("deviceID", info.getDeviceID()).put("unread", unread));
            }
            return list;
        });
    }

    public void markDevicesAlarmMessage(long deviceId, IResultCallback callback, Object tag) {
        result(callback, () -> mCloud.markRead(me(), String.valueOf(deviceId)));
    }

    public void deleteDevicesAlarmMessage(List<Long> messageIds, IResultCallback callback, Object tag) {
        result(callback, () -> mCloud.deleteMessages(me(), messageIds));
    }

    /** Deletes the account's system messages and alarms with these ids. */
    public void deleteSystemMessage(List<Long> messageIds, String typeIds, IResultCallback callback, Object tag) {
        result(callback, () -> mCloud.deleteMessages(me(), messageIds));
    }

    /** Alarm times (HH:mm:ss) of a camera on a day given as yyyyMMdd. */
    public void getDeviceAlarmMessageTimeForDate(String deviceId, String day, IDeviceAlarmMessageTimeCallback callback, Object tag) {
        text(callback, () -> {
            JSONArray times = new JSONArray();
            for (DeviceAlarmMessage message : mCloud.alarms(me(), deviceId)) {
                String date = message.getCreateDate();
                if (date.replace("-", "").startsWith(day)) {
                    times.put(date.substring(date.indexOf(' ') + 1));
                }
            }
            return times;
        });
    }

    public void getCloudAlarmMessageTimeForDate(String deviceId, String day, String timeZone, ICloudAlarmMessageTimeCallback callback, Object tag) {
        refuse(callback::onError);
    }

    /** Turns the alarm push of a camera off (status 0) or on for the account. */
    public void closeDeviceAlarmPush(String deviceId, int status, IPushStatusCallback callback, Object tag) {
        result(callback, () -> {
            Camera camera = mCloud.visible(me(), deviceId);
            if (status == 0) {
                camera.pushOff.add(me().id);
            } else {
                camera.pushOff.remove(me().id);
            }
        });
    }

    public void getSystemMessage(IGetSystemMessageCallback callback, Object tag) {
        text(callback, () -> mCloud.systemMessages(me()));
    }

    // ---------------------------------------------------------------- friends and sharing

    public void getFriendList(IGetFriendCallback callback, Object tag) {
        text(callback, () -> mCloud.friends(me()));
    }

    /** Sends a friend request; the other account answers it with agreeFriend or refuseFriend. */
    public void addFriend(String account, IResultCallback callback, Object tag) {
        result(callback, () -> mCloud.requestFriend(me(), account));
    }

    public void deleteFriend(String account, IResultCallback callback, Object tag) {
        result(callback, () -> mCloud.deleteFriend(me(), account));
    }

    public void renameFriendMark(String account, String mark, IResultCallback callback, Object tag) {
        result(callback, () -> mCloud.renameFriend(me(), account, mark));
    }

    public void dealFriend(long userId, long friendId, boolean agree, IDealSystemCallback callback, Object tag) {
        result(callback, () -> mCloud.dealFriend(me(), friendId, agree));
    }

    public void queryDeviceListForFriend(int friendId, String account, IQueryDeviceListForFriendCallback callback, Object tag) {
        text(callback, () -> mCloud.sharedWith(me(), account));
    }

    public void queryFriendListForDevice(int userId, String deviceId, IQueryFriendListForDeviceCallback callback, Object tag) {
        text(callback, () -> mCloud.shareList(me(), deviceId));
    }

    public void addShareUserForDev(int friendId, String deviceId, String countryCode, String account, IShareForDevCallback callback, Object tag) {
        result(callback, () -> mCloud.share(me(), deviceId, account));
    }

    public void removeShareUserForDev(int friendId, String deviceId, String countryCode, String account, IShareForDevCallback callback, Object tag) {
        result(callback, () -> mCloud.unshare(me(), deviceId, account));
    }

    /** json lists the device ids to share with the account friend. */
    public void shareDevice(Object tag, String json, String friend, IResultCallback callback) {
        result(callback, () -> {
            try {
                JSONArray ids = new JSONArray(json);
                for (int i = 0; i < ids.length(); i++) {
                    mCloud.share(me(), ids.getString(i), friend);
                }
            } catch (JSONException e) {
                throw new CloudException(CameraCloud.ERR_PARAMETER, "The parameter is null");
            }
        });
    }

    public void cancelShare(Object tag, String account, String deviceId, IResultCallback callback) {
        result(callback, () -> mCloud.unshare(me(), deviceId, account));
    }

    /** Accounts one of my cameras is shared with. */
    public void getShareList(Object tag, String deviceId, IShareContactListCallback callback) {
        text(callback, () -> mCloud.shareList(me(), deviceId));
    }

    /** My cameras that I share. */
    public void getShareDeviceList(Object tag, IShareDeviceCallback callback) {
        text(callback, () -> mCloud.shares(me(), true));
    }

    /** Cameras shared with me. */
    public void getShareAcceptList(Object tag, IShareAcceptCallback callback) {
        text(callback, () -> mCloud.shares(me(), false));
    }

    /** Drops a camera shared with me (shareId is its device id). */
    public void deleteShareAccept(Object tag, String shareId, IResultCallback callback) {
        result(callback, () -> {
            if (mCloud.visible(me(), shareId).ownerId == me().id) {
                throw new CloudException(CameraCloud.ERR_PARAMETER, "The parameter is null");
            }
            mCloud.unbind(me(), shareId);
        });
    }

    /** Accounts I shared with before, whose name contains the search text. */
    public void getShareContactList(Object tag, String search, IShareContactListCallback callback) {
        text(callback, () -> mCloud.shareContacts(me(), search));
    }

    public void deleteHistoricalContact(Object tag, String account, String deviceId, IResultCallback callback) {
        result(callback, () -> mCloud.forgetShareContact(me(), account));
    }

    public void searchShareContactInfo(Object tag, String countryCode, String account, IShareContactInfoCallback callback) {
        text(callback, () -> {
            me();
            return mCloud.searchAccount(account);
        });
    }

    /** Asks the owner of a camera found on the local network to share it. */
    public void requestDeviceShare(BaseDeviceInfo info, IRequestDeviceShareCallback callback, Object tag) {
        result(callback, () -> mCloud.requestShare(me(), info.getSnNum()));
    }

    /** The camera's owner (ownerId, the caller) answers the share request of requester for deviceId. */
    public void dealShareDevice(long requester, long ownerId, long deviceId, boolean agree, IDealSystemCallback callback, Object tag) {
        result(callback, () -> mCloud.dealShare(me(), requester, deviceId, agree));
    }

    /** Accepts the share request with system message id userShareId. */
    public void dealShareMessage(Object tag, long userShareId, String shareId, IResultCallback callback) {
        result(callback, () -> {
            JSONArray messages = mCloud.systemMessages(me());
            for (int i = 0; i < messages.length(); i++) {
                JSONObject message = messages.optJSONObject(i);
                if (message.optLong("msgID") == userShareId && message.optInt("msgType") == CameraCloud.MSG_SHARE_REQUEST) {
                    mCloud.dealShare(me(), message.optLong("userID"), message.optLong("deviceID"), true);
                    return;
                }
            }
            throw new CloudException(CameraCloud.ERR_NOT_EXIST, "Data is not exist");
        });
    }

    // ---------------------------------------------------------------- bells

    /** Answers a bell call; the call stays open until hung up. */
    public void postAnswerBell(String deviceId, String notifyCallId, IStringResultCallback callback, Object tag) {
        text(callback, () -> {
            Camera camera = mCloud.visible(me(), deviceId);
            if (camera.bellCall != null) {
                throw new CloudException(CameraCloud.ERR_DEVICE_EXISTS, "Device is already exist");
            }
            camera.bellCall = notifyCallId;
            return new BaseJSONObject().put("deviceID", deviceId).put("notifyCallId", notifyCallId);
        });
    }

    public void postHangUpBell(String deviceId, IResultCallback callback, Object tag) {
        result(callback, () -> mCloud.visible(me(), deviceId).bellCall = null);
    }

    /** Keeps an answered call alive; ignored when the account cannot see the camera. */
    public void postSendBellHeartBeat(String deviceId, Object tag) {
        mHandler.post(() -> {
            try {
                mCloud.visible(me(), deviceId).bellHeartBeat = System.currentTimeMillis();
            } catch (CloudException e) {
                e.printStackTrace();
            }
        });
    }

    // ---------------------------------------------------------------- not served

    public void uploadAudioWord(String deviceId, String deviceType, List<File> files, IUploadAudioCallback callback, Object tag) {
        refuse(callback::onError);
    }

    public void uploadVoiceMail(String deviceId, String deviceType, List<File> files, IUploadVoiceMailCallback callback, Object tag) {
        refuse(callback::onError);
    }

    public void downloadFile(String fileName, String bucket, String fileDir, FileCallback callback, Object tag) {
        refuse(callback::onError);
    }

    public void deleteAudioWord(String audioId, IResultCallback callback, Object tag) {
        refuse(callback::onError);
    }

    public void deleteVoiceMail(String deviceId, String audioId, IResultCallback callback, Object tag) {
        refuse(callback::onError);
    }

    public void getVoiceMailList(String deviceType, Object tag, IGetVoiceMailListCallback callback) {
        refuse(callback::onError);
    }

    public void sendVoiceMail(String deviceType, String audioId, Object tag, IResultCallback callback) {
        refuse(callback::onError);
    }

    public void getMusicList(IGetMusicListCallback callback, Object tag) {
        refuse(callback::onError);
    }

    public void requestVisitorMessage(String deviceId, int pageIndex, IVisitorMessageCallback callback, Object tag) {
        refuse(callback::onError);
    }

    public void deleteVisitorMessage(String messageId, IResultCallback callback, Object tag) {
        refuse(callback::onError);
    }

    public void deleteAllVisitorMsg(String deviceType, IResultCallback callback, Object tag) {
        refuse(callback::onError);
    }

    public void updateMsgStatus(String messageId, IResultCallback callback, Object tag) {
        refuse(callback::onError);
    }

    public void getOssToken(String deviceType, IStringResultCallback callback, Object tag) {
        refuse(callback::onError);
    }

    public void getIntercomOssToken(String deviceType, IStringResultCallback callback, Object tag) {
        refuse(callback::onError);
    }

    public void getCloudServiceInfo(String deviceId, ICloudServiceCallback callback, Object tag) {
        refuse(callback::onError);
    }

    public void freeTrialCloudService(String deviceId, IResultCallback callback, Object tag) {
        refuse(callback::onError);
    }

    public void getOrderInfo(String orderId, IOrderInfoCallback callback, Object tag) {
        refuse(callback::onError);
    }

    public void postPayOrder(String invoiceId, String payDays, String deviceSn, String country, String payType, String payWay,
                             String kind, String order, IPayCallback callback, Object tag) {
        refuse(callback::onError);
    }

    public void getPayPalToken(IStringResultCallback callback, Object tag) {
        refuse(callback::onError);
    }

    public void requestActive(String active, String delay, IResultCallback callback, Object tag) {
        refuse(callback::onError);
    }
}
