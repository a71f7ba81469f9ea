package com.fenrofen.sdk;

import android.app.Application;

import com.fenrofen.sdk.bean.CameraInfo;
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
import com.fenrofen.sdk.http.callback.FileCallback;
import com.fenrofen.sdk.json.BaseJSONObject;
import com.fenrofen.sdk.mqtt.MqttMangerUtils;
import com.fenrofen.sdk.utils.SdkUtils;
import com.ppstrong.ppsplayer.BaseDeviceInfo;

import java.io.File;
import java.util.List;

/**
 * Function: 对外暴露的摄像机相关接口类，用来调用UserRequestManager中的方法,
 * 该类为单例类，权限为所有调用MeariSdk相关接口之后。
 *
 */
public class FenrofenUser {

    /**
     * The single shared instance. Only getInstance assigns it, and nothing in this class clears
     * it, so it lives as long as the class stays loaded.
     */
    private static FenrofenUser mInstance;

    /**
     * The method is synchronized so that two threads making the first call at the same moment
     * cannot each create an instance. The instance is built on first use, and every later call
     * returns that same object.
     */
    public static synchronized FenrofenUser getInstance() {
        if (mInstance == null) {
            mInstance = new FenrofenUser();
        }
        return mInstance;
    }


    /**
     * 获取app的versionName
     *
     * @return
     */
    public String getAppVersionName() {
        // The context comes from FenrofenSdk, not FenrofenSmartSdk, and unlike the request methods below
        // there is no null-context guard.
        return SdkUtils.getAppVersionName(FenrofenSdk.getInstance().getContext());
    }

    /**
     * 获取app的versionCode
     *
     * @return
     */
    public String getAppVersionCode() {
        // Same context source as getAppVersionName, and also unguarded.
        return SdkUtils.getAppVersionCode(FenrofenSdk.getInstance().getContext());
    }

    /**
     * p代表平板 a代表手机
     *
     * @return
     */
    public String getPhoneType() {
        // Returns "p" for a tablet. Any device not reported as a pad counts as a phone and gets
        // "a".
        if (SdkUtils.isPad(FenrofenSdk.getInstance().getContext())) {
            return "p";
        }
        return "a";
    }

    /**
     * 判断用户是否登陆,建议在onResume方法里或者在Activity的onCreate方法里进行判断
     *
     * @return true：处于已登陆状态
     */
    public boolean isLogin() {
        // Without an SDK context this reports "not logged in" and never reaches
        // UserRequestManager.
        if (FenrofenSmartSdk.getContext() == null) return false;
        return UserRequestManager.getInstance().isLogin();
    }

    /**
     * 获取缓存用户信息
     *
     * @return
     */
    public UserInfo getUserInfo() {
        // Returns null until the SDK has a context, so callers must handle null.
        if (FenrofenSmartSdk.getContext() == null) return null;
        return UserRequestManager.getInstance().getUserInfo();
    }

    /**
     * MQTT:参数请求 获取接口(登录成功后立即调用)
     *
     * @return
     */
    public MqttInfo getMqttInfo() {
        // Null until the SDK has a context. After that, the value is whatever UserRequestManager
        // has stored.
        if (FenrofenSmartSdk.getContext() == null) return null;
        return UserRequestManager.getInstance().getMqttInfo();
    }

    /**
     * IOT MQTT 服务器
     *
     * @return
     */
    public MqttIotInfo getMqttIotInfo() {
        // Null until the SDK has a context.
        if (FenrofenSmartSdk.getContext() == null) return null;
        return UserRequestManager.getInstance().getMqttIotInfo();
    }

    /**
     * 删除mqtt保存的用户信息
     */
    public void removeUser() {
        if (FenrofenSmartSdk.getContext() == null) return;
        // Removing the stored user does not disconnect MQTT. disConnectMqttService does that
        // separately.
        UserRequestManager.getInstance().removeUser();
    }

    /**
     * 连接mqtt 服务器
     *
     * @param application
     */
    public void connectMqttServer(Application application) {
        // Returns silently when the SDK has no context. Nothing is connected and no error is
        // raised.
        if (FenrofenSmartSdk.getContext() == null) return;
        int loginType = FenrofenSdk.getInstance().getLoginType();
        // loginType picks how MQTT connects. With 0, the user info is used alone. With 1, the
        // stored MqttInfo is also needed. With 2, the stored MqttIotInfo is needed and the IoT
        // connect path is used. Any other value leaves the connection as it is.
        if (loginType == 0) {
            // A user ID of 0 means no logged-in user is cached, so there is nothing to connect as.
            // The connection check makes repeated calls harmless: a live connection is never
            // replaced, and a missing or dropped one is rebuilt.
            if (FenrofenUser.getInstance().getUserInfo().getUserID() != 0 &&
                    (MqttMangerUtils.getInstance().getConnection() == null || !MqttMangerUtils.getInstance().getConnection().isConnected())) {
                // This login type passes null as the MqttInfo, so only the cached user info
                // reaches the manager.
                MqttMangerUtils.getInstance().addConnect(FenrofenUser.getInstance().getUserInfo(), null, application);
            }
        } else if (loginType == 1) {
            // Read once, so the host check and the connect call below work from the same object.
            MqttInfo mqttInfo = FenrofenUser.getInstance().getMqttInfo();
            // An empty hostname means no server parameters are available yet, so the connect is
            // skipped instead of being aimed at a blank host. The user-ID rule and the connection
            // rule are the same as in the branch above.
            if (FenrofenUser.getInstance().getUserInfo().getUserID() != 0 && !mqttInfo.getHostname().equals("") &&
                    (MqttMangerUtils.getInstance().getConnection() == null || !MqttMangerUtils.getInstance().getConnection().isConnected())) {
                MqttMangerUtils.getInstance().addConnect(FenrofenUser.getInstance().getUserInfo(), mqttInfo, application);
            }
        } else if (loginType == 2) {
            // Read once, so the host check and addConnectIot below see the same object.
            MqttIotInfo mqttIotInfo = FenrofenUser.getInstance().getMqttIotInfo();
            // An empty IoT host means nothing is stored for this login type yet, so no connection
            // is attempted.
            if (FenrofenUser.getInstance().getUserInfo().getUserID() != 0 && !mqttIotInfo.getHost().equals("") &&
                    (MqttMangerUtils.getInstance().getConnection() == null || !MqttMangerUtils.getInstance().getConnection().isConnected())) {
                // IoT logins go through addConnectIot instead of addConnect. They pass the IoT
                // server info, not MqttInfo.
                MqttMangerUtils.getInstance().addConnectIot(FenrofenUser.getInstance().getUserInfo(), mqttIotInfo, application);
            }
        }
    }

    /**
     * 断开mqtt 服务器
     */
    public void disConnectMqttService() {
        // Does nothing when the SDK has no context.
        if (FenrofenSmartSdk.getContext() == null) return;
        // Checked first so that disConnectService is only reached with a live connection. A second
        // call in a row does nothing.
        if (MqttMangerUtils.getInstance().isConnected()) {
            MqttMangerUtils.getInstance().disConnectService();
        }
    }


    /**
     * 使用账号密码登录服务器
     *
     * @param account    邮箱或手机号
     * @param pwd        密码
     * @param region     国家区号
     * @param appVersion app版本
     * @param tag        回调标示
     * @param callback   结果回调
     */
    public void login(String account, String pwd, String region, String appVersion, Object tag, ILoginCallback callback) {
        // This is the rule for every request method in this class. If the SDK has no context yet,
        // the call returns without sending anything and the callback is never invoked, so the
        // caller gets no result at all. When forwarding, callback and tag swap places.
        if (FenrofenSmartSdk.getContext() == null) return;
        UserRequestManager.getInstance().login(account, pwd, region, appVersion, callback, tag);
    }

    /**
     * 使用账号密码登录服务器
     *
     * @param account    邮箱或手机号
     * @param pwd        密码
     * @param region     国家区号
     * @param appVersion app版本
     * @param tag        回调标示
     * @param callback   结果回调
     */
    public void login2(String account, String pwd, String region, String appVersion, Object tag, ILoginCallback callback) {
        if (FenrofenSmartSdk.getContext() == null) return;
        // Same guard and argument order as login; only the manager entry point differs.
        UserRequestManager.getInstance().login2(account, pwd, region, appVersion, callback, tag);
    }

    /**
     * 使用账号密码登录（旧接口）
     *
     * @param appVersion
     * @param account    用户账号
     * @param pwd        用户密码
     * @param pushId
     * @param tag
     * @param callback
     */
    @Deprecated
    public void loginOld(String appVersion, String account, String pwd, String pushId, Object tag, ILoginCallback callback) {
        if (FenrofenSmartSdk.getContext() == null) return;
        // Deprecated path. It takes a push ID instead of a region, and forwards in the manager's
        // order with the callback before the tag.
        UserRequestManager.getInstance().loginOld(appVersion, account, pwd, pushId, callback, tag);
    }

    /**
     * 使用第三方登录
     *
     * @param account     邮箱或手机号
     * @param pwd         密码
     * @param region      地区
     * @param pushId      推送id
     * @param partyType   平台代表码
     * @param thirdPartId 平台id
     * @param token       用户token
     * @param tag
     * @param callback    结果回调
     */
    public void loginFromOthers(String account, String pwd, String region, String pushId, String partyType, String thirdPartId, String token, Object tag, ILoginCallback callback) {
        if (FenrofenSmartSdk.getContext() == null) return;
        // Unlike most forwards here, the tag stays before the callback, matching this method's own
        // parameter order.
        UserRequestManager.getInstance().loginFromOthers(account, pwd, region, pushId, partyType, thirdPartId, token, tag, callback);
    }

    /**
     * 获取验证码
     *
     * @param account  用户账号
     * @param region   国家地区
     * @param type     验证码类型
     * @param tag
     * @param callback 结果回调
     */
    public void getValidateCode(String account, String region, String type, Object tag, IValidateCallback callback) {
        if (FenrofenSmartSdk.getContext() == null) return;
        // region and type go with the account. The deprecated overload below sends the account
        // alone.
        UserRequestManager.getInstance().getValidateCode(account, region, type, callback, tag);
    }

    /**
     * 获取验证码
     *
     * @param account
     * @param tag
     * @param callback 结果回调
     */
    @Deprecated
    public void getValidateCode(String account, Object tag, IValidateCallback callback) {
        if (FenrofenSmartSdk.getContext() == null) return;
        // Deprecated overload. The manager receives only the account, callback and tag.
        UserRequestManager.getInstance().getValidateCode(account, callback, tag);
    }

    /**
     * 注册账户
     *
     * @param account  用户账号
     * @param pwd      用户密码
     * @param region   用户国家区号
     * @param pushId   推送id
     * @param appId    app的id
     * @param code     验证码
     * @param tag
     * @param callback 结果回调
     */
    public void registerAccount(String account, String pwd, String region, String pushId, String appId, String code, Object tag, IRegisterCallback callback) {
        if (FenrofenSmartSdk.getContext() == null) return;
        // The code argument is the verification code obtained through getValidateCode.
        UserRequestManager.getInstance().registerAccount(account, pwd, region, pushId, appId, code, callback, tag);
    }

    /**
     * 注册账户
     *
     * @param account  用户账号
     * @param pwd      用户密码
     * @param region   地区
     * @param pushId   推送id
     * @param appId    app的id
     * @param code     验证码
     * @param tag
     * @param callback
     */
    public void registerAccount2(String account, String pwd, String region, String pushId, String appId, String code, Object tag, IRegisterCallback callback) {
        if (FenrofenSmartSdk.getContext() == null) return;
        // Same arguments as registerAccount, forwarded to a different manager entry point.
        UserRequestManager.getInstance().registerAccount2(account, pwd, region, pushId, appId, code, callback, tag);
    }

    /**
     * 注册账号
     *
     * @param account
     * @param pwd
     * @param appId
     * @param tag
     * @param callback
     */
    @Deprecated
    public void registerAccountOld(String account, String pwd, String region, String pushId, String appId, String type, Object tag, IRegisterCallback callback) {
        if (FenrofenSmartSdk.getContext() == null) return;
        // Deprecated. The sixth argument is a type here, where the newer methods take a
        // verification code.
        UserRequestManager.getInstance().registerAccountOld(account, pwd, region, pushId, appId, type, callback, tag);
    }

    /**
     * 重置密码
     *
     * @param account  用户账号
     * @param pwd      用户密码
     * @param region   地区
     * @param code     验证码
     * @param appId
     * @param tag
     * @param callback 结果回调
     */
    public void resetAccountPassword(String account, String pwd, String region, String code, String appId, Object tag, IResetPasswordCallback callback) {
        if (FenrofenSmartSdk.getContext() == null) return;
        // code is the verification code; the new password is sent together with it in one request.
        UserRequestManager.getInstance().resetAccountPassword(account, pwd, region, code, appId, callback, tag);
    }

    /**
     * 重置密码
     *
     * @param account  用户账号
     * @param pwd      用户密码
     * @param region   地区
     * @param code     验证码
     * @param appId
     * @param tag
     * @param callback
     */
    public void resetAccountPassword2(String account, String pwd, String region, String code, String appId, Object tag, IResetPasswordCallback callback) {
        if (FenrofenSmartSdk.getContext() == null) return;
        // Same arguments as resetAccountPassword, forwarded to a different manager entry point.
        UserRequestManager.getInstance().resetAccountPassword2(account, pwd, region, code, appId, callback, tag);
    }

    /**
     * 重置密码
     *
     * @param appId
     * @param account
     * @param pwd
     * @param tag
     * @param callback
     */
    @Deprecated
    public void resetAccountPasswordOld(String appId, String account, String pwd, String type, Object tag, IResetPasswordCallback callback) {
        if (FenrofenSmartSdk.getContext() == null) return;
        // Deprecated. appId comes first and type replaces the verification code.
        UserRequestManager.getInstance().resetAccountPasswordOld(appId, account, pwd, type, callback, tag);
    }

    /**
     * 获取多设备列表
     *
     * @param tag
     * @param callback
     */
    public void getDevList(Object tag, IDevListCallback callback) {
        if (FenrofenSmartSdk.getContext() == null) return;
        UserRequestManager.getInstance().getDevList(callback, tag);
    }

    /**
     * 退出登陆
     *
     * @param tag
     * @param callback
     */
    public void logout(Object tag, ILogoutCallback callback) {
        if (FenrofenSmartSdk.getContext() == null) return;
        // Logging out does not disconnect MQTT here; disConnectMqttService is a separate call.
        UserRequestManager.getInstance().logout(callback, tag);
    }

    /**
     * 重命名昵称
     *
     * @param newName
     * @param tag
     * @param callback
     */
    public void renameNickname(String newName, Object tag, IResultCallback callback) {
        if (FenrofenSmartSdk.getContext() == null) return;
        UserRequestManager.getInstance().renameNickname(newName, callback, tag);
    }

    /**
     * 上传用户头像
     *
     * @param filPath  头像路径
     * @param tag
     * @param callback
     */
    public void uploadUserAvatar(String filPath, Object tag, IAvatarCallback callback) {
        if (FenrofenSmartSdk.getContext() == null) return;
        // The path is passed as a string. Whether the file exists is not checked in this class.
        UserRequestManager.getInstance().uploadUserAvatar(filPath, callback, tag);
    }

    /**
     * 分享处-联系人列表
     *
     * @param tag
     * @param callback
     */
    public void getFriendList(Object tag, IGetFriendCallback callback) {
        if (FenrofenSmartSdk.getContext() == null) return;
        UserRequestManager.getInstance().getFriendList(callback, tag);
    }

    /**
     * 添加联系人
     *
     * @param friendAccount 朋友的账号
     * @param tag
     * @param callback
     */
    public void addFriend(String friendAccount, Object tag, IResultCallback callback) {
        if (FenrofenSmartSdk.getContext() == null) return;
        UserRequestManager.getInstance().addFriend(friendAccount, callback, tag);
    }

    /**
     * 删除联系人
     *
     * @param friendAccount
     * @param tag
     * @param callback
     */
    public void deleteFriend(String friendAccount, Object tag, IResultCallback callback) {
        if (FenrofenSmartSdk.getContext() == null) return;
        UserRequestManager.getInstance().deleteFriend(friendAccount, callback, tag);
    }

    /**
     * 获取联系人下已分享的摄像机列表
     *
     * @param friendId
     * @param friendAccount
     * @param tag
     * @param callback
     */
    public void queryDeviceListForFriend(int friendId, String friendAccount, Object tag, IQueryDeviceListForFriendCallback callback) {
        if (FenrofenSmartSdk.getContext() == null) return;
        // Both the numeric ID and the account of the friend are sent.
        UserRequestManager.getInstance().queryDeviceListForFriend(friendId, friendAccount, callback, tag);
    }

    /**
     * 好友重命名备注
     *
     * @param account
     * @param otherName
     * @param tag
     * @param callback
     */
    public void renameFriendMark(String account, String otherName, Object tag, IResultCallback callback) {
        if (FenrofenSmartSdk.getContext() == null) return;
        UserRequestManager.getInstance().renameFriendMark(account, otherName, callback, tag);
    }

    /***
     * 设备分享接口
     *
     * @param friendId 分享的好友id
     * @param deviceId 设备的uuid
     * @param countryCode 分享给某个人的国家地区号
     * @param account
     * @param tag
     * @param callback
     */
    public void addShareUserForDev(int friendId, String deviceId, String countryCode, String account, Object tag, IShareForDevCallback callback) {
        if (FenrofenSmartSdk.getContext() == null) return;
        // Sharing names the friend by ID, account and country code together.
        UserRequestManager.getInstance().addShareUserForDev(friendId, deviceId, countryCode, account, callback, tag);
    }

    /**
     * 解除分享
     *
     * @param friendId    分享的好友id
     * @param deviceId    设备的uuid
     * @param countryCode 好友的国家代码
     * @param account
     * @param tag
     * @param callback
     */
    public void removeShareUserForDev(int friendId, String deviceId, String countryCode, String account, Object tag, IShareForDevCallback callback) {
        if (FenrofenSmartSdk.getContext() == null) return;
        // Takes the same identification as addShareUserForDev, so a removal must match what was
        // added.
        UserRequestManager.getInstance().removeShareUserForDev(friendId, deviceId, countryCode, account, callback, tag);
    }

    /**
     * 二维码添加摄像机状态检查
     *
     * @param newList  新增加的摄像机详情
     * @param userId   主人id
     * @param tag
     * @param callback
     */
    public void checkDeviceStatus(List<CameraInfo> newList, int userId, Object tag, IDeviceStatusCallback callback) {
        if (FenrofenSmartSdk.getContext() == null) return;
        // The list holds the newly added cameras, and userId is the owner. Neither is checked
        // here.
        UserRequestManager.getInstance().checkDeviceStatus(newList, userId, callback, tag);
    }

    /**
     * 增加摄像机设备
     *
     * @param info
     * @param countryCode
     * @param userId
     * @param deviceUuid
     * @param tag
     * @param callback
     */
    public void addDevice(CameraInfo info, int userId, String deviceUuid, String countryCode, Object tag, IAddDeviceCallback callback) {
        if (FenrofenSmartSdk.getContext() == null) return;
        // Note the order: userId comes before deviceUuid and countryCode, unlike the parameter
        // order in the doc comment above.
        UserRequestManager.getInstance().addDevice(info, userId, deviceUuid, countryCode, callback, tag);
    }


    /**
     * Takes BaseDeviceInfo from the player library instead of CameraInfo.
     */
    public void requestDeviceShare(BaseDeviceInfo info, Object tag, IRequestDeviceShareCallback callback) {
        if (FenrofenSmartSdk.getContext() == null) return;
        // Callback before tag, like most forwards here.
        UserRequestManager.getInstance().requestDeviceShare(info, callback, tag);
    }

    /**
     * @param userId
     * @param tag
     * @param callback
     * @note 获取token
     */
    public void getToken(int userId, Object tag, IGetTokenCallback callback) {
        if (FenrofenSmartSdk.getContext() == null) return;
        // Callback before tag when forwarded.
        UserRequestManager.getInstance().getToken(userId, callback, tag);
    }


    /**
     * Uses IGetTokenCallback2, so the result reaches a different callback type than getToken.
     */
    public void getToken2(int userId, Object tag, IGetTokenCallback2 callback) {
        if (FenrofenSmartSdk.getContext() == null) return;
        UserRequestManager.getInstance().getToken2(userId, callback, tag);
    }


    /**
     * 创建生成二维码
     */
    public void createQR(String countryCode, String appVersion, String bindType, Object tag, ICreateQRCallback callback) {
        if (FenrofenSmartSdk.getContext() == null) return;
        // The tag is accepted but not forwarded. Only countryCode, appVersion, bindType and the
        // callback reach the manager.
        UserRequestManager.getInstance().createQR(countryCode, appVersion, bindType, callback);
    }

    /**
     * 检查NVR的状态
     *
     * @param newList
     * @param tag
     * @param callback
     */
    public void checkNvrStatus(List<NVRInfo> newList, Object tag, INVRStatusCallback callback) {
        if (FenrofenSmartSdk.getContext() == null) return;
        // The list is forwarded as given. Empty or null lists are not checked here.
        UserRequestManager.getInstance().checkNvrStatus(newList, callback, tag);
    }

    /**
     * 添加NVR接口
     *
     * @param info
     * @param tag
     * @param callback
     */
    public void addNvrDevice(NVRInfo info, Object tag, IAddDeviceCallback callback) {
        if (FenrofenSmartSdk.getContext() == null) return;
        UserRequestManager.getInstance().addNvrDevice(info, callback, tag);
    }

    /**
     * 每个设备都是否有未读信息接口
     *
     * @param tag
     * @param callback
     */
    public void getAlarmMessageStatusForDev(Object tag, IGetAlarmMessageStatusForDevCallback callback) {
        if (FenrofenSmartSdk.getContext() == null) return;
        UserRequestManager.getInstance().getAlarmMessageStatusForDev(callback, tag);
    }


    /**
     * 删除报警信息
     *
     * @param messageList
     * @param tag
     * @param callback
     */
    public void deleteDevicesAlarmMessage(List<Long> messageList, Object tag, IResultCallback callback) {
        if (FenrofenSmartSdk.getContext() == null) return;
        // Message IDs are longs. An empty list is forwarded unchanged.
        UserRequestManager.getInstance().deleteDevicesAlarmMessage(messageList, callback, tag);
    }

    /**
     * 系统消息List
     *
     * @param tag
     * @param callback
     */
    public void getSystemMessage(Object tag, IGetSystemMessageCallback callback) {
        if (FenrofenSmartSdk.getContext() == null) return;
        UserRequestManager.getInstance().getSystemMessage(callback, tag);
    }

    /**
     * 删除好友消息，系统信息，分享信息
     *
     * @param messageIdsList
     * @param typeIds
     * @param tag
     * @param callback
     */
    public void deleteSystemMessage(List<Long> messageIdsList, String typeIds, Object tag, IResultCallback callback) {
        if (FenrofenSmartSdk.getContext() == null) return;
        // typeIds is one string, not a list; it goes with the ID list to select what gets deleted.
        UserRequestManager.getInstance().deleteSystemMessage(messageIdsList, typeIds, callback, tag);
    }

    /**
     * 同意好友
     *
     * @param userId
     * @param friendId
     * @param tag
     * @param callback
     */
    public void agreeFriend(long userId, long friendId, Object tag, IDealSystemCallback callback) {
        if (FenrofenSmartSdk.getContext() == null) return;
        // Accepting and refusing a friend go through the same dealFriend call. The boolean is the
        // only difference: true here, false in refuseFriend.
        UserRequestManager.getInstance().dealFriend(userId, friendId, true, callback, tag);
    }

    /**
     * 拒绝好友
     *
     * @param userId
     * @param friendId
     * @param tag
     * @param callback
     */
    public void refuseFriend(long userId, long friendId, Object tag, IDealSystemCallback callback) {
        if (FenrofenSmartSdk.getContext() == null) return;
        // Same request as agreeFriend with the flag set to false.
        UserRequestManager.getInstance().dealFriend(userId, friendId, false, callback, tag);
    }

    /**
     * 同意设备分享
     *
     * @param userId
     * @param creatorId
     * @param deviceId
     * @param tag
     * @param callback
     */
    public void agreeShareDevice(long userId, long creatorId, long deviceId, Object tag, IDealSystemCallback callback) {
        if (FenrofenSmartSdk.getContext() == null) return;
        // Accepting and refusing a shared device share dealShareDevice. true accepts, and
        // refuseShareDevice passes false.
        UserRequestManager.getInstance().dealShareDevice(userId, creatorId, deviceId, true, callback, tag);
    }

    /**
     * 拒绝设备分享
     *
     * @param userId
     * @param creatorId
     * @param deviceId
     * @param tag
     * @param callback
     */
    public void refuseShareDevice(long userId, long creatorId, long deviceId, Object tag, IDealSystemCallback callback) {
        if (FenrofenSmartSdk.getContext() == null) return;
        // Same request as agreeShareDevice with the flag set to false.
        UserRequestManager.getInstance().dealShareDevice(userId, creatorId, deviceId, false, callback, tag);
    }

    /**
     * 获取单个设备推送列表
     *
     * @param deviceId
     * @param tag
     * @param callback
     */
    public void getAlarmMessagesForDev(long deviceId, Object tag, IGetAlarmMessagesCallback callback) {
        if (FenrofenSmartSdk.getContext() == null) return;
        // The device ID is a long here, while most device calls in this class take a string ID.
        UserRequestManager.getInstance().getAlarmMessagesForDev(deviceId, callback, tag);
    }

    /**
     * 获取摄像机的状态
     *
     * @param param
     * @param tag
     * @param callback
     */
    public void getCameraWifiOnlineStatus(BaseJSONObject param, Object tag, IStringResultCallback callback) {
        if (FenrofenSmartSdk.getContext() == null) return;
        // The JSON parameters are forwarded untouched. This class builds nothing into them.
        UserRequestManager.getInstance().getCameraWifiOnlineStatus(param, callback, tag);
    }

    /**
     * 获取设备是否有证
     *
     * @param deviceId
     * @param tag
     * @param callback
     */
    public void getProvisioningAndLicenseStatus(String deviceId, Object tag, IStringResultCallback callback) {
        if (FenrofenSmartSdk.getContext() == null) return;
        UserRequestManager.getInstance().getProvisioningAndLicenseStatus(deviceId, callback, tag);
    }

    /**
     * 标记已读
     *
     * @param deviceId
     * @param tag
     * @param callback
     */
    public void markDevicesAlarmMessage(long deviceId, Object tag, IResultCallback callback) {
        if (FenrofenSmartSdk.getContext() == null) return;
        // Takes a long device ID, matching getAlarmMessagesForDev.
        UserRequestManager.getInstance().markDevicesAlarmMessage(deviceId, callback, tag);
    }


    /**
     * 远程唤醒设备
     *
     * @param deviceId
     * @param tag
     * @param callback
     */
    public void remoteWakeUp(String deviceId, Object tag, IResultCallback callback) {
        if (FenrofenSmartSdk.getContext() == null) return;
        UserRequestManager.getInstance().remoteWakeUp(deviceId, callback, tag);
    }

    /**
     * 获取当前设备的固件版本
     *
     * @param deviceId
     * @param deviceClass
     * @param curVersion
     * @param tag
     * @param callback
     */
    public void checkNewFirmwareForDev(String deviceId, String deviceClass, String curVersion, Object tag, ICheckNewFirmwareForDevCallback callback) {
        if (FenrofenSmartSdk.getContext() == null) return;
        // curVersion is passed as text. Any version comparison is not done here.
        UserRequestManager.getInstance().checkNewFirmwareForDev(deviceId, deviceClass, curVersion, callback, tag);
    }

    /**
     * 删除设备
     *
     * @param uuid
     * @param userId
     * @param tag
     * @param callback
     */
    public void removeDevice(String uuid, int userId, Object tag, IResultCallback callback) {
        if (FenrofenSmartSdk.getContext() == null) return;
        // Takes a single UUID. unbindDevice takes a list.
        UserRequestManager.getInstance().removeDevice(uuid, userId, callback, tag);
    }

    /**
     * 更改设备昵称
     *
     * @param uuid
     * @param userId
     * @param newName
     * @param tag
     * @param callback
     */
    public void renameDeviceNickname(String uuid, int userId, String newName, Object tag, IResultCallback callback) {
        if (FenrofenSmartSdk.getContext() == null) return;
        UserRequestManager.getInstance().renameDeviceNickname(uuid, userId, newName, callback, tag);
    }

    /**
     * 设备消息列表 关闭报警推送与重新推送配置
     *
     * @param deviceId
     * @param status
     * @param tag
     * @param callback
     */
    public void closeDeviceAlarmPush(String deviceId, int status, Object tag, IPushStatusCallback callback) {
        if (FenrofenSmartSdk.getContext() == null) return;
        // status is forwarded as a plain int with no range check.
        UserRequestManager.getInstance().closeDeviceAlarmPush(deviceId, status, callback, tag);
    }

    /**
     * 设备列表 删除设备
     *
     * @param userId
     * @param uuid
     * @param tag
     * @param callback
     */
    public void unbindDevice(int userId, List<String> uuid, Object tag, IResultCallback callback) {
        if (FenrofenSmartSdk.getContext() == null) return;
        // Takes a list of UUIDs in one request. userId comes first, unlike removeDevice.
        UserRequestManager.getInstance().unbindDevice(userId, uuid, callback, tag);
    }

    /**
     * 通过设备获取联系人的关注配置
     *
     * @param userId
     * @param uuid
     * @param tag
     * @param callback
     */
    public void queryFriendListForDevice(int userId, String uuid, Object tag, IQueryFriendListForDeviceCallback callback) {
        if (FenrofenSmartSdk.getContext() == null) return;
        UserRequestManager.getInstance().queryFriendListForDevice(userId, uuid, callback, tag);
    }


    /**
     * 上传语音
     *
     * @param deviceId
     * @param deviceType
     * @param fileList
     * @param tag
     * @param callback
     */
    public void uploadAudioWord(String deviceId, String deviceType, List<File> fileList, Object tag, IUploadAudioCallback callback) {
        if (FenrofenSmartSdk.getContext() == null) return;
        // fileList goes to the manager as given, with no size or emptiness check here.
        UserRequestManager.getInstance().uploadAudioWord(deviceId, deviceType, fileList, callback, tag);
    }

    /**
     * 上传语音留言
     *
     * @param deviceId
     * @param deviceType
     * @param fileList
     * @param tag
     * @param callback
     */
    public void uploadVoiceMail(String deviceId, String deviceType, List<File> fileList, Object tag, IUploadVoiceMailCallback callback) {
        if (FenrofenSmartSdk.getContext() == null) return;
        // Same shape as uploadAudioWord, but with a voice-mail callback.
        UserRequestManager.getInstance().uploadVoiceMail(deviceId, deviceType, fileList, callback, tag);
    }

    /**
     * 下载文件
     *
     * @param fileName     文件名称
     * @param extraBucket  保存在那个文件夹父目录
     * @param extraFileDir 保存在那个文件夹目录
     * @param callback     结果回调
     */
    public void downloadFile(String fileName, String extraBucket, String extraFileDir, FileCallback callback, Object tag) {
        if (FenrofenSmartSdk.getContext() == null) return;
        // In this method the callback comes before the tag in the signature, unlike most methods
        // here.
        UserRequestManager.getInstance().downloadFile(fileName, extraBucket, extraFileDir, callback, tag);
    }

    /**
     * 删除用户自定义语音
     *
     * @param audioId
     * @param tag
     * @param callback
     */
    public void deleteAudioWord(String audioId, Object tag, IResultCallback callback) {
        if (FenrofenSmartSdk.getContext() == null) return;
        UserRequestManager.getInstance().deleteAudioWord(audioId, callback, tag);
    }

    /**
     * 删除语音留言
     *
     * @param deviceId
     * @param audioId
     * @param tag
     * @param callback
     */
    public void deleteVoiceMail(String deviceId, String audioId, Object tag, IResultCallback callback) {
        if (FenrofenSmartSdk.getContext() == null) return;
        UserRequestManager.getInstance().deleteVoiceMail(deviceId, audioId, callback, tag);
    }


    /**
     * 通过设备来获取完整日期
     *
     * @param deviceId
     * @param timeInDay
     * @param callback
     */
    public void getDeviceAlarmMessageTimeForDate(String deviceId, String timeInDay, Object tag, IDeviceAlarmMessageTimeCallback callback) {
        if (FenrofenSmartSdk.getContext() == null) return;
        // timeInDay is a string passed through unchanged; no date parsing happens here.
        UserRequestManager.getInstance().getDeviceAlarmMessageTimeForDate(deviceId, timeInDay, callback, tag);
    }

    /**
     * 云查询接口：通过设备来获取完整日期
     *
     * @param deviceId
     * @param timeInDay
     * @param timeZone
     * @param tag
     * @param callback
     */
    public void getCloudAlarmMessageTimeForDate(String deviceId, String timeInDay, String timeZone, Object tag, ICloudAlarmMessageTimeCallback callback) {
        if (FenrofenSmartSdk.getContext() == null) return;
        // The cloud variant adds timeZone; otherwise it matches getDeviceAlarmMessageTimeForDate.
        UserRequestManager.getInstance().getCloudAlarmMessageTimeForDate(deviceId, timeInDay, timeZone, callback, tag);
    }

    /**
     * 获取绑定设备
     *
     * @param userToken
     * @param tag
     * @param callback
     */
    public void getBindDeviceList(String userToken, Object tag, IGetBindDeviceList callback) {
        if (FenrofenSmartSdk.getContext() == null) return;
        // These binding calls take a user token explicitly instead of relying on the logged-in
        // user.
        UserRequestManager.getInstance().getBindDeviceList(userToken, callback, tag);
    }

    /**
     * No doc comment; it binds by userToken and deviceIdCode and follows the common guard and
     * forward order.
     */
    public void bindDevice(String userToken, String deviceIdCode, Object tag, IBindDeviceCallback callback) {
        if (FenrofenSmartSdk.getContext() == null) return;
        UserRequestManager.getInstance().bindDevice(userToken, deviceIdCode, callback, tag);
    }

    /**
     * 解绑
     *
     * @param userToken
     * @param deviceIds
     * @param callback
     */
    public void unBindDevice(String userToken, List<String> deviceIds, Object tag, IRemoveBindDeviceCallback callback) {
        if (FenrofenSmartSdk.getContext() == null) return;
        // unBindDevice (capital B) is the token-based call. unbindDevice above takes a user ID.
        UserRequestManager.getInstance().unBindDevice(userToken, deviceIds, callback, tag);
    }

    /**
     * 获取音乐列表
     *
     * @param tag
     * @param callback
     */
    public void getMusicList(Object tag, IGetMusicListCallback callback) {
        if (FenrofenSmartSdk.getContext() == null) return;
        UserRequestManager.getInstance().getMusicList(callback, tag);
    }

    /**
     * 检查设备在线状态
     *
     * @param userToken
     * @param tag
     * @param callback
     */
    public void checkDeviceOnline(String userToken, Object tag, ICheckDeviceOnlineCallback callback) {
        if (FenrofenSmartSdk.getContext() == null) return;
        UserRequestManager.getInstance().checkDeviceOnline(userToken, callback, tag);
    }


    /**
     * 第三方UID登录
     *
     * @param thirdUid
     * @param code
     * @param appCode
     * @param tag
     */
    public void loginWithUid(String thirdUid, String code, String appCode, Object tag, ILoginCallback callback) {
        if (FenrofenSmartSdk.getContext() == null) return;
        // thirdUid, code and appCode are forwarded unchanged.
        UserRequestManager.getInstance().loginWithUid(thirdUid, code, appCode, callback, tag);
    }


    /**
     * Same arguments as loginWithUid, forwarded to loginWithUid2.
     */
    public void loginWithUid2(String thirdUid, String code, String appCode, Object tag, ILoginCallback callback) {
        if (FenrofenSmartSdk.getContext() == null) return;
        UserRequestManager.getInstance().loginWithUid2(thirdUid, code, appCode, callback, tag);
    }


    /**
     * 通话结束/挂断电话/超时挂断
     *
     * @param deviceId
     * @param tag
     * @param callback
     */
    public void postHangUpBell(String deviceId, Object tag, IResultCallback callback) {
        if (FenrofenSmartSdk.getContext() == null) return;
        // One call covers hang-up, call end and timeout.
        UserRequestManager.getInstance().postHangUpBell(deviceId, callback, tag);
    }

    /**
     * 发送门铃通话心跳联接
     *
     * @param tag
     * @param deviceId
     */
    public void postSendBellHeartBeat(Object tag, String deviceId) {
        if (FenrofenSmartSdk.getContext() == null) return;
        // There is no callback, so the heartbeat's outcome is never reported. The tag comes first
        // in this signature but second when forwarded.
        UserRequestManager.getInstance().postSendBellHeartBeat(deviceId, tag);
    }

    /**
     * 接听门铃
     *
     * @param deviceId     设备id
     * @param notifyCallId 设备返回字段
     * @param tag
     * @param callback
     */
    public void postAnswerBell(String deviceId, String notifyCallId, Object tag, IStringResultCallback callback) {
        if (FenrofenSmartSdk.getContext() == null) return;
        // notifyCallId is the value the device returned and must be passed back as received.
        UserRequestManager.getInstance().postAnswerBell(deviceId, notifyCallId, callback, tag);
    }


    /**
     * 获取设备影子
     *
     * @param deviceId
     * @param shadowName
     * @param tag
     * @param callback
     */
    public void getDeviceShadow(String deviceId, String shadowName, Object tag, IStringResultCallback callback) {
        if (FenrofenSmartSdk.getContext() == null) return;
        // The shadow is chosen by shadowName; the raw result arrives as a string.
        UserRequestManager.getInstance().getDeviceShadow(deviceId, shadowName, callback, tag);
    }


    /**
     * 设置设备影子的期望值
     *
     * @param deviceId
     * @param shadowName
     * @param param
     * @param tag
     * @param callback
     */
    public void setDeviceShadowDesired(String deviceId, String shadowName, BaseJSONObject param, Object tag, IStringResultCallback callback) {
        if (FenrofenSmartSdk.getContext() == null) return;
        // param carries the desired values and is forwarded untouched.
        UserRequestManager.getInstance().setDeviceShadowDesired(deviceId, shadowName, param, callback, tag);
    }

    /**
     * 获取访客消息
     *
     * @param deviceId
     * @param pageIndex
     * @param tag
     * @param callback
     */
    public void getVisitorMessages(String deviceId, int pageIndex, Object tag, IVisitorMessageCallback callback) {
        if (FenrofenSmartSdk.getContext() == null) return;
        // The public name differs from the manager's requestVisitorMessage. pageIndex is passed
        // through with no range check.
        UserRequestManager.getInstance().requestVisitorMessage(deviceId, pageIndex, callback, tag);
    }

    /**
     * 删除单个访客消息
     *
     * @param messageId
     * @param tag
     * @param callback
     */
    public void deleteSingleVisitorMessage(String messageId, Object tag, IResultCallback callback) {
        if (FenrofenSmartSdk.getContext() == null) return;
        // Forwards to deleteVisitorMessage.
        UserRequestManager.getInstance().deleteVisitorMessage(messageId, callback, tag);
    }

    /**
     * 删除全部访客消息
     *
     * @param deviceType
     * @param tag
     * @param callback
     */
    public void deleteAllVisitorMessages(String deviceType, Object tag, IResultCallback callback) {
        if (FenrofenSmartSdk.getContext() == null) return;
        // Deletes by deviceType, not by device ID. Forwards to deleteAllVisitorMsg.
        UserRequestManager.getInstance().deleteAllVisitorMsg(deviceType, callback, tag);
    }


    /**
     * 更新访客消息为已读
     *
     * @param messageId
     * @param tag
     * @param callback
     */
    public void updateVisitorMessageStatus(String messageId, Object tag, IResultCallback callback) {
        if (FenrofenSmartSdk.getContext() == null) return;
        // Forwards to updateMsgStatus.
        UserRequestManager.getInstance().updateMsgStatus(messageId, callback, tag);
    }

    /**
     * 获取Oss Token信息
     *
     * @param deviceType
     * @param tag
     * @param callback
     */
    public void getVoiceOssToken(String deviceType, Object tag, IStringResultCallback callback) {
        if (FenrofenSmartSdk.getContext() == null) return;
        // Forwards to getOssToken; getIntercomOssToken below is a separate call.
        UserRequestManager.getInstance().getOssToken(deviceType, callback, tag);
    }

    /**
     * 获取对讲的Oss Token信息
     *
     * @param deviceType
     * @param tag
     * @param callback
     */
    public void getIntercomOssToken(String deviceType, Object tag, IStringResultCallback callback) {
        if (FenrofenSmartSdk.getContext() == null) return;
        UserRequestManager.getInstance().getIntercomOssToken(deviceType, callback, tag);
    }


    /**
     * 上传推送 registerToken
     *
     * @param userId
     * @param registerToken
     * @param tag
     * @param callback
     */
    public void postPushToken(int userId, String registerToken, Object tag, IResultCallback callback) {
        if (FenrofenSmartSdk.getContext() == null) return;
        // userId and registerToken are forwarded unchanged.
        UserRequestManager.getInstance().postPushToken(userId, registerToken, callback, tag);
    }


    /**
     * 直接保存用户数据
     *
     * @param userToken
     */
    public void saveUser(UserInfo userToken) {
        if (FenrofenSmartSdk.getContext() == null) return;
        // Stores the given UserInfo directly, without a login request. The parameter name is
        // userToken even though it holds a UserInfo.
        UserRequestManager.getInstance().saveUser(userToken);
    }

    /**
     * 保存IOT MQTT 服务器信息
     *
     * @param mqttIotInfo
     */
    public void saveMqttIotInfo(MqttIotInfo mqttIotInfo) {
        if (FenrofenSmartSdk.getContext() == null) return;
        // Stores the IoT server info that connectMqttServer reads for loginType 2.
        UserRequestManager.getInstance().saveMqttIotInfo(mqttIotInfo);
    }


    /**
     * In these cloud and order calls the callback comes before the tag in the signature.
     */
    public void getCloudServiceInfo(String deviceId, ICloudServiceCallback callback, Object tag) {
        if (FenrofenSmartSdk.getContext() == null) return;
        UserRequestManager.getInstance().getCloudServiceInfo(deviceId, callback, tag);

    }


    /**
     * Same guard and argument order as getCloudServiceInfo.
     */
    public void freeTrialCloudService(String deviceId, IResultCallback callback, Object tag) {
        if (FenrofenSmartSdk.getContext() == null) return;
        UserRequestManager.getInstance().freeTrialCloudService(deviceId, callback, tag);
    }

    /**
     * 查询订单
     *
     * @param orderId
     * @param callback IOrderInfoCallback：订单详细
     * @param tag
     */
    public void getOrderInfo(String orderId, IOrderInfoCallback callback, Object tag) {
        if (FenrofenSmartSdk.getContext() == null) return;
        // Returns order details through IOrderInfoCallback.
        UserRequestManager.getInstance().getOrderInfo(orderId, callback, tag);
    }


    /**
     * 获取支付宝支付信息
     *
     * @param invoiceId 发票id
     * @param payDays   支付天数
     * @param deviceSn  设备id
     * @param country   国家代码
     * @param payType
     * @param payWay
     * @param callback  用于处理支付平台返回的结果
     * @param tag       任务id
     */
    public void getAlipaySign(String invoiceId, String payDays, String deviceSn, String country, String payType, String payWay, IPayCallback callback, Object tag) {
        if (FenrofenSmartSdk.getContext() == null) return;
        // This call and createPayPalOrder share postPayOrder. They differ only in the fixed "1"
        // and the empty order string, so changing either literal changes what this method sends.
        UserRequestManager.getInstance().postPayOrder(invoiceId, payDays, deviceSn, country, payType, payWay, "1", "", callback, tag);
    }


    /**
     * 创建paypal支付订单
     *
     * @param invoiceId 发票id
     * @param payDays   支付天数
     * @param deviceSn  设备id
     * @param country   国家代码
     * @param payType
     * @param payWay
     * @param order
     * @param callback  用于处理支付平台返回的结果
     * @param tag       任务id
     */
    public void createPayPalOrder(String invoiceId, String payDays, String deviceSn, String country, String payType, String payWay, String order, IPayCallback callback, Object tag) {
        if (FenrofenSmartSdk.getContext() == null) return;
        // The same request as getAlipaySign, but with "2" and the caller's order string in those
        // two positions.
        UserRequestManager.getInstance().postPayOrder(invoiceId, payDays, deviceSn, country, payType, payWay, "2", order, callback, tag);
    }

    /**
     * 获取paypal token 信息
     *
     * @param callback 获取paypal token 信息
     * @param tga
     */
    public void getPayPalToken(IStringResultCallback callback, Object tga) {
        if (FenrofenSmartSdk.getContext() == null) return;
        // The parameter tga plays the role of the tag.
        UserRequestManager.getInstance().getPayPalToken(callback, tga);
    }


    /**
     * 获取IOT 服务 Token
     *
     * @param tag
     * @param callback IStringResultCallback
     */
    public void getIotToken(Object tag, IStringResultCallback callback) {
        if (FenrofenSmartSdk.getContext() == null) return;
        // From here on the IoT calls forward the tag before the callback, unlike the earlier
        // requests.
        UserRequestManager.getInstance().getIotToken(tag, callback);
    }

    /**
     * 获取设备的Iot 属性
     *
     * @param deviceId
     * @param tag
     * @param callback IPropertyCallback
     */
    public void getIotProperty(String deviceId, Object tag, IPropertyCallback callback) {
        if (FenrofenSmartSdk.getContext() == null) return;
        // Fetches all IoT properties. getOneIotProperty below takes a single attribute name.
        UserRequestManager.getInstance().getIotProperty(deviceId, tag, callback);
    }

    /**
     * 获取设备的某一个属性
     *
     * @param deviceId
     * @param attr
     * @param tag
     * @param callback
     */
    public void getOneIotProperty(String deviceId, String attr, Object tag, IStringResultCallback callback) {
        if (FenrofenSmartSdk.getContext() == null) return;
        UserRequestManager.getInstance().getOneIotProperty(deviceId, attr, tag, callback);
    }


    /**
     * 设置设备的 CloudUpload 属性
     *
     * @param deviceId
     * @param enable
     * @param tag
     * @param callback
     */
    public void setCloudUploadEnable(String deviceId, int enable, Object tag, IStringResultCallback callback) {
        if (FenrofenSmartSdk.getContext() == null) return;
        // enable is an int, not a boolean, and no range check is made here. The same holds for the
        // other enable setters below.
        UserRequestManager.getInstance().setCloudUploadEnable(deviceId, enable, tag, callback);
    }

    /**
     * 设置设备灯光属性
     *
     * @param deviceId
     * @param enable
     * @param tag
     * @param callback
     */
    public void setLedEnable(String deviceId, int enable, Object tag, IStringResultCallback callback) {
        if (FenrofenSmartSdk.getContext() == null) return;
        UserRequestManager.getInstance().setLedEnable(deviceId, enable, tag, callback);
    }

    /**
     * 设置设备旋转属性
     *
     * @param deviceId
     * @param enable
     * @param tag
     * @param callback
     */
    public void setRotateEnable(String deviceId, int enable, Object tag, IStringResultCallback callback) {
        if (FenrofenSmartSdk.getContext() == null) return;
        UserRequestManager.getInstance().setRotateEnable(deviceId, enable, tag, callback);
    }


    /**
     * 设置设备移动侦测属性
     *
     * @param deviceId
     * @param enable
     * @param tag
     * @param callback
     */
    public void setMotionDetEnable(String deviceId, int enable, Object tag, IStringResultCallback callback) {
        if (FenrofenSmartSdk.getContext() == null) return;
        UserRequestManager.getInstance().setMotionDetEnable(deviceId, enable, tag, callback);
    }


    /**
     * 设置设备移动侦测灵敏度属性
     *
     * @param deviceId
     * @param level
     * @param tag
     * @param callback
     */
    public void setMotionDetSensitivity(String deviceId, int level, Object tag, IStringResultCallback callback) {
        if (FenrofenSmartSdk.getContext() == null) return;
        // level is forwarded without a range check, as are the other sensitivity levels below.
        UserRequestManager.getInstance().setMotionDetSensitivity(deviceId, level, tag, callback);
    }


    /**
     * 设置PIR侦测开关及灵敏度属性
     *
     * @param deviceId
     * @param enable
     * @param level
     * @param tag
     * @param callback
     */
    public void setPirDetAndSensitivity(String deviceId, int enable, int level, Object tag, IStringResultCallback callback) {
        if (FenrofenSmartSdk.getContext() == null) return;
        // Sets the switch and the level in one request. Separate calls for the two would be two
        // requests.
        UserRequestManager.getInstance().setPirDetAndSensitivity(deviceId, enable, level, tag, callback);
    }


    /**
     * 设置移动侦测开关与灵敏度属性
     *
     * @param deviceId
     * @param enable
     * @param level
     * @param tag
     * @param callback
     */
    public void setMotionDetAndSensitivity(String deviceId, int enable, int level, Object tag, IStringResultCallback callback) {
        if (FenrofenSmartSdk.getContext() == null) return;
        // The combined form of setMotionDetEnable and setMotionDetSensitivity.
        UserRequestManager.getInstance().setMotionDetAndSensitivity(deviceId, enable, level, tag, callback);
    }

    /**
     * 设置设备声音侦测属性
     *
     * @param deviceId
     * @param enable
     * @param tag
     * @param callback
     */
    public void setSoundDetEnable(String deviceId, int enable, Object tag, IStringResultCallback callback) {
        if (FenrofenSmartSdk.getContext() == null) return;
        UserRequestManager.getInstance().setSoundDetEnable(deviceId, enable, tag, callback);
    }


    /**
     * 设置声音侦测灵敏度属性
     *
     * @param deviceId
     * @param level
     * @param tag
     * @param callback
     */
    public void setSoundDetSensitivity(String deviceId, int level, Object tag, IStringResultCallback callback) {
        if (FenrofenSmartSdk.getContext() == null) return;
        UserRequestManager.getInstance().setSoundDetSensitivity(deviceId, level, tag, callback);
    }


    /**
     * 设置设备声音侦测属性和灵敏度
     *
     * @param deviceId
     * @param enable
     * @param level
     * @param tag
     * @param callback
     */
    public void setSoundDetAndSensitivity(String deviceId, int enable, int level, Object tag, IStringResultCallback callback) {
        if (FenrofenSmartSdk.getContext() == null) return;
        // The combined form of the two sound-detection setters above.
        UserRequestManager.getInstance().setSoundDetAndSensitivity(deviceId, enable, level, tag, callback);
    }


    /**
     * 设置设备录制类型属性
     *
     * @param deviceId
     * @param type
     * @param tag
     * @param callback
     */
    public void setSdRecordType(String deviceId, int type, Object tag, IStringResultCallback callback) {
        if (FenrofenSmartSdk.getContext() == null) return;
        UserRequestManager.getInstance().setSdRecordType(deviceId, type, tag, callback);
    }


    /**
     * 设置移动侦测录像时长属性
     *
     * @param deviceId
     * @param duration
     * @param tag
     * @param callback
     */
    public void setSdRecordDuration(String deviceId, int duration, Object tag, IStringResultCallback callback) {
        if (FenrofenSmartSdk.getContext() == null) return;
        UserRequestManager.getInstance().setSdRecordDuration(deviceId, duration, tag, callback);
    }


    /**
     * 设置移动侦测录像时长并设置类型
     *
     * @param deviceId
     * @param type
     * @param duration
     * @param tag
     * @param callback
     */
    public void setSdRecordTypeAndDuration(String deviceId, int type, int duration, Object tag, IStringResultCallback callback) {
        if (FenrofenSmartSdk.getContext() == null) return;
        // Sets type and duration together. The single-field setters above send one value each.
        UserRequestManager.getInstance().setSdRecordTypeAndDuration(deviceId, type, duration, tag, callback);
    }


    /**
     * 设置设备夜视属性
     *
     * @param deviceId
     * @param mode
     * @param tag
     * @param callback
     */
    public void setDayNightMode(String deviceId, int mode, Object tag, IStringResultCallback callback) {
        if (FenrofenSmartSdk.getContext() == null) return;
        // mode is forwarded as given; its values are not checked here.
        UserRequestManager.getInstance().setDayNightMode(deviceId, mode, tag, callback);
    }


    /**
     * 设置设备h265属性
     *
     * @param deviceId
     * @param enable
     * @param tag
     * @param callback
     */
    public void setH265Enable(String deviceId, int enable, Object tag, IStringResultCallback callback) {
        if (FenrofenSmartSdk.getContext() == null) return;
        UserRequestManager.getInstance().setH265Enable(deviceId, enable, tag, callback);
    }


    /**
     * 设置设备 Onvif 属性
     *
     * @param deviceId
     * @param enable
     * @param tag
     * @param callback
     */
    public void setOnvifEnable(String deviceId, int enable, Object tag, IStringResultCallback callback) {
        if (FenrofenSmartSdk.getContext() == null) return;
        UserRequestManager.getInstance().setOnvifEnable(deviceId, enable, tag, callback);
    }


    /**
     * 设置设备 Onvif 密码
     *
     * @param deviceId
     * @param pwd
     * @param tag
     * @param callback
     */
    public void setOnvifPwd(String deviceId, String pwd, Object tag, IStringResultCallback callback) {
        if (FenrofenSmartSdk.getContext() == null) return;
        // The password goes as plain text in the argument, with no length rule enforced here.
        UserRequestManager.getInstance().setOnvifPwd(deviceId, pwd, tag, callback);
    }


    /**
     * 设置设备 Sd 卡手动格式化属性
     *
     * @param deviceId
     * @param tag
     * @param callback
     */
    public void formatSdcard(String deviceId, Object tag, IStringResultCallback callback) {
        if (FenrofenSmartSdk.getContext() == null) return;
        // Takes no value; this call triggers the format by itself.
        UserRequestManager.getInstance().formatSdcard(deviceId, tag, callback);
    }


    /**
     * 设置设备扬声器音量属性
     *
     * @param deviceId
     * @param volume
     * @param tag
     * @param callback
     */
    public void setSpeakVolume(String deviceId, int volume, Object tag, IStringResultCallback callback) {
        if (FenrofenSmartSdk.getContext() == null) return;
        // volume is forwarded with no bounds check.
        UserRequestManager.getInstance().setSpeakVolume(deviceId, volume, tag, callback);
    }


    /**
     * 设置设备无线接收器配对属性
     *
     * @param deviceId
     * @param tag
     * @param callback
     */
    public void bindWirelessChime(String deviceId, Object tag, IStringResultCallback callback) {
        if (FenrofenSmartSdk.getContext() == null) return;
        UserRequestManager.getInstance().bindWirelessChime(deviceId, tag, callback);
    }


    /**
     * 设置设备无线接收器取消配对属性
     *
     * @param deviceId
     * @param tag
     * @param callback
     */
    public void unbindWirelessChime(String deviceId, Object tag, IStringResultCallback callback) {
        if (FenrofenSmartSdk.getContext() == null) return;
        UserRequestManager.getInstance().unbindWirelessChime(deviceId, tag, callback);
    }


    /**
     * 设置设备无线接收器 铃声启用 属性
     *
     * @param deviceId
     * @param enable
     * @param tag
     * @param callback
     */
    public void setWirelessChimeEnable(String deviceId, int enable, Object tag, IStringResultCallback callback) {
        if (FenrofenSmartSdk.getContext() == null) return;
        UserRequestManager.getInstance().setWirelessChimeEnable(deviceId, enable, tag, callback);
    }


    /**
     * 设置设备无线接收器 音量 属性
     *
     * @param deviceId
     * @param volume
     * @param tag
     * @param callback
     */
    public void setWirelessChimeVolume(String deviceId, int volume, Object tag, IStringResultCallback callback) {
        if (FenrofenSmartSdk.getContext() == null) return;
        UserRequestManager.getInstance().setWirelessChimeVolume(deviceId, volume, tag, callback);
    }


    /**
     * 设置设备无线接收器 铃声 属性
     *
     * @param deviceId
     * @param song
     * @param tag
     * @param callback
     */
    public void setWirelessChimeSong(String deviceId, String song, Object tag, IStringResultCallback callback) {
        if (FenrofenSmartSdk.getContext() == null) return;
        // The public name differs from the manager's setWirelessChimeSelectSong. song is a string.
        UserRequestManager.getInstance().setWirelessChimeSelectSong(deviceId, song, tag, callback);
    }


    /**
     * 设置设备有线接收器启用属性
     *
     * @param deviceId
     * @param enable
     * @param tag
     * @param callback
     */
    public void setMechanicalChimeEnable(String deviceId, int enable, Object tag, IStringResultCallback callback) {
        if (FenrofenSmartSdk.getContext() == null) return;
        UserRequestManager.getInstance().setMechanicalChimeEnable(deviceId, enable, tag, callback);
    }


    /**
     * 设置 设备固件升级属性
     *
     * @param deviceId
     * @param url
     * @param tag
     * @param callback
     */
    public void upgradeFirmware(String deviceId, String url, Object tag, IStringResultCallback callback) {
        if (FenrofenSmartSdk.getContext() == null) return;
        // url is forwarded unchanged; it is not checked here.
        UserRequestManager.getInstance().upgradeFirmware(deviceId, url, tag, callback);
    }


    /**
     * 设置设备 HumanTrack 属性
     *
     * @param deviceId
     * @param enable
     * @param tag
     * @param callback
     */
    public void setHumanTrackEnable(String deviceId, int enable, Object tag, IStringResultCallback callback) {
        if (FenrofenSmartSdk.getContext() == null) return;
        UserRequestManager.getInstance().setHumanTrackEnable(deviceId, enable, tag, callback);
    }


    /**
     * 设置设备人形检测属性
     *
     * @param deviceId
     * @param enable
     * @param tag
     * @param callback
     */
    public void setHumanDetEnable(String deviceId, int enable, Object tag, IStringResultCallback callback) {
        if (FenrofenSmartSdk.getContext() == null) return;
        UserRequestManager.getInstance().setHumanDetEnable(deviceId, enable, tag, callback);
    }


    /**
     * 设置设备"人体智能框编码"属性
     *
     * @param deviceId
     * @param enable
     * @param tag
     * @param callback
     */
    public void setHumanFrameEnable(String deviceId, int enable, Object tag, IStringResultCallback callback) {
        if (FenrofenSmartSdk.getContext() == null) return;
        UserRequestManager.getInstance().setHumanFrameEnable(deviceId, enable, tag, callback);
    }


    /**
     * 设置设备"婴儿啼哭检测"属性
     *
     * @param deviceId
     * @param enable
     * @param tag
     * @param callback
     */
    public void setCryDetEnable(String deviceId, int enable, Object tag, IStringResultCallback callback) {
        if (FenrofenSmartSdk.getContext() == null) return;
        UserRequestManager.getInstance().setCryDetEnable(deviceId, enable, tag, callback);
    }

    /**
     * 开启或关闭睡眠模式
     *
     * @param deviceId
     * @param enable
     * @param tag
     * @param callback
     */
    public void setSleepMode(String deviceId, int enable, Object tag, IStringResultCallback callback) {
        if (FenrofenSmartSdk.getContext() == null) return;
        // enable is an int flag. The schedule is set separately through setSleepTimeList.
        UserRequestManager.getInstance().setSleepMode(deviceId, enable, tag, callback);
    }


    /**
     * 设置睡眠模式列表属性
     *
     * @param deviceId
     * @param list     "[{\n" +
     *                 "     \"start\": \"08:00\",\n" +
     *                 "     \"end\": \"11:15\"\n" +
     *                 "   },\n" +
     *                 "   {\n" +
     *                 "     \"start\": \"12:25\",\n" +
     *                 "     \"end\": \"15:40\"\n" +
     *                 "   }]"
     * @param tag
     * @param callback
     */
    public void setSleepTimeList(String deviceId, String list, Object tag, IStringResultCallback callback) {
        if (FenrofenSmartSdk.getContext() == null) return;
        // list is a JSON array string, forwarded without parsing, so bad JSON is not caught here.
        UserRequestManager.getInstance().setSleepTimeList(deviceId, list, tag, callback);
    }


    /**
     * 设置设备移动/人形侦测计划
     *
     * @param deviceId
     * @param list     "[{\n" +
     *                 "     \"start\": \"08:00\",\n" +
     *                 "     \"end\": \"11:15\"\n" +
     *                 "   },\n" +
     *                 "   {\n" +
     *                 "     \"start\": \"12:25\",\n" +
     *                 "     \"end\": \"15:40\"\n" +
     *                 "   }]"
     * @param tag
     * @param callback
     */
    public void setAlarmPlanList(String deviceId, String list, Object tag, IStringResultCallback callback) {
        if (FenrofenSmartSdk.getContext() == null) return;
        // Same JSON string format as setSleepTimeList, also forwarded unparsed.
        UserRequestManager.getInstance().setAlarmPlanList(deviceId, list, tag, callback);
    }


    /**
     * 刷新属性
     *
     * @param deviceId
     * @param properties
     * @param tag
     * @param callback
     */
    public void refreshProperty(String deviceId, List<String> properties, Object tag, IStringResultCallback callback) {
        if (FenrofenSmartSdk.getContext() == null) return;
        // The property names are forwarded as given; an empty list is not rejected here.
        UserRequestManager.getInstance().refreshProperty(deviceId, properties, tag, callback);
    }

    /**
     * PTZ配置接口 开始持续移动云台
     *
     * @param deviceId
     * @param x        横向PTZ控制值
     * @param y        纵向PTZ控制值
     * @param z        PTZ控制值
     * @param tag
     * @param callback
     */
    public void startPTZ(String deviceId, int x, int y, int z, Object tag, IStringResultCallback callback) {
        if (FenrofenSmartSdk.getContext() == null) return;
        // x, y and z are forwarded with no range checks. stopPTZ below ends the movement this
        // starts.
        UserRequestManager.getInstance().startPTZ(deviceId, x, y, z, tag, callback);
    }


    /**
     * PTZ配置接口 停止持续移动云台
     *
     * @param deviceId
     * @param tag
     * @param callback
     */
    public void stopPTZ(String deviceId, Object tag, IStringResultCallback callback) {
        if (FenrofenSmartSdk.getContext() == null) return;
        // Takes no direction; it stops whatever movement startPTZ started.
        UserRequestManager.getInstance().stopPTZ(deviceId, tag, callback);
    }

    /**
     * app向服务器激活摄像机设备向server请求激活
     */

    public void requestActive(String active, String delay, IResultCallback callback, Object tag) {
        if (FenrofenSmartSdk.getContext() == null) return;
        // active and delay are strings passed through unchanged. In this method the callback comes
        // before the tag.
        UserRequestManager.getInstance().requestActive(active, delay, callback, tag);
    }

    /**
     * 获取用户语音留言列表
     *
     * @param deviceType
     * @param tag
     * @param callback
     */
    public void getVoiceMailList(String deviceType, Object tag, IGetVoiceMailListCallback callback) {
        if (FenrofenSmartSdk.getContext() == null) return;
        // From here the manager takes the tag before the callback.
        UserRequestManager.getInstance().getVoiceMailList(deviceType, tag, callback);
    }


    /**
     * 播放用户语音留言
     *
     * @param deviceType
     * @param audioId
     * @param tag
     * @param callback
     */
    public void sendVoiceMail(String deviceType, String audioId, Object tag, IResultCallback callback) {
        if (FenrofenSmartSdk.getContext() == null) return;
        // Selects the message by audioId for the given deviceType.
        UserRequestManager.getInstance().sendVoiceMail(deviceType, audioId, tag, callback);
    }


    /**
     * 获取分享设备列表
     *
     * @param tag
     * @param callback
     */
    public void getShareDeviceList(Object tag, IShareDeviceCallback callback) {
        if (FenrofenSmartSdk.getContext() == null) return;
        UserRequestManager.getInstance().getShareDeviceList(tag, callback);
    }


    /**
     * 获取接收的分享列表
     *
     * @param tag
     * @param callback
     */
    public void getShareAcceptList(Object tag, IShareAcceptCallback callback) {
        if (FenrofenSmartSdk.getContext() == null) return;
        UserRequestManager.getInstance().getShareAcceptList(tag, callback);
    }


    /**
     * 分享处-获取分享联系人信息列表
     *
     * @param tag
     * @param search
     * @param callback
     */
    public void getShareContactList(Object tag, String search, IShareContactListCallback callback) {
        if (FenrofenSmartSdk.getContext() == null) return;
        // search is passed through; an empty or null search is not handled here.
        UserRequestManager.getInstance().getShareContactList(tag, search, callback);
    }


    /**
     * 获取单个设备的分享联系人
     *
     * @param tag
     * @param deviceId
     * @param callback
     */
    public void getShareList(Object tag, String deviceId, IShareContactListCallback callback) {
        if (FenrofenSmartSdk.getContext() == null) return;
        UserRequestManager.getInstance().getShareList(tag, deviceId, callback);
    }


    /**
     * 删除分享历史联系人
     *
     * @param tag
     * @param accept
     * @param deviceId
     * @param callback
     */
    public void deleteHistoricalContact(Object tag, String accept, String deviceId, IResultCallback callback) {
        if (FenrofenSmartSdk.getContext() == null) return;
        // accept and deviceId together identify the contact entry.
        UserRequestManager.getInstance().deleteHistoricalContact(tag, accept, deviceId, callback);
    }


    /**
     * 取消单个分享
     *
     * @param tag
     * @param accept
     * @param deviceId
     * @param callback
     */
    public void cancelShare(Object tag, String accept, String deviceId, IResultCallback callback) {
        if (FenrofenSmartSdk.getContext() == null) return;
        // Takes the same pair as deleteHistoricalContact, but cancels the share instead.
        UserRequestManager.getInstance().cancelShare(tag, accept, deviceId, callback);
    }

    /**
     * 搜索手机联系人信息
     *
     * @param tag
     * @param countryCode
     * @param account
     * @param callback
     */
    public void searchShareContactInfo(Object tag, String countryCode, String account, IShareContactInfoCallback callback) {
        if (FenrofenSmartSdk.getContext() == null) return;
        UserRequestManager.getInstance().searchShareContactInfo(tag, countryCode, account, callback);
    }

    /**
     * 分享设备
     *
     * @param tag
     * @param json
     * @param friend
     * @param callback
     */
    public void shareDevice(Object tag, String json, String friend, IResultCallback callback) {
        if (FenrofenSmartSdk.getContext() == null) return;
        // json is forwarded as a raw string, without validation here.
        UserRequestManager.getInstance().shareDevice(tag, json, friend, callback);
    }

    /**
     * 删除接收的分享消息
     *
     * @param tag
     * @param shareId
     * @param callback
     */
    public void deleteShareAccept(Object tag, String shareId, IResultCallback callback) {
        if (FenrofenSmartSdk.getContext() == null) return;
        UserRequestManager.getInstance().deleteShareAccept(tag, shareId, callback);
    }

    /**
     * 接受和拒绝分享的消息
     *
     * @param tag
     * @param userShareId
     * @param shareId
     * @param callback
     */
    public void dealShareMessage(Object tag, long userShareId, String shareId, IResultCallback callback) {
        if (FenrofenSmartSdk.getContext() == null) return;
        // Both the numeric userShareId and the string shareId are sent.
        UserRequestManager.getInstance().dealShareMessage(tag, userShareId, shareId, callback);
    }


    /**
     * 门铃语音呼叫状态等待时间
     *
     * @param deviceId
     * @param timeout
     * @param tag
     * @param callback
     */
    public void setVoiceBellCallWaitingTime(String deviceId, int timeout, Object tag, IStringResultCallback callback) {
        if (FenrofenSmartSdk.getContext() == null) return;
        // timeout is forwarded with no bounds check.
        UserRequestManager.getInstance().setVoiceBellCallWaitingTime(deviceId, timeout, tag, callback);
    }

    /**
     * 门铃语音 最大留言时间
     *
     * @param deviceId
     * @param maxtime
     * @param tag
     * @param callback
     */
    public void setVoiceBellMaxMessageTime(String deviceId, int maxtime, Object tag, IStringResultCallback callback) {
        if (FenrofenSmartSdk.getContext() == null) return;
        // maxtime is forwarded with no bounds check.
        UserRequestManager.getInstance().setVoiceBellMaxMessageTime(deviceId, maxtime, tag, callback);
    }
}
