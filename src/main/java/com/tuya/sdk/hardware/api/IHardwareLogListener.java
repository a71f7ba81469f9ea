package com.tuya.sdk.hardware.api;

public interface IHardwareLogListener {
    /**
     * error type
     */
    int NO_ERROR = 0;
    /**
     * Connection codes; CONNECT_CLOSEED means the peer closed, CLOSE_CONNECT means it was closed
     * here.
     */
    int CONNECT_START = 1;
    int CONNECT_SUCCESS = 2;
    int CONNECT_FAILED = 3;
    /**
     * the connection was closed by the other side
     */
    int CONNECT_CLOSEED = 4;
    /**
     * the connection was closed on purpose
     */
    int CLOSE_CONNECT = 5;
    /**
     * Codes are compared by value, so a new one needs an unused number.
     */
    int MESSAGE_SEND = 6;
    int MESSAGE_SEND_FAILED = 7;
    int MESSAGE_RECEIVED = 8;
    int CONNECT_SUCCESS_TIME = 9;
    int CONNECT_HANDSHAKE_ERROR = 10;
    int RESPONSE_EXCEPTION = 11;
    int MESSAGE_SEND_SUCCESS = 12;

    /**
     * hardware log
     * @param type
     * @param msg
     * @param code
     * @param value
     */
    void hardwareLog(int type, String msg, int code, int value);

}
