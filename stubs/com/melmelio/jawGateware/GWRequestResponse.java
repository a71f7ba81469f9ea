/*
 * Stand-in for the response object of the native gateware engine (the JNI library behind
 * com.melmelio.jawGateware), which cannot be had. See CGWHandler.
 */
package com.melmelio.jawGateware;

/**
 * Answer to a request: a result code (RESULT_OK or an error), a text and the JSON payload.
 */
public class GWRequestResponse {

    public static final int RESULT_OK = 0;
    /** Malformed request, unknown action, or a state that does not allow it. */
    public static final int RESULT_BAD_REQUEST = 10001;
    /** The engine is not started. */
    public static final int RESULT_NOT_STARTED = 10002;
    /** No device or resource at that href. */
    public static final int RESULT_NOT_FOUND = 10004;

    private final int mResultCode;
    private final String mResultString;
    private final String mPayload;

    public GWRequestResponse(int resultCode, String resultString, String payload) {
        mResultCode = resultCode;
        mResultString = resultString;
        mPayload = payload;
    }

    public int getResultCode() {
        return mResultCode;
    }

    /**
     * @return "OK", or the reason of the error
     */
    public String getResultString() {
        return mResultString;
    }

    /**
     * @return the JSON text of the answer (object or array), "" on error
     */
    public String getPayload() {
        return mPayload;
    }
}
