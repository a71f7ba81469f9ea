package com.melmelio.core.impl;

/**
 * Wifi provision listener tells the state of the Wifi provision engine (initialization, failure).
 */
public interface WifiProvisioningListener {

	/**
	 * Called when starting the discovery
	 */
	void discoveryStarted();

	/**
	 * Called when stopping the discovery
	 */
	void discoveryStopped(ESPTouchFinder.DISCOVERY_STATUS status, String ssid);

	/**
	 * Called when the discovery request is completed
	 */
	void onStopScanningWifiAPS();

	/**
	 * Called when the Wifi list has been updated
	 */
	void onWifiListUpdated();

	/**
	 * Called when an error occurs during the provisioning
	 *
	 * @param errorMsg The error message
	 */
	void onWifiProvisioningError(String errorMsg);

	/**
	 * Called when the provisioning is initialized
	 * The callerActivity can now start the initial process
	 */
	void initRescueMode(String SSID, String sessionId);

	/**
	 * Called when the WiFi network infos should be updated as provisioning is set to recovery mode.
	 */
	void onWifiNetworkInfosRequested();

	/**
	 * Called when Recovery process. It stops searching for wifi
	 * and starts provisioning with requested information
	 *
	 * @param SSID   : wifi name
	 * @param passwd : wifi password
	 */
	void onConnectionToWifiNetwork(String SSID, String passwd);

	/**
	 * Called when the current step of the recovery process must be updated
	 *
	 * @param step : step to display
	 */
	void onCurrentStepUpdate(int step);

	/**
	 * Called when peer is reachable now
	 */
	void onDeviceReachable();
}
