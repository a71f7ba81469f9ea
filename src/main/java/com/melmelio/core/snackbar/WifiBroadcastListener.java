/*
 * Broadcast receiver kept as a lazily created process-wide singleton that, on each broadcast it
 * receives, checks Wi-Fi availability and calls onWifiDisconnected on the listener given to
 * setListener when Wi-Fi is not available.
 */
package com.melmelio.core.snackbar;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.melmelio.core.util.InternetUtils;

/**
 * When Wifi is no longer available it notifies the registered {@link WifiEventListener}.
 */

public class WifiBroadcastListener extends BroadcastReceiver {
    /**
     * Holds only one listener, and setListener replaces it; while it is null, onReceive does
     * nothing.
     */
    private WifiEventListener listener;
    private static WifiBroadcastListener instance;

    public void setListener(WifiEventListener listener) {
        this.listener = listener;
    }

    /**
     * Synchronized so that concurrent first calls create only one instance.
     */
    public static synchronized WifiBroadcastListener getInstance() {
        if (instance == null) {
            instance = new WifiBroadcastListener();
        }

        return instance;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (!InternetUtils.isWifiAvailable(context)) {
            if (listener != null) {
                listener.onWifiDisconnected();
            }
        }
    }
}
