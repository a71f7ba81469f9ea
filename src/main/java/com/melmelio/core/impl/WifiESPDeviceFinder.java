/*
 * Contract for starting the Wi-Fi ESP device discovery process.
 */
package com.melmelio.core.impl;

public interface WifiESPDeviceFinder {

	void startWifiESPDiscoveryProcess();
}
