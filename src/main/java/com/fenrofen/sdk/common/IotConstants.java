package com.fenrofen.sdk.common;

/**
 * Property IDs are decimal strings, not ints, so they serve directly as JSON or map keys and must
 * be compared with equals. They are not listed in numeric order. 1 and 3 are the user and key, 51
 * to 56 are device info and cloud upload, 100 to 166 are settings and state, 8xx are one-shot
 * commands, and 1001 to 1010 are progress and readings. A new ID must not reuse an existing
 * string.
 */
public interface IotConstants {

    /**
     * 视频上传的开关
     */
    String cloudUploadEnable = "53";

    /**
     * 日夜模式开关
     */
    String dayNightMode = "113";

    /**
     * sd卡状态
     */
    String sdStatus = "114";

    /**
     * sd卡总容量
     */
    String sdCapacity = "115";

    /**
     * sd卡剩余容量
     */

    String sdRemainingCapacity = "116";

    /**
     * 人形检测的范围控制
     */
    String humanFrameEnable = "117";

    /**
     * 灯开关
     */
    String ledEnable = "103";

    /**
     * 旋转的开关
     */
    String rotateEnable = "102";

    /**
     * sd卡录制的类型：连续录制
     */
    String sdRecordType = "104";
    /**
     * sd卡录制的时间
     */
    String sdRecordDuration = "105";
    /**
     * 移动侦测
     */
    String motionDetEnable = "106";

    /**
     * 移动侦测的灵敏度
     */
    String motionDetSensitivity = "107";
    /**
     * 人体检测：开关
     */
    String humanDetEnable = "108";

    /**
     * 声音检测：开关
     */
    String soundDetEnable = "109";
    /**
     * 声音检测：灵敏度
     */
    String soundDetSensitivity = "110";

    /**
     * 哭声检测：开关
     */
    String cryDetEnable = "111";

    /**
     * 人体跟踪：开关
     */
    String humanTrackEnable = "112";

    /**
     * sleep mode
     */
    String sleepMode = "118";

    /**
     * sleep mode time
     */
    String sleepTimeList = "119";

    /**
     * 休眠连接WiFi
     */
    String sleepWifi = "120";

    /**
     * onvif 开关
     */
    String onvifEnable = "121";

    /**
     * onvif pwd
     */
    String onvifPwd = "122";

    /**
     * onvif URL
     */
    String onvifUrl = "123";

    /**
     * h265 开关
     */
    String h265Enable = "124";

    /**
     * 报警计划列表
     */
    String alarmPlanList = "125";
    /**
     * ip 地址
     */
    String ip = "126";

    /**
     * 设备的mac地址
     */
    String macAddress = "56";

    /**
     * 设备的firmware code
     */
    String firmwareCode = "51";

    /**
     * 设备的固件版本
     */
    String firmwareVersion = "52";

    /**
     * 温度
     */
    String temperature = "1008";

    /**
     * humidity
     */
    String humidity = "1009";

    /**
     * 设备的key
     */
    String deviceKey = "3";

    /**
     * wifi名称
     */
    String wifiName = "100";

    /**
     * wifi信号强度
     */
    String wifiStrength = "1007";

    /**
     * 程序的升级状态
     */
    String OTAUpgradeStatus = "128";

    /**
     * pir检测开关
     */
    String pirDetEnable = "150";

    /**
     * PIR sensitivity, paired with the PIR switch at 150.
     */
    String pirDetSensitivity = "151";

    /**
     * 发声的总音量
     */
    String speakVolume = "152";
    /**
     * 供电类型
     */
    String powerType = "153";

    /**
     * 电池剩余电量百分比
     */
    String batteryPercent = "154";

    /**
     * 电池剩余时间
     */
    String batteryRemaining = "155";


    /**
     * 充电状态
     */
    String chargeStatus = "156";

    /**
     * 无线铃铛振铃的开关，只能控制红灯的开关
     */
    String wirelessChimeEnable = "157";

    /**
     * 无线铃铛音量
     */
    String wirelessChimeVolume = "158";

    /**
     * 无线铃铛铃声列表
     */
    String wirelessChimeSongs = "159";

    /**
     * 无线铃铛选中一个铃声
     */
    String wirelessChimeSelectSong = "160";

    /**
     * mechanical Chime Enable
     */
    String mechanicalChimeEnable = "161";

    /**
     * voice bell sleep time out
     */
    String voiceBellSleepTimeOut = "163";

    /**
     * call waiting time
     */
    String voiceBellCallWaitingTime = "164";

    /**
     * message timeout
     */
    String voiceBellMaxMessageTime = "165";

    /**
     * 防拆报警
     */
    String voiceBellTamperAlarm = "166";

    /**
     * OTA 下载
     */
    String OTAUpgradeDownload = "1001";


    /**
     * OTA 更新
     */
    String OTAUpgradeUpdate = "1002";

    /**
     * OTA 升级
     */
    String OTAUpgrade = "803";

    /**
     * OTA total
     */
    String OTAUpgradeTotal = "1003";

    /**
     * sd卡格式化进度
     */
    String sdFormatProgress = "1004";

    /**
     * 格式化sdcard
     */
    String formatSdcard = "806";

    /**
     * 绑定门铃
     */
    String bindWirelessChime = "811";

    /**
     * 解綁門鈴
     */
    String unbindWirelessChime = "812";

    /**
     * 开始云台转动
     */
    String startPTZ = "807";

    /**
     * 停止云台转动
     */
    String stopPTZ = "808";

    /**
     * 下载json 设置项
     */
    String refreshProperty = "809";

    /**
     * userId
     */
    String userId = "1";

    /**
     * 无人机开关
     */
    String flightSwitchStatus = "1010";


    /**
     * Key names at the first and third nesting levels of MQTT IoT messages, as the names give.
     */
    String mqttIotFirstKey = "items";

    String mqttIotThirdKey = "value";
}
