/*
 * Keeps the internet snackbar of a SnackbarCallbackManager in step with connectivity. On each
 * broadcast it checks internet availability: when online it dismisses and unlists the internet
 * snackbar and shows the pending ones, and when offline it builds, lists and shows that snackbar.
 * The receiver is a lazily created singleton, and setSnackbarManager must run before the first
 * broadcast because onReceive reads snackbarManager without a null check. Both setSnackbarManager
 * and onReceive record the last valid SSID, and the optional onWifiListener is told the outcome of
 * each check.
 */
package com.melmelio.core.snackbar;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;

import com.melmelio.core.util.InternetUtils;

/**
 * On change in connectivity it shows or dismisses the internet snackbar of its
 * {@link com.melmelio.core.snackbar.SnackbarCallbackManager SnackbarCallbackManager} and notifies the optional listener.
 */

public class WifiBroadcastReceiver extends BroadcastReceiver {

    private static WifiBroadcastReceiver instance;
    SnackbarCallbackManager snackbarManager;
    /**
     * The last SSID that passed the null, device access point and unknown checks; it keeps its old
     * value when the current SSID fails any of them.
     */
    String currentValidWifiSSID;
    onWifiListener mListener;

    public interface onWifiListener {
        void onWifiAvailable();

        void onWifiUnAvailable();
    }

    public static synchronized WifiBroadcastReceiver getInstance() {
        if (instance == null) {
            instance = new WifiBroadcastReceiver();
        }

        return instance;
    }

    public void setSnackbarManager(SnackbarCallbackManager snackbarManager) {
        // Delegates with a null listener, so this also clears any listener set earlier.
        setSnackbarManager(snackbarManager, null);
    }

    public void setSnackbarManager(SnackbarCallbackManager snackbarManager, onWifiListener listener) {
        this.snackbarManager = snackbarManager;
        mListener = listener;

        // Reads the SSID through the application context of the manager's activity, so
        // currentValidWifiSSID can be filled before any broadcast arrives.
        WifiManager wm = (WifiManager) snackbarManager.getActivity().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        final String currentSSID = InternetUtils.removeQuote(wm.getConnectionInfo().getSSID());

        if (currentSSID != null && !InternetUtils.isAwoxDeviceAccessPoint(currentSSID) && !InternetUtils.isUnknownSSID(currentSSID)) {
            currentValidWifiSSID = currentSSID;
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        WifiManager wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        // The choice of snackbar depends on internet availability, not on the Wi-Fi state itself.
        boolean isInternetConnected = InternetUtils.isInternetAvailable(context);
        // get current SSID
        final String currentSSID = InternetUtils.removeQuote(wm.getConnectionInfo().getSSID());
        // Only remember the SSID of a real network, not of an AwoX access point
        if (currentSSID != null && !InternetUtils.isAwoxDeviceAccessPoint(currentSSID) && !InternetUtils.isUnknownSSID(currentSSID)) {
            currentValidWifiSSID = currentSSID;
        }
        if (isInternetConnected) {
            if (snackbarManager.mSnackbarInternet != null) {
                snackbarManager.mSnackbarInternet.dismiss();
                // Removing it from mSnackbarList lets the contains check in the offline branch
                // build a fresh internet snackbar the next time the connection is lost.
                snackbarManager.mSnackbarList.remove(snackbarManager.mSnackbarInternet);
                // After wifi is available show pending snackbars
                snackbarManager.show();
            }
            // The listener hears about availability after the snackbar work when online, but
            // before it when offline.
            if (mListener != null) {
                mListener.onWifiAvailable();
            }
        } else {
            if (mListener != null) {
                mListener.onWifiUnAvailable();
            }
            // Returning here keeps repeated offline broadcasts from stacking a second internet
            // snackbar while the current one is still listed.
            if (snackbarManager.mSnackbarInternet != null && snackbarManager.mSnackbarList.contains(snackbarManager.mSnackbarInternet)) {
                return;
            }
            // getSnackbarWifiService may return null; in that case nothing is listed or shown, and
            // mSnackbarInternet stays null.
            snackbarManager.mSnackbarInternet = snackbarManager.getSnackbarWifiService(wm);
            if (snackbarManager.mSnackbarInternet != null) {
                snackbarManager.mSnackbarList.add(snackbarManager.mSnackbarInternet);
                snackbarManager.mSnackbarInternet.show();
            }
        }
    }

}
