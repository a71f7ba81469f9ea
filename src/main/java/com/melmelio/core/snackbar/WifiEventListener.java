package com.melmelio.core.snackbar;

/** Callback notified by {@link com.melmelio.core.snackbar.WifiBroadcastListener WifiBroadcastListener}
 */
public interface WifiEventListener {
    void onConnectionToAwoxAccessPoint(String wifiSSID);

    void onConnectionToWifi(String wifiSSID);

    /**
     * WifiBroadcastListener calls this when Wi-Fi stops being available.
     */
    void onWifiDisconnected();
}
