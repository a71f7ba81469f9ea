/*
 * Declares the contract of a controller backed by a gateware device: it is bound to an IGWDevice,
 * exposes its Device models, and takes listener callbacks for completing Wi-Fi provisioning and
 * for unprovisioning.
 */
package com.melmelio.core.impl;

import com.melmelio.core.model.Device;
import com.melmelio.gateware.resource.device.IGWDevice;

public interface GatewareControllerInterface {

    public void setGatewareDevice(IGWDevice gwDevice);
    public Device getDevice();
    public Device getMasterBridgeDevice();
    public void completeWifiProvisioning(WifiProvisioningListener wifiProvisioningListener);
    public void resetProvisioningListener();
    public boolean isWifiConnected();
    public void unprovision(L4HUnprovisioningListener listener);

}
