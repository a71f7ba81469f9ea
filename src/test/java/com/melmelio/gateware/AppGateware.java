package com.melmelio.gateware;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.melmelio.gateware.resource.GWListener;
import com.melmelio.gateware.resource.device.IGWDevice;
import com.melmelio.gateware.resource.provisioning.DeviceProvisioningResource;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The gateware as the app runs it: a scanner made like the app's GatewareScanner (the config
 * files copied from the raw resources, the app's modules), started with startScan, and devices
 * provisioned through the manager's BLE steps as BluefiController sends them.
 */
class AppGateware {

    private static final AtomicInteger sNextId = new AtomicInteger(1000);

    /**
     * Scanner with the app's config; it records what the framework tells it.
     */
    static class AppScanner extends GatewareScannerAbstract {
        final List<IGWDevice> scanned = new ArrayList<>();
        final List<IGWDevice> updated = new ArrayList<>();
        final List<IGWDevice> removed = new ArrayList<>();
        boolean started;

        AppScanner(Context context) {
            super(context, null, com.melmelio.core.R.raw.gateware);
        }

        @Override
        public void onScan(IGWDevice device) {
            scanned.add(device);
        }

        @Override
        public void onScanForce(IGWDevice device) {
            scanned.add(device);
        }

        @Override
        public void onDeviceRemoved(IGWDevice device) {
            removed.add(device);
        }

        @Override
        public void onDeviceUpdate(IGWDevice device) {
            updated.add(device);
        }

        @Override
        public void onStarted() {
            started = true;
        }

        @Override
        public void onStopping() {
        }

        @Override
        public void onStopped() {
            started = false;
        }

        IGWDevice scannedDevice(String id) {
            for (IGWDevice device : scanned) {
                if (id.equals(device.getID())) {
                    return device;
                }
            }
            return null;
        }
    }

    /**
     * Keeps the one answer of a request.
     */
    static class Answer implements GWListener {
        JSONObject result;
        int errorCode;
        String errorMessage;

        @Override
        public void onSuccess(JSONObject result) {
            this.result = result;
        }

        @Override
        public void onError(int errorCode, String errorMessage) {
            this.errorCode = errorCode;
            this.errorMessage = errorMessage;
        }
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static AppScanner startScanner(Context context) {
        AppScanner scanner = new AppScanner(context);
        scanner.startScan();
        idle();
        assertTrue("gateware started", scanner.started);
        return scanner;
    }

    /**
     * @param kind the provider suffix, e.g. "Actuator", "Shutter", "Thermostat"
     * @return a new device id of that kind
     */
    static String newDeviceId(String kind) {
        return "L4H" + kind + "_" + sNextId.incrementAndGet();
    }

    /**
     * Provisions a device as BluefiController does: START with the credentials, then WIFI_SET.
     *
     * @return the answer to WIFI_SET
     */
    static JSONObject provision(GatewareManager manager, String deviceId) throws JSONException {
        JSONObject credentials = new JSONObject()
                .put("cloud", "l4h")
                .put("csr_info", new JSONObject().put("devices_ids", deviceId).put("device_id", deviceId))
                .put("user_info", new JSONObject().put("token", "t"));
        Answer start = new Answer();
        manager.handleBLEProvisioningAction(DeviceProvisioningResource.ACTION_TYPE.START, credentials, start);
        idle();
        assertEquals("wait", start.result.getString("action"));

        Answer wifi = new Answer();
        manager.handleBLEProvisioningAction(DeviceProvisioningResource.ACTION_TYPE.WIFI_SET,
                new JSONObject().put("ssid", "home").put("password", "secret"), wifi);
        idle();
        return wifi.result;
    }
}
