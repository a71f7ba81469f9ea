/*
 * Controls a mesh light through the inherited TelinkMeshController behaviour and adds the Gateware
 * hooks. An optional GatewareController, set from outside, reports Wi-Fi connectivity and supplies
 * the Gateware device whose scanner reference is released on cleanup. The provisioning,
 * unprovisioning, device-setting and master-bridge hooks perform no work here.
 */
package com.melmelio.core.impl;

import com.melmelio.core.DeviceScanner;
import com.melmelio.core.model.Device;
import com.melmelio.gateware.resource.device.IGWDevice;

public class MeshController extends TelinkMeshController implements GatewareControllable, GatewareControllerInterface {

    /**
     * Stays null until setGatewareController is called; every method that uses it checks for null
     * first.
     */
    GatewareController gatewareController;

    public MeshController(Device device) {
        super(device);
    }

    @Override
    public GatewareController getGatewareController() {
        return gatewareController;
    }

    @Override
    public void setGatewareController(GatewareController gatewareController) {
        this.gatewareController = gatewareController;
    }

    @Override
    public String toString() {
        return getClass().getName() + " of " + getDevice();
    }

    @Override
    public void setGatewareDevice(IGWDevice gatewareDevice) {
        // not used
    }

    @Override
    public void cleanDeviceReferences() {
        // The scanner is asked to release the device only when both the controller and its
        // Gateware device exist.
        if (gatewareController != null && gatewareController.getGatewareDevice() != null) {
            DeviceScanner.getInstance().getGatewareScanner().cleanDeviceReference(gatewareController.getGatewareDevice());
        }
    }

    @Override
    public Device getMasterBridgeDevice() {
        // No master bridge is reported for this controller.
        return null;
    }

    @Override
    public boolean isWifiConnected() {
        // Reports false whenever no Gateware controller has been set.
        return gatewareController != null && gatewareController.isConnected();
    }

    @Override
    public void completeWifiProvisioning(WifiProvisioningListener listener) {

    }

    @Override
    public void resetProvisioningListener() {

    }

    @Override
    public void unprovision(L4HUnprovisioningListener callback) {
        // not used
    }
}
