/*
 * Adapts a Device to the DeviceController contract by sending reads and writes through a
 * GatewareController, which must be injected with setGatewareController before use. The
 * connection, subscription, provisioning and pairing hooks are empty, Wi-Fi always reports
 * disconnected, and the master bridge is simply stored and returned. isConnected, writes, reads
 * and getFirmwareVersion all dereference the gateware controller, so calling them before injection
 * throws NullPointerException.
 */
package com.melmelio.core;

import com.melmelio.core.impl.DIOPairingListener;
import com.melmelio.core.impl.GatewareControllable;
import com.melmelio.core.impl.GatewareController;
import com.melmelio.core.impl.GatewareControllerInterface;
import com.melmelio.core.impl.L4HUnprovisioningListener;
import com.melmelio.core.impl.WifiProvisioningListener;
import com.melmelio.core.model.Device;
import com.melmelio.gateware.resource.device.GWHardwareDevice;
import com.melmelio.gateware.resource.device.IGWDevice;

/**
 * Controller for a DIO 1 device
 */
public class DIO1Controller extends DeviceController implements GatewareControllerInterface, GatewareControllable {

    /**
     * Interface used to manipulate the device through the Gateware
     */
    GatewareController gatewareController;

    /**
     * Optional master bridge device, which is the primary network device for this device
     */
    Device masterBridge;


    /**
     * The gateware controller and master bridge start null and are set separately after
     * construction.
     */
    public DIO1Controller(Device device) {
        super(device);
    }

    @Override
    protected void connectInternal() {

    }

    @Override
    protected void disconnectInternal() {

    }

    @Override
    protected void subscribeInternal(String code) {
    }

    @Override
    protected void unsubscribeInternal(String code) {
    }

    @Override
    protected void writeInternal(String code, Object... args) {
        gatewareController.writeInternal(code, args);
    }

    @Override
    protected void readInternal(String code, Object... args) {
        gatewareController.readInternal(code);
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
    public void setGatewareDevice(IGWDevice gatewareDevice) {
        // Not used on DIO devices
    }

    @Override
    public Device getMasterBridgeDevice() {
        return masterBridge;
    }

    /**
     * Not part of the implemented interfaces; the caller sets the bridge that
     * getMasterBridgeDevice returns, which is null until then.
     */
    public void setMasterBridge(Device masterBridge) {
        this.masterBridge = masterBridge;
    }

    @Override
    public boolean isConnected() {
        return gatewareController.isConnected();
    }

    @Override
    public void unprovision(L4HUnprovisioningListener l4HUnprovisioningListener) {

    }

    @Override
    public boolean isWifiConnected() {
        // Always false, because this controller keeps no Wi-Fi state.
        return false;
    }

    @Override
    public void resetProvisioningListener() {

    }

    @Override
    public void completeWifiProvisioning(WifiProvisioningListener wifiProvisioningListener) {

    }

    public void pairWithDIOBridge(DIOPairingListener diopairingListener) {

    }

    public void unpairFromDIOBridge() {

    }

    /** Firmware version of the underlying Gateware hardware device */
    public String getFirmwareVersion() {
        // The cast assumes the gateware device is a GWHardwareDevice; any other IGWDevice throws
        // ClassCastException.
        return ((GWHardwareDevice) gatewareController.getGatewareDevice()).getFirmwareVersion();
    }
}
