/*
 * Protocol constants shared with the server and within the app: action strings for device status
 * and doorbell calls, message ids, request-signing formats, the name of the result-code field and
 * English texts for result codes. Interface fields are implicitly public static final, and these
 * compile-time constants are copied into every class that uses them, so changing a value needs
 * those classes recompiled.
 */
package com.fenrofen.sdk.common;

/**
 * 与服务器协议交互的相关静态参数
 */
public interface ProtocalConstants {

    /**
     * Its text is DEVICE_ON_OFF_LINE's value plus "_RESH", so a startsWith test for the
     * online-status action also matches this one; compare with equals.
     */
    String DEVICE_REFRESH_STATUS = "fenrofen.camera.status_RESH";
    String DEVICE_ON_OFF_LINE = "fenrofen.camera.status";
    String DEVICE_P2P_ALL_READY = "fenrofen.camera.p2pallready";

    String BELL_CALL = "fenrofen.bell.call";
    /**
     * Begins with BELL_CALL's text, so only an exact equals check separates the two actions.
     */
    String BELL_CALLCALL = "fenrofen.bell.callcall";

    String SERVER_MQTT = "mqtt_server"; //mqtt服务器地址，消息推送使用

    /**
     * 0 and 1 must stay distinct for a receiver to tell an exit from a token change.
     */
    int MESSAGE_ID_EXIT_APP = 0;

    int MESSAGE_ID_TOKEN_CHANGE = 1;

    String EXIT_ACTION_QUIT = "com.fenrofen.test.quit";

    String APP_SECRET = "FENROFEN_SECRET";

    String APP_KEY = "FENROFEN_APPKEY";

    /**
     * String.format fills the three %s in order with key, timestamp and nonce while the api part
     * stays fixed; format(APP_SIGN_FORMAT, "k", "t", "n") yields
     * "api=/ppstrongs/redirect_server1|X-Ca-Key=k|X-Ca-Timestamp=t|X-Ca-Nonce=n".
     */
    String APP_SIGN_FORMAT = "api=/ppstrongs/redirect_server1|X-Ca-Key=%s|X-Ca-Timestamp=%s|X-Ca-Nonce=%s";
    /**
     * Same layout, but the api path is the first of four arguments, ahead of key, timestamp and
     * nonce; passing only three throws MissingFormatArgumentException.
     */
    String APP_LOGIN_SIGN_FORMAT = "api=%s|X-Ca-Key=%s|X-Ca-Timestamp=%s|X-Ca-Nonce=%s";

    /**
     * 如果在其他地方登陆了，且现在客户端在主界面上，就需要把app退出且跳到登陆界面
     */
    String MESSAGE_EXIT_APP = "com.fenrofen.test.exit_app";

    //服务器返回结果码的字段名
    String STATUS = "resultCode";

    //服务器返回码对应的提示
    String error_1001 = "Success";
    String error_1002 = "Server process failed, please try again later";
    String error_1003 = "The parameter is null";
    String error_1004 = "Verification code has been sent";
    String error_1005 = "System error";
    String error_1006 = "Database error";
    String error_1007 = "Data is not exist";
    String error_1008 = "Verification code is error";
    String error_1009 = "Verification code overtime";
    String error_1010 = "Is already friends";
    String error_1011 = "Wait for dealing";
    String error_1012 = "Deal OK.";
    String error_1013 = "Device is already exist";
    String error_1014 = "You have some messages unread";
    String error_1015 = "You have no messages unread";
    String error_1016 = "Share.";
    String error_1017 = "Incorrect password";
    String error_1018 = "This account is not exist";
    String error_1019 = "This account is already registered";
    String error_1020 = "Password is correct";
    String error_1021 = "Device is shared to you!";
    String error_1022 = "Can not add yourself";
    String error_1023 = "Your account logined in other place, to ensure the security of the account, please login again!";
    String error_1024 = "This friend have added you,Please check your friend message list";
    String error_1025 = "Money data is wrong";
    String error_1026 = "The order has expired";
    String error_1027 = "Order data error";
    String error_1028 = "Unpaid";
    String error_1029 = "In trial";
    String error_1030 = "The device is not recognized";
    String error_1031 = "The mailbox does not exist";
    String error_1032 = "Binding camera to NVR,Max support 8channels for each NVR";
    String error_1033 = "You do not have permission";
    String error_1035 = "The device is offline";
    String error_1036 = "The device is online";
    String error_1037 = "Qr code is invalid, please retrieve it again";
    String error_1039 = "Operation is too frequent, please try again after 60 seconds";
    String error_1040 = "It is not your friend";
    /**
     * Ends in a space after "in", so any text appended to it follows without another separator.
     */
    String error_1048 = "This account is already registered in ";
    String error_1050 = "Device has been unshared";
    String error_1051 = "The order has been paid, do not repeat payment";
    String error_1052 = "pay failed";
    String error_1057 = "Equipment information is not certified";

    /**
     * Has no numeric suffix, so it is not keyed to any resultCode value.
     */
    String network_server_unavailable = "The network or server is busy, please check your network settings.";

}
