/*
 * Holds the default server base address and the relative request paths, as String constants that
 * an interface makes implicitly public static final. Every path starts with '/', and the base
 * address has no trailing slash. Most paths are fixed. Some contain %s placeholders that
 * String.format fills in order, either as path segments (doorbell voice-message, push-token and
 * IoT shadow paths) or as query values. Paths are grouped by feature: login and registration,
 * messages, device and NVR management, cloud video and payment, sharing and voice messages, IoT
 * models and doorbell calls.
 */
package com.fenrofen.sdk.common;

public interface ServerUrl {

    /**
     * Has no trailing slash, and each path below starts with '/', so joining the two by plain
     * concatenation gives exactly one slash between host and path.
     */
    String BASE_URL_DEFAULT = "https://www.cloud.example";

    /**
     * Unlike the other login paths it sits directly under /app rather than under /ppstrongs or
     * /fenrofen.
     */
    String API_METHOD_USER_LOGIN_OTHERS = "/app/user/third/login";
    /**
     * The three /fenrofen/app paths for login, register and passwd form one group, separate from
     * the /ppstrongs login, register and password paths below.
     */
    String API_METHOD_USER_LOGIN_IOT = "/fenrofen/app/login";    //new
    String API_PPSTRONG_REGISTER_IOT = "/fenrofen/app/register";   //new
    String API_PPSTRONG_UPDATEPASSWORD_IOT = "/fenrofen/app/passwd";   //new
    String API_WIFI_INFO = "/ppstrongs/app/wifi/info";
    String API_PPSTRONG_UPDATEPASSWORD = "/ppstrongs/updatePassword2";//new
    String API_PPSTRONG_UPDATEPASSWORD_OLD = "/ppstrongs/updatePassword";//old
    String API_PPSTRONG_VERIFACTION = "/ppstrongs/getEmailVerifaction.action";//new
    String API_PPSTRONG_REGISTER = "/ppstrongs/app/user/register2";    //new
    String API_PPSTRONG_REGISTER_OLD = "/ppstrongs/app/user/register2";   //old
    String API_PPSTRONG_UID_LOGIN = "/ppstrongs/login3.action";
    /**
     * Its text begins with API_METHOD_USER_LOGIN_IOT's value, so a prefix match on the login path
     * also matches this SDK login path; compare with equals.
     */
    String API_PPSTRONG_UID_LOGIN2 = "/fenrofen/app/login/sdk";
    String API_PPSTRONG_QRSTATUS = "/ppstrongs/getQRStatus.action";
    String API_PPSTRONG_LOGINTV = "/ppstrongs/login/qr";
    String API_LOGIN_TY = "/ppstrongs/tyLogin.action";
    /**
     * The two redirect paths differ: this one adds /app/sdk, while the next is the bare
     * /ppstrongs/redirect.
     */
    String API_REDIRECT_SERVER = "/ppstrongs/app/sdk/redirect"; //获取对应的网际服务器
    String API_REDIRECT_SERVER2 = "/ppstrongs/redirect"; //获取对应的网际服务器
    String API_METHOD_USER_LOGIN = "/ppstrongs/app/user/login2";
    String API_METHOD_USER_LOGIN1 = "/ppstrongs/login.action";
    String API_METHOD_USER_LOGIN_OLD = "/ppstrongs/app/user/login.action";

    //推送消息
    String API_UPLOAD_PUSH_TOKEN = "/push/token/%s/%s/%s";
    /**
     * The message paths below all use the older /ppstrongs style ending in .action.
     */
    String API_PPSTRONG_SYSMESSAGEBYUSERID = "/ppstrongs/selectSystemMessageByUserID.action"; //获取消息列表
    String API_PPSTRONG_DELSYSMESSAGEBYUSERID = "/ppstrongs/deleteDeviceMsgByMsgID.action"; //删除某条消息
    /**
     * Holds the same path as API_PPSTRONG_DELSYSMESSAGEBYUSERID, so either name reaches one
     * endpoint.
     */
    String API_PPSTRONG_MESSAGE_DELETE = "/ppstrongs/deleteDeviceMsgByMsgID.action"; //删除某条消息
    String API_PPSTRONG_MESSAGEBYUSERID = "/ppstrongs/selectFriendMessageAndDeviceByUserID.action";    //获取好友申请列表
    String API_PPSTRONG_DEALFRIENDSHIP = "/ppstrongs/dealFriendShip.action";    //处理好友申请
    String API_PPSTRONG_DEVICEUUID = "/ppstrongs/selectMessageByDeviceUUID.action";    //获取指定设备消息列表
    String API_PPSTRONG_SELECTMESSAGEALLFLAG = "/ppstrongs/selectMessageAllFlag.action";    //获取服务器是否有未读消息
    String API_PPSTRONG_DELETEMOREMESSAGE = "/ppstrongs/deleteMoreMessage.action";    //删除
    String API_PPSTRONG_CLOSEPUSH = "/ppstrongs/pushCtrl.action";
    String API_PPSTRONG_HOME_CAMERA = "/ppstrongs/getDevice.action";    //获取摄像机列表
    String API_PPSTRONG_HOME_BABY = "/ppstrongs/babyMonitorList.action";    //获取婴儿沟通列表
    String API_PPSTRONG_HOME_NVR = "/ppstrongs/getNVRList.action";    //获取NVR列表
    String API_PPSTRONG_ADD_FRIEND = "/ppstrongs/insertFriend.action";   //添加摄像头管理员
    String API_PPSTRONG_GETDEVICE = "/ppstrongs/getOwnerDeviceByUserID.action";    //获取添加方式二维码里面需要的参数
    String API_PPSTRONG_SELECTDEVICESTATUS = "/ppstrongs/getDeviceStatus.action";    //获取设备云状态、在线状态、版本号等
    String API_PPSTRONG_GETDEVICEONLINE = "/ppstrongs/getDeviceOnLine.action";    //获取设备是否在线
    /**
     * bindNVR.action here and putNVR.action further down are different paths, so the two
     * NVR-adding calls reach separate endpoints.
     */
    String API_PPSTRONG_BINDNVR = "/ppstrongs/bindNVR.action";    //添加NVR
    String API_PPSTRONG_SELECTVERSION = "/ppstrongs/selectDeviceVersion.action";    //升级固件版本号
    String API_PPSTRONG_UPDATENAMEBYDEVICEID = "/ppstrongs/updateDeviceNameByDeviceID.action";    //修改设备的名称
    String API_PPSTRONG_UPDATEKLIGHT = "/ppstrongs/updateDayLightDevice.action";    //修改设备的KLight属性
    String API_PPSTRONG_UPDATEKLIGHT_NVR = "/ppstrongs/updateDayLightNVR.action";    //修改NVR属性
    String API_PPSTRONG_DELETEBYDEVICEID = "/ppstrongs/deleteDeviceByUUIDAndUserID.action";    //删除设备
    String API_PPSTRONG_INITFRIEND = "/ppstrongs/initFriend.action";
    String API_PPSTRONG_FRIDENDSHAREDEVICE = "/ppstrongs/friendshareDeviceBySN.action";
    String API_PPSTRONG_ADDDEVICEBYUSERID = "/ppstrongs/addDeviceByUserID.action";    //添加设备
    String API_PPSTRONG_DEALSAHREFRIENDSHIP = "/ppstrongs/dealShareFriend.action";    //分享
    String API_METHOD_BINDINGDEV = "/ppstrongs/registerAndBindingDev.action";    //注册并绑定设备
    String API_METHOD_BINDINGDEVLIST = "/ppstrongs/getNVRDeviceList.action";    //获取NVR绑定的相机列表
    String API_METHOD__NVR = "/ppstrongs/putNVR.action";    //注册并绑定NVR
    String API_METHOD_POST_NVR = "/ppstrongs/postNVRName.action";    //修改NVR的名称
    String API_METHOD_DELETE_NVR = "/ppstrongs/deleteNVR.action";    //删除NVR
    String API_METHOD_EDIT_NAME = "/ppstrongs/updateNickName.action";    //修改昵称
    String API_METHOD_SOUND = "/ppstrongs/updateSoundFlag.action";    //修改NVR是否绑定IPC在通知
    String API_METHOD_UPPHOTO = "/ppstrongs/updateImgUrl.action";    //修改NVR自己的抬头图片
    String API_METHOD_POSTUNBIND = "/ppstrongs/postUnbindingNVR.action";    //解绑NVR
    String API_METHOD_GET_NVR = "/ppstrongs/getNvrListStatus.action";    //获取NVR列表
    String API_METHOD_GETSHAREINFO = "/ppstrongs/getDeviceShareInfo.action";    //获取不同分享的设备状态的不同数量
    String API_METHOD_NVRSHARELIST = "/ppstrongs/getNvrShareList.action";    //获取NVR分享的列表
    String API_METHOD_MARKALARMSG = "/ppstrongs/markAlarmMsg.action";    //标记报警消息为已读
    String API_METHOD_POST_ADV = "/ppstrongs/adv";    //Banner接口
    String API_METHOD_FEEDBACK = "/ppstrongs/feedBack.action";    //意见反馈接口
    /**
     * Same path as API_METHOD_FEEDBACK, so both names reach one endpoint.
     */
    String API_METHOD_UPLOAD_FEEDBACK = "/ppstrongs/feedBack.action";    //上传意见反馈
    /**
     * 远程唤醒
     **/
    String API_REMOTE_WAKE = "/ppstrongs/remoteWake.action";

    /**
     * 版本检测
     */
    String API_PPSTRONG_UPDATEAPP = "/ppstrongs/versionLatest.action";

    /**
     * 录像回放
     **/
    String API_METHOD_GET_VIDEO_DAYS = "/ppstrongs/cloudstorage/video/day";    //获取某个月有云视频的天
    /**
     * The day, list and minute queries share the /ppstrongs/cloudstorage/video prefix, and none
     * has a placeholder, so none of their parameters is part of the path.
     */
    String API_METHOD_GETVIDEOS = "/ppstrongs/cloudstorage/video/list";        //获取某个天的视频url列表
    String API_METHOD_GETMINS = "/ppstrongs/cloudstorage/video/min";    //获取某个分钟的云视频
    String API_METHOD_GETALERTDATEPOINT = "/ppstrongs/getAlertDatePoint.action";    //获取视频时间点的聚合列表
    String API_METHOD_GETVEDIODAYS = "/ppstrongs/getVedioDaysNew.action";    //获取云视频有视频的月份
    String API_METHOD_TUYAFRISTMIN = "/ppstrongs/tuYaGetFirstMinutes.action";    //tuya获取视频的第一个分钟
    /**
     * 云存储，套餐，优惠券
     **/
    String API_PPSTRONG_GETKOTEN = "/app/token/get";
    String API_SELECTCLOUDINFOS = "/ppstrongs/selectCloudInfoNew.action";
    String API_CLOUDTRIALS = "/ppstrongs/cloudStorageTrials.action";
    String API_PAYPAL_TOKEN = "/ppstrongs/getPaypalClientToken.action"; //获取支付的token
    String API_CREATEPAYORDER = "/ppstrongs/createPayOrderNew.action";  //下单
    String API_GETORDERLISTINFS = "/ppstrongs/getOrderListInfos.action"; //获取订单列表

    /**
     * 设备分享/语音留言 (音箱)
     **/
    String API_PPSTRONG_DEVICE_SHARE_FRIEND = "/ppstrongs/shareFriendDevice.action";  //设备分享
    /**
     * Cancel counterpart of API_PPSTRONG_DEVICE_SHARE_FRIEND, in the same /ppstrongs .action
     * style.
     */
    String API_PPSTRONG_DEVICE_CANCEL_SHARE_FRIEND = "/ppstrongs/cancelFriendDevice.action";
    /**
     * The newer sharing paths sit under /pps/share without .action; the older /ppstrongs sharing
     * paths are separate constants with different paths.
     */
    String API_SHARE_DEVICE = "/pps/share/auth"; //分享
    String API_DEL_WORD = "/ppstrongs/delDoorBellVoice.action";
    /**
     * The _NEW voice paths use /pps/device/bell/voice, the same prefix as the play and list paths
     * further down.
     */
    String API_DEL_WORD_NEW = "/pps/device/bell/voice/remove";
    String API_UPLOAD_WORD = "/ppstrongs/postDoorBellVoice.action";
    String API_UPLOAD_WORD_NEW = "/pps/device/bell/voice/put";
    String API_PPSTRONG_MUSIC_LIST = "/ppstrongs/musicPlayList";
    String API_DELETE_HISTORICAL_SHARE_CONTACT = "/pps/share/contact/cancel";  //设备拥有者-清除历史记录的联系人
    String API_DELETE_SHARE_ACCEPT = "/pps/share/accept/remove";  //接收者删除分享
    String API_PPSTRONG_UPDATE_NICKNAME = "/ppstrongs/updateFriendMark.action";    //修改好友备注
    String API_PPSTRONG_DELETE_FRIEND = "/ppstrongs/deleteMoreFriend.action";//删除好友
    String API_PPSTRONG_NVR_SHARE_FRIEND = "/ppstrongs/putShareNvr.action";//Nvr 分享
    String API_PPSTRONG_DELETE_NVR_SHARE_FRIEND = "/ppstrongs/deleteShareNvr.action"; //取消分享
    String API_GET_SHARE_CONTACT_LIST = "/pps/share/contact/list";
    /**
     * Differs from /pps/share/accept/list and /pps/share/contact/list only in the middle segment,
     * so a one-segment slip in the path reaches a different endpoint.
     */
    String API_GET_SHARE_LIST = "/pps/share/list";
    String API_DEAL_SHARE_ACCEPT = "/pps/share/message/deal";  //被分享者 - 处理分享请求
    String API_CANCEL_SHARE = "/pps/share/cancel"; //设备拥有者取消共享
    String PPS_SHARE_ACCEPT_LIST = "/pps/share/accept/list";   //获取共享的单个设备
    String API_GET_SHARE_CONTACT_INFO = "/pps/share/user";  //获取某个用户的消息记录

    String API_GET_SHARE_DEVICE_LIST = "/pps/share/device/user";   //获取与自己相关联的设备

    String API_PPSTRONG_ININT_DETAILFRIENDS = "/ppstrongs/initDetailFriend.action";//分享好友列表

    /**
     * 摄像机的套餐云存储的状态
     **/
    String API_CAMERA_LICENSE_AND_PROVISIONING_STATUS = "/ppstrongs/getProvisioningTokenInfo.action";

    /**
     * 获取设备的在线和不在线的状态
     **/
    String API_CAMERA_WIFI_ONLINE_STATUS = "/ppstrongs/isIOTCameraOnline.action";

    String API_PPSTRONG_LOGOUT = "/ppstrongs/logOut.action";


    String API_PPSTRONG_SLEEP_MODE = "/ppstrongs/sleepMode.action";
    /**
     * The three IoT model paths share the /fenrofen/app/iot prefix; only the setter carries the
     * device serial in its query.
     */
    String API_GET_IOT_TOKEN = "/fenrofen/app/iot/token";  //获取token
    String API_GET_IOT_PROPERTY = "/fenrofen/app/iot/model/get";  //获取数据模型
    /**
     * The query already starts with '?', so further parameters must use '&'.
     * String.format(API_SET_IOT_PROPERTY, "SN1") gives /fenrofen/app/iot/model/set?sn=SN1. Values go
     * in unencoded, so an sn containing '&' or '#' changes the query.
     */
    String API_SET_IOT_PROPERTY = "/fenrofen/app/iot/model/set?sn=%s";  //设置数据模型

    /**
     * 同步 shadow
     */
    String API_POST_DEVICE_SHADOW_DESIRED = "/iothub/device/shadow/desired/%s/%s";

    /**
     * 获取shadow
     */
    String API_GET_DEVICE_SHADOW = "/iothub/device/shadow/%s/%s";
    /**
     * 上传日志信息
     */
    String API_UPLOAD_LOG = "/log/putAppLog";

    /**
     * Single-segment path with no feature prefix and no placeholder.
     */
    String API_MIGRATE_DATA = "/migrate";

    /**
     * 获取语音对讲的oss token
     */
    String API_GET_INTERCOM_OSS_TOKEN = "/pps/oss/token/voice-intercom?deviceID=%s&userID=%s&userToken=%s&phoneType=%s";

    /**
     * 获取云存储的token
     */
    String API_GET_OSS_TOKEN = "/cloud/app/voice/token/get?deviceID=%s";

    /**
     * 播放语音留言
     */
    String API_PLAY_VOICE_MESSAGE = "/pps/device/bell/voice/play";

    /**
     * 删除语音留言
     */
    String API_DELETE_VISITOR_MESSAGE = "/doorbell/voice/msg/remove/%s";

    /**
     * 删除全部语音留言
     */
    String API_DELETE_ALL_VISITOR_MESSAGE = "/doorbell/voice/msg/remove/batch/%s";

    /**
     * One %s, which String.format puts in as the last path segment; String.format does not encode,
     * so a value containing '/' adds segments.
     */
    String API_UPDATE_VISITOR_MESSAGE = "/doorbell/voice/msg/status/update/%s";

    /**
     * The two %s fill consecutive segments in order: String.format(API_GET_VISITOR_MESSAGE, "A",
     * "B") gives /doorbell/voice/msg/list/A/B, and passing one argument throws
     * MissingFormatArgumentException.
     */
    String API_GET_VISITOR_MESSAGE = "/doorbell/voice/msg/list/%s/%s";

    String API_ACTIVATION_CODE = "/pps/cloud/code/deal";

    /**
     * Answer, hang-up and keep-alive for doorbell calls share /ppstrongs/doorbell and take no
     * placeholders.
     */
    String API_BELL_ANSWER = "/ppstrongs/doorbell/callback";

    String API_BELL_HANGUP = "/ppstrongs/doorbell/close";
    String API_BELL_ALIVE = "/ppstrongs/doorbell/keepalive";
    /**
     * Lists voice messages under the same /pps/device/bell/voice prefix as API_UPLOAD_WORD_NEW and
     * API_DEL_WORD_NEW.
     */
    String API_GET_VOICE_MAIL_LIST ="/pps/device/bell/voice/list";
    /**
     * Sits under /fenrofen/distribute rather than under /pps or /ppstrongs.
     */
    String API_GET_VIDEO_URL ="/fenrofen/distribute/network";
}
