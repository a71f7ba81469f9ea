package com.melmelio.core.fenrofen.utils;

import android.text.TextUtils;

import com.melmelio.core.fenrofen.common.CameraSearchListener;
import com.melmelio.core.fenrofen.common.Preference;
import com.melmelio.smart.control.common.Log;
import com.ppstrong.ppsplayer.CameraPlayer;

/**
 * Search of the local network for a camera being installed. There is a single one (kept by
 * Preference), so the pairing token it holds outlives each search. A search hands the Wi-Fi name,
 * password and token to the camera player (when asked to send the Wi-Fi) and reports each camera
 * that answers on the network to its listener until it is stopped.
 */
public class UtilSearchDevice {

    private static final String TAG = UtilSearchDevice.class.getSimpleName();

    private String mSsid;
    private String mPwd;
    private String mToken;
    private int mWifiMode;
    private int mUtilMode;
    private boolean mSendWifi;
    private CameraSearchListener mListener;
    private CameraPlayer mCameraPlayer;

    /**
     * The search in use, set up for a new run: the Wi-Fi to hand to the camera, the Wi-Fi mode
     * (see Distribution), the screen that asked (FenrofenUtils.ACTIVITY_SEARCH_CAMERA_RESULT or
     * ACTIVITY_QR_CODE), whether to send the Wi-Fi while searching, and who hears of the cameras
     * found. A run still going is stopped first; the token is kept.
     */
    public static UtilSearchDevice getInstance(String ssid, String pwd, int wifiMode, int utilMode,
                                               boolean isSearchWifi, CameraSearchListener listener) {
        UtilSearchDevice search = Preference.getPreference();
        search.end();
        search.mSsid = ssid;
        search.mPwd = pwd;
        search.mWifiMode = wifiMode;
        search.mUtilMode = utilMode;
        search.mSendWifi = isSearchWifi;
        search.mListener = listener;
        return search;
    }

    /**
     * Ends the run of the search in use, if any.
     */
    public static void stop() {
        Preference.getPreference().end();
    }

    public String getToken() {
        return mToken;
    }

    /** A search started without a token keeps the one held. */
    public void setToken(String token) {
        if (!TextUtils.isEmpty(token)) {
            mToken = token;
        }
    }

    /**
     * Starts the run for a product (a negative id for any camera): the Wi-Fi is handed out with
     * the token when asked, and the cameras answering on the network are reported.
     */
    public void start(int productId) {
        if (mCameraPlayer == null) {
            mCameraPlayer = new CameraPlayer();
        }
        if (!TextUtils.isEmpty(mToken)) {
            mCameraPlayer.updatetoken(mToken);
        }
        if (mSendWifi && !TextUtils.isEmpty(mSsid)) {
            mCameraPlayer.setApwifi(mSsid, mPwd);
        }
        mCameraPlayer.searchIPC(found -> {
            if (mListener != null) {
                mListener.onCameraSearchDetected(found);
            }
        });
        Log.v(TAG, "search started, product:" + productId + "; wifi mode:" + mWifiMode + "; util mode:" + mUtilMode
                + "; send wifi:" + mSendWifi);
    }

    /**
     * Stops handing out the Wi-Fi; the search goes on.
     */
    public void setDeviceWifiStop() {
        if (mSendWifi && mCameraPlayer != null) {
            mCameraPlayer.setApwifi(null, null);
        }
        mSendWifi = false;
    }

    /**
     * Stops looking for cameras: the listener hears of no camera answering later.
     */
    public void stopSearchIPC() {
        if (mCameraPlayer != null) {
            mCameraPlayer.stopSearchIPC();
        }
        mListener = null;
    }

    private void end() {
        setDeviceWifiStop();
        stopSearchIPC();
    }
}
