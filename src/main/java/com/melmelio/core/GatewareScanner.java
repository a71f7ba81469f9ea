/*
 * Turns gateware scan callbacks into app devices and keeps the shared device state in step with
 * them. Each scanned device is converted to a Device and passed to the DeviceScanner given at
 * construction. Removals and updates are mirrored into the DeviceManager singleton. When scanning
 * stops, the manager's gateware devices are reset and the scanner is deinitialised on the main
 * thread.
 */
package com.melmelio.core;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.melmelio.core.model.Device;
import com.melmelio.gateware.GatewareScannerAbstract;
import com.melmelio.gateware.resource.device.IActuatorDevice;
import com.melmelio.gateware.resource.device.IBridgeDevice;
import com.melmelio.gateware.resource.device.IGWDevice;
import com.melmelio.smart.control.common.Log;

import java.util.Set;

public class GatewareScanner extends GatewareScannerAbstract {
    DeviceScanner deviceScanner;
    Context context;

    protected GatewareScanner(Context context, Set<String> supportedMeshTypes, DeviceScanner deviceScanner) {
        // The base class gets the context, the accepted mesh types and the raw gateware resource;
        // the scanner and context are kept here afterwards.
        super(context, supportedMeshTypes, R.raw.gateware);
        this.deviceScanner = deviceScanner;
        this.context = context;
    }

    @Override
    public void onStarted() {

    }

    @Override
    public void onStopping() {

    }

    @Override
    public void onStopped() {
        DeviceManager.getInstance().resetGatewareDevices();
        // The deinit call is posted to the main looper, so it runs on the main thread once the
        // current main-thread work finishes, whichever thread delivered onStopped.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                GatewareScanner.this.deinit();
            }
        });
    }

    @Override
    public void onScan(IGWDevice iDevice) {
        Log.i(GatewareScanner.this, "onDeviceAdded: %s:%s RC %s msg: %s resources: %s this:%s", iDevice, iDevice.getName(), iDevice.isReachable(), iDevice.getMessage(), iDevice.getResources(), this);
        // A null conversion result means the device is dropped silently and the scanner never
        // hears of it.
        Device device = Device.getGatewareDevice(iDevice);
        if (device != null) {
            deviceScanner.onScan(device);
        }
    }

    @Override
    public void onDeviceRemoved(IGWDevice iDevice) {
        Log.i(GatewareScanner.this, "onDeviceRemoved: %s:%s RC %s msg: %s resources: %s this:%s", iDevice, iDevice.getName(), iDevice.isReachable(), iDevice.getMessage(), iDevice.getResources(), this);
        DeviceManager.getInstance().removeGatewareDevice(iDevice);


    }

    @Override
    public void onDeviceUpdate(IGWDevice iDevice) {
        Log.i(GatewareScanner.this, "onDeviceUpdate: %s:%s RC %s msg: %s resources: %s this:%s", iDevice, iDevice.getName(), iDevice.isReachable(), iDevice.getMessage(), iDevice.getResources(), this);
        // Only bridge and actuator devices are sent to the scanner again on update; other kinds
        // skip this step.
        if ((iDevice instanceof IBridgeDevice) || (iDevice instanceof IActuatorDevice)) {
            Device device = Device.getGatewareDevice(iDevice);
            if (device != null) {
                deviceScanner.onScan(device);
            }
        }
        // Every update reaches the manager whatever its type, and only after any scanner
        // notification above.
        DeviceManager.getInstance().updateGatewareDevice(iDevice);
    }

    @Override
    public void onScanForce(IGWDevice iDevice) {

    }
}
